/*
 * Holds static helpers for JDBC connections and for SQL text assembly. connectToDB takes a
 * connection from DataSourceFactory and, for the listed SQL Server vendor values, sets the session
 * date format before returning it; closeConnection releases it. The createIndecesTable overloads
 * turn a workflow process's data fields into column names and types, then run the DDL that
 * NativeDatabase produces, either on a Hibernate Session's connection or on a connection they open
 * and close themselves. The where-clause builders append filter conditions to a query string,
 * doubling quotes and translating * and ? wildcards; exact-versus-partial matching comes from
 * system properties.
 */
package com.valdador.pwfl.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

public class DBUtils {

    public static Logger log = Logger.getLogger(DBUtils.class);
    /**
     * connectToDB runs setDateFormat only while this flag is false. The field is public and
     * static, so its value is shared by every caller.
     */
    public static boolean bSetMSSQLDate = false;

    // Methods
    public static boolean closeConnection(Connection connection) {
        log.debug("Probuje zamknac polaczenie z baza danych...");

        if (connection == null) {
            log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
            return false;
        }

        try {
            if (connection.isClosed()) {
                log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
                return false;
            } else {
                connection.close();
                return true;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Any failure is logged and yields null instead of an exception, so callers must null-check
     * the result, as the standalone createIndecesTable does. A closed connection is turned into an
     * exception so it goes through the same logging path.
     */
    public static Connection connectToDB() {
        log.trace("Próbuję uzyskać połączenie do bazy danych...");

        Connection con = null;
        try {
            DataSource dataSource = DataSourceFactory.getDataSource();
            con = dataSource.getConnection();
            if (!con.isClosed()) {
                switch (HibernateUtil.getDatabaseVendor()) {
                    case MicrosoftSQLServer:
                    case MicrosoftSQLServer2005:
                    case MicrosoftSQLServer2008:
                        if (!bSetMSSQLDate) {
                            // The date format is applied to this new connection before it is
                            // handed out, so the caller's first statement already sees it.
                            setDateFormat(con);
                        }
                        log.trace("Pomyślnie połączono z bazą: Microsoft SQL Server");
                        break;
                    default:
                        log.trace("Pomyślnie połączono z bazą: " + HibernateUtil.getDatabaseVendor());
                }
                return con;
            } else {
                throw new Exception("Uzyskane połączenie jest zamknięte.");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * The T-SQL statement makes the session read date literals as year-month-day. The method
     * returns true on success and false on a logged failure, and the statement is closed in
     * finally on both paths.
     */
    public static boolean setDateFormat(Connection con) {
        String sQuerry = "set dateformat ymd";
        Statement st = null;
        try {
            st = con.createStatement();
            log.debug("Querry: " + sQuerry);
            st.execute(sQuerry);
            bSetMSSQLDate = false;
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (SQLException sqle) {
                log.error(sqle.getMessage(), sqle);
            }
        }
        return false;
    }

    /**
     * Tworzenie indeksów dla przetwarzanego procesu.
     *
     * @param sIndecesTable nazwa tabeli indeksów
     */
    public static void createIndecesTable(final org.enhydra.shark.xpdl.elements.Package pack, String processDefId, final String sIndecesTable, Session session) {

        log.trace("********* CreateIndecesTable **********");

        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);

        DataFields dataFields = workflowProcess.getDataFields();
        final String[] columnNames = new String[dataFields.size()];
        final BasicType[] columnTypes = new BasicType[dataFields.size()];

        // The arrays have one slot per data field; a null field leaves null in both its name and
        // type slots.
        for (int i = 0; i < dataFields.size(); i++) {
            DataField dataField = (DataField) dataFields.get(i);
            if (dataField != null) {
                columnNames[i] = dataField.getId();
                columnTypes[i] = dataField.getDataType().getDataTypes().getBasicType();
            }
        }

        session.doWork(new Work() {
            @Override
            public void execute(Connection connection) throws SQLException {
                Statement statement = connection.createStatement();
                try {
                //tworzenie zapytań
                String batchQueries[] = NativeDatabase.getImplementation().getCreateIndicesTableQueries(sIndecesTable, columnNames, columnTypes);

                String[] indexQueries = NativeDatabase.getImplementation().createIndexes(sIndecesTable, NativeDatabase.getImplementation().getColumnsToIndexForCreateIdxTable());

                // With more than one create query, all create and index queries run in one batch.
                // A single create query runs alone, and the index queries are not executed in that
                // branch. An empty query array throws at index 0.
                if (batchQueries.length > 1) {
                    for (String createQuery : batchQueries) {
                        statement.addBatch(createQuery);
                        log.info("Query: " + createQuery);
                    }
                    for (String indexQuery : indexQueries) {
                        statement.addBatch(indexQuery);
                        log.info("IndexQuery " + indexQuery);
                    }
                    statement.executeBatch();
                } else {
                    log.info("Query: " + batchQueries[0]);
                    statement.executeUpdate(batchQueries[0]);

                }
                } finally {
                    // Closing in finally releases the statement even when the batch or update
                    // fails.
                    statement.close();
                }
            }
        });
    }

    /**
     * Tworzenie indeksów dla przetwarzanego procesu.
     *
     * @param sIndecesTable nazwa tabeli indeksów
     * @return true w przypadku poprawnego zakończenia, false w przypadku
     * niepoprawnego
     */
    public static boolean createIndecesTable(final org.enhydra.shark.xpdl.elements.Package pack, String processDefId, final String sIndecesTable) {

        log.trace("********* CreateIndecesTable **********");

        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);

        DataFields dataFields = workflowProcess.getDataFields();
        String[] columnNames = new String[dataFields.size()];
        BasicType[] columnTypes = new BasicType[dataFields.size()];

        for (int i = 0; i < dataFields.size(); i++) {
            DataField dataField = (DataField) dataFields.get(i);
            if (dataField != null) {
                columnNames[i] = dataField.getId();
                columnTypes[i] = dataField.getDataType().getDataTypes().getBasicType();
            }
        }

        Connection connection = null;
        Statement statement = null;
        try {
            connection = DBUtils.connectToDB();
            if (connection == null) {
                return false;
            }
            statement = connection.createStatement();

            //tworzenie zapytań
            String batchQueries[] = NativeDatabase.getImplementation().getCreateIndicesTableQueries(sIndecesTable, columnNames, columnTypes);

            String[] indexQueries = NativeDatabase.getImplementation().createIndexes(sIndecesTable, NativeDatabase.getImplementation().getColumnsToIndexForCreateIdxTable());

            if (batchQueries.length > 1) {
                for (String createQuery : batchQueries) {
                    statement.addBatch(createQuery);
                    log.info("Query: " + createQuery);
                }
                for (String indexQuery : indexQueries) {
                    statement.addBatch(indexQuery);
                    log.info("IndexQuery " + indexQuery);
                }
                statement.executeBatch();
            } else {
                log.info("Query: " + batchQueries[0]);
                statement.executeUpdate(batchQueries[0]);

            }
            return true;
        } catch (SQLException sqle) {
            log.error(sqle.getMessage(), sqle);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException sqle) {
                log.error(sqle.getMessage(), sqle);
            }

            closeConnection(connection);
        }
        return false;
    }

    /**
     * Builds one condition from formValue and appends it with " and ". The append is skipped when
     * the query already contains that exact text. An empty or null formValue leaves the condition
     * as "", which every string contains, so the query comes back unchanged.
     */
    public static String CreatWhereStatement(String sQuerry, String variableName, String formValue, boolean isUpperCase) {
        String newQuerryPart = "";
        boolean exactSearch = SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);
        if (formValue == null) {
            formValue = "";
        }
        if (formValue.compareToIgnoreCase("") != 0) {
            // Semicolon-separated values each become a parenthesized term, and the terms are
            // joined by OR. With exact search on and column x, "ab;c*" yields x = 'ab' OR x LIKE
            // '%c%' inside one outer pair of parentheses. Trailing empty values are dropped by
            // split.
            if (formValue.contains(";")) {
                String[] splittedValues = formValue.split(";");
                StringBuilder partialQuery = new StringBuilder();
                for (int i = 0; i < splittedValues.length; i++) {
                    boolean isLikeQuery = false;
                    String value = escapeQuotes(splittedValues[i]);
                    if (value.contains("*") || value.contains("%") || value.contains("?") || !exactSearch) {
                        // Existing backslashes are doubled before the wildcards are translated.
                        // The regex test looks for any single backslash, and replaceAll turns each
                        // \ into \\.
                        if (value.matches(".*\\\\.*")) {
                            value = value.replaceAll("\\\\", "\\\\\\\\");
                        }
                        isLikeQuery = true;
                        // * becomes % and ? becomes _. A % typed by the user is kept, so it also
                        // acts as a wildcard.
                        value = value.replace('*', '%');
                        value = value.replace('?', '_');
                    }

                    if (partialQuery.length() > 0) {
                        partialQuery.append(" OR "); //dla parametru
                    }
                    // Case-insensitive wrapping is applied only when a column name is present and
                    // is not processdefinitions.processdefinitionid (compared ignoring case);
                    // otherwise the raw name is compared.
                    if (!StringUtils.isEmpty(variableName) && variableName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {
                        partialQuery.append(" ( ");
                        if (isUpperCase) {
                            partialQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(variableName));
                        } else {
                            partialQuery.append(variableName);
                        }
                        if (isLikeQuery) {
                            partialQuery.append(" LIKE ");
                        } else {
                            partialQuery.append(" = ");
                        }
                        if (isUpperCase) {
                            // Passing !isLikeQuery as exact means equality values are never
                            // wrapped in %, while LIKE values get % added only at an end that
                            // lacks one.
                            partialQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + valueForLike(value, !isLikeQuery) + "'"));
                        } else {
                            partialQuery.append("'" + valueForLike(value, !isLikeQuery) + "'");
                        }
                        partialQuery.append(" ) ");
                    } else {
                        partialQuery.append(" ( ");
                        partialQuery.append(variableName);
                        if (isLikeQuery) {
                            partialQuery.append(" LIKE ");
                        } else {
                            partialQuery.append(" = ");
                        }
                        partialQuery.append("'" + valueForLike(value, !isLikeQuery) + "'");
                        partialQuery.append(" ) ");
                    }
                }
                newQuerryPart += "( " + partialQuery.toString() + " ) ";
            } else {
                formValue = escapeQuotes(formValue);
                // A single value without wildcards under exact search becomes an equality test.
                // The excluded column instead gets LIKE with exact true, so no % is added.
                if (exactSearch && !formValue.contains("*") && !formValue.contains("%") && !formValue.contains("?")) { //let's split it into two, because there is no need to add additional NativeDatabase.fn() for LIKE clause
                    if (!StringUtils.isEmpty(variableName) && variableName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {
                        if (isUpperCase) {
                            newQuerryPart += NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(variableName) + " = " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + formValue + "'");
                        } else {
                            newQuerryPart += variableName + " = '" + formValue + "'";
                        }
                    } else {
                        newQuerryPart += variableName + " LIKE '" + valueForLike(formValue, exactSearch) + "'";
                    }
                } else {
                    // This branch is reached when exact search is off or the value contains *, %
                    // or ?; it always produces a LIKE.
                    if (formValue.matches(".*\\\\.*")) {
                        formValue = formValue.replaceAll("\\\\", "\\\\\\\\");
                    }
                    formValue = formValue.replace('*', '%');
                    formValue = formValue.replace('?', '_');

                    if (!StringUtils.isEmpty(variableName) && variableName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {
                        if (isUpperCase) {
                            // newQuerryPart is still "" here, so plain assignment gives the same
                            // result as appending.
                            newQuerryPart = NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(variableName) + " LIKE " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + valueForLike(formValue, exactSearch) + "'");
                        } else {
                            newQuerryPart += variableName + " LIKE '" + valueForLike(formValue, exactSearch) + "'";
                        }
                    } else {
                        newQuerryPart += variableName + " LIKE '" + valueForLike(formValue, exactSearch) + "'";
                    }
                }
            }
        }

        // The contains check keeps a repeated call with the same filter from adding a duplicate
        // condition.
        return sQuerry.contains(newQuerryPart) ? sQuerry : sQuerry + " and " + newQuerryPart;
    }

    public static String valueForLike(String value) {
        return valueForLike(value, SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
    }

    /**
     * @param exact if true then return value without wrapping with "%"
     */
    public static String valueForLike(String value, boolean exact) {
        // Null and empty values are returned unchanged. Otherwise, with exact false, "abc" becomes
        // "%abc%" and "%abc" becomes "%abc%".
        if (!StringUtils.isEmpty(value) && !exact) {
            if (!value.startsWith("%")) {
                value = "%" + value;
            }
            if (!value.endsWith("%")) {
                value = value + "%";
            }
        }
        return value;
    }

    private static String escapeQuotes(String value) {
        // Doubling single quotes keeps a value inside its SQL literal: it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Tests one value against two columns joined by OR and always appends, with no duplicate
     * check. Only * switches to LIKE, and ? is left as is. With bUpperCase the value is
     * upper-cased before quotes are escaped. valueForLike reads exactness from system properties,
     * so under exact search the LIKE value gets no surrounding %.
     */
    public static String CreatWhereStatementOR(String sQuerry, String sFieldName, String sFieldName2, String sValue, boolean bUpperCase) {

        if (sValue == null) {
            sValue = "";
        }
        if (sValue.compareToIgnoreCase("") != 0) {
            if (bUpperCase) {
                sValue = sValue.toUpperCase();
            }
            sValue = escapeQuotes(sValue);
            if (sValue.indexOf("*") != -1) {
                sValue = sValue.replace('*', '%');
                if (bUpperCase) {
                    sQuerry += " and ( " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) + " LIKE '" + valueForLike(sValue) + "' OR " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName2) + " LIKE '" + valueForLike(sValue) + "' )";
                } else {
                    sQuerry += " and ( " + sFieldName + " LIKE '" + valueForLike(sValue) + "' OR " + sFieldName2 + " LIKE '" + valueForLike(sValue) + "' )";
                }
            } else {
                if (bUpperCase) {
                    sQuerry += " and ( " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) + " = '" + sValue + "' OR " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName2) + " = '" + sValue + "' )";
                } else {
                    sQuerry += " and ( " + sFieldName + " = '" + sValue + "' OR " + sFieldName2 + " = '" + sValue + "' )";
                }
            }
        }
        return sQuerry;
    }
}
