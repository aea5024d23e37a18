/*
 * Serves POST actions/currency/getall, which returns one row of PLN, EUR, USD and GBP rates for a
 * date in a chosen database. get converts the request date and calls getCurrency. getCurrency
 * first looks for rates whose valid-to date equals that date, then falls back to valid-from
 * lookups that step back one day at a time. getResultList folds the returned parallel columns into
 * a single map keyed by currency code.
 */
package com.valdador.cuf.common.currency;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.db.DBSynchronizingService;
import com.valdador.pwfl.search.CountedResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "actions")
public class CurrencyController {

	@Autowired
	private DBSynchronizingService dbss;

	private static Logger log = Logger.getLogger(CurrencyController.class);
	/**
	 * Passed to the service along with each query, and both query strings also name this same
	 * table directly.
	 */
	private String CURRENCY_TABLE = "pm_cust_kursy";
	/**
	 * Each query selects the two columns listed in currencyColumns, in the same order, and takes
	 * the formatted date as its only parameter.
	 */
	private String GET_ALL_CURRENCY_TO = "SELECT sys_currency_from, sys_currency_rate from pm_cust_kursy WHERE sys_rate_valid_to = ?";
	private String GET_ALL_CURRENCY_FROM = "SELECT sys_currency_from, sys_currency_rate from pm_cust_kursy WHERE sys_rate_valid_from = ?";
	
	
	@RequestMapping(value = "/currency/getall", method = RequestMethod.POST)
	@ResponseBody
	public CountedResult<Map<String, Object>> get( @RequestBody CurrencyParams currencyParams) {
		log.debug("Podano parametry: data - " + currencyParams.getDate() + " oraz baza danych - " + currencyParams.getDbName());
		LocalDate date = new LocalDate(currencyParams.getDate());
		ListMultimap<String, Object> currency = getCurrency(date,currencyParams.getDbName());
		List<Map<String, Object>> list = getResultList(currency);
		// The count is fixed at 1 because getResultList always returns exactly one map.
		CountedResult<Map<String, Object>> data = new CountedResult<Map<String, Object>>(1L, list);
		return data;
	}
	
	private List<Map<String, Object>> getResultList(ListMultimap<String, Object> currency){
		Map<String, Object> map = new HashMap<String, Object>();
		// PLN is fixed at 1.0. A currency that is missing from the result keeps its 0.0 default,
		// so a missing rate shows up as zero rather than being omitted.
		Double plnCourse = 1.0;
		Double eurCourse = 0.0;
		Double usdCourse = 0.0;
		Double gbpCourse = 0.0;
		// The multimap holds one list per column name, so index i pairs the i-th code with the
		// i-th rate. Codes are matched case-insensitively, other codes are skipped, and if a code
		// repeats, the last one read wins.
		for(int i = 0; i < currency.get("sys_currency_from").size(); i++){
			String curr = (String) currency.get("sys_currency_from").get(i);
			if(curr.toLowerCase().equals("eur")){
				eurCourse = (Double) currency.get("sys_currency_rate").get(i);
				log.debug("eurCourse : " + eurCourse);
			}else if(curr.toLowerCase().equals("usd")){
				usdCourse = (Double) currency.get("sys_currency_rate").get(i);
				log.debug("usdCourse : " + usdCourse);
			}else if(curr.toLowerCase().equals("gbp")){
				gbpCourse = (Double) currency.get("sys_currency_rate").get(i);
				log.debug("gbrCourse : " + gbpCourse);
			}
		}
		map.put("PLN", plnCourse);
		map.put("EUR", eurCourse);
		map.put("USD", usdCourse);
		map.put("GBP", gbpCourse);
		List<Map<String, Object>> result = new ArrayList<>();
		result.add(map);
		log.debug(result.toString());
		return result;
	}

	private ListMultimap<String, Object> getCurrency(LocalDate date, String dbName) {
		ListMultimap<String, Object> currency = null;
		String[] currencyColumns = { "sys_currency_from", "sys_currency_rate" };
		String[] currencyColumnTypes = { "string", "float" };
		// The date is sent as a yyyy-MM-dd string, which is the only query parameter.
		String[] queryParams = { date.toString("yyyy-MM-dd") };
		log.debug("Wyszukiwanie dla daty TO: " + queryParams[0]);
		currency = dbss.getRecordsReturnedByQuery(dbName, CURRENCY_TABLE, GET_ALL_CURRENCY_TO, queryParams, currencyColumns, currencyColumnTypes);
		// A null result and an empty result are both treated as no rates, and either one triggers
		// the valid-from search.
		if (currency == null || currency.size() == 0) {
			// fall back to rates valid from the given date or up to 19 days before it
			for (int i = 0; i < 20; ++i) {
				queryParams = new String[] { date.toString("yyyy-MM-dd") };
				log.debug("Wyszukiwanie dla daty FROM: " + queryParams[0]);
				currency = dbss.getRecordsReturnedByQuery(dbName, CURRENCY_TABLE, GET_ALL_CURRENCY_FROM, queryParams,
						currencyColumns, currencyColumnTypes);
				// The date is decremented only after the query, so the attempts cover day D, then
				// D-1, down to D-19. The first non-empty result is returned at once.
				date = date.minusDays(1);
				if (currency == null || currency.size() == 0)
					continue; 
				log.debug("currency.size = " + currency.size());
					return currency;
			}
		}else {
			log.debug("currency.size = " + currency.size());
			return currency;
		}
		// Reached only after all twenty valid-from attempts come back empty, so it returns the
		// last result, which is null or empty.
		return currency;
	}

}
