/* Stand-in for the workflow platform (see README): runs native SQL on the platform database: a page
 * of rows, each an array of the given scalar columns in order, with named parameters. */
package com.talrarex.database.hibernate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.Type;

public class DirectQuery {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Object[]> createHibrenateQuery(String sql, int offset, int limit, LinkedHashMap scalars,
            HashMap<String, String> parameters) {
        Session session = HibernateUtil.getSession();
        try {
            SQLQuery query = session.createSQLQuery(sql);
            if (scalars != null) {
                for (Object entry : scalars.entrySet()) {
                    Map.Entry<String, Type> scalar = (Map.Entry<String, Type>) entry;
                    query.addScalar(scalar.getKey(), scalar.getValue());
                }
            }
            if (parameters != null) {
                for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                    query.setParameter(parameter.getKey(), parameter.getValue());
                }
            }
            if (offset > 0) {
                query.setFirstResult(offset);
            }
            if (limit > 0) {
                query.setMaxResults(limit);
            }
            List<Object[]> rows = new java.util.ArrayList<Object[]>();
            for (Object row : query.list()) {
                rows.add(row instanceof Object[] ? (Object[]) row : new Object[] {row});
            }
            return rows;
        } finally {
            session.close();
        }
    }
}
