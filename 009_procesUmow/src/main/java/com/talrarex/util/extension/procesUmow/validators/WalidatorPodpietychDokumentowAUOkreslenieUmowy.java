/*
 * A form validator that fails with a global error unless the process has at least one document
 * whose class name is one of two fixed names. checkIfDocumentsAreAddedToDocClasses first lists
 * every document of the process through DocumentFinder. It then resolves each document's class
 * through DocumentClassService and compares the class name by exact, case-sensitive string
 * equality. The two names are tracked by separate flags, but a single match of either name passes.
 */
package com.talrarex.util.extension.procesUmow.validators;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import org.apache.log4j.Logger;

@CustomValidator
public class WalidatorPodpietychDokumentowAUOkreslenieUmowy implements CustomValdadorFormValidator{

    public static Logger log = Logger.getLogger(WalidatorPodpietychDokumentowAUOkreslenieUmowy.class);
    
    @Override
    public void validate(CustomActivityForm af,ValidationErrors ve, CustomParameter... parameters) {
        
        String sActivityId = af.getActivityId();
        String sProcessId = af.getProcessId();

        if(!checkIfDocumentsAreAddedToDocClasses(sActivityId, sProcessId)){
            ve.addGlobalError("Nie podpięto dokumentów do klas 'Projekt umowy' lub 'Aneksy do umów'!");
        }
    }
    
    /**
     * Returns true if any document of the process belongs to "Projekty umowy" or "Aneksy do umow".
     * A process with no documents returns false, and validate then reports the error.
     */
    private boolean checkIfDocumentsAreAddedToDocClasses(String sActivityId, String sProcessId){
            log.debug("Przystepuje do wykonania funkcji sprawdzajacej czy na etapie 'AU-Okreslenie umowy' zostaly podpiete dokumenty do klas 'Projekty umowy' i 'Aneksy do umow' ");    
            boolean areAdded = false;
            boolean someDocumentIsAttachedToAgreementProject = false;
            boolean someDocumentIsAttachedToAgreementAnnex = false;
            
            DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
            
                log.debug("Pobranie wszystkich dokumentow dla procesu o id : "+sProcessId);
                // The search covers the whole process, not just the current activity, so documents
                // attached at earlier steps also count.
                List<WfDocument> documents = documentFinder.getDocumentsFromProcess(sProcessId);
                    log.debug("Znaleziono : "+documents.size()+" dokumentow podpietych w procesie : "+sProcessId);
                    // The loop does not stop at the first match: every document costs one class
                    // lookup, even after both flags are set.
                    for(WfDocument currentDocument: documents){
                        
                        long docLassId = currentDocument.getDocumentClassId();
                        
                        DocumentClass documentClass = documentClassService.get(docLassId);
                        String sCurrentDocumentCurrentClassName = documentClass.getName();
                        
                        // The names must match exactly, so a class named with different spelling,
                        // case or diacritics is not counted.
                        if(sCurrentDocumentCurrentClassName.equals("Projekty umowy"))
                            someDocumentIsAttachedToAgreementProject = true;
                        
                        if(sCurrentDocumentCurrentClassName.equals("Aneksy do umow"))
                            someDocumentIsAttachedToAgreementAnnex = true;
                    
                }
                    
            // OR, not AND: for example, one document in "Aneksy do umow" and none in "Projekty
            // umowy" still gives true.
            if(someDocumentIsAttachedToAgreementAnnex || someDocumentIsAttachedToAgreementProject){
                log.debug("Wykryto dokumenty podlaczone do klas 'Projekt umowy' i 'Aneksy do umow'");
                areAdded = true;
            }
    
        return areAdded;
    }
}
