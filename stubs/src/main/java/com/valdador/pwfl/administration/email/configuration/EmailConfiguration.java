/* Stand-in for the workflow platform (see README): an SMTP account: server, port, sign-in and sender address. */
package com.valdador.pwfl.administration.email.configuration;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class EmailConfiguration {

    private final String mailUser;
    private final String smtpUser;
    private final String encryptedUserPassword;
    private final String smtpMailServer;
    private final Integer smtpPortNumber;
    private final EmailAuthenticationMethod emailAuthenticationMethod;
    private final boolean debug;
    private final String email;
    private final boolean useSSL;
    private final boolean useStartTLS;
}
