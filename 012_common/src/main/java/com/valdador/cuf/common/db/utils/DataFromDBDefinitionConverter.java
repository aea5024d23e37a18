package com.valdador.cuf.common.db.utils;

import com.valdador.cuf.common.db.DBQueryConfig;
import com.valdador.cuf.common.db.schemas.DataFromDBDefinition;
import com.valdador.cuf.common.utils.DataConverter;

import org.apache.commons.lang.ArrayUtils;

/**
 * Turns requests of the form scripts into query configurations.
 */
public class DataFromDBDefinitionConverter {

	/**
	 * Builds the configuration of the stored query named in the request: its parameters converted
	 * to their types, and the page of rows asked for.
	 * 
	 * @param dto request for a page of rows returned by a stored query
	 * @return configuration of the query
	 */
	public static DBQueryConfig convertToDBCfg(DataFromDBDefinition dto) {
		Object[] queryParams = (ArrayUtils.isEmpty(dto.getQueryParameters()) || ArrayUtils.isEmpty(dto.getQueryParametersTypes()))
				? new Object[0] : DataConverter.convertStrings(dto.getQueryParameters(), dto.getQueryParametersTypes());

		return DBQueryConfig.builder()
				.dbName(dto.getDbName())
				.queryKey(dto.getQueryKey())
				.queryParams(queryParams)
				.first(dto.getStart())
				.max(dto.getLimit())
				.build();
	}
}
