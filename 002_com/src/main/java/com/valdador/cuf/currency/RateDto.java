/*
 * Rate data plus the NBP table symbol the rate came from.
 */
package com.valdador.cuf.currency;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RateDto extends Rate{
	
	private String no;
	
	private String effectiveDate;
	
	private Double mid;
	
	private String table;
	
}
