/*
 * Closes invoice-acceptance steps whose documents have already been posted in an external ledger
 * table. getProcessAndTaskInformations lists the open assignments of process definition
 * "akc_fk_v2" at one named step. CloseAccountedDocuments then looks up each activity's voucher
 * number by supplier, invoice number and invoice date. When it finds a number, moveActivityToUser
 * gives the activity to the scheduler's Shark user, and the loop opens the activity and accepts it
 * with action "zatwierdz" and the enriched context. A failure on one row is logged and the loop
 * moves on, while the volatile progress field tracks how far the loop has got.
 */
package com.talrarex.util.extension.P0010.electronic_invoices;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.Integrations.UniversalTableManager;
import com.talrarex.util.extension.P0010.DBInterface;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.type.StandardBasicTypes;

public class PlannedTasks extends AbstractAdvancedTask{
	
	/**
	 * Holds the fraction of rows handled, from 0 to 1; it is volatile so that getProgress, when
	 * called from another thread, sees the latest value written by the loop.
	 */
	private volatile double progress = 0;
	
	public static Logger log = Logger.getLogger(PlannedTasks.class);	
	
	@AdvancedTask(name = "Sprawdzanie statusu wprowadzenia dokumentu do Movex", description = "Sprawdzanie statusu wprowadzenia dokumentu do Movex", cancelable=false, translator = AdvancedTask.Translator.I18N)
	public void CloseAccountedDocuments(){
		this.taskLog.info("Uruchamiam zadanie CloseAccountedDocuments");
		try 
		{
			DBInterface dbi = new DBInterface();
			// Each row is one assignment, so an activity with several assignments comes back
			// several times.
			List<Map<String, Object>> alResults = getProcessAndTaskInformations("akc_fk_v2", "Sprawdzenie statusu ksiegowania w Movex");
			int iTmpResSize = alResults.size();	
			int iTmpCurVal = 0;
			log.info("Query result size:"+iTmpResSize);
			this.taskLog.info("Liczba znalezionych procesow:"+iTmpResSize);
			
			// Holds the activity ids already handled, so repeated rows for the same activity are
			// processed once.
			Vector<String> vProceccedActivities = new Vector<String>();
			for(Map<String, Object> mapResult : alResults)
			{		
				// Set before the row is handled; with 4 rows, the third row sets it to 2/4 = 0.5
				// here and to 3/4 in the finally block. An empty result never enters the loop, so
				// the size is never zero here.
				progress = (double)iTmpCurVal/iTmpResSize;
				iTmpCurVal++;
				this.taskLog.info("przetwarzam dokument "+iTmpCurVal+" z "+iTmpResSize);
				try
				{
					String sProcessId = (String) mapResult.get("processid");
					String sActivityId = (String) mapResult.get("activityid");
					// A skipped duplicate still runs the finally block, so progress keeps
					// advancing.
					if(vProceccedActivities.contains(sActivityId))
					{
						continue;
					}else{
						vProceccedActivities.add(sActivityId);
					}
					
					Map<String, Object> mapActivityCtx = ServiceFactory.getActivityService()
					.getActivityContext(sProcessId, sActivityId);
					String sNrDostawcy = (String)mapActivityCtx.get("dostawca_id");
					String sNrFaktury = (String)mapActivityCtx.get("numer_faktury");
					String sDataDokumentu = (String)mapActivityCtx.get("data_faktury");
					String sZaklad = (String)mapActivityCtx.get("zaklad");
					// The connection data is chosen per row by the "zaklad" value from that
					// activity's context.
					HashMap<String,String> movexConnectionData = dbi.getMovexConnectionData(sZaklad);
					
					log.debug("Processing documents for data, sNrDostawcy:"+sNrDostawcy+" sNrFaktury:"+sNrFaktury+" sDataDokumentu:"+sDataDokumentu);
					this.taskLog.info("Przetwarzam dokument dla danych, Nr Dostawcy:"+sNrDostawcy+"  Nr Faktury:"+sNrFaktury+"  DataDokumentu:"+sDataDokumentu);
					// The nr_dostawcy, nr_faktury and data_faktury placeholders match the keys of
					// hmWhereCondition below; this method sets no values for library, company or
					// division.
					String sQuery = "Select epvono from @library@.fpledg where epcono = @company@ and epdivi = '@division@' and epsuno = '@nr_dostawcy@' and epsino = '@nr_faktury@' and epivdt = '@data_faktury@'";
					Vector<String> vSearchColumnNames = new Vector<String>();
					HashMap<String, String> hmWhereCondition  = new HashMap<String, String>();
					
					vSearchColumnNames.add("epvono");
					// Only non-blank values are trimmed; null or blank values go into the
					// condition map unchanged.
					if(StringUtils.isNotBlank(sNrFaktury)){
						sNrFaktury = sNrFaktury.trim();
					}
					if(StringUtils.isNotBlank(sDataDokumentu)){
						sDataDokumentu = sDataDokumentu.trim();
					}
					if(StringUtils.isNotBlank(sNrDostawcy)){
						sNrDostawcy = sNrDostawcy.trim();
					}
					hmWhereCondition.put("nr_faktury", sNrFaktury);
					hmWhereCondition.put("data_faktury", sDataDokumentu);
					hmWhereCondition.put("nr_dostawcy", sNrDostawcy);
					
					boolean bFound = false;
					String sNrDziennika = "";
					this.taskLog.info("Pobieram numer dowodu z systemu Movex");
					List<Map<String, Object>> alResult =  
							UniversalTableManager.getDataFromMovexTabale(movexConnectionData, 
																		 sQuery, 
																		 vSearchColumnNames, 
																		 hmWhereCondition);
					
					// Only the first matching ledger row is used.
					for (Iterator iterator = alResult.iterator(); iterator.hasNext();) 
					{
						Map<String,Object> mapOneResult = (Map<String,Object>)iterator.next();
						BigDecimal bdNrDziennika = (BigDecimal)mapOneResult.get("epvono");						
						log.info("NrDziennika:"+bdNrDziennika);
						// The pattern pads the number to at least eight digits, so 1234 becomes
						// "00001234", while longer numbers keep all their digits. A null epvono
						// makes format throw, and the per-row catch logs that error.
						DecimalFormat df = new DecimalFormat("00000000");
						sNrDziennika =  df.format(bdNrDziennika);	
						log.info("NrDziennika:"+sNrDziennika);
						bFound = true;
						break;
					}
					
					this.taskLog.info("Numer dowodu z systemu Movex:"+sNrDziennika);
					this.taskLog.info("Akceptuję zadanie.");
					// If no row is found, the activity stays at this step, so a later run queries
					// it again.
					if(bFound)
					{
						// The scheduler's Shark credentials come from the engine properties and
						// are used for the reassignment, the open and the accept calls.
						String username = Shark.getInstance()
								.getProperties()
								.getProperty("SchedulerToolAgent.sharkUsername");
						String password = Shark.getInstance()
								.getProperties()
								.getProperty("SchedulerToolAgent.sharkPassword");										
						String actionName = "zatwierdz";
						
						// The boolean result is not checked; a failed reassignment is only logged
						// inside the method, and the open and accept calls still run.
						moveActivityToUser(username, password, sProcessId, sActivityId);
						// These context changes reach acceptActivity through the definition built
						// next.
						mapActivityCtx.put("osoba_rejestrujaca", username);
						mapActivityCtx.put("numer_dowodu", sNrDziennika);
						
						AcceptationDefinition definition = new AcceptationDefinition(sProcessId, 
																					 sActivityId,
																					 username,
																					 actionName,
																					 mapActivityCtx);
						// The activity is opened under the same user before it is accepted.
						ServiceFactory.getActivityService()
						.openActivity("plusworkflow", username, password,
									  sProcessId, sActivityId);
						ServiceFactory.getActivityService()
						.acceptActivity(definition);
					} 					
				}
				catch(Exception e)
				{
					// Any failure on one row, including in the lookup or the acceptance, is logged
					// and the loop continues with the next row.
					log.error(e.getMessage(),e);
				} 
				finally 
				{ 
					// Runs after every row, so progress reads the fraction of rows finished and
					// reaches 1.0 after the last row.
					progress = (double)iTmpCurVal/iTmpResSize;
				}
			}			
		} catch (Exception e) {
			// This outer catch covers failures before or outside the per-row handling, such as the
			// assignment query itself.
			log.error(e.getMessage(),e);
		}
		this.taskLog.info("Zadanie CloseAccountedDocuments zakończone.");
	}
	
	/**
	 * Connects to Shark as the given user in a new transaction and checks only the first
	 * assignment of the activity. If that assignment's resource key is null or differs, ignoring
	 * case, from the username, it hands the assignment to the user's own resource. Returns true
	 * after a commit, including when the activity has no assignments, and false after a failure
	 * and rollback.
	 */
	public boolean moveActivityToUser(String username, String password,
			String sProcessId, String sActivityId)
	{
		SharkTransaction st = null;

		try 
		{
			st = Shark.getInstance().createTransaction();	
			SharkConnection shConn = Shark.getInstance().getSharkConnection();
			shConn.connect(st, username, password, "KlientTestowy", null);
			// The connected user's own resource becomes the new assignee.
			WfResource resAdmin = shConn.getResourceObject(st);
			
			WfActivity wfActivity = SharkFunctions.getWfActivity(st, sProcessId,sActivityId);		
		
			WfAssignment[] wfAssignments = wfActivity.get_sequence_assignment(st, 0);
			for(WfAssignment wfAssignment : wfAssignments)
			{
				String sResName = wfAssignment.assignee(st).resource_key(st);
				log.debug("sResName:"+sResName);
				// A null resource key is also treated as a different user, so it is reassigned.
				if(sResName == null || (sResName != null && sResName.compareToIgnoreCase(username)!=0))
				{
					log.debug("Trying change assignments to:"+username);
					wfAssignment.set_assignee(st, resAdmin);
					log.debug("Changing assignments success");
				}
				// The unconditional break limits the check to the first assignment returned.
				break;
			}
			
			shConn.disconnect(st); 
			st.commit();
			return true;
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
			Shark.getInstance().emptyCaches(st);
			try 
			{
				if (st != null)
				{
					st.rollback();
				}
			} 
			catch (TransactionException e1) 
			{
				log.error(e1.getMessage(), e1);
			}
		} 
		finally 
		{ 
			// This releases the transaction on both the success and the failure paths.
			if (st != null)
			{
				SharkFunctions.ClearSharkTransaction(st);
			}
		}
		// Reached only when an exception was caught.
		return false;		
	}
	
	
	/**
	 * Returns the open assignments joined with their activity, process and process definition, one
	 * map per assignment, keyed by the column aliases. A blank process definition id or "*" adds
	 * no process filter. A task name containing "*" becomes a LIKE pattern, so "Sprawdzenie*"
	 * matches names starting with "Sprawdzenie". Values are bound as named parameters, not placed
	 * into the SQL text.
	 */
	public static List<Map<String, Object>> getProcessAndTaskInformations(String sProcessDefId, String sTaskDefName)throws Exception
	{
		SQLBuilder builder = new SQLBuilder();
		// The trailing space after the last join lets the WHERE clause be appended directly.
		String sQuery = "SELECT "+
		                "processes.name processname, "+
		                "processes.started processstarttime, " +
		                "assignmentstable.activityid activityid," +
		                "assignmentstable.activityprocessid processid, "+
		                "activities.activated activitystarttime, "+
		                "assignmentstable.resourceid resourceid,"+
		                "activities.name activityname, "+
		                "processdefinitions.processdefinitionid processdefid  "+
		                "FROM assignmentstable "+
		                "JOIN  activities ON assignmentstable.activityid = activities.id "+
		                "JOIN  processes ON assignmentstable.activityprocessid = processes.id "+
		                "JOIN  processdefinitions ON assignmentstable.activityprocessdefname = processdefinitions.name ";
		// Each scalar declares the type of one alias; the two start times are read as longs.
		builder.addScalar("processname", StandardBasicTypes.STRING);
		builder.addScalar("processstarttime", StandardBasicTypes.LONG);
		builder.addScalar("activityid", StandardBasicTypes.STRING);
		builder.addScalar("activitystarttime", StandardBasicTypes.LONG);
		builder.addScalar("processid", StandardBasicTypes.STRING);
		builder.addScalar("resourceid", StandardBasicTypes.STRING);
		builder.addScalar("activityname", StandardBasicTypes.STRING);
		builder.addScalar("processdefid", StandardBasicTypes.STRING);
		StringBuilder sbQuery = new StringBuilder(sQuery);
		// Records whether WHERE has already been written, so that the second filter is joined with
		// AND.
		boolean isWhereAdd = false;
		if(StringUtils.isNotBlank(sProcessDefId) && sProcessDefId.compareTo("*")!=0)
		{
			isWhereAdd = true;
			sbQuery.append("WHERE ");
			sbQuery.append("processdefinitions.processdefinitionid=(:processid)");
			builder.setParameter("processid", sProcessDefId);
		}
		if(StringUtils.isNotBlank(sTaskDefName))
		{
			if(!isWhereAdd)
			{
				sbQuery.append("WHERE ");
			}else{
				sbQuery.append("AND ");
			}
			if(sTaskDefName.indexOf("*")!=-1)
			{
				sbQuery.append("activities.name LIKE(:activityname)");
				// The replacement happens after the clause is chosen and before binding, so only
				// the bound value carries the SQL wildcard.
				sTaskDefName = sTaskDefName.replace("*", "%");
			}else{
				sbQuery.append("activities.name=(:activityname)");
			}
			builder.setParameter("activityname", sTaskDefName);
		}

		sQuery = sbQuery.toString();
		log.debug("Query:"+sQuery);
		SQLFinder finder = FinderFactory.getSQLFinder();
		builder.setQuery(sQuery);
		List<Map<String, Object>> alResults = finder.find(builder);
		return alResults;
	}

	@Override
	public Double getProgress() {
		return this.progress;
	}
}
