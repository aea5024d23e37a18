/*
 * Answers a data chooser query with one page of results as JSON of the form {"results": [...],
 * "total": n}. The className parameter selects the DataChooser through DCUtils. start and limit
 * are read leniently, and criteria and customKeys are parsed from JSON objects with a shared Gson
 * instance. The same criteria feed both the page query and the total count, and failures during
 * lookup or query are logged and turned into a 500.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrarex.CUF.util.DataChoosers.DCUtils;
import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.DataChooser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * pobieranie wyników datachoosera
 */
public class GetDataChooserResults extends HttpServlet {

	public static Logger log = Logger.getLogger(GetDataChooserResults.class);


	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		doPost(req, resp);

	}



	/**
	 * Missing or non-numeric input gives 0, so paging then starts at the first row.
	 */
	private int readInt(String str) {
		try {
			int i = Integer.valueOf(str);
			return i;
		} catch(Exception e) {
			return 0;
		}
	}

	/**
	 * An absent or empty limit becomes 9999999, while a present but non-numeric one becomes 0.
	 */
	private int readLimit(String str) {
		try {

			if(Tools.isNullOrEmpty(str)) {
				return 9999999;
			}

			int i = Integer.valueOf(str);
			return i;
		}
		catch(Exception e) {
			return 0;
		}
	}

	/**
	 * Null or empty input gives an empty map; otherwise the text must be a JSON object of strings.
	 * A malformed string makes Gson throw, and because doPost calls this before its try block,
	 * that exception does not reach its catch.
	 */
	private Map<String, String> readMap(String str) {

		Map<String, String> map = new HashMap<String, String>();

		if(Tools.isNullOrEmpty(str)) {
			return map;
		}

		Type collectionType = new TypeToken<Map<String, String>>(){}.getType();

		map = gson.fromJson(str, collectionType);

		return map;

	}

	/**
	 * One Gson instance serves every request to this servlet; Gson is thread-safe for this use.
	 */
	private Gson gson = new Gson();


	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{

		String className = req.getParameter("className");
		String sStart = req.getParameter("start");
		String sLimit = req.getParameter("limit");
		String sortBy = req.getParameter("sortBy");
		String sortDir = req.getParameter("sortDir");
		String sCriteria = req.getParameter("criteria");
		String sCustomKeys = req.getParameter("customKeys");

		int start = readInt(sStart);
		int limit = readLimit(sLimit);
		Map<String, String> criteria = readMap(sCriteria);
		Map<String, String> customKeys = readMap(sCustomKeys);

		DCUtils utils = new DCUtils();

		try {
			DataChooser dc = utils.getDataChooser(className);
			// The page uses start, limit and the sort settings, while the total counts all matches
			// of the same criteria and customKeys, independent of paging.
			List<Map<String, String>> results = dc.getDataChooserResult(start, limit, sortBy, sortDir, criteria, customKeys);
			int total = dc.getDataChooserResultSize(criteria, customKeys);

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("results", results);
			data.put("total", total);

			// The map becomes e.g. {"results":[{...}],"total":42}.
			String json = gson.toJson(data);
			log.info("zwaracam wynik: " + json);
			resp.getWriter().print(json);

		} catch (Exception e) {
			log.error(e, e);
			// sendError would throw once output is committed, so the error is then only logged.
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

	}


}
