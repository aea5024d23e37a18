/* Stand-in for the workflow platform (see README): the notification texts of a process definition in a
 * language (pm_notification_configuration; processdefid default_configuration applies to the others). */
package com.talrarex.database.notifications;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_notification_configuration")
public class NotificationConfiguration {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "processdefid")
    private String processDefId;
    private String lang;
    /** Whether the process definition's users get notifications. */
    private Boolean enabled;
    @Column(name = "activityend")
    private String activityEnd;
    @Column(name = "processend")
    private String processEnd;
    @Column(name = "activitydeliver")
    private String activityDeliver;

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getActivityEnd() {
        return activityEnd;
    }

    public String getProcessEnd() {
        return processEnd;
    }

    public String getActivityDeliver() {
        return activityDeliver;
    }
}
