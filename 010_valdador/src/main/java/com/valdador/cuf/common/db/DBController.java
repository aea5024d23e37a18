/*
 * Exposes two POST endpoints under dbcontroller that take JSON-bound query definitions and
 * delegate them to DBSynchronizingService. /check runs an existence query and, only if that finds
 * rows, an equality query, then answers with one of three status strings. /execute runs a query
 * and answers OK.
 */
package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.db.schemas.CheckQueryDefinition;
import com.valdador.cuf.common.db.schemas.QueryDefinition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("dbcontroller")
public class DBController {

	@Autowired
	DBSynchronizingService dbeService;

	@ResponseBody
	@RequestMapping(value = "/check", method = RequestMethod.POST)
	public String check(@RequestBody CheckQueryDefinition cqd) {

		ListMultimap<String, Object> existResults = dbeService.getRecordsReturnedByQuery(cqd.getDbName(), cqd.getExistQueryId(),
				cqd.getExistQueryParams());
		// Because this returns early, not_exist takes precedence and the equality query never runs
		// for a missing record.
		if (existResults.isEmpty()) {
			return "not_exist";
		}

		ListMultimap<String, Object> equalResults = dbeService.getRecordsReturnedByQuery(cqd.getDbName(), cqd.getEqualQueryId(),
				cqd.getEqualQueryParams());
		// Reaching this point means a matching record exists, so an empty result here reports that
		// it differs.
		if (equalResults.isEmpty()) {
			return "different_exist";
		}

		return "exist";

	}
	
	@ResponseBody
	@RequestMapping(value = "/execute", method = RequestMethod.POST)
	public String executeQuery(@RequestBody QueryDefinition cqd){
		
		// Any exception from the service propagates, so OK is returned only after executeQuery
		// completes.
		dbeService.executeQuery(cqd.getDbName(), cqd.getQueryId(), cqd.getQueryParams());
				
		return "OK";
	}

}
