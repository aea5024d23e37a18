/* Stand-in for the workflow platform (see README): a data source made ready from its declaration. The stand-in
 * knows declarations of type "sql": the definition is a query on the platform database whose
 * named parameters (:name) are the data source's input parameters. */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class DataSourceInstance {

    private static final Pattern PARAMETER = Pattern.compile("(?<!:):(\\w+)");

    private final DataSourceDeclaration declaration;

    public DataSourceInstance(DataSourceDeclaration declaration) {
        if (!"sql".equalsIgnoreCase(declaration.getType())) {
            throw new IllegalArgumentException("Unknown data source type " + declaration.getType());
        }
        this.declaration = declaration;
    }

    public DataSourceDeclaration getDeclaration() {
        return declaration;
    }

    public Set<DataSourceParameter> getInputParameters() {
        Set<DataSourceParameter> parameters = new LinkedHashSet<DataSourceParameter>();
        Matcher matcher = PARAMETER.matcher(declaration.getDefinition());
        while (matcher.find()) {
            parameters.add(new DataSourceParameter(matcher.group(1)));
        }
        return parameters;
    }

    /** Runs the query with the input values; without a pagination every row is read. */
    public CountedResult<Map<String, Object>> execute(Map<String, String> input, Pagination pagination) {
        NamedParameterJdbcTemplate jdbc = new NamedParameterJdbcTemplate(DataSourceFactory.getDataSource());
        MapSqlParameterSource values = new MapSqlParameterSource();
        for (DataSourceParameter parameter : getInputParameters()) {
            values.addValue(parameter.getId(), input == null ? null : input.get(parameter.getId()));
        }
        String query = declaration.getDefinition();
        long total = jdbc.queryForObject("SELECT COUNT(*) FROM (" + query + ") q", values, Long.class);
        if (pagination != null && pagination.getLimit() != null) {
            query = "SELECT * FROM (" + query + ") q LIMIT :pageLimit OFFSET :pageStart";
            values.addValue("pageLimit", pagination.getLimit());
            values.addValue("pageStart", pagination.getStart() == null ? 0 : pagination.getStart());
        }
        List<Map<String, Object>> rows = jdbc.queryForList(query, values);
        return new CountedResult<Map<String, Object>>(total, rows);
    }

    public CountedResult<Map<String, Object>> getCountedData(Map<String, String> input, Pagination pagination) {
        return execute(input, pagination);
    }
}
