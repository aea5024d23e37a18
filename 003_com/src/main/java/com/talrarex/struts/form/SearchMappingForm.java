/*
 * Struts form bean carrying eight text search fields between a request and its action: user id,
 * first and last name, position and its symbol, organizational unit and its symbol, and role. Each
 * property is a plain String whose setter stores the value unchanged and whose getter returns it,
 * so an unset field stays null. There is no validation or reset logic here.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

public class SearchMappingForm extends ActionForm {
	private String userid;
	private String firstname;
	private String lastname;
	private String position;
	private String positionSymbol;
	private String organizationalUnit;
	private String organizationalUnitSymbol;
	private String role;
	public String getUserid() {
		return userid;
	}
	public void setUserid(String name) {
		userid = name;
	}
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String name) {
		firstname = name;
	}
	public String getLastname() {
		return lastname;
	}
	public void setLastname(String name) {
		lastname = name;
	}
	
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getPositionSymbol() {
		return positionSymbol;
	}
	public void setPositionSymbol(String positionSymbol) {
		this.positionSymbol = positionSymbol;
	}
	public String getOrganizationalUnit() {
		return organizationalUnit;
	}
	/**
	 * Stores the organizational unit name.
	 */
	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}
	public String getOrganizationalUnitSymbol() {
		return organizationalUnitSymbol;
	}
	public void setOrganizationalUnitSymbol(String organizationalUnitSymbol) {
		this.organizationalUnitSymbol = organizationalUnitSymbol;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	
}
