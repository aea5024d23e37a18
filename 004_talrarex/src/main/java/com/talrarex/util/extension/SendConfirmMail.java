/*
 * Sends an HTML confirmation email carrying a report number over authenticated SMTP. execute takes
 * the address and report number from two workflow tool-agent parameters and passes them, with the
 * configured account, to sendMail. sendMail loads the HTML template through getMessageBody, puts
 * the report number in place of each placeholder, builds the session properties and sends a
 * one-part message. The credentials sit in a static field that sendMail sets before it creates the
 * Session, and the Session's authenticator, a new instance of this class, returns them from
 * getPasswordAuthentication.
 */
package com.talrarex.util.extension;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SendConfirmMail extends Authenticator{
	public static Logger log = Logger.getLogger(SendConfirmMail.class);
	static PasswordAuthentication authentication;
	/**
	 * The sender and account values are read once, when the class loads, from the Shark engine
	 * properties, with a default used when a key is absent.
	 */
	static String from = Shark.getInstance().getProperties().getProperty("SendConfirmMail.from", "service@company.example");
	static String SerwisEmail = Shark.getInstance().getProperties().getProperty("SendConfirmMail.user", "service+company.example");
	static String SerwisEmailPass = Shark.getInstance().getProperties().getProperty("SendConfirmMail.password", "<SMTP_PASSWORD>");
	
	public static void execute(
			AppParameter mail,
			AppParameter reportNumber){
		log.debug("GetSerwisDocumentInfo ivnoked");
		log.debug("EmailAdres:"+(String)mail.the_value);
		// The report number is cast, so a value that is not a String throws ClassCastException; a
		// false result is only logged here.
		boolean sent = sendMail(mail.the_value.toString(), SerwisEmail, SerwisEmailPass, (String)reportNumber.the_value);
		log.debug("Wyslanie mail:"+sent);
	}
	public static boolean sendMail(String address, String userName, String password, String reportNumber){
		String pattern = "@<span class=SpellE>nr_zgloszenia</span>@";

		int len = pattern.length();
		StringBuffer msgHtml = new StringBuffer();
		int start = 0;
		int found = -1;

		// A missing, unreadable or empty template gives an empty body, so no connection is
		// attempted and false is returned.
		if (getMessageBody().length() == 0) {
			log.error("Pusta tresc szablonu wiadomosci, mail nie zostal wyslany");
			return false;
		}

		// replace every placeholder in the template with the report number
		while((found = getMessageBody().indexOf(pattern, start)) != -1){
			msgHtml.append(getMessageBody().substring(start, found));
			msgHtml.append(reportNumber);
			start = found + len;
		}
		msgHtml.append(getMessageBody().substring(start));
		
		Properties props = new Properties();
		// This must be set before Session.getInstance, because the authenticator returns this
		// static value when the server asks for credentials.
		authentication = new PasswordAuthentication (userName,password);

		// The same timeout is used for both connect and read; Properties rejects a null value, so
		// this parameter must be configured.
		String timeout = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_TIMEOUT);
		
		props.put("mail.user", userName);
		props.put("mail.host", Shark.getInstance().getProperties().getProperty("SendConfirmMail.host", "mail.company.example"));
		props.put("mail.smtp.port", Shark.getInstance().getProperties().getProperty("SendConfirmMail.port", "25"));
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");
		props.put("mail.socketFactory.port", 25);
		props.put("mail.socketFactory.class",
		"javax.net.ssl.SSLSocketFactory");
		props.put("mail.transport.protocol", "smtp");		
		props.put("mail.smtp.debug", "true");		

		props.put("mail.smtp.connectiontimeout", timeout);
		props.put("mail.smtp.timeout", timeout);
		
		System.getSecurityManager();
		
		try {
			Session session = Session.getInstance(props, new SendConfirmMail());
			session.setDebug(true);
			MimeMessage msg = new MimeMessage(session);
			msg.setSubject("Przyjecie zgloszenia");
	        msg.setFrom(new InternetAddress(from));
	        log.debug(address);
	        // The address string is parsed as a comma-separated list, so one value can name
	        // several recipients.
	        msg.addRecipients(Message.RecipientType.TO, address);
	        BodyPart messageBodyPart = new MimeBodyPart();
	        messageBodyPart.setContent(msgHtml.toString(), "text/html; charset=UTF-8");
	        MimeMultipart multipart = new MimeMultipart("related");
	        multipart.addBodyPart(messageBodyPart);
	        msg.setContent(multipart);
			Transport.send(msg);
			return true;
	} catch (Exception mex) {
		log.error(mex.getMessage(), mex);
		return false;
	}
}
	
	public PasswordAuthentication getPasswordAuthentication(){
		return authentication;
	}
	
	/**
	 * The template path comes from a Shark property with a fallback, and the file is decoded as
	 * UTF-8.
	 */
	public static String getMessageBody(){
		String msgHtml="";
		String part = "";
		try {
			 String filePath = Shark.getInstance().getProperties().getProperty("SendConfirmMail.template", "/home/app/AppService/Emails/plik1.html");
			 FileInputStream fis = new FileInputStream(filePath);
			 BufferedInputStream  bis = new BufferedInputStream(fis);
			 BufferedReader dis = new BufferedReader(new InputStreamReader(bis, "UTF8"));
			 // readLine drops line terminators, so the lines are joined with no separator between
			 // them.
			 while ((part = dis.readLine()) != null) {
				msgHtml+=part;
			 }
			 dis.close();
			}catch(IOException ex){
			 // A read error is logged and an empty string is returned, so nothing partial is
			 // sent.
			 log.error("Błąd przy operacji na pliku: " + ex);
			 msgHtml = "";
			}
		return msgHtml;
	}
	
}
