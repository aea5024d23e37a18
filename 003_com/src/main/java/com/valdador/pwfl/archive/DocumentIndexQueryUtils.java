/*
 * Static helpers for native index queries: they map an IndexType to a Hibernate type, build a
 * where fragment of named parameters from a map of index ids, and bind those parameters with
 * values converted by type. buildIdxWhereQuery and setIdxParams must be given the same map,
 * because the parameter names, val followed by the index id, have to line up.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.util.constants.DateConstants;
import com.valdador.pwfl.util.exception.ServiceException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class DocumentIndexQueryUtils {

    /**
     * SimpleDateFormat is not thread safe, and this single static instance is shared by every
     * caller, so it is used only while holding its lock.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat(DateConstants.DATE_FORMAT);

    /**
     * DOUBLE, LONG and DATE get their own types; every other type, null included, is read as a
     * string.
     */
    public static Type getIndexType(IndexType type) {
        if (type == IndexType.DOUBLE) {
            return StandardBasicTypes.DOUBLE;
        } else if (type == IndexType.LONG) {
            return StandardBasicTypes.LONG;
        } else if (type == IndexType.DATE) {
            return StandardBasicTypes.DATE;
        }
        return StandardBasicTypes.STRING;
    }

    public static String buildIdxWhereQuery(Map<Long, Object> indexes) {

        return buildIdxWhereQuery(indexes, " and ");
    }

    /**
     * Each id adds idx000<id> =:val<id> plus the operator, and the last operator is cut off. With
     * ids 3 and 5 and " and ", the result is idx0003 =:val3 and idx0005 =:val5. An empty map gives
     * an empty string.
     */
    public static String buildIdxWhereQuery(Map<Long, Object> indexes, String operator) {

        StringBuilder where = new StringBuilder();
        for (Long id : indexes.keySet()) {
            where.append("idx000" + id + " =:val" + id + operator);
        }
        if (where.length() > 0) {
            return where.substring(0, where.length() - operator.length());
        } else {
            return "";
        }
    }

    public static Map<Long, IndexType> getIndexTypeMap(Set<DocumentClassIndex> indexes) {
        Map<Long, IndexType> indexTypes = new HashMap<Long, IndexType>();
        for (DocumentClassIndex dci : indexes) {
            indexTypes.put(dci.getId(), dci.getType());
        }
        return indexTypes;
    }

    /**
     * The query needs a val parameter for every id in idx. A null value binds a typed null, and an
     * id missing from indexTypes is treated as a string. A DOUBLE value must already be a Double.
     * DATE accepts either a Date or a string in DateConstants.DATE_FORMAT; an empty string binds a
     * null date, and an unparsable one raises ServiceException naming the index id and the value.
     */
    public static void setIdxParams(SQLQuery sql, Map<Long, Object> idx, Map<Long, IndexType> indexTypes) {
        for (Long id : idx.keySet()) {
            IndexType type = indexTypes.get(id);
            Object val = idx.get(id);
            if (val == null) {
                sql.setParameter("val" + id, null, getIndexType(type));
            } else {
                if (type == IndexType.LONG) {
                    sql.setParameter("val" + id, val);
                } else if (type == IndexType.DOUBLE) {
                    Double d = (Double) val;
                    sql.setDouble("val" + id, d);
                } else if (type == IndexType.DATE) {
                    Date date = null;
                    if (val instanceof Date) {
                        date = (Date) val;
                    } else {
                        String sDate = val.toString();
                        if (!StringUtils.isEmpty(sDate)) {
                            try {
                                synchronized (sdf) {
                                    date = sdf.parse(sDate);
                                }
                            } catch (ParseException e) {
                                throw new ServiceException("Warość indeksu o id " + id + " ma nieprawidłową wartość: " + val);
                            }
                        }
                    }

                    sql.setDate("val" + id, date);
                } else if (type == IndexType.LIST) {
                    sql.setParameter("val" + id, val);
                } else {
                    sql.setString("val" + id, val.toString());
                }
            }
        }
    }
}
