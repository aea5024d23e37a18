/*
 * Exposes POST endpoints under cuf/finder that pass a JSON query body straight to one of several
 * finders. These cover Hibernate queries, simple data finders chosen by name, SQL text, and index
 * searches over processes or documents. Each endpoint returns the finder's result unchanged,
 * mostly as a CountedResult. Spring picks the handler by sub-path, so the overloaded find methods
 * do not clash.
 */
package com.valdador.cuf.web.controller;

import com.valdador.cuf.data.DataFinderHelper;
import com.valdador.cuf.search.custom.ParameterizedSimpleDataFinder;
import com.valdador.cuf.search.custom.SimpleDataFinder;
import com.valdador.cuf.search.custom.SimpleQueryDefinition;
import com.valdador.cuf.search.hibernate.HibernateFinder;
import com.valdador.cuf.search.hibernate.HibernateQueryDefinition;
import com.valdador.cuf.web.dto.query.DocumentQueryDto;
import com.valdador.cuf.web.dto.query.ProcessQueryDto;
import com.valdador.cuf.web.dto.query.SimpleQueryDto;
import com.valdador.cuf.web.dto.query.SqlQueryDto;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("cuf/finder")
public class FinderController {

	@Autowired
	private HibernateFinder hibernateFinder;

	@Autowired
	private DataFinderHelper dataFinderHelper;
	
	@Autowired
	private SQLFinder sqlFinder;
	
	@Autowired
	private DocumentFinder documentFinder;
	
	@Autowired
	private ProcessFinder processFinder;
	
	/**
	 * The bare path returns a plain list from the Hibernate finder, while /hibernate returns a
	 * CountedResult for the same query.
	 */
	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public List<?> find(@RequestBody HibernateQueryDefinition query) {
		List<?> list = hibernateFinder.find(query);
		return list;
	}
	
	@RequestMapping(value = "/hibernate", method = RequestMethod.POST)
	@ResponseBody
	public CountedResult<?> findCounted(@RequestBody HibernateQueryDefinition query) {
		CountedResult<?> list = hibernateFinder.findCounted(query);
		return list;
	}
	
	@RequestMapping(value = "/simple", method = RequestMethod.POST)
	@ResponseBody
	public CountedResult<?> find(@RequestBody SimpleQueryDto dto) {
		SimpleQueryDefinition query = dto.getQuery();
		// The finder is chosen by the class name in the request; a result that is not a
		// SimpleDataFinder makes this cast throw ClassCastException.
		SimpleDataFinder dc = (SimpleDataFinder) dataFinderHelper.find(dto.getClassName());
		if(dc instanceof ParameterizedSimpleDataFinder) {
			ParameterizedSimpleDataFinder dataFinder = (ParameterizedSimpleDataFinder) dc;
			// Parameters from the request are set on the finder object before the query and
			// cleared in finally, so they do not stay set after the call, even when find throws.
			dataFinder.setParameters(dto.getParameters());
			try {
				return dataFinder.find(query.getFilters(), query.getSorters(), query.getStart(), query.getLimit());
			} finally {
				dataFinder.clearParameters();
			}
		}
		CountedResult<Map<String, Object>> list = dc.find(query.getFilters(), query.getSorters(), query.getStart(), query.getLimit());
		return list;
	}
	
	@RequestMapping(value = "/sql", method = RequestMethod.POST)
	@ResponseBody
	public CountedResult<?> find(@RequestBody SqlQueryDto builder) {
		// The query text and return type from the body go to SQLFinder as given, with start and
		// limit for paging.
		CountedResult<?> list = sqlFinder.find(builder.getQuery(), builder.getReturnType(), builder.getStart(), builder.getLimit()); 
		return list;
	}
	
	@RequestMapping(value = "/process", method = RequestMethod.POST)
	@ResponseBody
	public CountedResult<?> find(@RequestBody ProcessQueryDto dto) {
		// Processes are searched by the indexes of one process definition, using the filters,
		// sorters, joins and paging from the body.
		CountedResult<com.valdador.pwfl.workflow.process.Process> procs = processFinder.findByIndexes(dto.getProcessDefId(), dto.getFilters(), dto.getSorters(), dto.getStart(), dto.getLimit(), dto.getJoins());
		return procs;
	}
	
	@RequestMapping(value = "/document", method = RequestMethod.POST)
	@ResponseBody
	public CountedResult<?> find(@RequestBody DocumentQueryDto dto) {
		// Documents are searched by the indexes of one document class in the same way.
		CountedResult<WfDocument> list = documentFinder.findByIndexes(
				dto.getDocumentClassId(), dto.getFilters(), 
				dto.getSorters(), dto.getStart(), dto.getLimit(), dto.getJoins());
		return list;
	}


	@RequestMapping(value = "/test", method = RequestMethod.POST)
	@ResponseBody
	public String find(@RequestParam String test) {
		return test;
	}

}
