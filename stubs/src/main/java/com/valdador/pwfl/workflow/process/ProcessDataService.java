/* Stand-in for the workflow platform (see README): settings of a process type or of one of its task types
 * (pm_processtypedata: proctypeid, tasktypeid ('' for the process type), datakey, datavalue). */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ProcessDataService {

    /** The setting, or null. */
    public String getProcessData(String processTypeId, String taskTypeId, String key) {
        List<String> values = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT datavalue FROM pm_processtypedata WHERE proctypeid = ? AND tasktypeid = ? AND datakey = ?", String.class,
                processTypeId, taskTypeId == null ? "" : taskTypeId, key);
        return values.isEmpty() ? null : values.get(0);
    }
}
