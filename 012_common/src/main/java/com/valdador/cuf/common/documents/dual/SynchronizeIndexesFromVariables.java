/*
 * Writes workflow variable values into the indexes of the process's documents of one class, the
 * opposite direction of SynchronizeIndexesDual. Like that class, it works both as an application
 * and as a variable setter, and each entry point passes the process id to synchronizeIndexes.
 * Every document of the requested class gets the same values. indexes and variables are parallel
 * arrays, where indexes[i] holds the numeric id of the index that receives variables[i].
 */
package com.valdador.cuf.common.documents.dual;

import com.valdador.cuf.common.Categories;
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

@Application
@VariableSetter
public class SynchronizeIndexesFromVariables {
    private static Logger log = Logger.getLogger(SynchronizeIndexesFromVariables.class);

    @Define
    public void definition(CommonDefinitionBuilder builder) {
        builder
                .id("synchro-indexes-from-variables")
                .name("dual-app-set.synchronize-indexes-from-variables.name")
                .description("dual-app-set.synchronize-indexes-from-variables.desc")
                .category(Categories.DOCUMENTS)
                .icon(SilkIconPack.APPLICATION)
                .parameter()
                    .id("docClass")
                    .name("dual-app-set.synchronize-indexes-from-variables.docClass.name")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("indexes")
                    .name("dual-app-set.synchronize-indexes-from-variables.indexes.name")
                    .type(Types.STRING_ARRAY)
                    .create()
                .parameter()
                    .id("variables")
                    .name("dual-app-set.synchronize-indexes-from-variables.variables.name")
                    .type(Types.VARIABLE_ARRAY)
                    .create();
    }

    public void execute(ApplicationContext context, @Param String docClass, @Param String[] indexes,
            @Param Variable[] variables) throws IllegalArgumentException {
        log.trace("*** Synchronize indexes from variables application ***");
        synchronizeIndexes(context.getProcessId(), docClass, indexes, variables);
    }

    public void set(AcceptanceContext context, @Param String docClass, @Param String[] indexes,
            @Param Variable[] variables, Translator translator) throws IllegalArgumentException {
        log.trace("*** Synchronize indexes from variables setter ***");
        synchronizeIndexes(context.getProcessId(), docClass, indexes, variables);
    }

    private void synchronizeIndexes(String processId, String docClass, String[] indexes, Variable[] variables) {
        DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
        List<WfDocument> allDocs = documentFinder.getDocumentsFromProcess(processId, "documentClass");
        log.debug("Znaleziono " + allDocs.size() + " dokumentów w zadaniu.");
        // The documents are not sorted here; each one of the class receives the same variable
        // values, in the order the finder returns them.
        for (WfDocument doc : allDocs) {
            // docClass is parsed once per document, so a non-numeric value throws
            // NumberFormatException only when the process has at least one document.
            if (doc.getDocumentClassId().equals(Long.parseLong(docClass))) {
                updateIndexes(doc, indexes, variables);
            }
        }
    }

    private void updateIndexes(WfDocument doc, String[] indexes, Variable[] variables) {
        DocumentService documentService = ServiceFactory.getDocumentService();
        for (int i = 0; i < indexes.length; i++) {
            // Index ids must be plain numeric strings. Nothing is trimmed, so " 12" throws
            // NumberFormatException and stops the whole update.
            IndexInfo index = doc.getIndexById(Long.parseLong(indexes[i]));
            if (index != null) {
                // Whatever getValueAsPmidxType returns is stored with no check for null or empty.
                // The reverse copy in SynchronizeIndexesDual, by contrast, skips null values.
                index.setValue(variables[i].getValueAsPmidxType());
            } else {
                // A missing index is logged and skipped, and the remaining pairs are still
                // written.
                log.debug("Nie znaleziono indexu " + indexes[i] + " w dokumencie o Id " + doc.getId());
            }
        }
        // Saved once per document after all pairs are written, even when none of the listed
        // indexes was found.
        documentService.updateDocument(doc);
    }
}
