/*
 * Exposes a GET endpoint under /db that hands a database name, query table, query name and
 * optional positional parameters to the shared PredefinedQueryExecutor and returns its rows as
 * JSON, each row a map from column to value.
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
@RequestMapping(value = "/db")
public class DataFromQueryServlet {

	@Autowired
	private PredefinedQueryExecutor executor;

	/**
	 * Array values arrive under the literal parameter name queryParams[]; when none are sent the
	 * array is null and is passed on as null.
	 */
	@RequestMapping(value = "getQueryData", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public List<Map<String, Object>> getQueryData(@RequestParam String database, @RequestParam String queryTable,
			@RequestParam String queryName,
			@RequestParam(value = "queryParams[]", required = false) String[] queryParams) {

		return this.executor.executeQueryAndReturnData(database, queryTable, queryName, queryParams);
	}
}
