/*
 * Serves two POST endpoints for a budget window. Both build seven query parameters from the first
 * selected row of the request, falling back to dto values, and read the matching pm_cust_budzety
 * row through DBSynchronizingService. Both reject the request unless the caller's unit appears in
 * that row's semicolon-separated symbol_jo list. find then sums reserved and consumed amounts from
 * pm_client_budget_status and returns one row with total, consumed, reserved and available.
 * checkBudget also requires a non-null total and answers with an empty string on success or the
 * error text otherwise.
 */
package com.valdador.cuf.common.budget;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.budget.models.BudgetDefinition;
import com.valdador.cuf.common.budget.models.BudgetQueryDefinition;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.pwfl.search.CountedResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NoPermissionException;
import javax.persistence.NoResultException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("actions")
public class BudgetWindowController {

	@Autowired
	private DBSynchronizingService dbss;
	private static Logger log = Logger.getLogger(BudgetWindowController.class);
	/**
	 * Both table names are passed to getRecordsReturnedByQuery next to queries that name the same
	 * tables in their FROM clauses.
	 */
	private String BUDZETY_TABLENAME = "pm_cust_budzety";
	private String STATUS_TABLENAME = "pm_client_budget_status";
	// @formatter:off
	private String BUDZETY_QUERY = "SELECT total, symbol_jo " + 
								"FROM pm_cust_budzety " + 
								"WHERE COALESCE(mer,'') = ? " + 
								"AND COALESCE(cer,'') = ? " + 
								"AND COALESCE(ck,'') = ? " + 
								"AND COALESCE(rep_line,'') LIKE ? " + 
								"AND COALESCE(unit,'') = ? " + 
								"AND COALESCE(region,'') = ? " + 
								"AND COALESCE(rok,'') = ?";
	// @formatter:on
	// @formatter:off
	private String BUDGET_STATUS = "SELECT sum(zarezerwowane) zarezerwowane, sum(skonsumowane) skonsumowane " +
									"FROM pm_client_budget_status " + 
									"WHERE COALESCE(mer,'') = ? " + 
									"AND COALESCE(cer,'') = ? " + 
									"AND COALESCE(ck,'') = ? " + 
									"AND COALESCE(rep_line,'') LIKE ? " + 
									"AND COALESCE(unit,'') = ? " + 
									"AND COALESCE(region,'') = ? " + 
									"AND COALESCE(rok,'') = ? " +
									"GROUP BY mer, cer, ck, rep_line, unit, region, rok";
	// @formatter:on

	@RequestMapping(value = "/budget/windowbutton", method = { RequestMethod.POST })
	@ResponseBody
	public CountedResult<Map<String, Object>> find(@RequestBody BudgetQueryDefinition dto) {
		// ou is the caller's organisational unit, checked against symbol_jo before any amounts are
		// read.
		String ou = dto.getOu();
		try {
			ListMultimap<String, Object> budzety = getBudzety(dto);
			checkOu(budzety,ou);
			// Only the first value of each column is used later, so when several rows match, the
			// other rows are ignored.
			List<Double> total = (List) budzety.get("total");

			ListMultimap<String, Object> budgetStatus = getBudzetStatus(dto);			
			List<Double> zarezerowane;
			List<Double> skonsumowane;
			// No status rows means nothing is reserved or consumed yet, so both default to 0.0 and
			// available equals total.
			if(budgetStatus.size()==0){
				log.debug("Nie znaleziono wierszy w tabeli pm_client_budget_status, zeruję wartości");
				zarezerowane = new ArrayList<>();
				zarezerowane.add(0.00);
				skonsumowane = new ArrayList<>();
				skonsumowane.add(0.00);
			}
			else{
				zarezerowane = (List) budgetStatus.get("zarezerwowane");
				skonsumowane = (List) budgetStatus.get("skonsumowane");
			}
			
			List<Map<String, Object>> list = getResultList(total, skonsumowane, zarezerowane);
			// The count is fixed at 1 because getResultList always returns exactly one map.
			CountedResult<Map<String, Object>> data = new CountedResult<Map<String, Object>>(1L, list);
			return data;
		} catch (Exception e) {
			// Any failure, including no budget, a denied unit or a missing field, is only logged,
			// and the endpoint answers with null.
			log.error(e.getMessage());
			return null;
		}
	}

	@RequestMapping(value = "/budget/check", method = { RequestMethod.POST }, produces = { "text/plain;charset=UTF-8" })
	@ResponseBody
	public String checkBudget(@RequestBody BudgetDefinition dto) {
		String ou = dto.getOu();
		log.debug("Jednostka organizacyjna: " + ou);
		try {
			ListMultimap<String, Object> budzety = getBudzety(dto);
			checkOu(budzety,ou);
			checkTotal(budzety);
			// An empty string tells the client that the budget exists, the unit may use it and
			// total is set. Otherwise the exception message becomes the plain-text response.
			return "";
		} catch (Exception e) {
			log.error(e.getMessage());
			return e.getMessage();
		}
	}
	
	private ListMultimap<String, Object> getBudzetStatus(BudgetQueryDefinition dto) {
		String dbName = dto.getDbName();
		String[] queryParams = getQueryParams(dto);
		String[] budgetStatusColumns = new String[] { "zarezerwowane", "skonsumowane" };
		String[] budgetStatusColumnTypes = new String[] { "float", "float" };
		// Column names and types are given in the order of the SELECT list.
		ListMultimap<String, Object> budzetStatus = dbss.getRecordsReturnedByQuery(dbName,
				STATUS_TABLENAME, BUDGET_STATUS, queryParams, budgetStatusColumns, budgetStatusColumnTypes);
		return budzetStatus;
	}

	private ListMultimap<String, Object> getBudzety(BudgetDefinition dto) throws NoResultException {
		String dbName = dto.getDbName();
		String[] queryParams = getQueryParams(dto);
		String[] budzetyColumns = new String[] { "total", "symbol_jo" };
		String[] budzetyColumnTypes = new String[] { "float", "string" };
		ListMultimap<String, Object> budzety = dbss.getRecordsReturnedByQuery(dbName, BUDZETY_TABLENAME, BUDZETY_QUERY,
				queryParams, budzetyColumns, budzetyColumnTypes);
		// An empty result throws NoResultException, which both endpoints turn into their error
		// response.
		if (budzety.size() == 0) {
			throw new NoResultException("Nie znaleziono budżetu.");
		}
		return budzety;
	}
	
	/**
	 * The array order must match the seven placeholders of both queries: mer, cer, ck, rep_line,
	 * unit, region, rok.
	 */
	private String[] getQueryParams(BudgetDefinition dto){
		String rok = dto.getRok();
		List<Map<String, Object>> selected = dto.getSelected();
		// Only the first selected row is read. An empty selection throws
		// IndexOutOfBoundsException, and a missing ck, unit or region throws NullPointerException
		// below; the endpoints catch both.
		Map<String, Object> map = selected.get(0);
		
		String mer = dto.getMer();
		// A non-null numer_mer in the row overrides the dto's mer, and numer_cer does the same for
		// cer below.
		if(map.get("numer_mer")!=null)
			mer = map.get("numer_mer").toString();
		log.debug("mer: " + mer);
		
		String cer = dto.getCer();
		if(map.get("numer_cer")!=null)
			cer = map.get("numer_cer").toString();
		log.debug("cer: " + cer);
		
		String ck = map.get("ck").toString();
		log.debug("ck: " + ck);
		
		// longer reporting lines are matched by their first five characters (LIKE prefix)
		String rep_line = map.get("rep_line") != null ? map.get("rep_line").toString() : null;
		// For example, 1234567 becomes 12345%, which matches any line starting with 12345. Values
		// of five characters or fewer are kept whole.
		if(rep_line!=null && rep_line.length()>5)
			rep_line = rep_line.substring(0, 5) + "%";
		log.debug("rep_line " + rep_line);
		
		String unit = map.get("unit").toString();
		log.debug("Unit: " + unit);
		
		String region = map.get("region").toString();
		log.debug("Region: " + region);
		
		String[] result = new String[] { mer, cer, ck, rep_line, unit, region, rok };
		return result;
	}

	private void checkTotal(ListMultimap<String, Object> budzety) throws NoResultException {
		List<Double> total = (List) budzety.get("total");
		// Only the first row's total is checked.
		if (total.get(0) == null) {
			throw new NoResultException("Pusta wartość w kolumnie total w danym wierszu w bazie danych.");
		}
	}

	private void checkOu(ListMultimap<String, Object> budzety,String ou)throws NoPermissionException, NoResultException {
		List<String> jo = (List) budzety.get("symbol_jo");
		if (jo == null || jo.get(0) == null) {
			throw new NoResultException("Puste pole jednostki organizacyjnej w bazie danych.");
		}
		// Only the outer whitespace is trimmed before splitting. For example, "A1;B2" admits A1
		// and B2, but "A1; B2" yields " B2", so B2 would be refused.
		String[] jednostki = StringUtils.delimitedListToStringArray(jo.get(0).trim(), ";");
		Set<String> jednostkiSet = new HashSet<String>(Arrays.asList(jednostki));
		// The match is exact and case-sensitive, and a null ou is never contained.
		if (!jednostkiSet.contains(ou)) {
			log.error("Brak dostępu do budżetu z obecnej jednostki organizacyjnej");
			throw new NoPermissionException("Brak dostępu do budżetu z obecnej jednostki organizacyjnej.");
		}
	}

	private List<Map<String, Object>> getResultList(List<Double> total, List<Double> skonsumowane,
			List<Double> zarezerowane) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("total", total.get(0));
		log.debug("total: " + total.get(0));
		map.put("skonsumowane", skonsumowane.get(0));
		log.debug("skonsumowane: " + skonsumowane.get(0));
		map.put("zarezerwowane", zarezerowane.get(0));
		log.debug("zarezerwowane: " + zarezerowane.get(0));
		// Available is total minus reserved, and consumed is not subtracted. For example, total
		// 1000, reserved 300 and consumed 200 gives dostepne 700.
		map.put("dostepne", total.get(0) - zarezerowane.get(0));
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		result.add(map);
		return result;
	}

}
