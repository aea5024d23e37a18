package com.valdador.cuf.web.dto.query;

import lombok.Getter;
import lombok.Setter;

/**
 * A native query, the class of its rows (column-to-value maps when none) and the page.
 */
@Getter
@Setter
public class SqlQueryDto {

	private String query;
	private Class<?> returnType;
	private Integer start;
	private Integer limit;
}
