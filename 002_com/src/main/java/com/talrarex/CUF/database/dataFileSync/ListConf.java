/*
 * Holds one row of the list configuration: the target table name, its column names and column
 * types as ";"-separated strings, the criteria, and the modification time of the last synced file.
 * The Tab getters split the stored strings on demand, so their results always reflect the current
 * string fields.
 */
package com.talrarex.CUF.database.dataFileSync;

/**
 * Konfiguracja listy danych synchronizowanej z pliku (tabela pm_listconf): tabela w wewnetrznej
 * bazie, jej kolumny i ich typy (rozdzielone ";"), kolumny jednoznacznie identyfikujace rekord
 * (kryteria, rozdzielone ";") oraz czas ostatniej modyfikacji zsynchronizowanego pliku.
 */
public class ListConf {

	private Long id;
	private String name;
	private String tableName;
	private String columns;
	private String columnsTypes;
	private String criteria;
	/**
	 * Stays null until set. Its setter takes a primitive long, so once a value is set it cannot be
	 * put back to null through the setter.
	 */
	private Long lastModification;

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

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	public String getColumnsTypes() {
		return columnsTypes;
	}

	public void setColumnsTypes(String columnsTypes) {
		this.columnsTypes = columnsTypes;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public Long getLastModification() {
		return lastModification;
	}

	public void setLastModification(long lastModification) {
		this.lastModification = lastModification;
	}

	public String[] getColumnsTab() {
		return split(columns);
	}

	public String[] getColumnsTypesTab() {
		return split(columnsTypes);
	}

	/**
	 * Splits the columns string again on every call; a null or blank string gives 0.
	 */
	public int getColumnsCount() {
		return getColumnsTab().length;
	}

	/**
	 * Null or blank input gives an empty array. Otherwise the string is split on ";" and each item
	 * is trimmed: "a; b ;c" gives [a, b, c]. String.split drops trailing empty items but keeps
	 * inner ones, so "a;;b;" gives [a, "", b].
	 */
	private static String[] split(String list) {
		if (list == null || list.trim().isEmpty()) {
			return new String[0];
		}
		String[] items = list.split(";");
		for (int i = 0; i < items.length; i++) {
			items[i] = items[i].trim();
		}
		return items;
	}
}
