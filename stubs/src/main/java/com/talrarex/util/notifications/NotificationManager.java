/* Stand-in for the workflow platform (see README): stores notifications in pm_notifications. */
package com.talrarex.util.notifications;

import com.talrarex.database.notifications.Notification;
import com.valdador.pwfl.database.DataSourceFactory;

import org.springframework.jdbc.core.JdbcTemplate;

public class NotificationManager {

    public static void add(Notification notification, NotificationReceiver receiver) {
        new JdbcTemplate(DataSourceFactory.getDataSource()).update(
                "INSERT INTO pm_notifications (sender, message, failure, receivertype, receiver) VALUES (?, ?, ?, ?, ?)",
                notification.getSender(), notification.getMessage(), notification.isFailure(),
                receiver.getType().name(), receiver.getName());
    }
}
