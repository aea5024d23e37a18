/*
 * Saves a list of process variables for an activity. The JSON array in "list" is parsed by Gson
 * into VariableListForm objects and handed, with the activity id, process id and session user, to
 * WfActivityManager, whose saveActivity does the write. The reply is a small XML document from
 * AjaxXmlBuilder with one status item, "ok" or "error". Any Throwable during parsing or saving is
 * logged and turns the status to error instead of propagating.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.struts.form.VariableListForm;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class SaveProcessVariables extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static Logger log = Logger.getLogger(SaveProcessVariables.class);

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

		log.trace("************ SaveProcessVariables Servlet ************");

		String status = "ok";
		AjaxXmlBuilder ajaxXmlBuilder = null;
		PrintWriter printWriter = null;
		// getSession(false) returns null when no session exists. The username lookup then throws a
		// NullPointerException, which the Throwable catch turns into status error, because the
		// builder and writer already exist.
		HttpSession session = request.getSession(false);

		// parametry
		String activityId = request.getParameter("activityId");
		String processKey = request.getParameter("processId");
		String jList = request.getParameter("list");
		String sUserName = null;

		log.info("actId: " + activityId);
		log.info("ProcessId: " + processKey);

		try {
			// The builder and writer are created first so the finally block can still report the
			// status when a later step fails.
			ajaxXmlBuilder = new AjaxXmlBuilder();

			printWriter = response.getWriter();

			sUserName = (String) session.getAttribute("username");
			
			Gson gson = new Gson();

			log.info("lista zmiennych:");
			log.info(jList);
			log.info("Pobieram listę zmiennych");
			// Gson maps the JSON array onto the array type. A missing list parameter makes
			// fromJson return null, which is passed on as is.
			VariableListForm[] variableListForm = gson.fromJson(jList, VariableListForm[].class);
			
			log.info("Pobieranie zakonczone");

			saveVariables(variableListForm, activityId, processKey, sUserName);

		} catch (Throwable e) {
			status = "error";
			log.error(e.getMessage(), e);
		} finally {
			// The status is written in finally, so the client gets an XML reply for both outcomes.
			// A failure while writing is only logged.
			try {
				response.setContentType("text/xml");
				response.setHeader("Cache-Control", "no-cache");
				ajaxXmlBuilder.addItem("status", status);
				String sAjaxResponse = ajaxXmlBuilder.toString();
				printWriter.print(sAjaxResponse);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			if (printWriter != null) {
				printWriter.close();
			}// - zamkniecie strumienia

		} // - end of finally
	}// - end doPost

	/**
	 * Builds the activity manager from the variables, both ids and the user, then saves. It
	 * declares Throwable, which doPost's catch of Throwable covers.
	 */
	private void saveVariables(VariableListForm[] variableListForm, String activityId, String processKey, String sUserName)
			throws Throwable {
		log.info("username: " + sUserName);
		WfActivityManager wfActivityManager = new WfActivityManager(activityId, processKey, sUserName, null, false,
				variableListForm);
		log.info("utworzylem activitymanager");
		wfActivityManager.saveActivity();
		log.info("Zapisano pomyslnie");
	}
}
