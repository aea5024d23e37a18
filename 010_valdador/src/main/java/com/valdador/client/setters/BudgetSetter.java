package com.valdador.client.setters;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterDefinitionBuilder;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

/**
 * Sets the budget status variable by checking the summed form amounts against the budget tables
 * for each distinct key.
 */
@VariableSetter
public class BudgetSetter {
	
	public static Logger log = Logger.getLogger(BudgetSetter.class);
	/**
	 * One finder is shared by every instance and call of this setter.
	 */
	public static SQLFinder finder = FinderFactory.getSQLFinder();

	private static String repLineKey(String s) {
		return s != null && s.length() > 5 ? s.substring(0, 5) + "%" : s;
	}
	
	@Define
	public void definition(VariableSetterDefinitionBuilder builder) {
		builder
			.id("budget-setter")
			.name("setter.budget")
			.description("setter.budget.desc")
			.icon(SilkIconPack.APPLICATION)
			.category(Categories.BUDGET)
			.parameter()
				.id("rok")
				.name("validator.rok.parameter.name")
				.description("validator.rok.parameter.desc")
				.type(Types.VARIABLE)
				.create()
			.parameter()
				.id("cer")
				.name("validator.cer.parameter.name")
				.description("validator.cer.parameter.desc")
				.type(Types.VARIABLE)
				.create()	
			.parameter()
				.id("mer")
				.name("validator.mer.parameter.name")
				.description("validator.mer.parameter.desc")
				.type(Types.VARIABLE)
				.create()	
			.parameter()
				.id("ck")
				.name("validator.ck.parameter.name")
				.description("validator.ck.parameter.desc")
				.type(Types.VARIABLE_ARRAY)
				.create()
			.parameter()
				.id("rep_line")
				.name("validator.rep_line.parameter.name")
				.description("validator.rep_line.parameter.desc")
				.type(Types.VARIABLE_ARRAY)
				.create()
			.parameter()
				.id("projekt")
				.name("validator.projekt.parameter.name")
				.description("validator.projekt.parameter.desc")
				.type(Types.VARIABLE_ARRAY)
				.create()	
			.parameter()
				.id("unit")
				.name("validator.unit.parameter.name")
				.description("validator.unit.parameter.desc")
				.type(Types.VARIABLE_ARRAY)
				.create()
			.parameter()
				.id("region")
				.name("validator.region.parameter.name")
				.description("validator.region.parameter.desc")
				.type(Types.VARIABLE_ARRAY)
				.create()
			.parameter()
				.id("wartosc_netto")
				.name("validator.wartosc_netto.parameter.name")
				.description("validator.wartosc_netto.parameter.desc")
				.type(Types.VARIABLE_ARRAY)
				.create()
			.parameter()
				.id("statusBudzetu")
				.name("validator.budget.statusBudzetu.name")
				.description("validator.budget.statusBudzetu.desc")
				.type(Types.VARIABLE)
				.create()
			.parameter()
				.id("statusBudzetuWartosci")
				.name("validator.budget.statusBudzetuWartosci.name")
				.description("validator.budget.statusBudzetuWartosci.desc")
				.type(Types.STRING_ARRAY)
				.create();
	}

	/**
	 * Groups the form rows by ck, rep_line, unit and region and sums their net amounts. It then
	 * compares each group with the budget, the reserved and consumed totals, and this process's
	 * own booking for the given year, cer and mer. Only statusBudzetu is changed.
	 */
	public void set(@Param("rok") Variable rok_budzetu,
			@Param("cer") Variable Fcer,
			@Param("mer") Variable Fmer,
			@Param("ck") Variable[] Vck,
			@Param("rep_line") Variable[] Vrep_line,
			@Param("projekt") Variable[] Vprojekt,
			@Param("unit") Variable[] Vunit,
			@Param("region") Variable[] Vregion,
			@Param("wartosc_netto") Variable[] wartosc_netto,
			@Param("statusBudzetu") Variable statusBudzetu, 
			@Param("statusBudzetuWartosci") String[] statusBudzetuWartosci,
			AcceptanceContext context, ActivityContextMap contextMap){
		
		// These variables must hold String values, otherwise a ClassCastException ends the call.
		String rok = (String) rok_budzetu.getValue(); //Zamzor_RokBudzetowy
		String sProcessId = contextMap.getProcessId();
		String cer = (String) Fcer.getValue();//today year
		String mer = (String) Fmer.getValue();//today month
		// Only the first variable of each array parameter is read. Its value must be a String[]
		// (Double[] for the amounts) or the cast throws.
		String [] t_ck = (String[]) Vck[0].getValue();//ck
		String [] t_rep_line = (String[]) Vrep_line[0].getValue();//rep_line
		String [] t_projekt = (String[]) Vprojekt[0].getValue();//projekt - nie ma zdefiniowanej tablicy dla projekt w budzet  
		String [] t_unit = (String[]) Vunit[0].getValue();//unit
		String [] t_region = (String[]) Vregion[0].getValue();//departament
		Double dKwotaForm[] = (Double[]) wartosc_netto[0].getValue();//wartość netto z formatki
		List<Map<String, Object>> dataBudzet;
		List<Map<String, Object>> dataStatus;
		List<Map<String, Object>> dataProcess;
		
		SQLBuilder builderRok = new SQLBuilder();
		builderRok.setQuery("select * from pm_cust_budzety where rok=:textcol_rok");
		builderRok.setParameter("textcol_rok",rok);
		
		// Both arrays are sized by the amount count. Every other column array must be at least
		// that long, or the indexing below throws. Slots after the last distinct key stay null.
		Double tKwotaForm[]= new Double[dKwotaForm.length];
		String tablica[][] = new String[dKwotaForm.length][5];
		/*w tablicy zerowa kolumna to ck, kolumna pierwsza to rep_line,
		 * kolumna druga to projekt, kolumna trzecia to unit,
		 * kolumna czwarta to region*/
		String ck="";//ck
		String rep_line="";//rep_line
		String projekt="";//projekt - nie ma zdefiniowanej tablicy dla projekt w budzet
		String unit="";//unit
		String region="";//departament
		int i=0;
		boolean IsOK=false;

		//pętla rozkładające rekordy na odpowiednie miejsca w tablicy
		for(int ii=0;ii<dKwotaForm.length;ii++){
			log.debug("dKwotaForm: "+dKwotaForm[ii]);
			IsOK=false;
			ck=t_ck[ii];
			rep_line=t_rep_line[ii];
			projekt=t_projekt[ii];
			unit=t_unit[ii];
			region=t_region[ii];
			// The first row has nothing to compare against, so it always goes into slot 0. i
			// counts the slots filled so far.
			if(i!=0){
				for (int t=0;t<tablica.length;t++){
					// The merge key is ck, the rep_line budget prefix, unit and region only. Projekt is left out, so
					// two rows that differ only in projekt are summed, and the first row's projekt
					// is the one kept. The t!=i test skips the empty slot that is about to be
					// filled.
					if((tablica[t][0]!=null)&&(t!=i)&&(tablica[t][0].equals(ck))&&(repLineKey(tablica[t][1]).equals(repLineKey(rep_line)))&&(tablica[t][3].equals(unit))&&(tablica[t][4].equals(region))){
						log.debug("jest już taki wiersz - tKwotaForm[t]: "+tKwotaForm[t]);
						tKwotaForm[t]+=dKwotaForm[ii];//jeśli jest w tablicy wiersz o tym ck, rep_line, unit i region to sumuję obecną kwotę z wniosku z kwotą rozpatrywaną w przejściu pętli
						log.debug("jest już taki wiersz - dKwotaForm: "+tKwotaForm[t]);
						IsOK=true;
						break;
					}
				}
				if(!IsOK){
					tablica[i][0]=ck;
					tablica[i][1]=rep_line;
					tablica[i][2]=projekt;
					tablica[i][3]=unit;
					tablica[i][4]=region;
					tKwotaForm[i]=dKwotaForm[ii];
					log.debug("IsOK == false dKwotaForm: "+tKwotaForm[i]);
					i++;
				}
			}else{
				tablica[i][0]=ck;
				tablica[i][1]=rep_line;
				tablica[i][2]=projekt;
				tablica[i][3]=unit;
				tablica[i][4]=region;
				tKwotaForm[i]=dKwotaForm[ii];
				log.debug("pierwszy wiersz tablicy dKwotaForm: "+tKwotaForm[i]);
				i++;
			}
		}

		SQLBuilder builderBudzet = new SQLBuilder();
		SQLBuilder builderStatus = new SQLBuilder();
		SQLBuilder builderProcess = new SQLBuilder();
		double dKwotaTotal=0.0;
		double dKwotaZarezerwowane=0.0;
		double dKwotaSkonsumowane=0.0;
		double dKwotaProcess=0.0;
		double dKwotaPozostalaPoWniosku=0.0;
		for(int j=0;j<tablica.length;j++){
			// A null amount marks a slot left unused after duplicates were merged.
			if(tKwotaForm[j]!=null){
				ck=tablica[j][0];
				rep_line=tablica[j][1];	
				// A rep_line longer than five characters becomes a prefix pattern for LIKE, so
				// "12345678" becomes "12345%". The budget, status and process queries all match it
				// with LIKE.
				if((rep_line!=null)&&(rep_line.length()>5)){rep_line=rep_line.substring(0, 5)+"%";}
				projekt=tablica[j][2];
				unit=tablica[j][3];
				region=tablica[j][4];
				//poniższa funkcja określa ile kwoty w danym roku budżetowym, do danego miesiąca jest dostępne do podziału w obrębie ck, rep_line, unit i region
				if(tKwotaForm[j]>0){
					//kwoty liczone osobno dla każdego wiersza
					dKwotaTotal=0.0;
					// The running amounts are reset for each key, so a key with no status or
					// process row counts as 0.
					dKwotaZarezerwowane=0.0;
					dKwotaSkonsumowane=0.0;
					dKwotaProcess=0.0;
					// COALESCE makes a null column match an empty-string parameter, so a blank
					// form field finds rows where that column is null.
					builderBudzet.setQuery("select * from pm_cust_budzety where COALESCE(rok,'')=:textcol_rok and COALESCE(ck,'')=:textcol_ck and COALESCE(rep_line,'') LIKE :textcol_rep_line and COALESCE(unit,'')=:textcol_unit and COALESCE(region,'')=:textcol_region and COALESCE(cer,'')=:textcol_cer and COALESCE(mer,'')=:textcol_mer");
					 builderBudzet.setParameter("textcol_rok",rok);
					 builderBudzet.setParameter("textcol_ck",ck);
					 builderBudzet.setParameter("textcol_rep_line",rep_line);
					 builderBudzet.setParameter("textcol_unit",unit);
					 builderBudzet.setParameter("textcol_region",region);
					 builderBudzet.setParameter("textcol_cer",cer);
					 builderBudzet.setParameter("textcol_mer",mer);
					 builderBudzet.addScalar("total", StandardBasicTypes.DOUBLE);
					dataBudzet = finder.find(builderBudzet);
					
					// If several rows match, their totals are summed. No rows leaves the total at
					// 0.0.
					for (Map<String, Object> mapStatus : dataBudzet){
						dKwotaTotal+=(Double) mapStatus.get("total");
					}
					log.debug("select * from pm_cust_budzety where COALESCE(rok,'')="+rok+" and COALESCE(ck,'')="+ck+" and COALESCE(rep_line,'') LIKE "+rep_line+" and COALESCE(unit,'')="+unit+" and COALESCE(region,'')="+region+" and COALESCE(cer,'')="+cer+" and COALESCE(mer,'')="+mer);
					log.debug("ilość wierszy pm_cust_budzety: "+dataBudzet.size()+" dKwotaTotal: "+dKwotaTotal);
					
					// A key with no budget row gets the first status value. Checking goes on for
					// the remaining keys, which may overwrite it.
					if(dataBudzet.size()==0){
						log.debug("dataBudzet.size = 0");
						statusBudzetu.setValue(statusBudzetuWartosci[0]);//w tabeli slo_BudzetNieZdefiniowany
					}else{
						//poniższa funkcja określa ile kwoty w danym roku budżetowym, do danego miesiąca zostało już zarezerwowane w obrębie ck, rep_line, unit i region
						// rep_line is the LIKE pattern built above ("12345%"), so it is compared with LIKE here too.
						builderStatus.setQuery("select * from pm_client_budget_status where rok=:textcol_rok and ck=:textcol_ck and rep_line LIKE :textcol_rep_line and unit=:textcol_unit and region=:textcol_region and cer=:textcol_cer and mer=:textcol_mer");
						builderStatus.setParameter("textcol_rok",rok);
						builderStatus.setParameter("textcol_ck",ck);
						builderStatus.setParameter("textcol_rep_line",rep_line);
						builderStatus.setParameter("textcol_unit",unit);
						builderStatus.setParameter("textcol_region",region);
						builderStatus.setParameter("textcol_cer",cer);
						builderStatus.setParameter("textcol_mer",mer);
						builderStatus.addScalar("zarezerwowane", StandardBasicTypes.DOUBLE);
						builderStatus.addScalar("skonsumowane", StandardBasicTypes.DOUBLE);
						
						dataStatus = finder.find(builderStatus);
						
						// If several status rows match, their amounts are summed.
						for (Map<String, Object> mapStatus : dataStatus){
							dKwotaZarezerwowane += (Double) mapStatus.get("zarezerwowane");
							dKwotaSkonsumowane += (Double) mapStatus.get("skonsumowane");
						}
					
						//poniższa funkcja określa ile kwoty procesu jest zarezerwowane lub skonsumowane w danym miesiącu, roku budżetowym w obrębie ck, rep_line, unit i region, dla procesId.
						builderProcess.setQuery("select * from pm_client_budget_process where processId=:textcol_processId and rok=:textcol_rok and ck=:textcol_ck and rep_line LIKE :textcol_rep_line and unit=:textcol_unit and region=:textcol_region and cer=:textcol_cer and mer=:textcol_mer");
						// The process row is looked up by this process's id, so only its own
						// earlier booking is added back.
						builderProcess.setParameter("textcol_processId",sProcessId);
						builderProcess.setParameter("textcol_rok",rok);
						builderProcess.setParameter("textcol_ck",ck);
						builderProcess.setParameter("textcol_rep_line",rep_line);
						builderProcess.setParameter("textcol_unit",unit);
						builderProcess.setParameter("textcol_region",region);
						builderProcess.setParameter("textcol_cer",cer);
						builderProcess.setParameter("textcol_mer",mer);
						builderProcess.addScalar("kwota", StandardBasicTypes.DOUBLE);
					
						dataProcess = finder.find(builderProcess);
					
						for (Map<String, Object> mapProcess : dataProcess){
							dKwotaProcess += (Double) mapProcess.get("kwota");
						}
						
							// This is what is left after the request. The process's own booked
							// amount is added back, so a resubmitted process is not charged twice.
							// For example, total 1000, consumed 300, reserved 500, process 200 and
							// form 250 gives 1000-300-500+200-250 = 150.
							dKwotaPozostalaPoWniosku=dKwotaTotal-dKwotaSkonsumowane-dKwotaZarezerwowane+dKwotaProcess-tKwotaForm[j];
							log.debug("dKwotaPozostalaPoWniosku wynosi : "+dKwotaPozostalaPoWniosku);
						
						// The status is written only when the remainder goes negative. It is never
						// reset here, so a value set by an earlier row or an earlier run stays.
						// statusBudzetuWartosci needs at least two entries.
						if(dKwotaPozostalaPoWniosku<0){
							statusBudzetu.setValue(statusBudzetuWartosci[1]);//w tabeli slo_BudzetBrakŚrodków
						}	
					}
				}	
			}
		}
	}
}
