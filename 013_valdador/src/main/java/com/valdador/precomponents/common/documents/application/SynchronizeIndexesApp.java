/*
 * Copies document index values into workflow variables for the documents attached to the current
 * activity. `indexes` and `variables` are parallel arrays: the index name at position i feeds the
 * variable at position i. Every document is scanned in turn. When several documents carry the same
 * index, the value from the later one in the list wins. With no documents, the method only logs an
 * error and leaves the variables unchanged.
 */
package com.valdador.precomponents.common.documents.application;

import com.valdador.precomponents.common.Categories;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;

import org.apache.log4j.Logger;

@Deprecated
@Application
public class SynchronizeIndexesApp {
	
	/**
	 * Used for trace, debug and error output of the copy steps.
	 */
	private static Logger log = Logger.getLogger(SynchronizeIndexesApp.class);
  	
	/**
	 * Neither parameter is marked optional, so both arrays are expected to be configured. They
	 * must be given in matching order.
	 */
	@Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder
        	.id("pre-synchronize-indexes-app")
        	.name("application.synchronize-indexes-app.name")
        	.description("application.synchronize-indexes-app.desc")
        	.category(Categories.PROTOTYPE)
        	.icon(SilkIconPack.USER)
        	.parameter()
		        .id("indexes")
		        .name("application.synchronize-indexes-app.indexes.name")
		        .type(Types.STRING_ARRAY)
        	.create()
        	.parameter()
	        	.id("variables")
	        	.name("application.synchronize-indexes-app.variables.name")
	        	.type(Types.VARIABLE_ARRAY)
        	.create();
    }
  
    public void execute(ApplicationContext context, ActivityContextMap activityContextMap, 
                        @Param String[] indexes, @Param Variable[] variables,
                        Translator translator) throws IllegalArgumentException
    {
    	
    	log.trace("*** Synchronize indexes application ***");
    	
    	// Documents are looked up by both process id and activity id, so only documents belonging
    	// to this activity are considered. The `documentClass` attribute is requested with them.
    	DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
    	List<WfDocument> allDocs = documentFinder.getDocumentsFromActivity(context.getProcessId(), context.getActivityId(), new String[]{"documentClass"});
    	log.debug("Znaleziono " + allDocs.size() + " dokumentów w zadaniu.");
    	
		// Finding no documents is not treated as a failure: nothing is thrown and the variables
		// keep their old values.
		if(allDocs.size() == 0) {
			log.error("Nie znaleziono dokumentów w zadaniu!");
		} else {
	    	
	    	for(WfDocument doc : allDocs) {
	    		// The loop is bounded by `indexes.length`, so `variables` must be at least as long
	    		// as `indexes`.
	    		for(int i=0; i<indexes.length; i++) {
	    			IndexInfo index =  doc.getIndexByName(indexes[i]);
	    			if(index != null) {
		    			// empty strings do not overwrite string variables
		    			if(index.getValue() != null && !(variables[i].getBasicType() == Types.STRING && ((String)index.getValue()).equals(""))) {
		    				variables[i].setValue(index.getValue());	
		    			}
	    			} else {
	    				// A document without the named index is skipped for that position, with
	    				// only a debug message.
	    				log.debug("Nie znaleziono indexu " + indexes[i] + " w dokumencie o Id " + doc.getId());
	    			}
	    		}
	    	}
    	}
    }
}
