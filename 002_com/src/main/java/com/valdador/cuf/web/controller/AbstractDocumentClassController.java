/*
 * Handles POST requests on cuf/documentclass that search document classes. The query type is
 * forced to DocumentClass and the query runs through the finder that the subclass returns from
 * getProxy. Each class's name and description are then replaced with translations, and the page is
 * sorted by translated name.
 */
package com.valdador.cuf.web.controller;

import com.valdador.cuf.search.hibernate.HibernateFinder;
import com.valdador.cuf.search.hibernate.HibernateQueryDefinition;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("cuf/documentclass")
@Slf4j
public abstract class AbstractDocumentClassController {

	@Autowired
	protected HibernateFinder finder;

	@Autowired
	private DocumentClassService documentClassService;
	
	/**
	 * Returns the finder that find uses; the subclass supplies either the injected finder or a
	 * wrapper around it.
	 */
	protected abstract HibernateFinder getProxy();
	
	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public CountedResult<DocumentClass> find(HttpServletRequest request, @RequestBody HibernateQueryDefinition filter) {
		log.info("find");

		// Whatever type the client sent is overwritten, so this endpoint only searches document
		// classes.
		filter.setType(DocumentClass.class);
		var list = getProxy().findCounted(filter);
		list = translate(request, list);
		list = sort(list);
		return list;
	}


	private CountedResult<DocumentClass> translate(HttpServletRequest request, CountedResult<DocumentClass> list) {
		// Names and descriptions are overwritten on the returned objects, with two service lookups
		// per class.
		list.getData().stream().forEach(docClass -> {
			docClass.setName(documentClassService.getDocumentClassTranslation(docClass.getId(), TranslatedFieldType.NAME));
			docClass.setDescription(documentClassService.getDocumentClassTranslation(docClass.getId(), TranslatedFieldType.DESCRIPTION));
		});
		return list;
	}
	
	private CountedResult<DocumentClass> sort(CountedResult<DocumentClass> list) {
		// Sorting runs after translation and only within the returned page. Every name must be
		// non-null for natural String ordering.
		List<DocumentClass> sorted = list.getData().stream()
		.sorted(Comparator.comparing(DocumentClass::getName))
		.collect(Collectors.toList());
		list.setData(sorted);
		return list;
	}
	
}
