/* Stand-in for the workflow platform (see README): the platform's sender of notification mails: Shark.conf's
 * MailSender.from (default workflow@localhost) and MailSender.fromPersonal (default Workflow). */
package com.talrarex.email;

import org.enhydra.shark.Shark;

public class DefaultMailSession {

    public static String from() {
        return Shark.getInstance().getProperties().getProperty("MailSender.from", "workflow@localhost");
    }

    public static String fromPersonal() {
        return Shark.getInstance().getProperties().getProperty("MailSender.fromPersonal", "Workflow");
    }
}
