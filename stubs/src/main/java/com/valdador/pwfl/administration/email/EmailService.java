/* Stand-in for the workflow platform (see README): sending mail over SMTP. */
package com.valdador.pwfl.administration.email;

import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;

import javax.mail.MessagingException;

public interface EmailService {

    void send(EmailMessage message, EmailConfiguration configuration) throws MessagingException;
}
