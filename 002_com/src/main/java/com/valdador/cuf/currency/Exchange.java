package com.valdador.cuf.currency;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * NBP reply for one currency over a period: table symbol (A or B), currency name and code, rates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Exchange {

	private String table;
	private String currency;
	private String code;
	private List<Rate> rates = new ArrayList<>();

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<Rate> getRates() {
		return rates;
	}

	public void setRates(List<Rate> rates) {
		this.rates = rates;
	}
}
