/*
 * Reads export switches and a cell limit from the Shark engine properties and checks whether an
 * advanced-search result is small enough to export. checkOption turns a named property into a
 * boolean with a default. control multiplies the number of results by the number of variables in
 * the first result and compares the product with the limit. It returns a result object that
 * carries a success flag and a localized error message.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class DisplaytagExportController {
	public static Logger log = Logger.getLogger(DisplaytagExportController.class);

	public static final String useSystemAdvanceSearchExcelExport = "UseSystemAdvanceSearchExcelExport";
	public static final String useSystemAdvanceSearchCsvExport = "UseSystemAdvanceSearchCsvExport";
	public static final String checkTextAsNumberInAdvanceSearchExport = "CheckTextAsNumberInAdvanceSearchExport";
	public static final String useSystemReportExcelExport = "UseSystemReportExcelExport";

	private I18N i18n;

	//Domyslny limit komorek eksportu, np. dla 5 kolumn daje to 60000 wierszy.
	private final String searchCellsLimitPropName = "SearchCellsLimit";
	/**
	 * Used when SearchCellsLimit is missing, blank or not an integer.
	 */
	private final int iDefaultSearchCellsLimit = 300000;

	public DisplaytagExportController() {
	}
	
	/**
	 * control needs an instance made with this constructor when the limit is exceeded, since the
	 * error message comes from i18n.
	 */
	public DisplaytagExportController(I18N i18n) {
		this.i18n = i18n;
	}
	
	public boolean checkOption(String option) {
		return checkOption(option, false);
	}
	
	/**
	 * A missing property falls back to bDefault; Boolean.parseBoolean gives true only for "true"
	 * in any letter case, so any other stored text means false.
	 */
	public boolean checkOption(String option, boolean bDefault) {
		String value = Shark.getInstance().getProperties().getProperty(option,String.valueOf(bDefault));
		return Boolean.parseBoolean(value);
	}
	
	public DisplaytagExportControlResult control(List<AdvanceSearchResult> advanceSearchResults) {
		DisplaytagExportControlResult res = new DisplaytagExportControlResult();
		// Null or empty input, or a first result without variables, passes the check as a success.
		if(advanceSearchResults==null || advanceSearchResults.size() == 0) {
			return res;
		}
		ArrayList<AdvanceSearchResult.AdvanceVariable> advanceVariables = advanceSearchResults.get(0).getAlVariables();
		if(advanceVariables==null || advanceVariables.size() == 0) {
			return res;
		}
		int iSearchCellsLimit = iDefaultSearchCellsLimit;
		String searchCellsLimit = Shark.getInstance().getProperties().getProperty(searchCellsLimitPropName);
        if (!StringUtils.isBlank(searchCellsLimit)) {
	        try {
	            iSearchCellsLimit = Integer.parseInt(searchCellsLimit);
	        } catch(NumberFormatException e) {
	            log.error(e.getMessage(),e);
	        }
        }
        // For example, 70000 results with 5 variables make 350000 cells, above the default 300000,
        // so the result is marked failed.
        if(advanceSearchResults.size()*advanceVariables.size() > iSearchCellsLimit) {
        	res.setSuccess(false);
        	res.setErrorMessage(i18n.getString("Zbyt_duza_ilosc_danych_do_eksportu")+" "+
        			i18n.getString("Maksymalna_ilosc_komorek_to")+" "+iSearchCellsLimit+".");
        }
		return res;
	}

	/**
	 * Starts as success with an empty message; control only switches it to failure and sets the
	 * text.
	 */
	public class DisplaytagExportControlResult {
		private boolean success = true;
		private String errorMessage = "";
		
		public boolean isSuccess() {
			return success;
		}
		public void setSuccess(boolean success) {
			this.success = success;
		}
		public String getErrorMessage() {
			return errorMessage;
		}
		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}
}
