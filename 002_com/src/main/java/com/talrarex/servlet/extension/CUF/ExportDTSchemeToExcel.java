/*
 * Produces an empty spreadsheet template whose columns are the headers from a JSON string array in
 * the "headers" parameter. The "title" parameter, with a default, names the attachment, and
 * "extension" picks the format. ExcelWriter.generateScheme writes the workbook straight into the
 * servlet output stream and returns its size. POST is handled by doGet.
 */
package com.talrarex.servlet.extension.CUF;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.ExcelWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ExportDTSchemeToExcel extends HttpServlet {

	public static Logger log = Logger.getLogger(ExportDTSchemeToExcel.class);

	private static final long serialVersionUID = 1L;


	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		log.info("************************* ExportTableScheme Servlet ****************************");

		// This must run before any getParameter call; the container ignores it once the parameters
		// have been parsed.
		req.setCharacterEncoding("UTF-8");

		log.info("Params:");
		List<String> headers = readHeaders(req.getParameter("headers"));
		for(String h : headers) {
			log.info(h);
		}
		String title = req.getParameter("title");
		String extension = req.getParameter("extension");
		log.info("title: " + title);
		log.info("extension: " + extension);

		if(StringUtils.isEmpty(title)) {
			title = "Schemat tabeli dynamicznej";
		}

		ExcelWriter ew = new ExcelWriter();
		ew.setExtension(extension);

		ServletOutputStream sos = resp.getOutputStream();

		resp.setContentType(getContentType(extension));
		// The name is the cleaned title plus the raw extension, e.g. title "Plan" and extension
		// "xlsx" give "Plan.xlsx".
		resp.setHeader("Content-Disposition", "attachment; filename=\"" + safeFileName(title + "." + extension) + "\"");

		// The workbook goes directly to the response stream, and the returned byte count is then
		// used as the content length.
		long size = ew.generateScheme(headers, sos);

		resp.setContentLength((int) size);

	}


	/**
	 * Control characters, double quotes and backslashes are replaced with '_', so the name cannot
	 * end the quoted header value early; 'a"b.xls' becomes 'a_b.xls'.
	 */
	private String safeFileName(String name) {
		return name.replaceAll("[\\p{Cntrl}\"\\\\]", "_");
	}


	/**
	 * Only the exact string "xls" gets the legacy type; "xlsx", "XLS" or any other value gets the
	 * second one.
	 */
	private String getContentType(String extension) {
		if(extension.equals("xls")) {
			return "application/vnd.ms-excel";
		} else {
			return "application/vnd.ms-excel.12";
		}
	}


	/**
	 * Expects a JSON array of strings such as ["Name","Amount"]; any other shape makes Jackson
	 * throw.
	 */
	private List<String> readHeaders(String sHeaders) throws JsonParseException, JsonMappingException, IOException {
		log.info("headers: " + sHeaders);
		ObjectMapper om = new ObjectMapper();
		List<String> list = om.readValue(sHeaders, new TypeReference<List<String>>(){});
		return list;
	}

}
