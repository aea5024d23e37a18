/*
 * Exposes HTTP endpoints under "actions" that turn request bodies or parameters into query
 * configurations and hand them to the database service or the predefined-query executor. Reads
 * return either a page of row maps with a total count or a plain list of row maps. One endpoint
 * runs a stored statement, and one lists alias names; every result goes straight into the response
 * body.
 */
package com.valdador.cuf.common.db;

import com.valdador.cuf.common.db.schemas.DataFromDBDefinition;
import com.valdador.cuf.common.db.schemas.QueryDefinition;
import com.valdador.cuf.common.db.utils.DataFromDBDefinitionConverter;
import com.valdador.dbexplorer.alias.Alias;
import com.valdador.pwfl.search.CountedResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("actions")
public class DBController {

	private static final Logger log = LoggerFactory.getLogger(DBController.class);
	
	@Autowired
	private DBService dbService;
	
	@Autowired 
	private PredefinedQueryExecutor executor;
	
	@ResponseBody
	@RequestMapping(value="/data-table-from-db-action/get", method = RequestMethod.POST)
	public CountedResult<Map<String, Object>> find(@RequestBody DataFromDBDefinition dto) {

		// The converter builds the full config from the DTO, including any paging and filters. The
		// service then runs both the page query and a separate count query on it.
		DBQueryConfig dbQueryCfg = DataFromDBDefinitionConverter.convertToDBCfg(dto);
		log.debug("DBQueryConfig : "+dbQueryCfg.toString());
	
		return dbService.getDataFromQueryAsCountedResult(dbQueryCfg);
	}
	
	@ResponseBody
	@RequestMapping(value="data/execute", method=RequestMethod.POST)
	public String executeQuery(@RequestBody QueryDefinition cqd){
	
		// Only the database, the key and the positional parameters are set, because the service's
		// executeQuery looks the statement up by key alone.
		DBQueryConfig dbQueryCfg = DBQueryConfig.builder()
				.dbName(cqd.getDbName())
				.queryKey(cqd.getQueryId())
				.queryParams(cqd.getQueryParams())
				.build();
		
		log.debug("DBQueryConfig: "+dbQueryCfg.toString());
		
		dbService.executeQuery(dbQueryCfg);
		
		// The literal "OK" is returned only after the update finishes; lookup or execution
		// failures surface as exceptions.
		return "OK";
		
	}
	
	@ResponseBody
	@RequestMapping(value="data/get", method=RequestMethod.GET)
	public List<Map<String, Object>> getQueryData(
			@RequestParam String database,
			@RequestParam String queryTable,
			@RequestParam String queryName,
			@RequestParam(value="queryParams[]", required=false) String[] queryParams){
		
		// queryParams is optional, so the executor receives null when the request omits it.
		return executor.executeQueryAndReturnData(database, queryTable, queryName, queryParams);
	}
	
	/**
	 * Retrieves list of all available database aliases.
	 * 
	 * @return List of all available database aliases, sorted alphabetically.
	 * 
	 */
	@RequestMapping(value="/db-aliases-names", method=RequestMethod.GET)
	@ResponseBody
	public List<String> getDataBaseAlias() {

		List<String> result = new ArrayList<String>();
		List<Alias> alaisList = dbService.getDataBaseAliases();
		for(Alias alias: alaisList) {
			result.add(alias.getName());
		}
		// String natural order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(result);
		return result;
	}
}
