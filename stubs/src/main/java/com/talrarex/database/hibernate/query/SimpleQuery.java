/* Stand-in for the workflow platform (see README): a native SQL query whose rows come as maps of the named scalars. */
package com.talrarex.database.hibernate.query;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.Type;

public class SimpleQuery {

    private final String sql;
    private final Map<String, Type> scalars;

    /** A statement to run with executeUpdate. */
    public SimpleQuery(String sql) {
        this(sql, new LinkedHashMap<String, Type>());
    }

    public SimpleQuery(String sql, Map<String, Type> scalars) {
        this.sql = sql;
        this.scalars = scalars;
    }

    /** Runs the statement; @return the number of rows changed */
    public int executeUpdate() {
        return HibernateUtil.inTransaction(session -> session.createSQLQuery(sql).executeUpdate());
    }

    /** The rows from the offset, at most limit of them (all for limit 0). */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(int offset, int limit) {
        return HibernateUtil.inTransaction(session -> {
            SQLQuery query = session.createSQLQuery(sql);
            for (Map.Entry<String, Type> scalar : scalars.entrySet()) {
                query.addScalar(scalar.getKey(), scalar.getValue());
            }
            query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
            if (offset > 0) {
                query.setFirstResult(offset);
            }
            if (limit > 0) {
                query.setMaxResults(limit);
            }
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> row : (List<Map<String, Object>>) query.list()) {
                rows.add(new LinkedHashMap<String, Object>(row));
            }
            return rows;
        });
    }
}
