/*
 * Copies index values from the process's documents of one class into workflow variables. The class
 * works both as an application (execute) and as a variable setter (set), and both entry points
 * pass the process id to synchronizeIndexes. That method sorts the documents by version and passes
 * each one of the requested class to updateIndexes. indexes and variables are parallel arrays: the
 * value of the index named indexes[i] goes into variables[i].
 */
package com.valdador.cuf.common.documents.dual;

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
public class SynchronizeIndexesDual {
    private static Logger log = Logger.getLogger(SynchronizeIndexesDual.class);

    @Define
    public void definition(CommonDefinitionBuilder builder) {
        builder
                .id("synchronize-indexes")
                .name("dual-app-set.synchronize-indexes.name")
                .description("dual-app-set.synchronize-indexes.desc")
                .category(Categories.DOCUMENTS)
                .icon(SilkIconPack.APPLICATION)
                .parameter()
                    .id("docClass")
                    .name("dual-app-set.synchronize-indexes.docClass.name")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("indexes")
                    .name("dual-app-set.synchronize-indexes.indexes.name")
                    .type(Types.STRING_ARRAY)
                    .create()
                .parameter()
                    .id("variables")
                    .name("dual-app-set.synchronize-indexes.variables.name")
                    .type(Types.VARIABLE_ARRAY)
                    .create();
    }

    public void execute(ApplicationContext context,
            @Param String docClass,
            @Param String[] indexes,
            @Param Variable[] variables) throws IllegalArgumentException {
        log.trace("*** Synchronize indexes application ***");
        synchronizeIndexes(context.getProcessId(), docClass, indexes, variables);
    }

    public void set(AcceptanceContext context, @Param String docClass, @Param String[] indexes,
            @Param Variable[] variables, Translator translator)
            throws IllegalArgumentException {
        log.trace("*** Synchronize indexes setter ***");
        synchronizeIndexes(context.getProcessId(), docClass, indexes, variables);
    }

    private void synchronizeIndexes(String processId, String docClass, String[] indexes, Variable[] variables) {
        DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
        List<WfDocument> allDocs = documentFinder.getDocumentsFromProcess(processId, "documentClass");
        log.debug("Znaleziono " + allDocs.size() + " dokumentów w zadaniu.");
        // Ascending version order matters, because every matching document overwrites the
        // variables in turn and the highest version wins. Example: if versions 3 and 1 hold index
        // values B and A, the variable ends as B. If version 3's value is null, A from version 1
        // remains.
        Collections.sort(allDocs, new DocComparator());
        for (WfDocument doc : allDocs) {
            // docClass is parsed once per document, so a non-numeric value throws
            // NumberFormatException only when the process has at least one document.
            if (doc.getDocumentClassId().equals(Long.parseLong(docClass))) {
                updateIndexes(doc, indexes, variables);

            }
        }
    }

    private void updateIndexes(WfDocument doc, String[] indexes, Variable[] variables) {

        // The loop runs over indexes, so variables needs at least as many entries. Any extra
        // variables are left untouched.
        for (int i = 0; i < indexes.length; i++) {
            // Indexes are looked up by name here, whereas SynchronizeIndexesFromVariables looks
            // them up by numeric id.
            IndexInfo index = doc.getIndexByName(indexes[i]);
            if (index != null) {
                // A null index value is skipped, and so is an empty string for a STRING variable.
                // The variable then keeps its previous value instead of being cleared.
                if (index.getValue() != null
                        && !(variables[i].getType() == Types.STRING && "".equals(index.getValue()))) {
                    Object value = null;
                    // DataConverter turns the index value into the type of the target variable
                    // before it is stored.
                    value = DataConverter.convertObjectFromIndexType(index.getValue(), variables[i].getType());
                    variables[i].setValue(value);
                }
            } else {
                // A missing index is only logged: the variable keeps its value and the loop
                // continues with the next pair.
                log.debug("Nie znaleziono indexu " + indexes[i] + " w dokumencie o Id " + doc.getId());
            }
        }

    }

    /**
     * Orders documents by the int from getVersion().getVersion(), smallest first. A negative
     * result places o1 before o2.
     */
    public class DocComparator implements Comparator<WfDocument> {

        @Override
        public int compare(WfDocument o1, WfDocument o2) {
            return o1.getVersion().getVersion() - o2.getVersion().getVersion();
        }

    }

}
