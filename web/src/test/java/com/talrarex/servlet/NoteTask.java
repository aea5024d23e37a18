/*
 * Scheduled task for the tests. Its annotated method, named core_note, replaces the user's
 * core_note setting with "x" repeated the given number of times. notListed carries no
 * @AdvancedTask annotation.
 */
package com.talrarex.servlet;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.database.DataSourceFactory;

import org.springframework.jdbc.core.JdbcTemplate;

/** A scheduled task of the tests: writes the user's setting core_note. */
public class NoteTask extends AbstractAdvancedTask {

    @AdvancedTask(name = "core_note", description = "core note")
    public void note(@TaskParam(name = "user") String user, @TaskParam(name = "times") Long times) {
        JdbcTemplate jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
        // The old row is deleted first so that the user keeps a single core_note row after the
        // insert.
        jdbc.update("DELETE FROM pm_usersettings WHERE userid = ? AND setting = 'core_note'", user);
        // For example, times 3 stores "xxx". A null times fails at intValue, and a negative one
        // makes repeat throw.
        jdbc.update("INSERT INTO pm_usersettings (userid, setting, value) VALUES (?, 'core_note', ?)", user, "x".repeat(times.intValue()));
    }

    void notListed() {
    }
}
