/*
 * Runs a parameterised data lookup and forwards the results to a JSP for display. Up to four field
 * names and four search values, plus a table name, a condition and an extra clause, are read from
 * the request. The values go through changeParamSearch, and everything is then passed to
 * GetDataFromProcess.getAllData. The results and the destination parameter are stored as request
 * attributes before forwarding to /pages/CUF/searchedData.jsp. Failures before the forward are
 * logged and answered with HTTP 500.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.DataInfo;
import com.talrarex.CUF.util.extension.GetDataFromProcess;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SearchDataInDB extends HttpServlet {
	public static Logger log = Logger.getLogger(SearchDataInDB.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************ SearchDataInDB Servlet ************");
		
		////////////////////////////////////////////////////////
		//  zaciągnięcie wszystkich parametrów z url requesta //
		////////////////////////////////////////////////////////
		
		String sParam1 = request.getParameter("param1");
		String sParam2 = request.getParameter("param2");
		String sParam3 = request.getParameter("param3");
		String sParam4 = request.getParameter("param4");

		String sValue1 = request.getParameter("value1");
		String sValue2 = request.getParameter("value2");
		String sValue3 = request.getParameter("value3");
		String sValue4 = request.getParameter("value4");

		String sTableName = request.getParameter("tableName");
		String sCondition = request.getParameter("condition");
		String sOther = request.getParameter("other");
		String sActAndProc = request.getParameter("searchDo");
		
		String sActivityId = "";
		String sProcessId = "";
		// searchDo packs both ids as "activity&process". For example, "act1&proc7" gives activity
		// "act1" and process "proc7". Without an '&' only the activity is set, and both default to
		// empty. The ids are only logged here.
		if(sActAndProc != null && sActAndProc.length() > 0) {
			String[] actAndProc = sActAndProc.split("&");
			sActivityId = actAndProc[0];
			if (actAndProc.length > 1) {
				sProcessId = actAndProc[1];
			}
		}
		
		log.info("ProcessId: " + sProcessId + "; ActivityId: " + sActivityId);
		
		try {
			////////////////////////////////////////////////////////////////
			//       wartosc *(gwiazdka) na wartość %(procent)            //
			////////////////////////////////////////////////////////////////
			sValue1 = CUFTools.changeParamSearch(sValue1, "*", "%");
			sValue2 = CUFTools.changeParamSearch(sValue2, "*", "%");
			sValue3 = CUFTools.changeParamSearch(sValue3, "*", "%");
			sValue4 = CUFTools.changeParamSearch(sValue4, "*", "%");
			
			// destination is copied unchanged into a request attribute for the JSP to read.
			String destination = request.getParameter("destination");

			//Pobieranie danych
			ArrayList<DataInfo> sResult = GetDataFromProcess.getAllData(0, 0, sParam1, sParam2, sParam3, sParam4, 
						     											sValue1, sValue2, sValue3, sValue4,
						     											sTableName, sCondition, sOther);
			
			// The DataInfo list is exposed to the JSP under the attribute name "userList".
			request.setAttribute("userList", sResult);
			request.setAttribute("destination", destination);

			// Forwarding errors are caught here and printed to standard output. They never reach
			// the outer handler, so they never produce the 500 response.
			try {
				String nextJSP = "/pages/CUF/searchedData.jsp";
				RequestDispatcher dispatcher = request
						.getRequestDispatcher(nextJSP);
				dispatcher.forward(request, response);
			} catch (Exception ex) {
				System.out
						.println("Exception the when reading or writing the request object");
				ex.printStackTrace();
			}
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The 500 status covers only failures in value processing and data retrieval.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public String getServletInfo() {
		return "This is my default servlet created by Eclipse";
	}

	/**
	 * This empty override replaces only the no-argument init. The servlet config is still stored
	 * by init(ServletConfig) before it calls this method.
	 */
	@Override
	public void init() throws ServletException {
	}
}
