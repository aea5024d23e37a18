/*
 * Validates the budget rows of a workflow form against budget tables read through SQL. validate
 * reads the form variables, checks that the year appears in pm_cust_budzety, and adds row errors
 * for an empty CK, an empty rep_line, or a null or zero amount. It then merges rows that share CK,
 * the first five characters of rep_line, unit and region, summing their amounts. Only when no row
 * error was raised does it run three queries for each group with a positive sum, through the
 * shared static finder. A missing budget or an overrun becomes either a confirmation or a plain
 * error, chosen by the confirmation flags.
 */
package com.valdador.client.validators;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

@Validator
public class BudgetValidator {
	/**
	 * Shared by every instance and every call; used only for debug tracing of amounts and queries.
	 */
	public static Logger log = Logger.getLogger(BudgetValidator.class);
	/**
	 * Obtained once when the class loads, then shared by every call to validate for all its
	 * queries.
	 */
	public static SQLFinder finder = FinderFactory.getSQLFinder();

	/**
	 * Turns rep_line into the grouping key and LIKE pattern: "1234567" gives "12345%", while
	 * "1234" stays "1234" and matches only exactly. A null argument would throw here.
	 */
	private static String repLineKey(String s) {
		return s.length() > 5 ? s.substring(0, 5) + "%" : s;
	}

	/**
	 * Registers the validator's id, labels and parameters; rok, cer and mer are single variables,
	 * while the array-typed ones are read by validate only at index 0, except confirmation and
	 * statusBudzetuWartosci, which are read at indexes 0 and 1.
	 */
	@Define
	public void definition(ValidatorDefinitionBuilder builder) {
		builder.id("budget-validator")
		       .name("validator.budget")
		       .description("validator.budget.desc")
		       .icon(SilkIconPack.APPLICATION)
		       .category(Categories.BUDGET)
		       
		       .parameter().id("rok")
		                   .name("validator.rok.parameter.name")
		                   .description("validator.rok.parameter.desc")
		                   .type(Types.VARIABLE)
		                   .create()		                   
		                   
		       .parameter().id("cer")
                   .name("validator.cer.parameter.name")
                   .description("validator.cer.parameter.desc")
                   .type(Types.VARIABLE)
                   .create()				                   
                   
		       .parameter().id("mer")
                   .name("validator.mer.parameter.name")
                   .description("validator.mer.parameter.desc")
                   .type(Types.VARIABLE)
                   .create()		                   
                
		       .parameter().id("ck")
                   .name("validator.ck.parameter.name")
                   .description("validator.ck.parameter.desc")
                   .type(Types.VARIABLE_ARRAY)
                   .create()		        		                		                		                
                   
		       .parameter().id("rep_line")
                   .name("validator.rep_line.parameter.name")
                   .description("validator.rep_line.parameter.desc")
                   .type(Types.VARIABLE_ARRAY)
                   .create()	                   
                   
		       .parameter().id("projekt")
                   .name("validator.projekt.parameter.name")
                   .description("validator.projekt.parameter.desc")
                   .type(Types.VARIABLE_ARRAY)
                   .create()	                   
		       
		       .parameter().id("unit")
                   .name("validator.unit.parameter.name")
                   .description("validator.unit.parameter.desc")
                   .type(Types.VARIABLE_ARRAY)
                   .create()	                   
		       
		       .parameter().id("region")
			       .name("validator.region.parameter.name")
			       .description("validator.region.parameter.desc")
			       .type(Types.VARIABLE_ARRAY)
			       .create()                   
		       
		       .parameter().id("wartosc_netto")
		                   .name("validator.wartosc_netto.parameter.name")
		                   .description("validator.wartosc_netto.parameter.desc")
		                   .type(Types.VARIABLE_ARRAY)
		                   .create()	
		       
		       .parameter().id("confirmation")
		                   .name("validator.budget.confirmation.name")
		                   .type(Types.BOOLEAN_ARRAY)
		                   .create()
		       
		       .parameter().id("statusBudzetuWartosci")
		                   .name("validator.budget.statusBudzetuWartosci.name")
		                   .description("validator.budget.statusBudzetuWartosci.desc")
		                   .type(Types.STRING_ARRAY)
		                   .create()		                   
		                   
		                   
		                   ;
	}

	/**
	 * Runs in two phases: row checks and grouping, then a budget check for each group. Errors go
	 * into errors, and confirmations let the user continue past a missing or exceeded budget.
	 */
	public void validate(@Param("rok") Variable rok_budzetu, @Param("cer") Variable Fcer,
			@Param("mer") Variable Fmer, @Param("ck") Variable[] Vck, @Param("rep_line") Variable[] Vrep_line,
			@Param("projekt") Variable[] Vprojekt, @Param("unit") Variable[] Vunit, @Param("region") Variable[] Vregion,  @Param("wartosc_netto") Variable[] wartosc_netto, 
			@Param("confirmation") Boolean[] confirmation, @Param("statusBudzetuWartosci") String[] statusBudzetuWartosci,
			ValidationErrors errors, Translator translator, ActivityContextMap contextmap) {
		
		
		// rok, cer and mer are cast to String, so their variables must hold strings; cer and mer
		// are later compared with "" and so must not be null.
		String rok = (String) rok_budzetu.getValue();
		// The process id limits the third query to amounts already recorded for this process.
		String sProcessId = contextmap.getProcessId();
		String cer = (String) Fcer.getValue();
		String mer = (String) Fmer.getValue();
		// Each array variable holds one value per form row, so t_ck, t_rep_line, t_projekt, t_unit
		// and t_region must be at least as long as dKwotaForm, which drives the row loop.
		String[] t_ck = (String[]) Vck[0].getValue();
		String[] t_rep_line = (String[]) Vrep_line[0].getValue();
		String[] t_projekt = (String[]) Vprojekt[0].getValue();
		String[] t_unit = (String[]) Vunit[0].getValue();
		String[] t_region = (String[]) Vregion[0].getValue();
		
		Double[] dKwotaForm = (Double[]) wartosc_netto[0].getValue();
		String komunikat = "";
		boolean validatorIsOK = true;
		
		
		// The year check adds an error but leaves validatorIsOK unchanged, so the row checks and
		// the budget phase still run after it.
		SQLBuilder builderRok = new SQLBuilder();
		builderRok.setQuery("select * from pm_cust_budzety where rok=:textcol_rok");
		builderRok.setParameter("textcol_rok", rok);
		List<Map<String, Object>> dataRok = finder.find(builderRok);
		if (dataRok.size() == 0) {
			errors.add(translator.getMessage("validator.rok.invalid") + " " + rok, rok_budzetu.getId());
		}		
		
												
		// tablica holds one slot per distinct group, with columns CK, rep_line, projekt, unit and
		// region; tKwotaForm holds each group's summed amount. Both are sized for the worst case
		// of no merges, so slots past the last group stay null.
		Double[] tKwotaForm = new Double[dKwotaForm.length];						
		String[][] tablica = new String[dKwotaForm.length][5];

		String ck = "";
		String rep_line = "";
		String projekt = "";
		String unit = "";
		String region = "";
		
		if(validatorIsOK){
			// i counts groups stored so far and is the next free slot in tablica.
			int i = 0;
			boolean IsOK = false;		
			for(int ii =0; ii < dKwotaForm.length;ii++){

						// An empty CK or rep_line is flagged on the field at row ii and also as a
						// general error. The row still goes on to the amount checks and may still
						// be grouped.
						if(t_ck[ii].equals("")){
							errors.add("Proszę uzupełnić CK", Vck[0].getId(), ii);
							errors.add("Proszę uzupełnić CK");
							log.debug("Proszę uzupełnić CK");
							validatorIsOK = false;
						}
												
						if(t_rep_line[ii].equals("")){
							errors.add("Proszę uzupełnić rep_line", Vrep_line[0].getId(), ii);
							errors.add("Proszę uzupełnić rep_line");
							log.debug("Proszę uzupełnić rep_line");
							validatorIsOK = false;
						}
						
					
						// A null amount is reported with the same message as a zero amount, and
						// the row is left out of grouping.
						if(dKwotaForm[ii] == null ){
							errors.add("Kwota wniosku nie może być 0", wartosc_netto[0].getId(), ii);
							errors.add("Kwota wniosku nie może być 0");
							log.debug("Kwota wniosku nie może być pusta.");
							validatorIsOK = false;
						}else{
						
							log.debug("dKwotaForm: " + dKwotaForm[ii]);											
							
							// Reset for each row so that a merge found for an earlier row does not
							// suppress storing this one.
							IsOK = false;
	
							ck = t_ck[ii];
							rep_line = t_rep_line[ii];
							projekt = t_projekt[ii];
							unit = t_unit[ii];
							region = t_region[ii];
		
							// The Double is unboxed for this comparison; a zero row is reported
							// and left out of grouping, while negative amounts pass and are
							// summed.
							if(dKwotaForm[ii] == 0){
								errors.add("Kwota wniosku nie może być 0", wartosc_netto[0].getId(), ii);
								errors.add("Kwota wniosku nie może być 0");
								log.debug("Kwota wniosku nie może być 0");
								validatorIsOK = false;
							}else{
								// The first stored row has nothing to compare with and goes
								// straight to slot 0.
								if(i != 0){
									for (int t = 0; t < tablica.length; t++) {
										// A row is merged into an earlier one when CK, the rep_line
										// budget prefix, unit and region are all equal. projekt is not compared,
										// so two rows that differ only in projekt are summed, and
										// the first row's projekt is kept.
										if (tablica[t][0] != null && t != i && tablica[t][0].equals(ck) && repLineKey(tablica[t][1]).equals(repLineKey(rep_line)) && tablica[t][3].equals(unit) && tablica[t][4].equals(region)) {
											log.debug("jest już taki wiersz - tKwotaForm[t]: " + tKwotaForm[t]);	
											// For example, rows with CK "A", rep_line "1234567" at
											// 100 and "A", "1234599" at 50 share the key "12345%",
											// so slot 0 ends at 150 and keeps "1234567".
											tKwotaForm[t] += dKwotaForm[ii];
											log.debug("jest już taki wiersz - dKwotaForm: " + tKwotaForm[t]);	
											IsOK = true;
											break;
										}
									}
									
									// No earlier group matched, so the row opens a new group in
									// slot i.
									if(IsOK == false){						
										tablica[i][0] = ck;
										tablica[i][1] = rep_line;
										tablica[i][2] = projekt;
										tablica[i][3] = unit;
										tablica[i][4] = region;
										tKwotaForm[i] = dKwotaForm[ii];
										log.debug("IsOK == false dKwotaForm: " + tKwotaForm[i]);	
										i++;
									}
								}else{
									tablica[i][0] = ck;
									tablica[i][1] = rep_line;
									tablica[i][2] = projekt;
									tablica[i][3] = unit;
									tablica[i][4] = region;
									tKwotaForm[i] = dKwotaForm[ii];
									log.debug("pierwszy wiersz tablicy dKwotaForm: " + tKwotaForm[i]);	
									i++;
								}								
							}	
					}										
			}
		}					
												
		SQLBuilder builderBudzet = new SQLBuilder();
		SQLBuilder builderStatus = new SQLBuilder();
		SQLBuilder builderProcess =  new SQLBuilder();
											
		// The accumulators are reset inside the loop before each group's queries, so no value
		// carries over between groups.
		double dKwotaTotal = 0;
		double dKwotaZarezerwowane = 0;
		double dKwotaSkonsumowane = 0;
		double dKwotaProcess = 0;
		double dKwotaPozostalaPoWniosku = 0;
		
		// Any row error from the first phase skips every budget query.
		if(validatorIsOK){
		
		log.debug("tablica.length = " + tablica.length);
		log.debug("tKwotaForm.length = " + tKwotaForm.length);		
		for (int j = 0; j < tablica.length; j++) {
			// A null sum marks an unused slot past the last group.
			if(tKwotaForm[j] != null){	
				log.debug("tKwotaForm[" + j + "]: " + tKwotaForm[j]);	
					ck = tablica[j][0];
					rep_line = tablica[j][1];
					// This is the same five-character prefix as repLineKey, so the stored full
					// rep_line becomes the LIKE pattern used in all three queries.
					if(rep_line!=null){
						if(rep_line.length()>5)
							rep_line = rep_line.substring(0,5) + "%";
					}
					projekt = tablica[j][2];
					unit = tablica[j][3];
					region = tablica[j][4];
					
					// Groups whose sum is zero or negative are not checked against the budget.
					if(tKwotaForm[j] > 0){
					// Builds the message suffix naming the year, CK and rep_line pattern, plus
					// unit, region, cer and mer only when they are not empty.
					komunikat  = " pozycji w budżecie na rok " + rok + " dla CK " + ck + " rep_line " + rep_line ;
						if(!unit.equals("")){
							komunikat += " unit " + unit;
						}
						if(!region.equals("")){
							komunikat += " region " + region;
						}
						if(!cer.equals("")){
							komunikat += " cer " + cer;
						}
						if(!mer.equals("")){
							komunikat += " mer " + mer;
						}
								
	
							// budzet		
							builderBudzet.setQuery("select * from pm_cust_budzety where COALESCE(rok,'')=:textcol_rok and COALESCE(ck,'')=:textcol_ck and COALESCE(rep_line,'') LIKE :textcol_rep_line and COALESCE(unit,'')=:textcol_unit and COALESCE(region,'')=:textcol_region and COALESCE(cer,'')=:textcol_cer and COALESCE(mer,'')=:textcol_mer");
							builderBudzet.setParameter("textcol_rok", rok);
							builderBudzet.setParameter("textcol_ck", ck);
							builderBudzet.setParameter("textcol_rep_line", rep_line);
							builderBudzet.setParameter("textcol_unit", unit);
							builderBudzet.setParameter("textcol_region", region);
							builderBudzet.setParameter("textcol_cer", cer);
							builderBudzet.setParameter("textcol_mer", mer);								
							builderBudzet.addScalar("total", StandardBasicTypes.DOUBLE);
							
							List<Map<String, Object>> dataBudzet = finder.find(builderBudzet);
							
							// If several budget rows match, their totals are summed. If
							// none match, dKwotaTotal stays 0.
							dKwotaTotal = 0;
							for (Map<String, Object> mapStatus : dataBudzet) {
								dKwotaTotal += (Double) mapStatus.get("total");
							}						
							log.debug("select * from pm_cust_budzety where COALESCE(rok,'')=" + rok + " and COALESCE(ck,'')=" + ck + " and COALESCE(rep_line,'') LIKE " + rep_line + " and COALESCE(unit,'')=" + unit + " and COALESCE(region,'')=" + region + " and COALESCE(cer,'')=" + cer + " and COALESCE(mer,'')=" + mer);	
							log.debug("ilość wierszy pm_cust_budzety: " + dataBudzet.size() + " dKwotaTotal: " + dKwotaTotal);	
	
							// With no matching budget row, confirmation[0] picks a confirmation
							// prefixed by statusBudzetuWartosci[0] over a plain "Brak" error. The
							// status and process queries are then skipped for this group.
							if(dataBudzet.size() == 0){
								log.debug(komunikat);
								if (confirmation[0]) {							
									errors.addConfirmation(statusBudzetuWartosci[0] + " Czy chcesz kontynuować?", "Brak budżetu");
								} else {
									errors.add("Brak" + komunikat);
								}
							}else{
							//status
							dKwotaZarezerwowane = 0;
							dKwotaSkonsumowane = 0;
							builderStatus.setQuery("select * from pm_client_budget_status where COALESCE(rok,'')=:textcol_rok and COALESCE(ck,'')=:textcol_ck and COALESCE(rep_line,'') LIKE :textcol_rep_line and COALESCE(unit,'')=:textcol_unit and COALESCE(region, '')=:textcol_region and COALESCE(cer,'')=:textcol_cer and COALESCE(mer,'')=:textcol_mer");
							builderStatus.setParameter("textcol_rok", rok);
							builderStatus.setParameter("textcol_ck", ck);
							builderStatus.setParameter("textcol_rep_line", rep_line);
							builderStatus.setParameter("textcol_unit", unit);
							builderStatus.setParameter("textcol_region", region);
							builderStatus.setParameter("textcol_cer", cer);
							builderStatus.setParameter("textcol_mer", mer);								
							builderStatus.addScalar("zarezerwowane", StandardBasicTypes.DOUBLE);
							builderStatus.addScalar("skonsumowane", StandardBasicTypes.DOUBLE);
								
							List<Map<String, Object>> dataStatus = finder.find(builderStatus);
							
							for (Map<String, Object> mapStatus : dataStatus) {
								dKwotaZarezerwowane += (Double) mapStatus.get("zarezerwowane");
								dKwotaSkonsumowane += (Double) mapStatus.get("skonsumowane");
							}
							log.debug("select * from pm_client_budget_status where COALESCE(rok,'')=" + rok + " and COALESCE(ck,'')=" + ck + " and COALESCE(rep_line,'') LIKE " + rep_line + " and COALESCE(unit,'')=" + unit + " and COALESCE(region,'')=" + region + " and COALESCE(cer,'')=" + cer + " and COALESCE(mer,'')=" + mer);	
							log.debug("ilość wierszy pm_client_budget_status: " + dataStatus.size() + " dKwotaZarezerwowane: " + dKwotaZarezerwowane + " dKwotaSkonsumowane: " + dKwotaSkonsumowane);	
								
							//process
							dKwotaProcess = 0;
							// Same filters as the status query, plus the current process id, so
							// only this process's own recorded amounts are summed.
							builderProcess.setQuery("select * from pm_client_budget_process where COALESCE(processId,'')=:textcol_processId and COALESCE(rok,'')=:textcol_rok and COALESCE(ck,'')=:textcol_ck and COALESCE(rep_line,'') LIKE :textcol_rep_line and COALESCE(unit,'')=:textcol_unit and COALESCE(region,'')=:textcol_region and COALESCE(cer,'')=:textcol_cer and COALESCE(mer,'')=:textcol_mer");
							builderProcess.setParameter("textcol_processId", sProcessId);
							builderProcess.setParameter("textcol_rok", rok);
							builderProcess.setParameter("textcol_ck", ck);
							builderProcess.setParameter("textcol_rep_line", rep_line);
							builderProcess.setParameter("textcol_unit", unit);
							builderProcess.setParameter("textcol_region", region);
							builderProcess.setParameter("textcol_cer", cer);
							builderProcess.setParameter("textcol_mer", mer);								
							builderProcess.addScalar("kwota", StandardBasicTypes.DOUBLE);
								
							List<Map<String, Object>> dataProcess = finder.find(builderProcess);
								
							for (Map<String, Object> mapProcess : dataProcess) {
								dKwotaProcess += (Double) mapProcess.get("kwota");
							}
							log.debug("select * from pm_client_budget_process where COALESCE(processId,'')=" + sProcessId +  "and COALESCE(rok,'')=" + rok + " and COALESCE(ck,'')=" + ck + " and COALESCE(rep_line,'') LIKE " + rep_line + " and COALESCE(unit,'')=" + unit + " and COALESCE(region,'')=" + region + " and COALESCE(cer,'')=" + cer + " and COALESCE(mer,'')=" + mer);	
							log.debug("ilość wierszy pm_client_budget_process: " + dataProcess.size() + " dKwotaProcess: " + dKwotaProcess);	
							
							// Remaining equals total minus reserved, plus this process's recorded
							// amount, minus the group's form sum. For example, 1000 − 900 + 200 −
							// 250 = 50 passes, while a form sum of 350 gives −50 and counts as an
							// overrun.
							dKwotaPozostalaPoWniosku = dKwotaTotal - dKwotaZarezerwowane + dKwotaProcess - tKwotaForm[j] ;
							log.debug("dKwotaPozostalaPoWniosku: " + dKwotaPozostalaPoWniosku);
	
							// An overrun gives a confirmation prefixed by statusBudzetuWartosci[1]
							// when confirmation[1] is true, and a plain "Przekroczenie" error
							// otherwise. A result of exactly zero passes.
							if (dKwotaPozostalaPoWniosku < 0) {
									if (confirmation[1]) {							
										errors.addConfirmation(statusBudzetuWartosci[1] + " Czy chcesz kontynuować?", "Przekroczenie");
									} else {
										errors.add("Przekroczenie" + komunikat);
									}
								}						
							}						
						}						
			}										
		}
		}
	}
}
