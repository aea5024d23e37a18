/*
 * Attaches an archived document to workflow process instances, then saves or accepts their open
 * activities. The process ids come from the constructor, or, for an action-based handler, from a
 * process search built from the document's index values. The search keys come from the action's
 * reverse mapping. Each event entry point runs executeAddDocumentToProcess twice: first for
 * activities in state open.not_running.not_started, then for open.running. The transaction-less
 * variant creates its own transaction, commits it only after both passes, and clears it in
 * finally. The three-argument handleEvent skips all of that: it stores the process variables and
 * attaches the document to the one process it is given.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDocToProcess implements DocumentEventHandler{

	private static final Logger log =
   		LoggerFactory.getLogger(AddDocToProcess.class);
	/**
	 * Null until resolved; when built from an action it is looked up again by the transactional
	 * handleEvent for each event from the indexes of that event's document.
	 */
	private List<String> procIds;
	/**
	 * Action whose getValue2 supplies the index-to-process mapping and whose getValue is passed to
	 * findProcessIdsByIndexes; when set, process ids are resolved per event.
	 */
	private DocumentClassAction at;
	
	public AddDocToProcess(String processId){
		// A fixed single-element list, so every event attaches to this one process.
		procIds = new ArrayList<String>();
		procIds.add(processId);
	}
	
	public AddDocToProcess(DocumentClassAction at){
		this.at = at;
	}
	
	/**
	 * Metoda ta dolacza dokument do kazdej instancji procesu
	 * podanej w konstruktorze
	 */
	public void handleEvent(DocumentEvent de) {
		// Kept null until creation succeeds, so finally only clears a transaction that exists.
		WfActivityTransaction wfActivityTransaction = null;
		try {
			wfActivityTransaction =
        		DODSExtendedTransactionFactory.createWfActivityTransaction();
				executeAddDocumentToProcess(wfActivityTransaction, de.getDocument(), "open.not_running.not_started");
				executeAddDocumentToProcess(wfActivityTransaction, de.getDocument(), "open.running");
				// Reached only if both passes succeed; any Exception or Throwable is logged and
				// swallowed, and the transaction is cleared without a commit.
				wfActivityTransaction.commit();
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(),e);
		} catch (Throwable e) {
			log.error(e.getLocalizedMessage(),e);
		} finally {
			if (wfActivityTransaction != null) SharkFunctions.ClearSharkTransaction(wfActivityTransaction);
		}
	}

	/**
	 * Metoda sluzy do dolaczenia dokumentu do procesu.
	 * Dokument dodawany jest do tych procesow ktore maja metadane takie jak w dokumencie
	 */
	@Override
	public void handleEvent(WfActivityTransaction wfActivityTransaction,
			DocumentEvent de) throws Exception {
		/*
		 * Pobiera liste id procesow ktore maja metadane takie jak w dokumencie 
		 */
		if(at != null) procIds = null;
		if(procIds == null){
			List<IndexData> documentContext = de.getDocument().getAlIndecies();
			// Maps a document index id, as a string, to a process query key. Example: index 12
			// with value "ABC", mapped to "nr", gives the query {nr=ABC}.
			HashMap<String, String> mappingsDocToProc = 
					CoreTools.getReverseMappingForAction(at.getValue2());
			HashMap<String, Object> queryHashMap = new HashMap<String, Object>();
			for(IndexData index: documentContext){
				String queryKey = 
						mappingsDocToProc.get(String.valueOf(index.getId()));
				// Document indexes with no mapping take no part in the search.
				if(StringUtils.isBlank(queryKey)) continue;
				String queryValue = index.getValue();
				/*
				 * Jesli wartosc w zmiennej nie istnieje to odrazu przerywa 
				 * dalsze przeszukiwanie.
				 */
				if(StringUtils.isBlank(queryValue)){
					// One mapped index with a blank value empties the whole query, so no search
					// runs, procIds stays null and nothing is attached.
					queryHashMap.clear();
					break;
				}
				queryHashMap.put(queryKey, queryValue);
			}
			// With an empty query procIds stays null and the guard below skips attachment.
			if(queryHashMap.size() > 0){
				ProcessFinder pf = FinderFactory.getProcessFinder();
				procIds = pf.findProcessIdsByIndexes(
						at.getValue(), queryHashMap);
			}
		}
		// A search that finds no processes also ends the handling without error.
		if(procIds != null && procIds.size() > 0){
			executeAddDocumentToProcess(wfActivityTransaction, 
					de.getDocument(), "open.not_running.not_started");
			executeAddDocumentToProcess(wfActivityTransaction, 
				de.getDocument(), "open.running");
		}
	}
	
	/**
	 * Metoda sluzy do dolaczenia dokumentu do procesu.
	 */
	public void handleEvent(WfActivityTransaction wfActivityTransaction,
			DocumentEvent de, WfProcess process) throws Exception { 
				
                // Process variables are written to the database before the document is attached.
                org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().
                	getPackageByWfProcess(wfActivityTransaction, process);
                CoreTools.SaveVariableValuesToDB(wfActivityTransaction, 
                	pack, process, null);

		DocumentService ds = ServiceFactory.getDocumentService();
		WfDocument doc = ds.getDocument(
			de.getDocument().getLDocumentId(), 
			de.getDocument().getLDocClassId()
		);
		
		// The process key serves as the process id for the archive call.
		String processId = process.key(wfActivityTransaction);
		
		// Attach document to process
		ds.attachDocumentToProcess(doc, "admin", processId, null);
				
	}
	
	/**
	 * Metoda wykonuje przypisywanie dokumentu do procesu dla podanej ścieżki
	 * @param sharkTransaction
	 * @param documentData
	 * @param sActivityState
	 */
	private void executeAddDocumentToProcess(WfActivityTransaction sharkTransaction, 
			DocumentData documentData, String sActivityState) throws Exception{
			//Pobieram dane do logowania się w procesie.
    	String username = 
    			Shark.getInstance().getProperties().getProperty(
    					"SchedulerToolAgent.sharkUsername");
    	// Credentials read from the Shark properties; the username is passed to WfActivityManager
    	// in two argument positions.
    	String password = 
    			Shark.getInstance().getProperties().getProperty(
    					"SchedulerToolAgent.sharkPassword");
			for(String processId: procIds){
	    	WfProcess process = 
	   				SharkFunctions.getWfProcess(sharkTransaction, processId);
	    	
	        // Activities are fetched in the state given by sActivityState, so each call covers one
	        // state only.
	        WfActivityIterator wfActivityIterator = process.
	        	get_activities_in_state(sharkTransaction, sActivityState);
	
	        // The count drives the loop, so get_next_object is called exactly iCnt times.
	        int iCnt = wfActivityIterator.how_many(sharkTransaction);
	        log.debug("Liczba zadan do podłączenia dokumentów: " + iCnt);
	        for (int z = 0; z < iCnt; z++) {
	            WfActivity wfActivity = wfActivityIterator.
	            	get_next_object(sharkTransaction);
	
	            // Only activities whose container key equals this process's key are handled.
	            if (wfActivity.container(sharkTransaction).key(sharkTransaction).
	            	compareTo(process.key(sharkTransaction)) == 0) {
	            	
	                log.debug("Podłączanie do zadania: " 
	                	+ wfActivity.key(sharkTransaction));
	                Map<String, Object> mapProcessCotext = 
	                	wfActivity.container(sharkTransaction).
	                	process_context(sharkTransaction);
	                
                  // Attachment is requested once per matching activity, not once per process.
                  attachToProcess(documentData, processId);
	                
	                WfActivityManager wfActivityManager = new WfActivityManager(
	                    sharkTransaction,
	                    mapProcessCotext,
	                    wfActivity.key(sharkTransaction),
	                    process.key(sharkTransaction),
	                    username,
	                    password,
	                    username,
	                    null
	                );
	                // Administrator mode is set before the activity is accepted or saved.
	                wfActivityManager.setAdministratorMode(true);
	
	                try {
	                	AdminMisc adminMisc = 
		                    Shark.getInstance().getAdminInterface().getAdminMisc();
		                // The returned value is not used; the call only probes for the attribute.
		                // A BaseException here means the activity is saved instead of accepted.
		                adminMisc.getActivitiesExtendedAttributeValue(
		                	sharkTransaction, 
		                    process.key(sharkTransaction),
		                	wfActivity.key(sharkTransaction), 
		                	"NEW_DOCUMENT_ACCEPT");
	                	// Accepted only when the attribute lookup did not throw.
	                	wfActivityManager.acceptActivitySequentially(
	                		sharkTransaction);
	                } catch(BaseException be) {
	                	log.debug("Brak atrybutu NEW_DOCUMENT_ACCEPT");
	                	wfActivityManager.saveActivity(sharkTransaction);
	                }
	            }
	        }
		}
    }

	/**
	 * Metoda dolancza dokument do procesu
	 */
    private void attachToProcess(DocumentData documentData, String processId){
    	log.debug("Dołaczanie dokumentu do procesu");
    	Long docId = documentData.getLDocumentId();
    	Long docClassId = documentData.getLDocClassId();
      log.debug("DocId: {} DocClassId {} ProcessId {}", docId, docClassId, processId);
     DocumentService ds = ServiceFactory.getDocumentService();
     WfDocument doc = 
     		ds.getDocument(docId, docClassId);
     
     // With a blank process id the fetched document is logged about and not attached.
     if(StringUtils.isNotBlank(processId)) {
     	ds.attachDocumentToProcess(doc, "admin", processId, null);
     } else {
     	log.debug("Brak processId. Nie podłączam dokumentu");
     }
    }
}
