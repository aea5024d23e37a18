/*
 * Fetches NBP average exchange rates over HTTP. For a currency it requests the ten days ending at
 * the given date from table A, falls back to table B if that request yields nothing, then picks
 * the rate for the latest day in that window. getLastNbpExchange drops the table symbol from that
 * result, and getLastNbpExchanges repeats it for each symbol. Failed HTTP calls are logged and
 * treated as no data instead of being thrown.
 */
package com.valdador.cuf.currency;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Provides
@Service("exchangeService")
public class ExchangeServiceImpl implements ExchangeService {

	@Override
	public HashMap<String, Rate> getLastNbpExchanges(Set<String> exchangesSymbols, LocalDate date) throws Exception{
		log.info("Wybrana data: {}.", date);
		HashMap<String, Rate> results = new HashMap<>();

		Rate lastExchange;
		for (String symbol : exchangesSymbols) {
			lastExchange = getLastNbpExchange(symbol, date);
			if (lastExchange != null)
				results.put(symbol, lastExchange);
		}

		return results;
	}

	@Override
	public RateDto getLastNbpExchangeWithTableSymbol(String exchangeSymbol, LocalDate date) throws Exception {

		// A new client is built for every call, so no client state is shared between requests.
		RestTemplate restTemplate = new RestTemplate();

		Exchange ex = getTenDaysNbpExchanges(restTemplate, exchangeSymbol, date);
		RateDto result = selectLastExchange(ex, date);

		return result;
	}
	
	@Override
	public Rate getLastNbpExchange(String exchangeSymbol, LocalDate date) throws Exception {
		RateDto rateDto = getLastNbpExchangeWithTableSymbol(exchangeSymbol, date);
		// Null means neither table returned data or no returned rate fell on a day in the window.
		if (rateDto == null) {
			return null;
		}
		Rate result = new Rate();
		result.setEffectiveDate(rateDto.getEffectiveDate());
		result.setMid(rateDto.getMid());
		result.setNo(rateDto.getNo());
		return result;
	}
	
	private Exchange getTenDaysNbpExchanges(RestTemplate restTemplate, String exchangeSymbol, LocalDate endDate) {
		Map<String, String> urlVariables = new HashMap<>();
		urlVariables.put("exchangeSymbol", exchangeSymbol);
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		// For end day D the range is D minus 9 through D, ten calendar days inclusive.
		urlVariables.put("startDate", endDate.minusDays(9).format(formatter));
		urlVariables.put("endDate", endDate.format(formatter));
		urlVariables.put("table", "A");
		Exchange result = getPeriodNbpExchanges(restTemplate, urlVariables);
		// Table B is queried only when the table A request produced null.
		if (result == null) {
			urlVariables.put("table", "B");
			result = getPeriodNbpExchanges(restTemplate, urlVariables);
		}
		return result;	
	}

	protected Exchange getPeriodNbpExchanges(RestTemplate restTemplate, Map<String, String> urlVariables) {
		// The base URL comes from a system parameter; the braced placeholders are filled by name
		// from urlVariables.
		String url = SystemProperties.getString(DefinedSystemParameter.NBP_API_URL) + "/exchangerates/rates/{table}/{exchangeSymbol}/{startDate}/{endDate}?format=json";
		Exchange result;
		try {
			result = restTemplate.getForObject(url, Exchange.class, urlVariables);
		} catch (RestClientException e) {
			log.info("Not received NBP exchanges for table : {}, symbol: {}, from: {},  to: {}, due to : {}",
					urlVariables.get("table"), urlVariables.get("exchangeSymbol"),
					urlVariables.get("startDate"), urlVariables.get("endDate"), e.getLocalizedMessage());
			result = null;
		}
		return result;
	}

	private RateDto selectLastExchange(Exchange exchanges, LocalDate date) {
		if (exchanges == null) {
			return null;
		}
		List<Rate> rates = exchanges.getRates();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		// Checks the given date first, then each earlier day down to nine days back; the first day
		// with a matching rate wins. If the date falls on a Sunday and Friday holds the last rate,
		// the match comes at i = 2.
		for (int i = 0; i<=9; i++){
			LocalDate dateToCheck = date.minusDays(i);
			ListIterator<Rate> it = rates.listIterator(rates.size());
			while(it.hasPrevious()) {
				Rate rate = it.previous();
				// An effectiveDate not in yyyy-MM-dd form throws DateTimeParseException.
				LocalDate rateDate = LocalDate.parse(rate.getEffectiveDate(), formatter);
				if(dateToCheck.equals(rateDate)) {
					RateDto rateDto = new RateDto();
					rateDto.setEffectiveDate(rate.getEffectiveDate());
					rateDto.setMid(rate.getMid());
					rateDto.setNo(rate.getNo());
					// The table symbol is taken from the response, not from the request.
					rateDto.setTable(exchanges.getTable());
					return rateDto;
				}
			}
		}
		return null;
	}
}
