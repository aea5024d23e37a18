/* Stand-in for the workflow platform (see README): finds processes of a definition by their variables. */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;
import com.valdador.pwfl.workflow.process.search.IndexFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ProcessFinder {

    @Autowired
    private WorkflowEngine engine;

    public List<Process> findByIndexes(String processDefId, List<IndexFilter> filters) {
        List<Object> values = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("SELECT p.id FROM processes p JOIN processdefinitions d ON d.name = p.processdefinition"
                + " WHERE d.processdefinitionid = ?");
        values.add(processDefId);
        for (IndexFilter filter : filters) {
            sql.append(" AND ").append(filter.toSql(values));
        }
        List<Process> processes = new ArrayList<Process>();
        for (String id : new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(sql.append(" ORDER BY p.started, p.id").toString(),
                String.class, values.toArray())) {
            processes.add(engine.getProcess(id));
        }
        return processes;
    }

    /**
     * One page of the processes of the definition whose variables meet the filters, oldest first
     * (sorters and joins are not used by the stand-in).
     */
    public com.valdador.pwfl.search.CountedResult<Process> findByIndexes(String processDefId, List<? extends IndexFilter> filters,
            List<com.valdador.pwfl.search.Sorter> sorters, Integer start, Integer limit, String... joins) {
        List<Process> all = findByIndexes(processDefId, filters == null ? new ArrayList<IndexFilter>() : new ArrayList<IndexFilter>(filters));
        int from = Math.min(start == null ? 0 : start, all.size());
        int to = limit == null ? all.size() : Math.min(from + limit, all.size());
        return new com.valdador.pwfl.search.CountedResult<Process>(all.size(), new ArrayList<Process>(all.subList(from, to)));
    }

    /** The ids of the definition's processes whose variables hold the given values (compared as text). */
    public List<String> findProcessIdsByIndexes(String processDefId, java.util.HashMap<String, Object> values) {
        List<Object> arguments = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("SELECT p.id FROM processes p JOIN processdefinitions d ON d.name = p.processdefinition"
                + " WHERE d.processdefinitionid = ?");
        arguments.add(processDefId);
        for (java.util.Map.Entry<String, Object> value : values.entrySet()) {
            sql.append(" AND EXISTS (SELECT 1 FROM processdata v WHERE v.processid = p.id AND v.variableid = ? AND v.value = ?)");
            arguments.add(value.getKey());
            arguments.add(value.getValue() == null ? null : value.getValue().toString());
        }
        return new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(sql.append(" ORDER BY p.started, p.id").toString(),
                String.class, arguments.toArray());
    }
}
