package com.valdador.cuf.web.dto.query;

import com.valdador.cuf.search.custom.SimpleQueryDefinition;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A search by a simple data finder: the finder's class name, its parameters and the query.
 */
@Getter
@Setter
public class SimpleQueryDto {

	private String className;
	private Map<String, Object> parameters;
	private SimpleQueryDefinition query = new SimpleQueryDefinition();
}
