/*
 * Saves a named form template for the session user. The template is stored against the process and
 * activity definition ids resolved from the instance ids in the request. The reply is a
 * Gson-serialized JsonMessage with status 0 on success or -1 on failure. An exception whose
 * message starts with "Szablon" is shown to the user unchanged; any other is logged and replaced
 * by a generic text. In both failure cases, data carries the raw message.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.database.formTemplate.FormTemplate;
import com.talrarex.CUF.database.formTemplate.FromTemplateService;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SaveFormTemplate extends HttpServlet {
	public static Logger log = Logger.getLogger(SaveFormTemplate.class);

	private static final long serialVersionUID = 1L;

	@Override
	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.info("************************* SaveFormTemplate ****************************");
		
		String activityId = req.getParameter("activityId");
		String processId = req.getParameter("processId");
		String templateName = req.getParameter("templateName");
		String data = req.getParameter("data");
		String sDefault = req.getParameter("default");
		// getSession() creates a session when none exists, and in that case the user id is null.
		String userId = (String) req.getSession().getAttribute("username");
		
		
		log.info("activityId: " + activityId);
		log.info("porcessId: " + processId);
		log.info("templateName: " + templateName);
		log.info("data: " + data);
		log.info("userId: " + userId);
		log.info("sDefault: " + sDefault);
		
		JsonMessage msg = new JsonMessage();
		
		try {
			// The template is stored under definition ids, not the instance ids received in the
			// request.
			String processDefId = SharkFunctions.getProcessDefId(processId);
			log.info("porcessDefId: " + processDefId);
			
			String activityDefId = SharkFunctions.getActivityDefId(processId, activityId);
			log.info("activityDefId: " + activityDefId);
			
			Boolean _default = false;
			// Only the exact lowercase string "true" sets the flag; "TRUE", null or anything else
			// leaves it false.
			if (!Tools.isNullOrEmpty(sDefault) && sDefault.equals("true")) {
				_default = true;
			}
			log.info("default: " + _default);
			
			FormTemplate ft = new FormTemplate();
			ft.setActivityDefId(activityDefId);
			ft.setProcessDefId(processDefId);
			ft.setUserId(userId);
			ft.setTemplateName(templateName);
			ft.setDefault(_default);
			ft.setData(data);

			FromTemplateService fts = new FromTemplateService();
			fts.save(ft);

			msg.setStatus(0);
		} catch (Exception e) {
			msg.setStatus(-1);
			
			// Messages starting with "Szablon" are returned to the client as they are, and they
			// are not logged.
			if (e.getMessage() != null && e.getMessage().startsWith("Szablon")) {
				msg.setErrorMsg(e.getMessage());
			} else {
				log.error(e, e);
				msg.setErrorMsg("Wystąpił nieznany błąd podczas zapisywania konfiguracji.");
			}
			
			msg.setData(e.getMessage());
		}
		
		Gson gson = new Gson();

		PrintWriter pw = resp.getWriter();
		pw.print(gson.toJson(msg));
	}
}
