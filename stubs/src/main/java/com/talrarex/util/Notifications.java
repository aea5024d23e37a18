/* Stand-in for the workflow platform (see README): deadline notifications. An activity's deadline is a row of
 * deadlines (activity id, time limit in ms); once it has passed while the activity is open, each
 * user it is assigned to gets a notification (pm_notifications) and the deadline is done (its row
 * removed). */
package com.talrarex.util;

import com.talrarex.database.notifications.Notification;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.pwfl.database.DataSourceFactory;

import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class Notifications {

    public void processDeadline() {
        JdbcTemplate jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
        for (Map<String, Object> deadline : jdbc.queryForList("SELECT d.activity, a.name, a.processid FROM deadlines d "
                + "JOIN activities a ON a.id = d.activity WHERE d.timelimit < ? AND a.state LIKE 'open%'", System.currentTimeMillis())) {
            String activityId = (String) deadline.get("activity");
            for (String user : jdbc.queryForList("SELECT resourceid FROM assignmentstable WHERE activityid = ?", String.class, activityId)) {
                Notification notification = new Notification();
                notification.setSender("system");
                notification.setMessage("Deadline passed: " + deadline.get("name") + " (" + deadline.get("processid") + ")");
                NotificationManager.add(notification, new NotificationReceiver(NotificationReceiverType.USER, user));
            }
            jdbc.update("DELETE FROM deadlines WHERE activity = ?", activityId);
        }
    }
}
