/*
 * Records one before/after JSON snapshot pair per change, inserting one row on each call without
 * reading or updating existing rows.
 */
package com.valdador.cuf.common.db.services;

import com.google.gson.GsonBuilder;
import com.valdador.pwfl.database.DataSourceFactory;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Keeps the activity variables before and after a change made by the data-source update task
 * (pm_cust_context_history).
 */
@Service
public class ProcessContextUpdateHistoryService {

    public void save(String processId, String activityId, Map<String, Object> before, Map<String, Object> after, long timestamp) {
        // serializeNulls keeps variables whose value is null as keys in the JSON, so a cleared
        // variable still shows in both snapshots.
        GsonBuilder gson = new GsonBuilder().serializeNulls();
        // timestamp is in epoch milliseconds and is stored in the changed column.
        new JdbcTemplate(DataSourceFactory.getDataSource()).update(
                "INSERT INTO pm_cust_context_history (processid, activityid, context_before, context_after, changed) VALUES (?, ?, ?, ?, ?)",
                processId, activityId, gson.create().toJson(before), gson.create().toJson(after), new java.sql.Timestamp(timestamp));
    }
}
