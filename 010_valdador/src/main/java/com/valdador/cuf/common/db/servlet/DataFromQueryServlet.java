/*
 * Exposes GET /db/getQueryData, which passes the database, query table, query name and optional
 * parameters unchanged to the injected executor and returns its rows as the response body.
 */
package com.valdador.cuf.common.db.servlet;

import com.valdador.cuf.common.db.PredefinedQueryExecutor;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/db")
public class DataFromQueryServlet {

	@Autowired
	private PredefinedQueryExecutor executor;
	
	@RequestMapping(value="getQueryData", method=RequestMethod.GET)
	@ResponseBody
	public List<Map<String, Object>> getQueryData(@RequestParam String database, @RequestParam String queryTable, @RequestParam String queryName,
			@RequestParam(value="queryParams[]", required=false) String[] queryParams){
		return executor.executeQueryAndReturnData(database, queryTable, queryName, queryParams);
	}
}
