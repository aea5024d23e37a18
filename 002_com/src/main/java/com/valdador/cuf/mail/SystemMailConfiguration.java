/*
 * Wraps the default email configuration from the system's configuration service so that
 * MailSenderImpl can pass it on directly. getInstance builds a new object on every call and reads
 * the default at that moment; each instance then keeps the configuration it read.
 */
package com.valdador.cuf.mail;

import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.util.SpringContext;

/**
 * Represents system mail config from Administration panel
 * (Zarządzaj/Konfiguracja/E-mail/Ogólne) and provides getter for
 * {@link EmailConfiguration}
 * 
 *
 */
public class SystemMailConfiguration extends MailConfiguration {

	private final EmailConfiguration emailConfiguration;

	private SystemMailConfiguration() {
		EmailConfigurationService emailConfigurationService = SpringContext.getBean(EmailConfigurationService.class);
		this.emailConfiguration = emailConfigurationService.getDefaultConfiguration();
	}

	public static SystemMailConfiguration getInstance() {
		return new SystemMailConfiguration();
	}

	public EmailConfiguration getEmailConfiguration() {
		return emailConfiguration;
	}
	
}
