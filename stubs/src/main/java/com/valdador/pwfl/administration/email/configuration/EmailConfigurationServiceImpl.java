/* Stand-in for the workflow platform (see README): the system's mail account, read on each call from the
 * Shark.conf settings Email.SmtpServer, Email.SmtpPort, Email.Address, Email.User and Email.Password
 * (a user means sign-in with the password). */
package com.valdador.pwfl.administration.email.configuration;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.springframework.stereotype.Service;

@Service
public class EmailConfigurationServiceImpl implements EmailConfigurationService {

    @Override
    public EmailConfiguration getDefaultConfiguration() {
        Properties settings = Shark.getInstance().getProperties();
        String address = settings.getProperty("Email.Address", "workflow@localhost");
        String user = settings.getProperty("Email.User");
        return EmailConfiguration.builder()
                .mailUser(address.split("@")[0])
                .smtpUser(user)
                .encryptedUserPassword(settings.getProperty("Email.Password"))
                .smtpMailServer(settings.getProperty("Email.SmtpServer", "localhost"))
                .smtpPortNumber(Integer.valueOf(settings.getProperty("Email.SmtpPort", "25")))
                .emailAuthenticationMethod(user == null ? EmailAuthenticationMethod.NONE : EmailAuthenticationMethod.PASSWORD)
                .email(address)
                .build();
    }
}
