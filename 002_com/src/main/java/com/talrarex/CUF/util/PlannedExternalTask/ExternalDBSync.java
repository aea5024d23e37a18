/*
 * Copies the rows returned by a named query on one or more external databases into a table of the
 * internal database. It also offers scheduled tasks that empty or drop such a table. Sync takes
 * each configuration found for each given name and runs the query twice on the external
 * connection, once for string values and once for column type names. It then creates the internal
 * table and its id sequence, or adds any missing columns. Next it calls addResults to insert or
 * update each row, and deleteResults to remove rows of that name not stamped in this run. Row data
 * travels as lists of maps from lowercased column name to string value, so table name, criteria
 * and map keys are all lowercased before they are compared.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConfManager;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooser;
import com.talrarex.CUF.database.queryDataChooser.QueryDataChooserManager;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ExternalDBSync extends AbstractAdvancedTask{
    
    /**
     * Shared by every instance of the task. Most failures are written both here and to the
     * inherited taskLog, which is the log tied to the running task.
     */
    public static Logger log = Logger.getLogger(ExternalDBSync.class);
    
    /**
     * Every Exception inside this method is caught and logged rather than thrown to the scheduler.
     * A failure while handling one configuration moves on to the next one. A failure outside that
     * inner block, such as a null parameter, ends the whole run. sCriteria is a comma list of
     * fetched column names whose values identify a row that already exists in the internal table.
     */
    @AdvancedTask(name = "ExternalDBSync", 
                description = "ExternalDBSync_desc", 
                cancelable = false,
                translator = AdvancedTask.Translator.I18N)
    public void Sync(
        @TaskParam(name = "Names", description = "nazwa konfiguracji polaczenia z zewnetrzna baza danych")
        String sNames, 
        @TaskParam(name = "QueryName", description = "nazwa zapytania wykonywanego na zewnetrznej bazie danych")
        String sQueryName, 
        @TaskParam(name = "TableName", description = "nazwa tabeli w wewnetrznej bazie, gdzie beda przechowywane pobrane rekordy")
        String sTableName, 
        @TaskParam(name = "Criteria ", description = "kryteria sprawdzania istnienia rekordow (oddzielone przecinkiem), jezeli istnieje rekord takich samych wartosciach w podanych polach jak w pobranym z zew ResultSet, to dane sa uaktualnianie")
        String sCriteria
    )
    {
        log.info("************************ Sync(sNames="+sNames+", "+"sQueryName="+sQueryName+", "
                +"sTableName="+sTableName+", "+"sCriteria="+sCriteria+") *************************");
        
        // Start of the run, used for the total duration logged at the end of the method.
        long startTime = new Date().getTime();
        
        Connection con = null;
        Connection internalCon = null;
        ArrayList<HashMap<String,String>> results = null;
        ArrayList<HashMap<String,String>> types = null;
        List<ExternalDBConf> conParamsList = null;
        
        // Set again for each configuration in whichever table branch runs. Only a table that
        // existed before this configuration can hold stale rows, so only then are they removed.
        boolean deleteNeeded = false;
        
        try
        {
            // The table name is lowercased so that getTables and the generated SQL use the same
            // name for a table created here. The criteria are lowercased because they are looked
            // up as keys in maps whose keys lowerCase has already lowercased.
            sTableName = sTableName.toLowerCase();
            sCriteria = sCriteria.toLowerCase();
            
            // Names are split on commas, and the spaces around each are dropped, so "a, b" looks
            // up "a" and "b".
            String[] namesTable = sNames.trim().split("\\s*,\\s*");
            
            for(String name : namesTable)
            {
                //pobranie parametrow polaczenia
                log.debug("Pobieranie parametrow polaczenia z zewnetrzna baza danych dla identyfikatora: "+name);
                
                // One name can yield several configurations. Each is synced on its own, but all of
                // them stamp their rows with the same name, and deleteResults later filters on
                // that name.
                conParamsList = ExternalDBConfManager.getExternalDBConfForName(name);
                
                if(conParamsList != null && conParamsList.size() > 0)
                {
                    for(int i = 0; i < conParamsList.size(); i++)
                    {
                        // Reset for each configuration, so a failure before the query leaves
                        // nothing from the previous configuration in these lists.
                        results = new ArrayList<HashMap<String, String>>();
                        types = new ArrayList<HashMap<String, String>>();
                        
                        String url = conParamsList.get(i).getUrl();
                        String driver = conParamsList.get(i).getDriver();
                        String user = conParamsList.get(i).getLogin();
                        String password = conParamsList.get(i).getPassword();

                        try
                        {
                            if(driver != null)
                            {
                                // Loads the driver class named in the configuration. If loading
                                // fails, the error is only logged and the connection attempt below
                                // still runs.
                                Class.forName(driver);
                            }
                        }
                        catch(Exception e)
                        {
                            taskLog.error(e.getMessage());
                            log.debug("Niepoprawny sterownik");
                            log.error(e.getMessage(), e);
                        }
                        
                        try
                        {
                            // Closes the previous configuration's external connection before
                            // opening the next, so at most one external connection is open at a
                            // time. The last one is closed in the outer finally block.
                            if(con != null && !con.isClosed())
                            {
                                con.close();
                            }
                            con = DriverManager.getConnection(url, user, password);

                            if(con != null)
                            {
                                log.debug("Uzyskano polaczenie z "+url);
                            }
                            else
                            {
                                log.warn("Brak polaczenia z zewnetrzna baza danych");
                                // Inside the loop, continue skips to the next configuration of the
                                // same name.
                                continue;
                            }

                            log.debug("Pobieranie zapytania dla identyfikatora: "+sQueryName);
                            List<QueryDataChooser> sQueries = QueryDataChooserManager.getQueryDataChooserForName(sQueryName);

                            if(sQueries == null || sQueries.size() <= 0)
                            {
                                log.warn("Brak zapytania dla identyfikatora: "+sQueryName);
                                continue;
                            }

                            // Only the first query stored under this name is used, even if several
                            // share it.
                            String sQuery = sQueries.get(0).getQuery();

                            // The query runs twice on the external database. This first run
                            // collects the values as strings, with null turned into "".
                            results = executeQuery(con, sQuery);
                            results = lowerCase(results);

                            // This second run of the same query collects the type names. Only the
                            // first row's map is used below, and it is the same for every row.
                            types = getTypes(con, sQuery);
                            types = lowerCase(types);

                            if(results != null && results.size() > 0
                                    && types != null && types.size() > 0)
                            {
                                // The column order is the key order of the first row's HashMap.
                                // That order is arbitrary, but the names array, the types array
                                // and the later value binding in addResults all follow it, so they
                                // stay aligned. For example, keys {b, a} give names [b, a] and
                                // types [type of b, type of a].
                                String[] columnNames = new String[results.get(0).size()];
                                String[] columnTypes = new String[results.get(0).size()];

                                Iterator namesIterator = results.get(0).keySet().iterator();
                                int counter = 0;

                                while(namesIterator.hasNext())
                                {
                                    columnNames[counter] = (String)namesIterator.next();
                                    columnTypes[counter] = types.get(0).get(columnNames[counter]);

                                    log.debug("Pole: "+columnNames[counter]+", "
                                            +"typ: "+columnTypes[counter]);

                                    counter++;
                                }

                                // A fresh internal connection is opened for each configuration and
                                // closed again after its rows are written.
                                internalCon = DBManagement.ConnectToDB();

                                if(internalCon != null)
                                {
                                    DatabaseMetaData databaseMetaData = internalCon.getMetaData();
                                    
                                    // Allows reads of uncommitted data on this connection when the
                                    // database supports that level. Otherwise the default level is
                                    // kept.
                                    if (databaseMetaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
                                        internalCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                                    }
                                    
                                    // getTables treats the name as a pattern in which _ and % are
                                    // wildcards. So "a_b" would also count as existing if only a
                                    // table "axb" exists.
                                    ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null);
                                    
                                    Statement statement = null;
                                    
                                    //wykonywanie polecen sql na wewnetrznej bazie danych
                                    //sprawdzenie czy istnieje tabela
                                    if(tables.next())
                                    {
                                        log.debug("Tabela "+sTableName+" istnieje w wewnetrznej bazie danych");

                                        String createColumnQuery = "";
                                        String setDefaultColumnQuery = "";
                                        String updateQuery = "";
                                        
                                        log.debug("Sprawdzanie zgodnosci ilosci kolumn");
                                        
                                        // An existing table may hold rows from earlier runs under
                                        // this name, so stale ones must be removed after the new
                                        // rows are written.
                                        deleteNeeded = true;
                                        
                                        statement = internalCon.createStatement();
                                        
                                        //pobranie wszystkich rekordow i tym samym informacje o kolumnach
                                        ResultSet allFromTable = statement.executeQuery("SELECT * FROM "+sTableName);
                                        // The SELECT * is used here only to read the table's
                                        // current column names from its metadata.
                                        ResultSetMetaData checkColumnsData = allFromTable.getMetaData();
                                        
                                        boolean columnExists = false;
                                        
                                        for(int l = 0; l < columnNames.length; l++)
                                        {
                                            columnExists = false;

                                            //sprawdzanie czy istniej tylko nie czy istnieje ze tym samym typem
                                            for(int k = 1; k < checkColumnsData.getColumnCount()+1; k++)
                                            {
                                                // Column names are matched ignoring case, and types
                                                // are not compared. A fetched column whose type
                                                // changed in the source keeps its old type in this
                                                // table.
                                                if(checkColumnsData.getColumnName(k).compareToIgnoreCase(
                                                        columnNames[l]) == 0)
                                                {
                                                    columnExists = true;
                                                    break;
                                                }
                                            }

                                            if(!columnExists)
                                            {
                                                //dodaj nowa kolumne
                                                log.debug("Dodawanie nowej kolumny "+columnNames[l]+" typu "
                                                        +columnTypes[l]+" do tabeli "+sTableName);

                                                // The raw source type name is used here, unlike
                                                // table creation, which maps types. For example, a
                                                // source type "int4" is added as int4 here but would
                                                // be varchar(1024) in a newly created table.
                                                createColumnQuery = "ALTER TABLE "
                                                        +sTableName+" ADD COLUMN "
                                                        +columnNames[l]+" "+columnTypes[l];

                                                statement.addBatch(createColumnQuery);

                                                log.debug("Query: "+createColumnQuery);
                                                
                                                //ustawienie domyslnej wartości pustego stringa dla pól typu varchar
                                                if(columnTypes[l].compareToIgnoreCase("varchar") == 0)
                                                {
                                                    setDefaultColumnQuery = "ALTER TABLE "+sTableName+" "
                                                            +"ALTER COLUMN "+columnNames[l]+" "
                                                            +"SET DEFAULT ''";
                                                    
                                                    statement.addBatch(setDefaultColumnQuery);
                                                    
                                                    log.debug("Query: "+setDefaultColumnQuery);
                                                    
                                                    //i ustawienie pustego stringa w miejscach null
                                                    updateQuery = "UPDATE "+sTableName+" SET "+columnNames[l]
                                                            +" = '' WHERE "+columnNames[l]+" IS NULL";
                                                    
                                                    statement.addBatch(updateQuery);
                                                    
                                                    log.debug("Query: "+updateQuery);
                                                }
                                            }
                                        }
                                        
                                        // The batch runs in the order it was built: add the
                                        // column, set its default, then replace NULLs. Each UPDATE
                                        // therefore runs after the column it names exists.
                                        statement.executeBatch();
                                    }
                                    else
                                    {
                                        log.debug("Tabela "+sTableName+" nie istnieje w wewnetrznej bazie danych");
                                        log.debug("Tworzenie tabeli "+sTableName);

                                        // A table created now holds no earlier rows, so nothing
                                        // needs deleting after the insert.
                                        deleteNeeded = false;

                                        try
                                        {
                                            statement = internalCon.createStatement();

                                            // The array holds the CREATE SEQUENCE statement first
                                            // and the CREATE TABLE statement second. That order
                                            // matters because the table's id default calls nextval
                                            // on the sequence, which must already exist.
                                            String[] batchQueries = getCreateIndicesTableQueries(sTableName, 
                                                                                                columnNames, 
                                                                                                columnTypes);
                                            if(batchQueries.length > 1)
                                            {
                                                //tworzenie sekwencji i tabeli
                                                
                                                for(String createQuery : batchQueries)
                                                {
                                                    statement.addBatch(createQuery);
                                                    log.debug("Query: "+createQuery);
                                                }

                                                statement.executeBatch();
                                            }
                                            else
                                            {
                                                log.debug("Query: "+batchQueries[0]);
                                                statement.executeUpdate(batchQueries[0]);
                                            }
                                        }
                                        catch(SQLException sqle)
                                        {
                                            taskLog.error(sqle.getMessage());
                                            log.error(sqle.getMessage(), sqle);
                                        }
                                    }
                                    
                                    //dodawanie nowych rekordow (uaktualnianie juz istniejacych)
                                    long time = addResults(internalCon, results, columnNames, columnTypes, 
                                                            sTableName, sCriteria, name);
                                    
                                    // addResults returned the timestamp given to every row it
                                    // wrote, or -1 on failure. deleteResults needs that exact
                                    // value to tell rows refreshed in this run from older ones.
                                    if(deleteNeeded)
                                    {
                                        boolean state = false;
                                        
                                        // On failure, deletion is skipped, because rows that were
                                        // not refreshed would still carry old stamps and be
                                        // removed although the source may still hold them.
                                        if(time != -1)
                                        {
                                            log.debug("Usuwanie nieautualnych rekordow");
                                            state = deleteResults(internalCon, sTableName, name, time);
                                        }
                                        else
                                        {
                                            log.debug("Rekordy nie beda usuwane, gdyz wystapil blad "
                                                    + "w funkcji dodawania rekordow (funkcja addResults)");
                                        }
                                        
                                        if(state)
                                        {
                                            log.debug("Proces usuwania nieaktualnych rekordow "
                                                    +"zakonczony powodzeniem");
                                        }
                                        else
                                        {
                                            log.debug("Proces usuwania nieaktualnych rekordow "
                                                    +"zakonczony niepowodzeniem. Mozliwosc "
                                                            + "wystepowania niepoprawnych danych "
                                                            + "w tabeli "+sTableName);
                                        }
                                    }

                                    // Closes whichever statement the existing-table or new-table
                                    // branch created.
                                    if(statement != null)
                                    {
                                        statement.close();
                                    }
                                    
                                    //zamkniecie polaczenia z wewnetrzna baza danych
                                    try
                                    {
                                        // A close failure here is only logged, so the next
                                        // configuration still runs.
                                        if(internalCon != null && !internalCon.isClosed())
                                        {
                                            internalCon.close();
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        taskLog.error(e.getMessage());
                                        log.error(e.getMessage(), e);
                                    }
                                }
                                else
                                {
                                    log.debug("Brak polaczenia z wewnetrzna baza danych");
                                }
                            }
                            else
                            {
                                if(results == null || results.size() == 0)
                                {
                                    log.debug("Brak wynikow zapytania");
                                }

                                if(types == null || types.size() == 0)
                                {
                                    log.debug("Blad w uzyskaniu typow kolumn");
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            // An error for one configuration is logged, its internal connection is
                            // closed, and the loop moves on to the next configuration.
                            taskLog.error(e.getMessage());
                            log.error(e.getMessage(), e);
                            try
                            {
                                if(internalCon != null && !internalCon.isClosed())
                                {
                                    internalCon.close();
                                }
                            }
                            catch(Exception ce)
                            {
                                log.error(ce.getMessage(), ce);
                            }
                        }
                    }
                }
                else
                {
                    log.warn("Brak konfiguracji polaczenia o nazwie: "+name);
                }
            }
        }
        catch(Exception e)
        {
            // Reached only for errors outside the per-configuration block. For example, a null
            // sNames, sTableName or sCriteria fails on the first calls above and ends the whole
            // run.
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
        finally
        {
            try
            {
                // Closes the external connection left open by the last configuration handled.
                if(con != null && !con.isClosed())
                {
                    con.close();
                }
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
        
        // The elapsed milliseconds are formatted by CUFTools and logged.
        long stopTime = new Date().getTime();
        log.info("Czas wykonywania zadania zaplanowanego Sync: "+CUFTools.plannedTaskDuration(stopTime-startTime));
    }
    
    /**
     * Opens its own connection, passes it to the two-argument form and closes it afterwards.
     */
    @AdvancedTask(name = "ClearInternalTable", 
                description = "ClearInternalTable_desc", 
                cancelable = false,
                translator = AdvancedTask.Translator.I18N)
    public void ClearInternalTable(
        @TaskParam(name = "TableNames", description = "nazwa tabeli w wewnetrznej bazie danych")
        String sTableName
    )
    {
        // If ConnectToDB returns null, the null is passed on. The two-argument form reads that
        // connection's isolation level only when the internal database supports read-uncommitted.
        // In that case the resulting exception is caught and logged there.
        Connection con = DBManagement.ConnectToDB();
        try
        {
            ClearInternalTable(sTableName,con);
        }
        finally
        {
            try
            {
                if(con != null && !con.isClosed())
                {
                    con.close();
                }
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Empties the table and restarts its id sequence on a connection this method opens for itself.
     * The passed connection is only read for its isolation level and compared in the finally
     * block. The DELETE does not run on it.
     */
    @AdvancedTask(name = "ClearInternalTable", 
                description = "ClearInternalTable_desc", 
                cancelable = false,
                translator = AdvancedTask.Translator.I18N)
    public void ClearInternalTable(
        @TaskParam(name = "TableNames", description = "nazwa tabeli w wewnetrznej bazie danych")
        String sTableName,
        
        @TaskParam(name = "Connection", description = "Obiekt Connection")
        Connection con
    )
    {
        log.info("************************ ClearInternalTable(sTableName="+sTableName+") *************************");
        
        long startTime = new Date().getTime();
        
        Connection internalCon = null;
        Statement statement = null;
        
        try
        {                    
            internalCon = DBManagement.ConnectToDB();
            
            if(internalCon != null)
            {
                DatabaseMetaData databaseMetaData = internalCon.getMetaData();

                if(databaseMetaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED))
                {
                    // The passed connection's level decides whether the new internal connection is
                    // switched to read-uncommitted. The passed connection itself is not changed.
                    if(con.getTransactionIsolation() != Connection.TRANSACTION_READ_UNCOMMITTED)
                    {
                        internalCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                    }
                }

                // Unlike Sync, this method does not lowercase the name, so the table is looked up
                // with the name exactly as given.
                ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null);

                //wykonywanie polecen sql na wewnetrznej bazie danych
                //sprawdzenie czy istnieje tabela
                if(tables.next())
                {
                    statement = internalCon.createStatement();

                    StringBuilder clearTableQuery = new StringBuilder();
                    clearTableQuery.append("DELETE FROM ");
                    clearTableQuery.append(sTableName);

                    String sClearTable = clearTableQuery.toString();
                    log.debug(sClearTable);
                    statement.addBatch(sClearTable);

                    // Builds the sequence name the same way table creation does, so "orders"
                    // restarts "orders_id_seq". RESTART puts the sequence back to its start value,
                    // so new ids begin again from there.
                    StringBuilder restartSequenceQuery = new StringBuilder();
                    restartSequenceQuery.append("ALTER SEQUENCE ");
                    restartSequenceQuery.append(sTableName);
                    restartSequenceQuery.append("_id_seq");
                    restartSequenceQuery.append(" RESTART");

                    String sRestartSequence = restartSequenceQuery.toString();
                    log.debug(sRestartSequence);
                    statement.addBatch(sRestartSequence);

                    // Both statements run as one batch, DELETE first. If the table has no sequence
                    // named this way, for example because it was not created by Sync, the ALTER
                    // fails and the error is logged below.
                    statement.executeBatch();

                    log.info("Tabela "+sTableName+" zostala wyczyszczona");
                }
                else
                {
                    log.warn("Tabela "+sTableName+" nie istnieje w wewnetrznej bazie danych. Sprawdz parametr zadania");
                }
            }
            else
            {
                log.warn("Brak polaczenia z wewnetrzna baza danych");
            }
        }
        catch(Exception e)
        {
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
        finally
        {
            try
            {
                // The internal connection opened here is closed unless it is the passed connection.
                if(internalCon != con)
                {
                    if(internalCon != null && !internalCon.isClosed())
                    {
                        internalCon.close();
                    }
                }
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            }

            try
            {
                // The statement is closed after the connection, each in its own try, so a failure
                // closing one still lets the other be closed.
                if(statement != null)
                {
                    statement.close();
                }
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
        
        long stopTime = new Date().getTime();
        log.info("Czas wykonywania zadania zaplanowanego ClearInternalTable: "+CUFTools.plannedTaskDuration(stopTime-startTime));
    }
    
    /**
     * Drops a table created by Sync together with its id sequence, on a connection opened and
     * closed here. As in ClearInternalTable, the name is matched as given, without lowercasing.
     */
    @AdvancedTask(name = "DeleteInternalTable", 
                description = "DeleteInternalTable_desc", 
                cancelable = false,
                translator = AdvancedTask.Translator.I18N)
    public void DeleteInternalTable(
        @TaskParam(name = "TableName", description = "nazwa tabeli w wewnetrznej bazie, gdzie beda przechowywane pobrane rekordy")
        String sTableName
    )
    {
        log.info("************************ DeleteInternalTable(sTableName="+sTableName+") *************************");
        
        long startTime = new Date().getTime();
        
        Connection internalCon = null;
        Statement statement = null;
        
        try
        {                    
            internalCon = DBManagement.ConnectToDB();
            
            if(internalCon != null)
            {
                DatabaseMetaData databaseMetaData = internalCon.getMetaData();

                if (databaseMetaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
                    internalCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }

                ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null);

                //wykonywanie polecen sql na wewnetrznej bazie danych
                //sprawdzenie czy istnieje tabela
                if(tables.next())
                {
                    statement = internalCon.createStatement();

                    StringBuilder deleteTableQuery = new StringBuilder();
                    deleteTableQuery.append("DROP TABLE ");
                    deleteTableQuery.append(sTableName);

                    String sDeleteTable = deleteTableQuery.toString();
                    log.debug(sDeleteTable);
                    // The table is dropped before its sequence. The table's id default calls
                    // nextval on the sequence, so the sequence can be dropped only once no column
                    // refers to it.
                    statement.addBatch(sDeleteTable);

                    StringBuilder deleteSeqQuery = new StringBuilder();
                    deleteSeqQuery.append("DROP SEQUENCE ");
                    deleteSeqQuery.append(sTableName);
                    deleteSeqQuery.append("_id_seq");

                    String sDeleteSeq = deleteSeqQuery.toString();
                    log.debug(sDeleteSeq);
                    statement.addBatch(sDeleteSeq);

                    statement.executeBatch();

                    log.info("Tabela "+sTableName+" zostala usunieta z wewnetrznej bazy danych");
                }
                else
                {
                    log.warn("Tabela "+sTableName+" nie istnieje w wewnetrznej bazie danych. Sprawdz parametr zadania");
                }
            }
            else
            {
                log.warn("Brak polaczenia z wewnetrzna baza danych");
            }
        }
        catch(Exception e)
        {
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
        finally
        {
            try
            {
                // Every path through the method closes this connection, because it is always
                // opened here and never shared.
                if(internalCon != null && !internalCon.isClosed())
                {
                    internalCon.close();
                }
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            }

            try
            {
                if(statement != null)
                {
                    statement.close();
                }
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
        
        long stopTime = new Date().getTime();
        log.info("Czas wykonywania zadania zaplanowanego DeleteInternalTable: "+CUFTools.plannedTaskDuration(stopTime-startTime));
    }
    
    /**
     * Returns one map per result row, from column name to the driver's type name. Every map is the
     * same, because the names and types come from the result metadata and not from the row. A
     * query returning no rows gives an empty list, and Sync then logs that the types could not be
     * read.
     */
    private ArrayList<HashMap<String, String>> getTypes(Connection con, String query) 
            throws Exception
    {
        log.trace("************************* getTypes(Connection, query="+query+") ********************");
        
        ArrayList<HashMap<String,String>> results = null;
        Statement stmt = null;
        ResultSet rset = null;
        
        try
        {
            results = new ArrayList<HashMap<String, String>>();

            DatabaseMetaData metaData = con.getMetaData();

            // Dirty reads are allowed on the external connection when it supports them. The
            // setting stays on that connection for the rest of its use.
            if (metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
                con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            
            stmt = con.createStatement();

            rset = stmt.executeQuery(query);

            ResultSetMetaData rsmd = rset.getMetaData();

            int numColumns = rsmd.getColumnCount();

            while(rset.next())
            {
                HashMap<String,String> oneRow = new HashMap<String,String>();
                for(int i = 1; i < numColumns+1; i++)
                {
                    String columnName = rsmd.getColumnName(i);
                    String type = rsmd.getColumnTypeName(i);
                    oneRow.put(columnName, type);
                }

                results.add(oneRow);
            }
        }
        catch(Exception e)
        {
            // Errors are thrown to the caller without logging. Sync's per-configuration catch logs
            // them.
            throw e;
        }
        finally
        {
            try
            {
                if(stmt != null)
                {
                    // Closing the statement also closes its result set.
                    stmt.close();
                }
            }
            catch(Exception e)
            {
                log.error(e.getMessage(), e);
            }
        }
        
        return results;
    }
    
    /**
    * Pobiera przekazane parametry utworzenia tabeli oraz sekwencji (dla ID tej tabeli), i zwraca je w formie tablicy
    * pod warunkiem rozmiar tablic jest identyczny.
    * Kolumny o typie innym niz liczbowy lub timestamp sa tworzone jako varchar o rozmiarze 1024.
    * @param tableName -- nazwa tabeli
    * @param columnNames -- nazwa kolumn
    * @param columnTypes -- typy kolumn
    * @return
    * @throws IllegalArgumentException -- rzuca wyjatek, jezeli podane rozmiary sa rozne
    */
    private String[] getCreateIndicesTableQueries(
       String tableName,
       String[] columnNames,
       String[] columnTypes) throws IllegalArgumentException
    {
        log.trace("************************* getCreateIndicesTableQueries(tableName="+tableName+", String[], String[]) ********************");
        
        if(columnNames.length != columnTypes.length)
        {
            throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny " +
            		"niż rozmiar tablicy z typami.");
        }
        
        // Index 0 holds the sequence statement and index 1 the table statement. Sync runs them in
        // that order.
        String[] result = new String[2];
        
        StringBuilder sequenceCreateQuery = new StringBuilder("CREATE SEQUENCE ");
        sequenceCreateQuery.append(tableName);
        sequenceCreateQuery.append("_id_seq");
        
        result[0] = sequenceCreateQuery.toString();
        
        StringBuilder tableCreateQuery = new StringBuilder();
        tableCreateQuery.append("CREATE TABLE ");
        tableCreateQuery.append(tableName);
        // The id column takes its default from the sequence, so inserts from addResults can leave
        // id out and still get a unique key.
        tableCreateQuery.append(" (id int8 DEFAULT nextval('");
        tableCreateQuery.append(tableName);
        tableCreateQuery.append("_id_seq') PRIMARY KEY");
        
        for(int i = 0; i < columnNames.length; i++)
        {
            tableCreateQuery.append(", ");
            tableCreateQuery.append(columnNames[i]);
            
            // Type names are matched ignoring case. For example, columns [a, b] with types
            // [INTEGER, text] on table "t" give "CREATE TABLE t (id int8 DEFAULT
            // nextval('t_id_seq') PRIMARY KEY, a int8, b varchar(1024), criteria varchar(1024),
            // dateofrecordcheck timestamp, connectionname varchar(1024))".
            if(columnTypes[i].compareToIgnoreCase("integer") == 0
                    || columnTypes[i].compareToIgnoreCase("int8") == 0)
            {
                tableCreateQuery.append(" int8");
            }
            else if(columnTypes[i].compareToIgnoreCase("float") == 0
                    || columnTypes[i].compareToIgnoreCase("float8") == 0)
            {
                tableCreateQuery.append(" float8");
            }
            else if(columnTypes[i].compareToIgnoreCase("double") == 0
                    || columnTypes[i].compareToIgnoreCase("double8") == 0)
            {
                tableCreateQuery.append(" float8");
            }
            else if(columnTypes[i].compareToIgnoreCase("timestamp") == 0)
            {
                tableCreateQuery.append(" timestamp");
            }
            else
            {
                // Any other type name, such as "int4", "numeric" or "date", becomes varchar(1024).
                // addResults then binds those values as strings.
                tableCreateQuery.append(" varchar(1024)");
            }
        }
        
        //and system fields
        tableCreateQuery.append(", criteria varchar(1024), "
                + "dateofrecordcheck timestamp, "
                + "connectionname varchar(1024))");
        
        result[1] = tableCreateQuery.toString();
        
        return result;
    }
    
    /**
    * Dodanie wszystkich rekordow z tablicy do bazy danych (dla kolumny ID jest uzywany indeks)
    * @param con -- obiekt Connection
    * @param newResults -- ArrayList<HashMap<String, String>>
    * @param columnNames -- nazwy kolumn
    * @param columnTypes -- typy kolumn
    * @param sTableName -- nazwa tabeli
    * @param sCriteria -- string z definicja kryteriow sprawdzajacych istnienie rekordu
    * @param connectionName -- nazwa polaczenia
    * @return dateOfRecordCheck -- czas (czas pobrania rekordow) lub -1 -- blad
    * @throws SQLException
    */
    private long addResults(
        Connection con, 
        ArrayList<HashMap<String,String>> newResults, 
        String[] columnNames, 
        String[] columnTypes, 
        String sTableName, 
        String sCriteria, 
        String connectionName
    ) throws SQLException 
    {
        log.trace("************************* addResults(Connection, ArrayList<HashMap<String, String>>, "
                + "String[], String[], sTableName="+sTableName+", sCriteria="+sCriteria+", "
                        + "connectionName="+connectionName+") ********************");
        
        PreparedStatement statement = null;
        
        ArrayList<HashMap<String,String>> oldResults = null;

        Date date = new Date();
        // Every row written in this call gets this same stamp. That lets deleteResults remove,
        // with a strict less-than, exactly the rows of this connection name that were not written
        // now.
        long time = date.getTime();//czas pobrania poszczegolnych rekordow
        
        try
        {
            log.info("Dodawanie i uaktualnianie rekordow");
            
            StringBuilder insertQuery = new StringBuilder();
            insertQuery.append("INSERT INTO ");
            insertQuery.append(sTableName);
            insertQuery.append(" (");

            // With n columns in the first row, the loop runs n+1 times: n column names, then the
            // three system columns. For example, n=2 gives "INSERT INTO t (a, b, criteria,
            // dateofrecordcheck, connectionname)".
            for(int i = 0; i < newResults.get(0).size()+1; i++)
            {
                if(i != newResults.get(0).size())
                {
                    insertQuery.append(columnNames[i]+", ");
                }
                else
                {
                    insertQuery.append("criteria, dateofrecordcheck, connectionname)");
                }
            }
            
            insertQuery.append(" VALUES (");

            // Builds n+3 placeholders in the same order as the column list. For n=2 this gives
            // "VALUES (?, ?, ?, ?, ?)".
            for(int i = 0; i < newResults.get(0).size()+1; i++)
            {
                if(i != newResults.get(0).size())
                {
                    insertQuery.append("?, ");
                }
                else
                {
                    insertQuery.append("?, ?, ?)");
                }
            }
            
            String sqlInsert = insertQuery.toString();
            log.debug("INSERT query: "+sqlInsert);
            
            //wiersz o kryteriach sprawdzania istnienia rekordu
            StringBuilder updateQuery = new StringBuilder();
            updateQuery.append("UPDATE ");
            updateQuery.append(sTableName);
            updateQuery.append(" SET ");
            
            // The SET list has the same n+3 parameters in the same order as the INSERT. That lets
            // the binding loop below fill either statement with the same indexes.
            for(int i = 0; i < newResults.get(0).size()+1; i++)
            {
                if(i != newResults.get(0).size())
                {
                    updateQuery.append(columnNames[i]+"=?, ");
                }
                else
                {
                    updateQuery.append("criteria=?, dateofrecordcheck=?, connectionname=?");
                }
            }
            
            updateQuery.append(" WHERE ");
            
            // Returns -1 before any row is written. Sync then skips deleting, so an empty criteria
            // setting leaves the table as it was.
            if(Tools.isNullOrEmpty(sCriteria) || sCriteria.compareToIgnoreCase(" ") == 0)
            {
                log.warn("Blad w definicji kryteriow wyszukiwania");
                return -1;
            }
            
            String[] criteriaSplit = sCriteria.trim().split("\\s*,\\s*");
            
            // Each criterion becomes "name=?" and they are joined with AND. "a,b" gives "WHERE a=?
            // AND b=?". The spaces around each criterion are dropped, so "a, b" gives the same.
            for(int i = 0; i < criteriaSplit.length; i++)
            {
                updateQuery.append(criteriaSplit[i]);
                
                if(i != criteriaSplit.length-1)
                {
                    updateQuery.append("=? AND ");
                }
                else
                {
                    updateQuery.append("=?");
                }
            }
            
            String sqlUpdate = updateQuery.toString();
            log.debug("UPDATE query: "+sqlUpdate);
            
            //pobranie istniejacych rekordow z bazy
            String oldQuery = "SELECT * FROM "+sTableName;
            
            // The existing rows are read once, before any row is written. Two fetched rows with
            // equal criteria values are both inserted, because the first is not seen when the
            // second is checked.
            oldResults = executeQuery(con, oldQuery);
            oldResults = lowerCase(oldResults);

            // This INSERT is used for every row when the table holds no earlier rows. Otherwise it
            // is closed and replaced for each row below.
            statement = con.prepareStatement(sqlInsert);
            
            for(int i = 0; i < newResults.size(); i++)
            {
                // Adding this key makes each row map one entry larger than the n fetched columns.
                // The binding loop relies on that extra step to bind the three system fields.
                newResults.get(i).put("connectionname", connectionName);
            }
            
            for(int i = 0; i < newResults.size(); i++)
            {
                int recordExists = 0;
               
                // range is n+1 because of the added connectionname key.
                int range = newResults.get(i).size();
                
                if(oldResults != null && oldResults.size() > 0)
                {
                    for(int k = 0; k < oldResults.size(); k++)
                    {
                        recordExists = 0;
                        // The match count is reset for each old row. After the loop it holds the
                        // count for the last old row compared, which is the matching row when the
                        // loop stopped early.
                        for(int w = 0; w < criteriaSplit.length; w++)
                        {
                            // Values compare as strings ignoring case, so "ABC" matches "abc" and
                            // "1.0" does not match "1". A criterion that names no column of both
                            // rows matches nothing, so the row is inserted.
                            String oldValue = oldResults.get(k).get(criteriaSplit[w]);
                            String newValue = newResults.get(i).get(criteriaSplit[w]);
                            if(oldValue != null && newValue != null && oldValue.compareToIgnoreCase(newValue) == 0)
                            {
                                recordExists++;
                            }
                        }
                        
                        if(recordExists == criteriaSplit.length)
                        {
                            break;
                        }
                    }

                    // A new statement is prepared for each row, as UPDATE when every criterion
                    // matched some old row and as INSERT otherwise.
                    statement.close();
                    if(recordExists == criteriaSplit.length)
                    {
                        statement = con.prepareStatement(sqlUpdate);
                    }
                    else
                    {
                        statement = con.prepareStatement(sqlInsert);
                    }
                }
               
                for(int j = 0; j < range; j++)
                {
                    // Steps 0 to n-1 bind the fetched columns at parameters 1 to n. The final
                    // step, j = n, binds the system fields and, for an update, the WHERE values.
                    if(j < newResults.get(i).size()-1)
                    {
                        if(columnTypes[j].compareToIgnoreCase("integer") == 0
                                || columnTypes[j].compareToIgnoreCase("int8") == 0)
                        {
                            // "" (a null from the source) is stored as NULL. Values are bound as
                            // int8.
                            if(newResults.get(i).get(columnNames[j]).isEmpty())
                            {
                                statement.setNull(j+1, Types.BIGINT);
                            }
                            else
                            {
                                statement.setLong(j+1, Long.valueOf(newResults.get(i).get(columnNames[j])));
                            }
                        }
                        else if(columnTypes[j].compareToIgnoreCase("float") == 0
                                || columnTypes[j].compareToIgnoreCase("float8") == 0)
                        {
                            // A fetched null arrives as "". For float and double columns,
                            // Double.valueOf("") throws NumberFormatException, which ends the loop
                            // and makes the method return -1.
                            statement.setDouble(j+1, Double.valueOf(newResults.get(i).get(columnNames[j])));
                        }
                        else if(columnTypes[j].compareToIgnoreCase("double") == 0
                                || columnTypes[j].compareToIgnoreCase("double8") == 0)
                        {
                            statement.setDouble(j+1, Double.valueOf(newResults.get(i).get(columnNames[j])));
                        }
                        else if(columnTypes[j].compareToIgnoreCase("timestamp") == 0)
                        {
                            // Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any
                            // other text, including "", throws IllegalArgumentException and ends
                            // the loop the same way.
                            statement.setTimestamp(j+1, Timestamp.valueOf(newResults.get(i).get(columnNames[j])));
                        }
                        else
                        {
                            statement.setString(j+1, newResults.get(i).get(columnNames[j]));
                        }
                    }
                    else
                    {
                        // For n=2 fetched columns, j is 2 here. Parameters 3, 4 and 5 get the
                        // criteria string, the stamp and the connection name. With criteria "a,b",
                        // an update then binds a at 6 and b at 7.
                        statement.setString(j+1, sCriteria);
                        statement.setTimestamp(j+2, new Timestamp(time));
                        statement.setString(j+3, connectionName);

                        if(recordExists == criteriaSplit.length)
                        {
                            for(int z = 0; z < criteriaSplit.length; z++)
                            {
                                String criteriaType = "";
                                // Each criterion's type is looked up by matching column names
                                // ignoring case. A criterion naming no fetched column keeps the
                                // empty type and is bound as a string.
                                for(int e = 0; e < columnNames.length; e++)
                                {
                                    if(criteriaSplit[z].compareToIgnoreCase(columnNames[e]) == 0)
                                    {
                                        criteriaType = columnTypes[e];
                                        break;
                                    }
                                }

                                if(criteriaType.compareToIgnoreCase("integer") == 0
                                        || criteriaType.compareToIgnoreCase("int8") == 0)
                                {
                                    statement.setLong(j+4+z, Long.valueOf(
                                            newResults.get(i).get(criteriaSplit[z])));
                                }
                                else if(criteriaType.compareToIgnoreCase("float") == 0
                                        || criteriaType.compareToIgnoreCase("float8") == 0)
                                {
                                    statement.setDouble(j+4+z, Double.valueOf(
                                            newResults.get(i).get(criteriaSplit[z])));
                                }
                                else if(criteriaType.compareToIgnoreCase("double") == 0
                                        || criteriaType.compareToIgnoreCase("double8") == 0)
                                {
                                    statement.setDouble(j+4+z, Double.valueOf(
                                            newResults.get(i).get(criteriaSplit[z])));
                                }
                                else if(criteriaType.compareToIgnoreCase("timestamp") == 0)
                                {
                                    statement.setTimestamp(j+4+z, Timestamp.valueOf(
                                            newResults.get(i).get(criteriaSplit[z])));
                                }
                                else
                                {
                                    statement.setString(j+4+z, newResults.get(i).get(criteriaSplit[z]));
                                }
                            }
                        }
                    }
                }
               
                // Each row runs as its own statement, without batching. After an exception, the
                // remaining rows are not processed.
                statement.execute();
                statement.clearParameters();                            
            }
        }
        catch(Exception e)
        {
            taskLog.error(e.getMessage());
            // -1 tells Sync not to delete stale rows, since the rows not reached would otherwise
            // look stale.
            time = -1;
            log.error(e.getMessage(), e);
        }
        finally
        {
            try
            {
                if(statement != null)
                {
                    statement.close();
                }
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
        
        return time;
    }
    
    /**
    * Metoda usuwajaca nieaktualne rekordy: dla danego polaczenia usuwa wiersze, ktorych znacznik czasu
    * (pole dateofrecordcheck) jest starszy od podanego czasu.
    * @param con -- obiekt Connection
    * @param sTableName -- nazwa tabeli bazy danych
    * @param connectionName -- nazwa polaczenia
    * @param time -- czas zwrocony przez metode addResults
    * @return state -- czy usuwanie się powiodło
    */
    private boolean deleteResults(Connection con, String sTableName, String connectionName, Long time)
    {
        log.trace("************************* deleteResults(Connection, sTableName="+sTableName+", "
                + "connectionName="+connectionName+", time="+String.valueOf(time)+") ********************");
        
        boolean state = false;
        
        PreparedStatement statement = null;
        
        try
        {
            // Unboxes time. A null value would throw here, and the catch below would return false.
            Timestamp timestamp = new Timestamp(time);
            
            StringBuilder deleteQuery = new StringBuilder();
            deleteQuery.append("DELETE FROM ");
            deleteQuery.append(sTableName);
            // Rows of other connection names are kept. Rows whose dateofrecordcheck is NULL are
            // also kept, because NULL < ? is never true in SQL. For example, with stamp T, a row
            // last written at an earlier stamp under this name is removed, while rows stamped T
            // stay.
            deleteQuery.append(" WHERE dateofrecordcheck<? AND connectionname=?");
            
            String sqlDelete = deleteQuery.toString();
            log.debug(sqlDelete);
            
            statement = con.prepareStatement(sqlDelete);
            statement.setTimestamp(1, timestamp);
            statement.setString(2, connectionName);
            
            statement.execute();
            
            // Reached only when the DELETE ran without an exception, even if it removed no rows.
            state = true;
        }
        catch(Exception e)
        {
            taskLog.error(e.getMessage());
            state = false;
            log.error(e.getMessage(), e);
        }
        finally
        {
            try
            {
                if(statement != null)
                {
                    statement.close();
                }
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                log.error(e.getMessage(), e);
            }
        }
        
        return state;
    }
    
    /**
     * Builds a new list of new maps with the same values and lowercased keys. The input list is
     * not modified. If two keys differ only in case, the one met later in the map's iteration
     * overwrites the other.
     */
    private ArrayList<HashMap<String, String>> lowerCase(
        ArrayList<HashMap<String, String>> list)
    {
        log.trace("************ lowerCase(ArrayList<HashMap<String, String>>) ************");
        
        ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
        
        try
        {
            for(int i = 0; i < list.size(); i++)
            {
                HashMap<String, String> oneHashMap = list.get(i);
                HashMap<String,String> oneRow = new HashMap<String,String>();
                
                Iterator k = oneHashMap.keySet().iterator();
                
                while(k.hasNext())
                {
                    String key = (String)k.next();
                    String value = oneHashMap.get(key);

                    key = key.toLowerCase();
                    
                    oneRow.put(key, value);
                }

                results.add(oneRow);
            }
        }
        catch(Exception e)
        {
            // A null list throws at the first size call and is logged. The method then returns the
            // empty list built so far instead of failing.
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
        
        return results;
    }
    
    /**
     * Returns one map per row from column name to string value. Each map holds every column, with
     * nulls stored as "".
     */
    private ArrayList<HashMap<String,String>> executeQuery(Connection con, String query) 
            throws Exception 
    {
        log.trace("************************* executeQuery(Connection, query="+query+") ********************");
        
        ArrayList<HashMap<String,String>> results = null;
        Statement stmt = null;
        ResultSet rset = null;
        
        try
        {
            results = new ArrayList<HashMap<String, String>>();
            
            Date dtStart = new Date();
            log.debug("Wykonanie zapytania: "+query);

            DatabaseMetaData metaData = con.getMetaData();

            if (metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
                // The isolation level is changed only when it differs, and only when the database
                // supports read-uncommitted.
                if (con.getTransactionIsolation() != Connection.TRANSACTION_READ_UNCOMMITTED) {
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }
            }

            stmt = con.createStatement();

            rset = stmt.executeQuery(query);

            ResultSetMetaData rsmd = rset.getMetaData();

            int numColumns = rsmd.getColumnCount();

            while(rset.next())
            {
                HashMap<String,String> oneRow = new HashMap<String,String>();
                for(int i = 1; i < numColumns+1; i++)
                {
                    String columnName = rsmd.getColumnName(i);
                    // The value is read by column name. If two columns share a name, both lookups
                    // return the first such column, and the map keeps a single key for them.
                    String value = rset.getString(columnName);

                    if(value == null)
                    {
                        // Turning null into "" keeps every map value non-null. addResults relies
                        // on this when it calls isEmpty on integer columns.
                        value = "";
                    }

                    oneRow.put(columnName, value);
                }

                results.add(oneRow);
            }

            log.debug("Ilosc zwroconych wynikow: "+results.size());

            Date dtEnd = new Date();

            log.debug("Przyblizony czas wykonania zapytania: "+(dtEnd.getTime() - dtStart.getTime()));
        }
        catch(Exception e)
        {
            taskLog.error(e.getMessage());
            // The message goes to the task log before the exception is thrown on.
            throw e;
        }
        finally
        {
            if(stmt != null)
            {
                // Closing the statement also closes its result set. If closing throws, that
                // exception leaves this method in place of any earlier one.
                stmt.close();
            }
        }
        
        return results;
    }
}
