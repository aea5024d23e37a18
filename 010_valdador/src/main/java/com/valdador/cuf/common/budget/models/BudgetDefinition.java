/*
 * Mutable bean that carries the selected rows together with the database name, ou, mer, cer and
 * rok strings. Every field starts as null, and no setter validates its input.
 */
package com.valdador.cuf.common.budget.models;

import java.util.List;
import java.util.Map;

public class BudgetDefinition {
	
	/**
	 * Each element maps string keys to values. The setter stores the given list reference as it
	 * is, without copying or checking it.
	 */
	private List<Map<String, Object>> selected;
	private String dbName;
	private String ou;
	private String mer;
	private String cer;
	private String rok;
	
	public String getRok() {
		return rok;
	}
	public void setRok(String rok) {
		this.rok = rok;
	}
	public List<Map<String, Object>> getSelected() {
		return selected;
	}
	public void setSelected(List<Map<String, Object>> selected) {
		this.selected = selected;
	}
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	public String getOu() {
		return ou;
	}
	public void setOu(String ou) {
		this.ou = ou;
	}
	public String getMer() {
		return mer;
	}
	public void setMer(String mer) {
		this.mer = mer;
	}
	public String getCer() {
		return cer;
	}
	public void setCer(String cer) {
		this.cer = cer;
	}

	
}
