/*
 * Handles a report request as a Struts action. It checks the session login, takes the Report
 * object kept in the session, and trims the posted filter array to its filled entries, or asks the
 * report for its own filters. It then either streams an Excel workbook directly or runs the report
 * query and puts the page of results, sizes and filter state into request attributes for the
 * result view. The Excel path builds the sheet with Apache POI from the same
 * DBManagement.ReportCreate call, writing rows in batches of 1000 and turning number-like text
 * into numeric cells when a system option is set. Any exception forwards to the error view.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.util.DisplaytagExportController;
import com.talrarex.util.ReportResult;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportResults;
import com.talrarex.util.reports.util.PageProperties;
import com.talrarex.util.reports.util._PageProperties;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;

/**
 * Obsluga filtrow raportow
 */
public class ReportFilterAction extends Action {
	public static Logger log = Logger.getLogger(ReportFilterAction.class);
	/**
	 * Separate logger named PerformanceLog receives one elapsed-time line for each report run.
	 */
	public static Logger performanceLog = Logger.getLogger("PerformanceLog");	

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.debug("******************************ReportFilterAction********************");
		try {
			// getSession(false) does not create a session; without an existing session holding a
			// username, the user is sent to the welcome forward.
			HttpSession session = request.getSession(false);
			if (session == null || (session.getAttribute("username") == null)) {
				return mapping.findForward("welcome");
			}
			// Start time for the performance log entry written after the report query.
			Date dt = new Date();
			String userName = (String) session.getAttribute("username");

			DynaActionForm reportFilterForm = (DynaActionForm) form;
			PageProperties pageProperties = new _PageProperties(request, userName);
			// pobranie raportu
			Report report=(Report)session.getAttribute("report");
			
			FilterVariableForm[] filter =  (FilterVariableForm[])reportFilterForm.get("filter");
						
		    // liczba wypelnionych filtrow
		    int i=0;
		    // Counts the leading filter entries whose name is set; the scan stops at the first
		    // entry with a null name, so filled entries must come first in the array.
		    for(i=0;filter[i].getName()!=null;i++) {
		    	
		    }
		  
		    // When at least one entry is filled, the array is cut to exactly those entries; for
		    // example, names set at positions 0 and 1 with null at 2 give a new array of length 2.
		    if(i>0) {
		    	FilterVariableForm [] newF=new FilterVariableForm[i];		    
		   
			    for(int j=0;j<newF.length;j++) {
			    	newF[j]=filter[j];			    	 
			    }		
			    filter=newF;
			    
		    } else {
		    	// With no filled entries, the report supplies its own filter variables, given null
		    	// as input.
		    	filter=report.filterVariables(null);
		    }
			
			// The posted values go through the report's filterVariables only when the request
			// source type is filter.
			if (pageProperties.sourceType() != null
					&& pageProperties.sourceType().equals("filter")) {
				filter = report.filterVariables(filter);
				log.debug("Filtering report variables...");
			}
			
			
            //Sprawdzamy, czy zastosowac Excel Export czy standardowy eksport z displaytaga z wylacznieniem paginacji
			DisplaytagExportController dec = new DisplaytagExportController();
			String exportType = pageProperties.exportType();
			// The workbook export is used only when the requested export type equals the
			// displaytag Excel media code and the UseSystemReportExcelExport option is true;
			// otherwise displaytag exports from the request attributes set below.
			if(exportType != null && exportType.equalsIgnoreCase(String.valueOf(MediaTypeEnum.EXCEL.getCode())) && dec.checkOption(DisplaytagExportController.useSystemReportExcelExport)) {
				doExcelExport(report, userName, pageProperties, response);
				// Null tells Struts the response is already written, so no forward takes place.
				return null;
			}

			// tworzenie raportu .............
			ReportResults results = new DBManagement().ReportCreate(
					report, userName, pageProperties.pageSize(),
					pageProperties.offset(),
					pageProperties.addOrderType(),
					Integer.toString(pageProperties.addOrderColNr()));
			
			// The elapsed milliseconds cover filter handling and the report query, logged as
			// |Report|name|millis.
			Date dt2 = new Date();
			
			performanceLog.debug("|Report|"+report.name()+"|"+(dt2.getTime()-dt.getTime()));
			
			// ustawievia do wynikow
			if (pageProperties.exportType() == null) {
				request.setAttribute("iPageSize", Integer
						.toString(pageProperties.pageSize()));
			} else {
				
				// During an export the page size is the full record count, so all rows land on one
				// page and are exported without pagination.
				request.setAttribute("iPageSize", Integer.toString(results.records() ));
			}
			request.setAttribute("alResult", results.result());
			request.setAttribute("iMaxPageSize", Integer.toString(results
					.records()));
			request.setAttribute("reportName", report.name());
			
			// The report is stored back into the session for the next request.
			session.setAttribute("report", report);
			
			request.setAttribute("showForm", report.showFormOnResult());
			request.setAttribute("canFilter", report.canFilterResult());
			
			// Both the form and the request get the trimmed filter array, so the result page shows
			// the filters actually used.
			reportFilterForm.set("filter",filter);
			
			request.setAttribute("filter",filter);

			request.setAttribute("auditExtraParam", "reportName=" + report.name());
			request.setAttribute("auditSuccess", true);

		} catch (Exception e) {
			// Any exception ends in the error view with a message built from two localized texts.
			log.error("Exception:" + e.getLocalizedMessage(), e);
			request.setAttribute("errorMessage", MessageHelper.getMessage("Raport_zawiera_bledy")+". "+MessageHelper.getMessage("Mozliwy_tryb_wielooknowy")+".");
			return mapping.findForward("showReportError");
		}
		return mapping.findForward("showResult");
	}

    /**
     * Builds an .xls workbook of the report results and writes it to the response body: a styled
     * header row with Lp. and each variable's view name, then one row per result with a running
     * number and its values. Exceptions are rethrown to execute, which forwards to the error view.
     */
    private void doExcelExport(Report report, String userName, PageProperties pageProperties, HttpServletResponse response) throws Exception {

	    DBManagement dbm = null;
	    ReportResults results = null;

	    ArrayList<ReportResult> reportResults = null;

	    int iSize = 0;

	    //Plik Excel
	    HSSFWorkbook wb = null;

	    //Strony
	    HSSFSheet sheet = null;

	    //Wiersze
	    HSSFRow xlsRow = null;

	    //Komorki
	    HSSFCell cell = null;

	    //Style
	    HSSFCellStyle headerStyle = null;
	    HSSFFont bold = null;

	    int iIterations = 0;
	    // Batch size for the row-writing loop below.
	    int iPageSize = 1000;
	    int rowNum = 0;
	    int colNum = 0;

	    // Set from CheckTextAsNumberInAdvanceSearchExport; when true, number-like values are
	    // stored as numeric cells.
	    boolean checkTextAsNumber = false;

	    ServletOutputStream os = null;

		try {
			dbm = new DBManagement();
			
			wb = new HSSFWorkbook();

		    sheet = wb.createSheet("-");

		    // style for top row
		    headerStyle = wb.createCellStyle();
		    headerStyle.setFillPattern((short) 2);
		    headerStyle.setFillBackgroundColor((short) 54);
		    bold = wb.createFont();
		    bold.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		    bold.setColor((short) 9);
		    headerStyle.setFont(bold);

		    // Uses the same query arguments as the page view, so the export follows the current
		    // page size, offset and sort column.
		    results = dbm.ReportCreate(
					report, 
					userName, 
					pageProperties.pageSize(),
					pageProperties.offset(),
					pageProperties.addOrderType(),
					Integer.toString(pageProperties.addOrderColNr()));
		    
		    if(results != null) {

			    DisplaytagExportController dec = new DisplaytagExportController();
			    checkTextAsNumber = dec.checkOption(DisplaytagExportController.checkTextAsNumberInAdvanceSearchExport);

                reportResults = results.result();

                if(reportResults != null && reportResults.size() > 0) {
                    iSize = reportResults.size();
                    log.info("Ilosc wynikow: " + iSize);

	                //Pierwszy wiersz - naglowek
	                xlsRow = sheet.createRow(rowNum++);

                    //Pierwsza komorka w naglowku
                    cell = xlsRow.createCell(colNum++);
                    cell.setCellValue(new HSSFRichTextString("Lp."));
                    cell.setCellStyle(headerStyle);

                    // Header names come from the first result only, so every result is expected to
                    // list its variables in the same order.
                    for(ReportResult.AdvanceVariable var : reportResults.get(0).getAlVariables()) {
                        cell = xlsRow.createCell(colNum++);
                        cell.setCellValue(new HSSFRichTextString(var.getViewname()));
                        cell.setCellStyle(headerStyle);
                    }

	                // Rows are written in batches of iPageSize; with 2500 results the batches
	                // cover indexes 0-999, 1000-1999 and 2000-2499, and the loop ends once 3*1000
	                // is no longer below 2500.
	                while((iIterations*iPageSize)<iSize) {

	                    for(int i = (iIterations*iPageSize);i<((iIterations*iPageSize)+iPageSize) && i<iSize;i++) {
	                        ReportResult reportResult = reportResults.get(i);
                            xlsRow = sheet.createRow(rowNum++); 
                            // The column counter restarts for each data row, because the header
                            // row has already moved it past the last column.
                            colNum = 0;

                            // Lp
                            cell = xlsRow.createCell(colNum++);
                            // rowNum was already advanced past this row, so rowNum - 1 is its
                            // sheet index; the first data row gets 1 because row 0 is the header.
                            cell.setCellValue(rowNum - 1);

                            for(ReportResult.AdvanceVariable var : reportResult.getAlVariables()) {
                                cell = xlsRow.createCell(colNum++); 
                                writeCell(checkTextAsNumber, var.getValue(), cell);
                            }

	                    }//For
	                    iIterations++;
	                    log.info("Iteracja: " + iIterations);
	                }//While
                } else {
                    log.info("Brak wynikow raportu");    
                }
		
		    } else {
		        log.info("Brak wynikow raportu");
		    }
		    
		    // Headers and body are sent even when there are no results, so the user still receives
		    // a workbook with an empty sheet.
		    response.setContentType("application/vnd.ms-excel");
		    response.addHeader("Content-Disposition", "attachment; filename=\"eksport.xls\"");
		    response.addHeader("6578706f7274", "true");

		    os = response.getOutputStream();
		    wb.write(os);
		    os.flush();

		} catch( Exception e) {
		   throw e;
		} finally {
			// The stream is closed in finally, and a failure while closing is rethrown.
			try {
				if(os != null)
					os.close();
			} catch(Exception e) {
				throw e;
			}
		}
	}

    /**
     * Writes a numeric cell when the option is on and the value, after commas become dots and
     * spaces are removed, passes NumberUtils.isNumber and consists of an optional minus, digits
     * and dots; for example, "1 234,5" becomes 1234.5. Anything else, including null, becomes
     * escaped text.
     */
    private void writeCell(boolean checkTextAsNumber, String value, HSSFCell cell) {
        if(checkTextAsNumber && value != null) {  
            String replacedValue = value.replace(",",".").replace(" ",""); 
            if(NumberUtils.isNumber(replacedValue) && replacedValue.matches("^\\-?[0-9.]+")) {
                Number num = (Number)this.getNumberClassObject(replacedValue);
                cell.setCellValue(num.doubleValue()); 
            } else
                cell.setCellValue(new HSSFRichTextString(escapeExcelColumnValue(value)));
        } else
            cell.setCellValue(new HSSFRichTextString(escapeExcelColumnValue(value)));
    }

    /**
     * Trims the value and turns tabs into four spaces and carriage returns into one space, by
     * escaping to Java notation, replacing the \t and \r sequences and unescaping again; for
     * example, "a\tb\r\nc" gives "a    b \nc" with a real newline. Null becomes an empty string.
     */
    private String escapeExcelColumnValue(String rawValue) {
        if(rawValue == null) {
                return "";
        }

        rawValue = StringEscapeUtils.escapeJava(StringUtils.trimToEmpty(rawValue)); 
        rawValue = StringUtils.replace(StringUtils.trim(rawValue), "\\t", "    ");
        rawValue = StringUtils.replace(StringUtils.trim(rawValue), "\\r", " ");  
        rawValue = StringEscapeUtils.unescapeJava(rawValue);
        return rawValue;
    }
   
	/**
	 * Returns the first of Integer, Long, Double and Float that parses the text; for example, "42"
	 * gives Integer, "3000000000" gives Long and "1.5" gives Double. Text that none of them can
	 * parse is returned as the String.
	 */
	private Object getNumberClassObject(String sTest) {
	    try {
	        Integer.parseInt(sTest);
	        return new Integer(sTest);
	    } catch (NumberFormatException nfe1) {};
	    try {
	        Long.parseLong(sTest);
	        return new Long(sTest);
	    } catch (NumberFormatException nfe2) {};
	        try {
	        Double.parseDouble(sTest);
	        return new Double(sTest);
	    } catch (NumberFormatException nfe3) {};
	        try {
	        Float.parseFloat(sTest);
	        return new Float(sTest);
	    } catch (NumberFormatException nfe4) {};
	    return sTest;
	}	
}
