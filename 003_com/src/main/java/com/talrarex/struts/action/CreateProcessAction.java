/*
 * For a logged-in session user, creates and starts a workflow process instance from the requested
 * process definition, then redirects the user straight to an activity assigned to them, or to the
 * work list if none is found. Creation runs inside one transaction from the activity transaction
 * manager: connect, create, set default variables, start, save variables to the database, add a
 * locale entry, then commit; any error rolls back and is rethrown. After that, running activities
 * (and the subprocesses of running activities that have no assignments) and not-started activities
 * are searched for an assignment whose resource key equals the session username. Any exception
 * ends in the "failure" forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.CreateProcessForm;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.WfActivityTransactionManager;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class CreateProcessAction extends Action {
	
	public static Logger log = Logger.getLogger(CreateProcessAction.class); 
	
	/**
	 * Returns the "welcome" forward when there is no logged-in user, "failure" when any step
	 * throws, and otherwise a redirect to an activity page or the work list.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
		throws Exception {
		
		try{
			
			log.debug("**********CreateProcessAction1*****************");
	
			Date dt = new Date();
			CreateProcessForm createProc = (CreateProcessForm)form;
			
			// getSession(false) does not create a session, so a request without one is treated the
			// same as one without a username.
			HttpSession session=request.getSession(false);
			
			if(session != null && session.getAttribute("username") != null )
			{
				String sUserName = (String)session.getAttribute("username");
				String sPassword = "";
				String domain = (String)session.getAttribute("domain");
				// The password comes from the session only when the domain is absent or exactly
				// "plusworkflow"; for any other domain connect receives an empty password.
				if ( domain == null || domain.compareTo("plusworkflow")  == 0)
					sPassword = (String)session.getAttribute("password");

				// The process id is read from the request parameter, not the form, while the
				// package id below comes from the form.
				String processId = request.getParameter("processId");
				String processDescr = createProc.getProcessDescr();		
				log.debug("processId description1: " + processDescr);
				if(processId!=null)
				{
					processId = processId.trim();
				}
				log.debug("processId in request is: " +processId);
				// A missing process id throws, and the outer catch turns that into the "failure"
				// forward.
				if(processId == null)
				{
					throw new Exception("Need a valid process Id");
				}
				
				String packageId = createProc.getProcessPackageId();
				if(packageId!=null)
				{
					packageId = packageId.trim();
				}
				log.debug("package id in request is: " +packageId);
				// If the form gives no package id, the package is looked up from the process
				// definition id; if that lookup also gives null, the request fails.
				if(packageId == null)
				{
					packageId =XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processId);
					if(packageId == null)
					{
						throw new Exception("Need a valid package Id");
					}
				}
				
				log.debug(sUserName);
				
				String engineName = session.getServletContext().getInitParameter("Shark_Survey_client_enginename");
				log.debug("Engine name:" + engineName);

				SharkTransaction sharkTransaction = null;
				WfProcess proc = null;				
				
				//get shark transaction
				WfActivityTransactionManager mgr = TransactionManagerFactory.getWfActivityTransactionManager();
				TransactionStatus txStatus = null;
				
				try
				{
					// The transaction is begun before getSharkTransaction so that the Shark
					// transaction taken next belongs to it.
					txStatus = mgr.getTransaction(new DefaultTransactionDefinition());
					sharkTransaction = mgr.getSharkTransaction();
					
					SharkConnection sConn = null;
					// The connection is used only to create the process and is disconnected in
					// finally, even if createProcess throws; the later calls work through the
					// transaction instead.
					try{
					    sConn = Shark.getInstance().getSharkConnection();
						sConn.connect(sharkTransaction,sUserName,sPassword,engineName,null);
						proc = sConn.createProcess(sharkTransaction,packageId,processId);
					}
					finally{
						if (sConn != null) {
							sConn.disconnect(sharkTransaction);
						}
					}
					
					// The package is resolved from the created process and passed both to the
					// default-variable setup and to the database save.
					org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(sharkTransaction, proc);
					
					Tools.SetDefaultVariablesForCreateProcess(sharkTransaction,
							sUserName, proc, processId, pack);					
					
					// Started only after the default variables are set, so that its first
					// activities run with those values.
					proc.start(sharkTransaction);
					
					//Zapisujemy nowe zmienne procesu oraz aktywności do bazy
					DBManagement dbManagament = new DBManagement();		
					dbManagament.SaveVariableValuesToDB(sharkTransaction,pack,proc,null);
					
					//Utworznie nowego wpisu z atrybutem i18n
					ProcessLocale.createProcessLocale( proc.key(sharkTransaction), proc.name(sharkTransaction), processId);
					
					// Commit comes only after the variables are saved and the locale entry is
					// made, so a failure in either undoes the process creation too.
					mgr.doCommit(null);
					
				}catch(Exception e){
					// Rolls back and rethrows; the outer catch then logs the error and returns
					// "failure".
					log.error(e.getLocalizedMessage(), e);
					mgr.rollback(txStatus);
					throw e;					
				}finally{
					// The Shark transaction is cleared after either commit or rollback.
					if (sharkTransaction != null)
						SharkFunctions.ClearSharkTransaction(sharkTransaction);
				}
				
				
				Date dt2 = new Date();
				
				
				// Logs creation time in milliseconds; dt is then reset so the log at the end
				// measures only the performer search.
				log.debug("processCreated in: " + (dt2.getTime()-dt.getTime()));
				dt = new Date();
				
				
			    // These keys hold the process and activity of the first matching assignment, and
			    // bCanMakeTask is the flag that ends each search loop.
			    String sProcessId = "";
				String sActivityId = "";
				
				boolean bCanMakeTask = false;
				WfActivityIterator oActivityIteratorOpen =proc.get_activities_in_state("open.running");
				WfActivity oActivityOpen = null;
				//pobieramy uruchomione czynności z procesu
				log.debug("Liczba otwartych zadań z tego procesu:" + oActivityIteratorOpen.how_many());
				int iCnt =oActivityIteratorOpen.how_many();
				
				for(int z=0;z<iCnt;z++)
				{
					oActivityOpen = oActivityIteratorOpen.get_next_object();
					WfAssignmentIterator oAssignmentIterator = oActivityOpen.get_iterator_assignment();
					WfAssignment oAssignment = null;
					int iAssCnt = oAssignmentIterator.how_many();
					
					//czy to jest proces
					if(iAssCnt == 0)
					{
						// An open activity with no assignments is treated as one whose performers
						// are subprocesses; each subprocess's not-started activities are checked
						// for an assignment to this user.
						WfProcess aWfProcess[] = oActivityOpen.get_sequence_performer(0);
						//pobieramy wszystkie procesy podprocesy
						for (int x = 0; x < aWfProcess.length; x++) {
							WfProcess wfSubProcess =  aWfProcess[x];
							
							//z każdego podprocesu pobieramy czynności
							WfActivityIterator oActivityIterator = wfSubProcess.get_activities_in_state("open.not_running.not_started");
							WfActivity oActivity = null;
							
							//sprawdzamy czy czynności które można uruchomic należą do użytkownika
							int iSubProcessTaskCnt =oActivityIterator.how_many();
							log.debug("Liczba zadan podprocesu ktore mozna uruchomic:" + oActivityIterator.how_many());
							for(int y=0;y<iSubProcessTaskCnt;y++)
							{
								oActivity = oActivityIterator.get_next_object();
								WfAssignmentIterator oSubProcessAssignmentIterator = oActivity.get_iterator_assignment();
								WfAssignment oSubProcessAssignment = null;
								int iSubProcessAssCnt = oSubProcessAssignmentIterator.how_many();
								for(int k=0; k<iSubProcessAssCnt; k++)
								{
									oSubProcessAssignment = oSubProcessAssignmentIterator.get_next_object();
									// Assignments without an assignee are skipped so resource_key
									// is never called on null.
									if (oSubProcessAssignment.assignee() == null)
										continue;
									String sPerformer = oSubProcessAssignment.assignee().resource_key();
									if (sPerformer.compareTo(sUserName) ==0)
									{
										sProcessId = wfSubProcess.key();
										sActivityId = oActivity.key();
										bCanMakeTask = true;
										break;
									}
								}
								if (bCanMakeTask)
									break;
							}
						}
					}else{
					
						//pobieramy dostepnych podwykonawcow
						for(int x=0; x<iAssCnt; x++)
						{
							// A running activity of the main process with assignments: a match
							// records the main process key and this activity's key.
							oAssignment = oAssignmentIterator.get_next_object();
							
							if (oAssignment.assignee() == null)
								continue;
							
							String sPerformer = oAssignment.assignee().resource_key();
							
							//sprawdzamy czy to my
							if (sPerformer.compareTo(sUserName) ==0)
							{
							
								sProcessId = proc.key();
								sActivityId = oActivityOpen.key();
								bCanMakeTask = true;
								break;
							}			
						}
					}
					// Stops at the first running activity that yields a match.
					if (bCanMakeTask)
						break;
				}
				
				//Checking if it is  a process instance	
				WfActivityIterator oActivityIterator = proc.get_activities_in_state("open.not_running.not_started");
				// This search over the main process's not-started activities runs even if a match
				// was already found; a match here overwrites the keys found above.
				WfActivity oActivity = null;
				
				//sprawdzamy czy czynności które można uruchomic należą do użytkownika
				iCnt =oActivityIterator.how_many();
				log.debug("Liczba zadan ktore mozna uruchomic:" + oActivityIterator.how_many());
				for(int z=0;z<iCnt;z++)
				{
					oActivity = oActivityIterator.get_next_object();
					WfAssignmentIterator oAssignmentIterator = oActivity.get_iterator_assignment();
					WfAssignment oAssignment = null;
					int iAssCnt = oAssignmentIterator.how_many();
					for(int x=0; x<iAssCnt; x++)
					{
						oAssignment = oAssignmentIterator.get_next_object();
						
						if (oAssignment.assignee() == null)
							continue;
						
						String sPerformer = oAssignment.assignee().resource_key();
						
						if (sPerformer.compareTo(sUserName) ==0)
						{
							sProcessId = proc.key();
							sActivityId = oActivity.key();
							bCanMakeTask = true;
							break;
						}					
					}
					if (bCanMakeTask)
						break;
				}
				
				Date dtEnd = new Date();
				
				log.debug("Check performer after create new proces in:" + (dtEnd.getTime()-dt.getTime()));
				
				if (bCanMakeTask)
				{
					
	                	// For example, activity key A1 and process key P1 give
	                	// "/ProcesActivity.do?activityId=A1&processKey=P1", sent as a redirect.
	                	String taskPathWithParams = String.format( "/ProcesActivity.do?activityId=%s&processKey=%s", sActivityId, sProcessId);
                		request.setAttribute( "auditSuccess", true);
                		return new ActionForward( taskPathWithParams, true);
		           
				}else{
				    //nie mozna od razu zrealizowac zadan
                	return new ActionForward("/ShowWorkListAction.do", true);
                }
									
				
			}else{
				// Reached when there is no session or no username in it.
				return mapping.findForward("welcome");
			}
			
		}catch(Exception e){
			// Every exception, including the one rethrown after rollback, is logged at debug level
			// and falls through to the "failure" forward.
			log.debug("No ok 3",e);
		}
		return mapping.findForward("failure");
		
	}
}
