/*
 * Copies index values from the process's documents of one document class into process variables,
 * either as a workflow application or as a form variable setter. Both entry points pass the
 * process id and parameters to synchronizeIndexes. It loads the process documents, sorts them by
 * ascending version, and for each document of the requested class writes each named index into the
 * variable at the same array position. Later documents overwrite earlier ones, so the
 * highest-version document with a usable value for an index decides that variable.
 */
package com.valdador.cuf.common.documents.application;

import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.invocable.CommonDefinitionBuilder;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

@Application
@VariableSetter
public class SynchronizeIndexesApp {
	
	private static Logger log = Logger.getLogger(SynchronizeIndexesApp.class);

	@Define
    public void definition(CommonDefinitionBuilder builder) {
        // The indexes and variables parameters are paired by position, so variables must hold at
        // least as many entries as indexes.
        builder.id("synchronize-indexes-app")
               .name("application.synchronize-indexes.name")
               .description("application.synchronize-indexes.desc")
               .category(Categories.DOCUMENTS)
               .icon(SilkIconPack.APPLICATION)
               
               .parameter()
               .id("docClass")
               .name("application.synchronize-indexes.docClass.name")
               .type(Types.STRING)
               .create()

               .parameter()
               .id("indexes")
               .name("application.synchronize-indexes.indexes.name")
               .type(Types.STRING_ARRAY)
               .create()
               
               .parameter()
               .id("variables")
               .name("application.synchronize-indexes.variables.name")
               .type(Types.VARIABLE_ARRAY)
               .create();
    }
	
	public void execute(ApplicationContext context, @Param String docClass, @Param String[] indexes, @Param Variable[] variables) throws IllegalArgumentException {
		
		log.trace("*** Synchronize indexes application ***");
		synchronizeIndexes(context.getProcessId(), docClass, indexes, variables);
		
	}
	
	public void set(AcceptanceContext context, @Param String docClass, @Param String[] indexes, @Param Variable[] variables, Translator translator) throws IllegalArgumentException {
		
		log.trace("*** Synchronize indexes setter ***");
		synchronizeIndexes(context.getProcessId(), docClass, indexes, variables);
		
	}
	
	private void synchronizeIndexes(String processId, String docClass, String[] indexes, Variable[] variables) {
		
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		
		List<WfDocument> allDocs = documentFinder.getDocumentsFromProcess(processId, "documentClass");
		
		log.debug("Znaleziono "+allDocs.size() + " dokumentów w zadaniu.");
		
		// Ascending order makes the newest version the last writer, so its values are the ones
		// left in the variables.
		Collections.sort(allDocs, new DocComparator());
		
		for (WfDocument doc : allDocs) {
			// docClass is parsed as a long for every document, so a non-numeric value throws
			// NumberFormatException once the process has any document.
			if (doc.getDocumentClassId().equals(Long.parseLong(docClass))) {
				updateIndexes(doc, indexes, variables);
			}
		}
	}
	
	private void updateIndexes(WfDocument doc, String[] indexes, Variable[] variables) {
		for (int i = 0 ; i < indexes.length ; i++) {
			IndexInfo index = doc.getIndexByName(indexes[i]);
			if (index != null) {
				// Null index values never overwrite a variable. An empty string is skipped only
				// for STRING variables, so a blank index keeps the existing text; for other types
				// the empty string still goes to the converter.
				if (index.getValue() != null && !(variables[i].getType() == Types.STRING && "".equals(index.getValue()))) {
					Object value = DataConverter.convertObject(index.getValue(), variables[i].getType()); 
					variables[i].setValue(value);
				}
			} else {
				// A missing index only logs and leaves that variable unchanged.
				log.debug("Nie znaleziono indexu " + indexes[i] + " w dokumencie o Id " + doc.getId());
			}	
		}
	}
	
	public class DocComparator implements Comparator<WfDocument> {
		
		@Override
		public int compare( WfDocument o1, WfDocument o2) {
			// Orders by version number through subtraction: versions 3 and 1 give 2, so the
			// version 1 document sorts first.
			return o1.getVersion().getVersion() - o2.getVersion().getVersion();
		}
	}

	
}
