/*
 * Holds one stored exchange-rate row: the date it applies to, the currency name and code, how many
 * currency units the rate is quoted for, and the rate itself. CurrencyExchangeRateManager builds
 * these objects and writes them to the table.
 */
package com.talrarex.CUF.database.currencyExchangeRates;

import java.util.Date;

/**
 * Sredni kurs waluty z dnia tabeli NBP (tabela pm_currencyexchangerates): kurs za "conversion"
 * jednostek waluty.
 */
public class CurrencyExchangeRate {

	private Date date;
	private String name;
	/**
	 * Number of currency units the rate is quoted for, so one unit costs rate divided by
	 * conversion; for example, a rate of 4.5 for a conversion of 100 gives 0.045 per unit.
	 */
	private Integer conversion;
	private String code;
	private Double rate;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getConversion() {
		return conversion;
	}

	public void setConversion(Integer conversion) {
		this.conversion = conversion;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Double getRate() {
		return rate;
	}

	public void setRate(Double rate) {
		this.rate = rate;
	}
}
