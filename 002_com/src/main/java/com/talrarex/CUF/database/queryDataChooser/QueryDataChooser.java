package com.talrarex.CUF.database.queryDataChooser;

/**
 * Zapytanie zapisane pod nazwa w tabeli pm_querydatachooser: zapytanie i zapytanie liczace wyniki,
 * typy parametrow ("nazwa:typ" rozdzielone przecinkami) oraz - dla zewnetrznej bazy danych - nazwa
 * konfiguracji polaczenia i klasa, ktora to polaczenie daje.
 */
public class QueryDataChooser {

	private Long id;
	private String name;
	private String query;
	private String countQuery;
	private String parameters;
	private String externalDB;
	private String externalDBConfName;
	private String fullClassName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getCountQuery() {
		return countQuery;
	}

	public void setCountQuery(String countQuery) {
		this.countQuery = countQuery;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public String getExternalDB() {
		return externalDB;
	}

	public void setExternalDB(String externalDB) {
		this.externalDB = externalDB;
	}

	public String getExternalDBConfName() {
		return externalDBConfName;
	}

	public void setExternalDBConfName(String externalDBConfName) {
		this.externalDBConfName = externalDBConfName;
	}

	public String getFullClassName() {
		return fullClassName;
	}

	public void setFullClassName(String fullClassName) {
		this.fullClassName = fullClassName;
	}
}
