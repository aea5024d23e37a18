/*
 * Serves three POST endpoints under actions/datafromdb that run stored SQL against a named
 * database. The finder looks up SQL text by key in pm_querydatachooser and binds positional string
 * parameters. It types each requested column and returns one page of rows as column-to-value maps.
 * It also returns a total from a second count query over the same SQL and parameters. The check
 * and execute endpoints pass query ids and parameters to DBSynchronizingService; check runs an
 * existence query and, only if that returns rows, an equality query, then maps the outcome to a
 * status string.
 */
package com.valdador.cuf.common.db;

import com.google.common.collect.ListMultimap;
import com.valdador.cuf.common.db.schemas.CheckQueryDefinition;
import com.valdador.cuf.common.db.schemas.DataFromDBDefinition;
import com.valdador.cuf.common.db.schemas.QueryDefinition;
import com.valdador.dbexplorer.DatabaseExplorer;
import com.valdador.dbexplorer.database.Database;
import com.valdador.dbexplorer.database.DatabaseSession;
import com.valdador.dbexplorer.database.Record;
import com.valdador.dbexplorer.database.SessionUnit;
import com.valdador.dbexplorer.database.query.Conditions;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("actions")
public class DataFromDBController {

    /**
     * Resolves a database by name; find opens its session through the result.
     */
    @Autowired
    private DatabaseExplorer databaseExplorer;

    /**
     * Runs the id-based queries used by check and executeQuery.
     */
    @Autowired
    DBSynchronizingService dbeService;

    @RequestMapping(value = "/datafromdb/finder", method = RequestMethod.POST)
    public @ResponseBody
    CountedResult<Map<String, Object>> find(@RequestBody DataFromDBDefinition dto) {
        // The request values are copied into final locals so the anonymous SessionUnit below can
        // read them.
        final String dbName = dto.getDbName();
        final int start = dto.getStart();
        final int limit = dto.getLimit();
        final String[] columnNames = dto.getColumnNames();
        final String queryKey = dto.getQueryKey();
        final String[] queryParameters = dto.getQueryParameters();
        final String[] columnTypes = dto.getColumnTypes();

        Database database = databaseExplorer.get(dbName);
        // The stored-query lookup, the page query and the count query all run inside this one
        // session.
        return database.withinSession(new SessionUnit<CountedResult<Map<String, Object>>>() {

            public CountedResult<Map<String, Object>> doWork(DatabaseSession session) throws Exception {
                String query = getQueryFromDB(session, queryKey);
                SQLQuery sql = session.hibernateSession().createSQLQuery(query);
                // Only the declared columns come back, each converted to the type named at the
                // same index in columnTypes.
                addScalars(sql, columnNames, columnTypes);
                setParameters(sql, queryParameters);
                // Paging applies to the page query only: with start 20 and limit 10 the list holds
                // at most rows 21 to 30, while total counts every row of the unpaged query.
                sql.setFirstResult(start);
                sql.setMaxResults(limit);
                // Each row becomes a map keyed by column alias instead of an Object array.
                sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
                List<Map<String, Object>> list = sql.list();
                Long total = getTotal(query, session,queryParameters);
                CountedResult<Map<String, Object>> data = new CountedResult<Map<String, Object>>(total, list);
                return data;
            }
        });
    }

    @ResponseBody
    @RequestMapping(value = "/datafromdb/check", method = RequestMethod.POST)
    public String check(@RequestBody CheckQueryDefinition cqd) {
        // The existence query runs first; the equality query below runs only when this one returns
        // at least one record.
        ListMultimap<String, Object> existResults = dbeService.getRecordsReturnedByQuery(cqd.getDbName(), cqd.getExistQueryId(), cqd.getExistQueryParams());
        if (existResults.isEmpty()) {
            return "not_exist";
        } else {
            ListMultimap<String, Object> equalResults = dbeService.getRecordsReturnedByQuery(cqd.getDbName(), cqd.getEqualQueryId(), cqd.getEqualQueryParams());
            if (equalResults.isEmpty()) {
                // Rows exist, but the equality query returns none.
                return "different_exist";
            } else {
                return "exist";
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = "/datafromdb/execute", method = RequestMethod.POST)
    public String executeQuery(@RequestBody QueryDefinition cqd) {
        dbeService.executeQuery(cqd.getDbName(), cqd.getQueryId(), cqd.getQueryParams());

        // The reply is this fixed string whenever executeQuery returns without throwing.
        return "OK";
    }

    private Long getTotal(String query, DatabaseSession session,String[] queryParameters) {
        // Wraps the stored SQL as a derived table, so the count covers exactly the rows the page
        // query would return without paging; the alias is needed by databases that require derived
        // tables to be named.
        SQLQuery count = session.hibernateSession().createSQLQuery("select count(*) as cnt from (" + query + ") as data ");
        // The same parameters go to the same positions, because the wrapper adds no placeholders
        // before the inner SQL.
        setParameters(count, queryParameters);
        count.addScalar("cnt", StandardBasicTypes.LONG);
        Long total = (Long) count.uniqueResult();
        return total;
    }

    private void setParameters(SQLQuery sql, String[] queryParameters) {
        // Positions follow the array index from zero, and an empty string leaves that position
        // unbound instead of binding an empty value.
        for (int i = 0; i < queryParameters.length; i++) {
            if (!queryParameters[i].equals("")) {
                sql.setParameter(i, queryParameters[i]);
            }
        }
    }

    private void addScalars(SQLQuery sql, String[] columnNames, String[] columnTypes) throws Exception {
        // columnTypes is read at the same index, so it must be at least as long as columnNames or
        // the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnNames.length; i++) {
            addScalar(sql, columnNames[i], columnTypes[i]);
        }
    }

    private void addScalar(SQLQuery sql, String columnName, String columnType) throws Exception {
        // Matching is case-sensitive: for example, a column typed integer comes back as a Long and
        // one typed float as a Double.
        if (columnType.equals("string")) {
            sql.addScalar(columnName, StandardBasicTypes.STRING);
        } else if (columnType.equals("integer")) {
            sql.addScalar(columnName, StandardBasicTypes.LONG);
        } else if (columnType.equals("float")) {
            sql.addScalar(columnName, StandardBasicTypes.DOUBLE);
        } else if (columnType.equals("date")) {
            sql.addScalar(columnName, StandardBasicTypes.DATE);
        } else if (columnType.equals("datetime")) {
            sql.addScalar(columnName, StandardBasicTypes.TIMESTAMP);
        } else if (columnType.equals("time")) {
            sql.addScalar(columnName, StandardBasicTypes.TIME);
        } else if (columnType.equals("binary")) {
            sql.addScalar(columnName, StandardBasicTypes.BINARY);
        } else if (columnType.equals("boolean")) {
            sql.addScalar(columnName, StandardBasicTypes.BOOLEAN);
        } else if (columnType.equals("Unknown")) {
            throw new Exception("Unknown type in database table");
        } else {
            throw new Exception("Wrong types parameters");
        }
    }

    private String getQueryFromDB(DatabaseSession session, String queryKey) {
        // Expects exactly one row whose id equals the key; the SQL text is held in its query
        // column.
        Record record = session.select().from("pm_querydatachooser").where(Conditions.eq("id", queryKey)).uniqueRecord();
        String query = (String) record.getData().get("query");
        // A null query value fails here with an IllegalArgumentException that carries this
        // message.
        Assert.notNull(query, "Could not find query under specified key.");
        return query;
    }
}
