/*
 * Sends one plain-text message through an SMTP server chosen by the caller, optionally logging in
 * with the sender address as user name. Success is reported as a boolean instead of an exception.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Wysylanie wiadomosci modulu Plus E-faktura.
 */
public class ForwardEmailAction
{
	public static Logger log = Logger.getLogger(ForwardEmailAction.class);

	/** Wysyla powiadomienie o licencji przez serwer SMTP (z logowaniem, gdy auth to TRUE); true, gdy wyslano. */
	public static boolean SendLicenseNotification(String to, String fromEmail, final String password, String port, String server,
			String subject, String content, String auth)
	{
		try
		{
			Properties props = new Properties();
			props.put("mail.smtp.host", server);
			props.put("mail.smtp.port", port);
			// Only "TRUE" in any case turns on login; any other value, including null, sends
			// without an Authenticator and with mail.smtp.auth set to false.
			final boolean withLogin = "TRUE".equalsIgnoreCase(auth);
			props.put("mail.smtp.auth", String.valueOf(withLogin));
			final String user = fromEmail;
			Session session = withLogin ? Session.getInstance(props, new Authenticator()
			{
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(user, password);
				}
			}) : Session.getInstance(props);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(fromEmail));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
			// Subject and body are encoded as UTF-8 so non-ASCII characters survive.
			message.setSubject(subject, "UTF-8");
			message.setText(content, "UTF-8");
			Transport.send(message);
			return true;
		}
		catch (Exception e)
		{
			// Any failure, from a bad address to a refused connection, is logged and turned into
			// false, so callers must check the result.
			log.error(e.getMessage(), e);
			return false;
		}
	}
}
