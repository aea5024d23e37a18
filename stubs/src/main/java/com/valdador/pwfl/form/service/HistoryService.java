/* Stand-in for the workflow platform (see README): a process's history: its activities in the order they
 * began, each with the user who completed it (or the users it waits for). */
package com.valdador.pwfl.form.service;

import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.form.dto.history.HistoryDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class HistoryService {

    public List<HistoryDto> getForProcess(String processId) {
        JdbcTemplate jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
        List<HistoryDto> history = new ArrayList<HistoryDto>();
        for (Map<String, Object> row : jdbc.queryForList("SELECT id, name, resourceid, activated, accepted, state FROM activities"
                + " WHERE processid = ? ORDER BY activated, id", processId)) {
            String user = (String) row.get("resourceid");
            if (user == null) {
                user = String.join(";", jdbc.queryForList("SELECT resourceid FROM assignmentstable WHERE activityid = ? ORDER BY resourceid",
                        String.class, row.get("id")));
            }
            history.add(new HistoryDto((String) row.get("id"), (String) row.get("name"), user, (Long) row.get("activated"),
                    (Long) row.get("accepted"), (String) row.get("state")));
        }
        return history;
    }
}
