/* Stand-in for the workflow platform (see README): the system's mail account. */
package com.valdador.pwfl.administration.email.configuration;

public interface EmailConfigurationService {

    EmailConfiguration getDefaultConfiguration();
}
