/*
 * Writes workflow variable values back into document indexes on every document in the process
 * whose class id equals `docClass`. It runs either as a workflow application through `execute` or
 * as a form variable setter through `set`. Both paths take the process id from their context and
 * call `synchronizeIndexes`. That method filters the documents by class and hands each match to
 * `updateIndexes`. `indexes` holds numeric index ids in string form, and `variables` holds the
 * values to store at the same positions.
 */
package com.valdador.precomponents.common.documents.application;

import com.valdador.precomponents.common.Categories;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.invocable.CommonDefinitionBuilder;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;

import org.apache.log4j.Logger;

@Deprecated
@Application
@VariableSetter
public class SynchronizeIndexesFromVariables {

	/**
	 * Receives trace messages from both entry points and debug messages about documents and
	 * indexes.
	 */
	private static Logger log = Logger.getLogger(SynchronizeIndexesFromVariables.class);
	
	/**
	 * Takes the common builder type, so this one definition serves both the application
	 * registration and the variable-setter registration.
	 */
	@Define
    public void definition(CommonDefinitionBuilder builder) {
      builder
      	.id("synchronize-indexes-from-variables")
      	.name("application.synchronize-indexes-from-variables.name")
      	.description("application.synchronize-indexes-from-variables.desc")
      	.category(Categories.PROTOTYPE)
      	.icon(SilkIconPack.APPLICATION)
      	.parameter()
     		.id("docClass")
     		.name("application.synchronize-indexes-from-variables.docClass.name")
     		.type(Types.STRING)
      	.create()
      	.parameter()
          	.id("indexes")
          	.name("application.synchronize-indexes-from-variables.indexes.name")
          	.type(Types.STRING_ARRAY)
      	.create()
      	.parameter()
      		.id("variables")
      		.name("application.synchronize-indexes-from-variables.variables.name")
      		.type(Types.VARIABLE_ARRAY)
      	.create();
    }
	
	/**
	 * Application entry point, using the process id from the `ApplicationContext`.
	 */
	public void execute(ApplicationContext context, 
      @Param String docClass, @Param String[] indexes, @Param Variable[] variables) throws IllegalArgumentException
	{
		log.trace("*** Synchronize indexes application ***");
		
		synchronizeIndexes(context.getProcessId(), docClass, indexes, variables);
	}

	/**
	 * Setter entry point, running the same synchronisation with the process id from the
	 * `AcceptanceContext`.
	 */
	public void set(AcceptanceContext context, 
      @Param String docClass, @Param String[] indexes, @Param Variable[] variables, Translator translator) throws IllegalArgumentException
	{
		log.trace("*** Synchronize indexes setter ***");
		
		synchronizeIndexes(context.getProcessId(), docClass, indexes, variables);
	}
	
	private void synchronizeIndexes(String processId, String docClass, String[] indexes, Variable[] variables) {
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
    	// Unlike the activity-scoped lookup, this fetches the documents of the whole process.
    	// Documents from any activity of the process can therefore be updated.
    	List<WfDocument> allDocs = documentFinder.getDocumentsFromProcess(processId, new String[]{"documentClass"});
    	log.debug("Znaleziono " + allDocs.size() + " dokumentów w zadaniu.");
    	
    	for(WfDocument doc : allDocs) {
    		// `docClass` must be a numeric string. It is parsed once per document, so a
    		// non-numeric value throws `NumberFormatException` only when at least one document
    		// exists. For example, `"42"` selects the documents whose class id is 42.
    		if(doc.getDocumentClassId().equals(Long.parseLong(docClass))) {
    			updateIndexes(doc, indexes, variables);
    		}
    	}
	}
	
	/**
	 * `indexes` and `variables` are read at the same positions, so `variables` must be at least as
	 * long as `indexes`.
	 */
	private void updateIndexes(WfDocument doc, String[] indexes, Variable[] variables) {
		DocumentService documentService = ServiceFactory.getDocumentService();
		
		for(int i=0; i<indexes.length; i++) {
			// Index ids are parsed as longs, so each entry in `indexes` must be numeric.
			IndexInfo index =  doc.getIndexById(Long.parseLong(indexes[i]));
			if(index != null) {
				// The variable's value is written as is, including null or an empty string. There
				// is no filtering here.
				index.setValue(variables[i].getValue());
				// The document is saved after every matched index. A document with three matching
				// indexes is therefore updated three times, and each save includes the values set
				// before it.
				documentService.updateDocument(doc);
			} else {
				// A missing index id only produces a debug message, and the remaining positions
				// are still processed.
				log.debug("Nie znaleziono indexu " + indexes[i] + " w dokumencie o Id " + doc.getId());
			}
		}
	}
}
