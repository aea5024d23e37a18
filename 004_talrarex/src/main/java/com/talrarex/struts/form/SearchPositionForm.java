package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.springframework.util.StringUtils;

/**
 * Struts form that carries the position search criteria as raw strings, exactly as submitted.
 */
public class SearchPositionForm  extends ActionForm {
	private String searchPositionHigherPosition;	
	private String searchPositionSymbol;
	private String searchPositionOrganizationalUnit;
	private String searchPositionName;	
	private String searchPositionRoleName;	
	private String searchPositionRoleId;	
	private String searchPositionUserId;	

	/**
	 * Returning null means no errors, so Struts never rejects this form at validation.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}

	/**
	 * Nothing is cleared here, so a field keeps its previous value unless the request supplies a
	 * new one.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	

	/**
	 * @return Returns the searchPositionName.
	 */
	public String getSearchPositionName() {
		return searchPositionName;
	}
	/**
	 * @param searchPositionName The searchPositionName to set.
	 */
	public void setSearchPositionName(String searchPositionName) {
		this.searchPositionName = searchPositionName;
	}
	/**
	 * @return Returns the searchPositionOrganizationalUnit.
	 */
	public String getSearchPositionOrganizationalUnit() {
		return searchPositionOrganizationalUnit;
	}
	/**
	 * @param searchPositionOrganizationalUnit The searchPositionOrganizationalUnit to set.
	 */
	public void setSearchPositionOrganizationalUnit(
			String searchPositionOrganizationalUnit) {
		this.searchPositionOrganizationalUnit = searchPositionOrganizationalUnit;
	}
	/**
	 * @return Returns the searchPositionSymbol.
	 */
	public String getSearchPositionSymbol() {
		return searchPositionSymbol;
	}
	/**
	 * @param searchPositionSymbol The searchPositionSymbol to set.
	 */
	public void setSearchPositionSymbol(String searchPositionSymbol) {
		this.searchPositionSymbol = searchPositionSymbol;
	}
	/**
	 * @return Returns the searchPositionHigherPosition.
	 */
	public String getSearchPositionHigherPosition() {
		return searchPositionHigherPosition;
	}
	/**
	 * @param searchPositionHigherPosition The searchPositionHigherPosition to set.
	 */
	public void setSearchPositionHigherPosition(
			String searchPositionHigherPosition) {
		this.searchPositionHigherPosition = searchPositionHigherPosition;
	}

	/**
	 * @return Returns the searchPositionRoleName.
	 */
	public String getSearchPositionRoleName() {
		return searchPositionRoleName;
	}
	/**
	 * @param searchPositionRoleName The searchPositionRoleName to set.
	 */
	public void setSearchPositionRoleName(String searchPositionRoleName) {
		this.searchPositionRoleName = searchPositionRoleName;
	}

	/**
	 * @return Returns the searchPositionRoleId as a Long, or null if it has no text.
	 */
	public Long getSearchPositionRoleIdLong() {
		// Null, empty and whitespace-only text all yield null. Any other text must be a plain
		// number: "12" gives 12, but " 12" or "abc" makes Long.valueOf throw
		// NumberFormatException.
		if(!StringUtils.hasText(searchPositionRoleId))
			return null;
		else
			return Long.valueOf(searchPositionRoleId);
	}

	/**
	 * @return Returns the searchPositionRoleId.
	 */
	public String getSearchPositionRoleId() {
		return searchPositionRoleId;
	}
	/**
	 * @param searchPositionRoleId The searchPositionRoleId to set.
	 */
	public void setSearchPositionRoleId(String searchPositionRoleId) {
		this.searchPositionRoleId = searchPositionRoleId;
	}

	/**
	 * @return Returns the searchPositionUserId.
	 */
	public String getSearchPositionUserId() {
		return searchPositionUserId;
	}
	/**
	 * @param searchPositionUserId The searchPositionUserId to set.
	 */
	public void setSearchPositionUserId(String searchPositionUserId) {
		this.searchPositionUserId = searchPositionUserId;
	}

	
	
}
