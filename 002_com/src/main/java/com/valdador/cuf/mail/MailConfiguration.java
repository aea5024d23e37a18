/*
 * A mutable bean of SMTP settings, filled through its setters and read through its getters. It
 * checks nothing, so a text never set stays null and each of the three flags stays false.
 */
package com.valdador.cuf.mail;

/**
 * SMTP connection settings for {@link MailSender}: server, port, account and encryption.
 */
public class MailConfiguration {

	private String sourceMail;
	private String user;
	private String password;
	private String host;
	/**
	 * The port is kept as text, for example "587", and is never parsed or checked to be a number
	 * here.
	 */
	private String smtpPort;
	private boolean smtpAuthEnabled;
	/**
	 * SSL and TLS are separate flags with no rule between them, so both may be true at once.
	 */
	private boolean sslEnabled;
	private boolean tlsEnabled;

	public String getSourceMail() {
		return sourceMail;
	}

	public void setSourceMail(String sourceMail) {
		this.sourceMail = sourceMail;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public boolean isSmtpAuthEnabled() {
		return smtpAuthEnabled;
	}

	public void setSmtpAuthEnabled(boolean smtpAuthEnabled) {
		this.smtpAuthEnabled = smtpAuthEnabled;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public boolean isTlsEnabled() {
		return tlsEnabled;
	}

	public void setTlsEnabled(boolean tlsEnabled) {
		this.tlsEnabled = tlsEnabled;
	}
}
