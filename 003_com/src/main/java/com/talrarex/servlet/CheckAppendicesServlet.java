package com.talrarex.servlet;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.enhydra.shark.transaction.TransactionManager;
import com.talrarex.util.DocumentData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.json.extjs.gson.GsonFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfservice.AdminMisc;

/**
 * servlet sprawdza czy do danego zadania podłączone są odpowiednie załączniki
 */

public class CheckAppendicesServlet extends HttpServlet {

	private static Logger log = Logger.getLogger(CheckAppendicesServlet.class);
	private static final long serialVersionUID = 68439232322321326L;

	public void doGet (HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {



		   String processId = null, activityId=null,
				  username=null;
		   SharkTransaction tx = null;
	        try {

	        	//pobieram parametry
	        	processId = req.getParameter("processId");
	        	activityId= req.getParameter("activityId");
	        	// Throws NullPointerException when the session has no "username"; that is caught
	        	// below and answered with an error status.
	        	username = req.getSession().getAttribute("username").toString();
	        	
	        	//pobieram transakcje
	        	tx = TransactionManager.createWfActivityTransaction();

				log.debug("Rozpoczynam sprawdzanie podłączonych załączników "+
						"do zadania: "+activityId+" w procesie: "+processId);
				//pobieram aktywność
				WfActivity activity = SharkFunctions.getWfActivity(
						tx, processId, activityId);
				//pobieram zmienne zadania
				Map<String, Object> activityContext = SharkFunctions.GetActivityContext(tx, activity);
				//pobieram wymagane klasy załączników
				List<String> reqClasses = getRequiredClasses(processId, activityId, tx);
				//pobieram załączniki
				List<String> attachedDocs = getAttachedDocs(activityContext);
				//sprawdzam co z załączników jeszcze nie jest podpięte
				List<String> missesDocClasses = findMissingDocClasses(reqClasses, attachedDocs,username);
				log.debug("Brakuje załączników z klas: "+missesDocClasses);
	            // Commit comes before writing the response, so a write failure cannot undo it, and
	            // the rollback path never sees the write.
	            tx.commit();

	            PrintWriter writer = resp.getWriter();
	            writer.write(GsonFactory.getGson().toJson(missesDocClasses));

	        } catch (Throwable e) {
	            log.error(e.getMessage(), e);
	            try {
	                // If the transaction was never created, tx is null here and in the finally
	                // block; each call is wrapped so one failure cannot skip the others.
	                Shark.getInstance().emptyCaches(tx);
	            } catch (Exception e2) {
	                log.error(e2.getMessage(), e2);
	            }
	            try {
	                tx.rollback();
	            } catch (Exception e2) {
	                log.error(e2.getMessage(), e2);
	            }
	            try {
	                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	            } catch (Exception e2) {
	                log.error(e2.getMessage(), e2);
	            }
	        } finally {
	            try {
	                // Runs on both the success and failure paths so process locks taken through tx
	                // are released either way.
	                Shark.getInstance().unlockProcesses(tx);
	            } catch (Exception e2) {
	                log.error(e2.getMessage(), e2);
	            }
	            try {
	                tx.release();
	            } catch (Exception e2) {
	                log.error(e2.getMessage(), e2);
	            }
	        }
		}
	
	/**
	 * Funkcja zwraca listę identyfikatorów dokumentów zapisanych w zmiennej "DocIds" kontekstu
	 * @param map - kontekst zadania
	 * @return lista identyfikatorów dokumentów (pusta, gdy brak dokumentów)
	 */
	private List<String> getAttachedDocs(Map<String, Object> map){
		log.debug("Pobieram liste załączonych dokumentów do zadania");
		// The cast fails with ClassCastException if "DocIds" holds a non-String value.
		String docs = (String)map.get("DocIds"); //pobieram zmienną z kontekstu
		if(docs!=null && (!docs.equals(""))){

			// Example: "12,15,15" gives ["12","15","15"]; duplicates and surrounding spaces are
			// kept as they are.
			String[] splittedDocs = docs.split(",");//rozdzielam je na unikalne id
			List<String> docsList = new ArrayList<String>();
			for (String string : splittedDocs) {
				docsList.add(string);//dodaje je do listy
			}
			log.debug("Znaleziono: "+docsList);
			return docsList; //zwracam pobrane dane
		}
		else return new ArrayList<String>();
	}

	/**
	 * Funkcja zwraca listę wymaganych klas załączników z funkcji należącej do zadania
	 * @param processId
	 * @param activityId
	 * @param tx
	 * @throws BaseException
	 */
	private List<String> getRequiredClasses(String processId,
											String activityId,
											SharkTransaction tx)
		throws BaseException{
		log.debug("Poszukuję wymaganych klas załączników dla zadania: "+activityId);
		AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
		//pobieram funkcję
		String[][] extAttr = adminMisc.getActivitiesExtendedAttributeNameValuePairs(tx, processId, activityId);
		List<String> result = new ArrayList<String>();
		//przechodzę po funkcji aż do znalezienia pola "CHECK_APPENDICES"
		for (String[] attrArray: extAttr) {
			// Every attribute named "CHECK_APPENDICES" adds to the result, not just the first. A
			// null name throws.
			if (attrArray[0].equals("CHECK_APPENDICES")) {
				//jeżeli pole to występuje to dzielę to na wiersze
				String[] requiredClasses = attrArray[1].split("\n");
				//i dodaję do listy
				for (String docClass: requiredClasses) {
					result.add(docClass);
				}
			}
		}
		log.debug("Znaleziono: "+result);
		return result;
	}
	/**
	 * Zwraca te z wymaganych klas dokumentów, do których nie należy żaden
	 * z dokumentów podłączonych do zadania
	 * @param classes - wymagane klasy dokumentów
	 * @param documents - identyfikatory podłączonych dokumentów
	 * @param username - użytkownik
	 * @return lista brakujących klas dokumentów
	 */
	private List<String> findMissingDocClasses(List<String> classes, List<String> documents,String username){
        List<String> missedClasses = new ArrayList<String>();

        FilesManager fileManager = new FilesManager();
        // The label lets one matching document end the search for the current class and move on to
        // the next.
        classLoop:for (String docClass : classes) {
	    		DBManagement dbm = new DBManagement();

	    		docClass = docClass.trim();
	    		if (docClass.length() == 0) {
	    			continue classLoop;
	    		}
	    		// If no class has this name, docClassTable is null and the class is reported
	    		// as missing.
	    		DocClassTable docClassTable = dbm.getDocClassByName(docClass);
	    		if (docClassTable == null) {
	    			missedClasses.add(docClass);
	    			continue classLoop;
	    		}
	    		for (String doc : documents) {
	    			log.debug("Pobieram info o pliku o ID:" + doc);
	    			// A non-numeric id throws NumberFormatException, which aborts the whole check.
	    			Files file = fileManager.GetFile(new Long(doc));
	    			if (file !=null) {
	    				DocumentData documentData = DBManagement.GetDocumentByFileId(
	    						docClassTable.getId().toString(), doc);
	    				//Jeżeli załącznik istnieje w tej klasie dokumentów
	    				if (documentData != null) {
	    					continue classLoop;
	    				} else {
	    					FileVersionsManager fvm = new FileVersionsManager();
	    					// Falls back to the newest version of the file visible to the user
	    					// when the file itself is not in the class.
	    					documentData = fvm.findNewestVersion(file.getId(), username, String.valueOf(docClassTable.getId()));
	    					if (documentData != null) {
	    						continue classLoop;
	    					}

	    				}
	    			}
	    		}
	    		// Reached only when no document matched, including when the document list is
	    		// empty.
	    		missedClasses.add(docClass);
        }
        return missedClasses;
	}


}
