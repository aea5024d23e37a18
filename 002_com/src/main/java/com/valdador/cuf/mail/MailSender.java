package com.valdador.cuf.mail;

import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;

import java.util.List;

/**
 * Sends one mail content to recipients and reports which direct addresses succeeded or failed;
 * list variants send a separate email to each address.
 */
public interface MailSender {

    /**
     * @param mailConfiguration {@link MailConfiguration} object containing necessary information to set up SMTP server connection.
     * @param mailContent       {@link MailContent} object containing email data to be sent.
     * @param addresses         List of recipients of the mail sent.
     * @return Report on sent emails (listing successfully sent and failed - if any - emails).
     */
    SendReport send(MailConfiguration mailConfiguration, MailContent mailContent, List<String> addresses);

    /**
     * @param mailConfiguration {@link MailConfiguration} object containing necessary information to set up SMTP server connection.
     * @param mailContent       {@link MailContent} object containing email data to be sent.
     * @param addresses         Set of recipients of the mail sent.
     * @return Report on sent emails (listing successfully sent and failed - if any - emails).
     */
    SendReport send(MailConfiguration mailConfiguration, MailContent mailContent, Addresses addresses);

    /**
     * @param emailConfiguration {@link EmailConfiguration} object containing necessary information to set up SMTP server connection.
     * @param mailContent        {@link MailContent} object containing mail data to be sent.
     * @param addresses          List of recipients of the mail sent.
     * @return Report on sent emails (listing successfully sent and failed - if any - emails).
     */
    SendReport send(EmailConfiguration emailConfiguration, MailContent mailContent, List<String> addresses);

    /**
     * @param emailConfiguration {@link EmailConfiguration} object containing necessary information to set up SMTP server connection.
     * @param mailContent        {@link MailContent} object containing mail data to be sent.
     * @param addresses          The set of recipients of the mail sent.
     * @return Report on sent emails (listing successfully sent and failed - if any - emails).
     */
    SendReport send(EmailConfiguration emailConfiguration, MailContent mailContent, Addresses addresses);
}
