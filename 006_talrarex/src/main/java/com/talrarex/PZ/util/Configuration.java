package com.talrarex.PZ.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Konfiguracja modulu PZ (zob. Configurator): kolumny tabeli PZ, wlasna klasa zapisu, miejsce
 * dokumentow, akcje zapisu indeksow i zmiennych, dolaczanie dokumentow do procesu i zestawienie.
 * Akcja to mapa kluczy type, operation, from, to.
 */
public class Configuration
{
	private final List<Map<String, String>> columns = new ArrayList<Map<String, String>>();
	private String saveClass;
	private final Map<String, String> location = new LinkedHashMap<String, String>();
	private final List<Map<String, String>> saveIndexesAction = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> saveVariablesAction = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> createSummaryAction = new ArrayList<Map<String, String>>();
	private boolean attachToProcessAction;
	private boolean activateSummary;
	private boolean summaryHorizontalOrientation;
	private String summaryDocClassName;
	private String summaryTemplateName;
	private String summaryUserName;
	private String summaryDescription;
	private String summarySortOrder;

	/** Kolumny tabeli PZ: id i, dla liczb, decimals (liczba miejsc po przecinku). */
	public List<Map<String, String>> getColumns()
	{
		return columns;
	}

	public String getSaveClass()
	{
		return saveClass;
	}

	void setSaveClass(String saveClass)
	{
		this.saveClass = saveClass;
	}

	/** type ("docclass") i name (nazwa klasy dokumentow). */
	public Map<String, String> getLocation()
	{
		return location;
	}

	public List<Map<String, String>> getSaveIndexesAction()
	{
		return saveIndexesAction;
	}

	public List<Map<String, String>> getSaveVariablesAction()
	{
		return saveVariablesAction;
	}

	public List<Map<String, String>> getCreateSummaryAction()
	{
		return createSummaryAction;
	}

	public boolean isAttachToProcessAction()
	{
		return attachToProcessAction;
	}

	void setAttachToProcessAction(boolean attachToProcessAction)
	{
		this.attachToProcessAction = attachToProcessAction;
	}

	public boolean isActivateSummary()
	{
		return activateSummary;
	}

	void setActivateSummary(boolean activateSummary)
	{
		this.activateSummary = activateSummary;
	}

	public boolean isSummaryHorizontalOrientation()
	{
		return summaryHorizontalOrientation;
	}

	void setSummaryHorizontalOrientation(boolean summaryHorizontalOrientation)
	{
		this.summaryHorizontalOrientation = summaryHorizontalOrientation;
	}

	public String getSummaryDocClassName()
	{
		return summaryDocClassName;
	}

	void setSummaryDocClassName(String summaryDocClassName)
	{
		this.summaryDocClassName = summaryDocClassName;
	}

	public String getSummaryTemplateName()
	{
		return summaryTemplateName;
	}

	void setSummaryTemplateName(String summaryTemplateName)
	{
		this.summaryTemplateName = summaryTemplateName;
	}

	/** Pusta: uzytkownik zadan zaplanowanych; "staskusername": wykonawca zadania; inna: zmienna procesu. */
	public String getSummaryUserName()
	{
		return summaryUserName;
	}

	void setSummaryUserName(String summaryUserName)
	{
		this.summaryUserName = summaryUserName;
	}

	public String getSummaryDescription()
	{
		return summaryDescription;
	}

	void setSummaryDescription(String summaryDescription)
	{
		this.summaryDescription = summaryDescription;
	}

	/** Kolumny sortowania zestawienia rozdzielone ';'. */
	public String getSummarySortOrder()
	{
		return summarySortOrder;
	}

	void setSummarySortOrder(String summarySortOrder)
	{
		this.summarySortOrder = summarySortOrder;
	}
}
