/*
 * Scheduled task that imports an organisational structure, either from a spreadsheet or from a
 * database table. Both entry points read the rows into a list of maps from column name to value,
 * with the column names taken from a mappings object. Each then sets progress to 0.5 and passes
 * the rows to the StructureImporter bean, together with a mode bean chosen by name. Progress is
 * set to 1 when the import returns. Progress is volatile so that a caller of getProgress on
 * another thread sees each update.
 */
package com.valdador.cuf.plannedtask.administration;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.ExcelReader;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.cuf.database.config.DatabaseConfig;
import com.valdador.cuf.hibernate.HibernateQueryExecutor;
import com.valdador.cuf.hibernate.SessionFactoryBuilder;
import com.valdador.cuf.plannedtask.administration.helper.ImportStructureMode;
import com.valdador.cuf.plannedtask.administration.helper.StructureImporter;
import com.valdador.cuf.plannedtask.administration.helper.StructureMappings;
import com.valdador.cuf.plannedtask.administration.helper.internal.DBMappings;
import com.valdador.cuf.plannedtask.administration.helper.internal.ExcelMappings;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.pwfl.util.SpringContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;

public class ImportStructure extends AbstractAdvancedTask {

    private volatile double progress = 0.;
    /**
     * These are the accepted values of the read_mode parameter, and getMode compares them
     * case-sensitively.
     */
    public static final String APPEND = "APPEND";
    public static final String STANDARD = "STANDARD";
    public static final String OVERRIDE = "OVERRIDE";

    @Override
    public Double getProgress() {
        return progress;
    }

    @AdvancedTask(
            name = "importStructure",
            description = "importStructure",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
    public void importStructure(
            @TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String path,
            @TaskParam(name = "read_mode", description = "read_mode_desc") String mode) throws Exception {

        // The column names in this bean are passed to the reader as the expected sheet columns and
        // also become the keys of each row map.
        StructureMappings mappings = getExcelMappings();
        List<Map<String, Object>> struct = readExcel(path, mappings);

        // Only the spreadsheet path rejects an empty result; the database path goes on to import
        // whatever it reads, even zero rows.
        if (struct.size() == 0) {
            throw new CUFException("W pliku nie ma struktury organizacyjnej do zaimportowania");
        }

        progress = 0.5;

        // The importer is looked up from the Spring context on each call rather than held in a
        // field.
        StructureImporter importer = SpringContext.getBean(StructureImporter.class);
        importer.importStructure(struct, mappings, getMode(mode));

        progress = 1.;
    }

    @AdvancedTask(
            name = "importStructureFromDb",
            description = "importStructureFromDb",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N)
    public void importStructureFromDb(
            @TaskParam(name = "dbtype", description = "dbtype_desc") String dbType,
            @TaskParam(name = "dburl", description = "dburl") String url,
            @TaskParam(name = "dbport", description = "dbport") String port,
            @TaskParam(name = "dbname", description = "dbname") String dbName,
            @TaskParam(name = "tablename", description = "tablename") String tableName,
            @TaskParam(name = "dbusername", description = "dbusername") String userName,
            @TaskParam(name = "dbpass", description = "dbpass") String password,
            @TaskParam(name = "read_mode", description = "read_mode_desc") String mode,
            @TaskParam(name = "columns", description = "columns") String columns) throws Exception {

        StructureMappings mappings = getDBMappings(columns);
        // The connection settings are built by ExportStructure.buildDBConfig from the raw task
        // parameters.
        DatabaseConfig dbcfg = ExportStructure.buildDBConfig(dbType, url, port, dbName, userName, password);
        List<Map<String, Object>> struct = readData(dbcfg, tableName, mappings);
        progress = 0.5;
        StructureImporter importer = SpringContext.getBean(StructureImporter.class);
        importer.importStructure(struct, mappings, getMode(mode));

        progress = 1.;
    }

    private List<Map<String, Object>> readData(DatabaseConfig dbcfg, String tableName, StructureMappings mappings) {

        // A session factory is built for each call and closed in finally, even when the query
        // throws; the rows have already been listed before it closes.
        SessionFactory sf = null;
        try {
            sf = SessionFactoryBuilder.buildSessionFactory(dbcfg);
            HibernateQueryExecutor executor = new HibernateQueryExecutor();
            executor.setSessionFactory(sf);
            SelectQuery select = new SelectQuery();
            select.setQuery(buildQuery(mappings, tableName));
            // Every mapped column is registered as a string scalar, so each row map holds String
            // values keyed by column name.
            buildScalars(select, mappings);
            return executor.list(select);
        } finally {
            if (sf != null) {
                sf.close();
            }
        }
    }

    private void buildScalars(SelectQuery select, StructureMappings mappings) {
        for (String col : mappings.getColumnNames()) {
            select.addScalar(col, SqlTypes.STRING);
        }
    }

    private String buildQuery(StructureMappings mappings, String tableName) {
        String[] cols = mappings.getColumnNames();
        StringBuilder sb = new StringBuilder();

        // For columns a and b and table org this produces "select a,b from org"; the names are
        // inserted exactly as given.
        sb.append("select ");
        sb.append(StringUtils.join(cols, ","));
        sb.append(" from ");
        sb.append(tableName);

        return sb.toString();
    }

    /**
     * Matching is exact and case-sensitive: a null mode throws NullPointerException, and any other
     * unknown value throws IllegalArgumentException.
     */
    ImportStructureMode getMode(String mode) {
        if (mode.equals(APPEND)) {
            return SpringContext.getBean("importStructureAppendMode");
        }
        else if (mode.equals(STANDARD)) {
            return SpringContext.getBean("importStructureStandardMode");
        }
        else if (mode.equals(OVERRIDE)) {
            return SpringContext.getBean("importStructureOverrideMode");
        }
        else {
            throw new IllegalArgumentException("Nie obsługiwany tryb importu: " + mode);
        }
    }

    StructureMappings getExcelMappings() {
        return SpringContext.getBean(ExcelMappings.class);
    }

    StructureMappings getDBMappings(String columns) {
        DBMappings mappings = new DBMappings();
        // With blank columns no names are set here; otherwise they are split on semicolons, so
        // "id;name" gives the columns id and name.
        if (StringUtils.isNotBlank(columns)) {

            mappings.setColumnNames(columns.split(";"));
        }
        return mappings;
    }

    List<Map<String, Object>> readExcel(String path, StructureMappings mappings) throws Exception {
        String[] columnNames = mappings.getColumnNames();
        ExcelReader er = new ExcelReader();
        // Every column is declared as String, so the reader returns text for every cell.
        er.setExcelTypes(buildTypes(mappings.getColumnNames()));
        List<Map<String, Object>> data = er.readExcel(path, Arrays.asList(columnNames));
        taskLog.debug("Wczytano plik excel. Ilosć rekordów: " + data.size());
        return data;
    }

    private Map<String, Class> buildTypes(String[] columnNames) {
        Map<String, Class> types = new HashMap<>();
        for (String col : columnNames) {
            types.put(col, String.class);
        }
        return types;
    }
}
