/* Stand-in for the workflow platform (see README): stores notifications in pm_notifications, in a transaction of
 * their own (a notification of a failure outlives the failed work's rollback). */
package com.talrarex.util.notifications;

import com.talrarex.database.notifications.Notification;
import com.valdador.pwfl.database.DataSourceFactory;

import org.springframework.jdbc.core.JdbcTemplate;

public class NotificationManager {

    public static void add(Notification notification, NotificationReceiver receiver) {
        org.springframework.transaction.support.TransactionTemplate transaction = new org.springframework.transaction.support.TransactionTemplate(
                com.valdador.pwfl.util.SpringContext.getBean(org.springframework.transaction.PlatformTransactionManager.class));
        transaction.setPropagationBehavior(org.springframework.transaction.TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        transaction.execute(status -> new JdbcTemplate(DataSourceFactory.getDataSource()).update(
                "INSERT INTO pm_notifications (sender, message, failure, receivertype, receiver) VALUES (?, ?, ?, ?, ?)",
                notification.getSender(), notification.getMessage(), notification.isFailure(),
                receiver.getType().name(), receiver.getName()));
    }
}
