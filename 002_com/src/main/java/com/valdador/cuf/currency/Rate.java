package com.valdador.cuf.currency;

/**
 * One NBP average rate: table number, publication date (yyyy-MM-dd) and mid rate.
 */
public class Rate {

	private String no;
	private String effectiveDate;
	private Double mid;

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public Double getMid() {
		return mid;
	}

	public void setMid(Double mid) {
		this.mid = mid;
	}
}
