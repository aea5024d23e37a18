/*
 * Serves document class metadata over HTTP GET under /docs, with each method's return value
 * written as the response body. Three endpoints share one fetch of every class through
 * getAllDocClasses and turn it into a list of names, a list of ids, or an id-to-name map. A fourth
 * endpoint loads a single class by id and maps the ids of its indexes to their names. The injected
 * service is the only state held, and every request reads from it again.
 */
package com.valdador.precomponents.common.documents.servlet;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/docs")
public class DocumentsController {
	
	@Autowired
	private DocumentClassService docClassService ;
	
	/**
	 * Names come back in the order the service lists the classes, and duplicate names are kept.
	 */
	@RequestMapping(value="classNames", method = RequestMethod.GET) 
	public @ResponseBody List<String> getDocClassNames() {
		List<DocumentClass> classes = getAllDocClasses();
		List<String> classNames = new ArrayList<>();
		
		for (DocumentClass docClass : classes){
			classNames.add(docClass.getName());
		}
		
		return classNames;
	}
	
	/**
	 * Ids are collected in the same order as in classNames, so the same position in both lists
	 * refers to the same class whenever the service returns a stable order.
	 */
	@RequestMapping(value="classIds", method = RequestMethod.GET) 
	public @ResponseBody List<Long> getDocClassIds() {
		List<DocumentClass> classes = getAllDocClasses();
		List<Long> classIds = new ArrayList<>();
		
		for (DocumentClass docClass : classes){
			classIds.add(docClass.getId());
		}
		
		return classIds;
	}
	
	/**
	 * The map is a HashMap, so its entries do not keep the service's order, and if two classes
	 * shared an id the name put last would win.
	 */
	@RequestMapping(value="classIdsAndNames", method = RequestMethod.GET) 
	public @ResponseBody Map<Long, String> getDocClassIdsAndNames() {
		List<DocumentClass> classes = getAllDocClasses();
		Map<Long, String> classIdsAndNames = new HashMap<>();
		
		for (DocumentClass docClass : classes){
			classIdsAndNames.put(docClass.getId(), docClass.getName());
		}
		
		return classIdsAndNames;
	}
	
	/**
	 * The classId comes from the URL path, and, as in the map above, a repeated index id keeps the
	 * last name put.
	 */
	@RequestMapping(value="classIndexesIdsAndNames/{classId}", method = RequestMethod.GET) 
	public @ResponseBody Map<Long, String> getDocClassIndexesIdsAndNames(@PathVariable("classId") Long classId) {
		// The array naming "indexes" goes to the service alongside the id, and the index set is
		// read from the returned class on the next line.
		DocumentClass temp = docClassService.get(classId, new String[]{"indexes"});
		Set<DocumentClassIndex> indexes = temp.getIndexes();
		Map<Long, String> classIndexesIdsAndNames = new HashMap<>();
		
		for (DocumentClassIndex docClassIndexes : indexes){
			classIndexesIdsAndNames.put(docClassIndexes.getId(), docClassIndexes.getName());
		}
		
		return classIndexesIdsAndNames;
	}
	
	/**
	 * This is the single place where the full class list is fetched, shared by the three list
	 * endpoints.
	 */
	private List<DocumentClass> getAllDocClasses(){
		return docClassService.getAll();
	}

}
