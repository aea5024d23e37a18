/*
 * Registers a workflow application that runs document class actions for one event type on the
 * documents of the current process. execute first parses srcAction into a DocumentEventTypes
 * constant and the class ids into Longs. It then passes each selected document to
 * DocumentClassActionService together with the process and activity ids. All parsing finishes
 * before the action loop starts, so a bad parameter stops the step before any action is executed.
 */
package com.valdador.cuf.common.documents.application;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Application
public class RunDocumentClassAcion {

    private static Logger log = Logger.getLogger(RunDocumentClassAcion.class);

    @Autowired
    private DocumentClassActionService documentClassActionService;

    @Autowired
    private DocumentFinder documentFinder;

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder
                .id("run-document-class-action-app")
                .name("application.run-document-class-action-app.name")
                .description("application.run-document-class-action-app.desc")
                .category(Categories.DOCUMENTS)
                .icon(SilkIconPack.APPLICATION_GO)
                .parameter()
                    .id("srcAction") // name of a DocumentEventTypes constant
                    .name("application.run-document-class-action-app.src-action.name")
                    .description("application.run-document-class-action-app.src-action.desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("documentClasses")
                    .name("application.run-document-class-action-app.document-class.name")
                    .type(Types.STRING_ARRAY)
                    .create();
    }

    public void execute(ApplicationContext context,
            @Param String[] documentClasses,
            @Param String srcAction) throws Exception {

        DocumentEventTypes srcActionSet = getDocumentEventType(srcAction);
        List<WfDocument> docs = documentFinder.getDocumentsFromProcess(context.getProcessId());
        List<String> documentsClassIDs =  Arrays.asList(documentClasses);

        List<Long> classIdList = new ArrayList<Long>();
        if (documentsClassIDs != null) {
            for(String classIDString : documentsClassIDs){
                // Each entry is trimmed and then parsed, so " 12 " becomes 12. A non-numeric entry
                // throws NumberFormatException and aborts the whole step before any document is
                // handled.
                classIdList.add(Long.valueOf(classIDString.trim()));
            }
        }
        for(WfDocument wfDocument : docs) {
            // An empty id list selects every document of the process. Otherwise only documents
            // whose class id is listed are used: with the list [5], a document of class 7 is
            // skipped.
            if(!classIdList.isEmpty() && !classIdList.contains(wfDocument.getDocumentClassId())){
                continue;
            }
            log.debug("Run document action on wfDocument ID:" + wfDocument.getId());
            // Called once for each selected document, in the order the finder returned them.
            documentClassActionService.executeProcessActions(wfDocument, srcActionSet,
                    context.getProcessId(),
                    context.getActivityId());
        }
    }


    /**
     * Trims and upper-cases the name, so lower-case input or surrounding spaces still match a
     * constant. On any failure, including a null srcAction, the accepted names are logged at debug
     * level and the same exception is rethrown.
     */
    private DocumentEventTypes getDocumentEventType(String srcAction) throws Exception{
        try{
            return DocumentEventTypes.valueOf(srcAction.toUpperCase().trim());
        }
        catch(Exception e){
            log.debug("Invalid source action parameter\t"+srcAction
                    + "\nPossible parameters:\t"
                    + Arrays.toString(DocumentEventTypes.values()));
            throw e;
        }
    }
}
