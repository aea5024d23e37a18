/*
 * Scheduled-task entry points for the mail and invoice module, registered through AdvancedTask
 * annotations. Both CheckEmails variants load an INI configuration and pass it to
 * ExecuteCheckMails. ExecuteCheckMails checks the stored license (presence, archive file,
 * checksum, invoice limit), may mail a low-limit warning, polls each configured mailbox through
 * Mailbox.checkMailbox and then refreshes the license checksum. ClearSeenMails removes seen-mail
 * records per mailbox through SeenMailsManager, and PrepareModuleForConfiguration registers five
 * scheduled tasks and deletes them again if registration fails. The entry points catch and log the
 * exceptions of their main work instead of throwing them to the scheduler.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.ForwardEmailAction;
import com.talrarex.PlusEFaktura.util.Mailbox;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.SeenMailsManager;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.PlusEFaktura.util.license.LicenseManagement;
import com.talrarex.PlusEFaktura.util.license.LicenseManager;
import com.talrarex.database.scheduledTasks.ScheduledTasksMethods;
import com.talrarex.ini.INIFile;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.ScheduledTasks;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask.Translator;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.util.constants.DateConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.HibernateException;

public class RunPlusEFakturaModule extends AbstractAdvancedTask
{	
	/**
	 * All methods share two static loggers: log takes technical messages and most stack traces,
	 * while clientLog, a named logger, takes the user-facing progress and warning lines.
	 */
	public static Logger log = Logger.getLogger(RunPlusEFakturaModule.class);
	public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");
	
	/**
	 * Reads the configuration path from the Shark engine properties under PlusEFakturaConfigPath
	 * instead of taking it as a parameter. The overload below takes the path directly. The
	 * duration is measured around the whole run and logged even when the run fails, because every
	 * Exception is caught inside.
	 */
	@AdvancedTask(
	        name = "CheckEmails",
	        description = "CheckEmails_desc",
	        cancelable = false,
	        translator = Translator.I18NCUSTOM
	)
	public static void CheckEmails()
	{
		log.info("**************** CheckEmails() *****************");
		clientLog.info("Rozpoczecie pracy modulu Plus E-faktura");
		long startTime = (new Date()).getTime();
		
		INIFile configFile = null;
		File fConfigFile = null;
		
		String configIniPath = null;
		
		try
		{
			try
			{			
				configIniPath = Shark.getInstance().getProperties().getProperty("PlusEFakturaConfigPath");

				// A blank or missing property raises PlusEFakturaException, which the next catch
				// rethrows. It then reaches the outer handler as a warning instead of being logged
				// as a generic error.
				if (StringUtils.isBlank(configIniPath))
					throw new PlusEFakturaException("Plik konfiguracyjny systemu nie okresla sciezki PlusEFakturaConfigPath do konfiguratora modulu Plus E-faktura ");
				
				configFile = new INIFile(configIniPath);		
				fConfigFile = new File(configIniPath);
			}
			catch (PlusEFakturaException e1) 
			{
				throw e1;
			}
			catch (Exception e) 
			{
				// Any other failure while building the INI objects leaves configFile null, which
				// the check below turns into a missing-configuration warning.
				log.error(e.getMessage(), e);
			}
			
			// The path must name a file that exists on disk. Otherwise the run stops here with a
			// warning that names the path.
			if (configFile == null || fConfigFile == null || !fConfigFile.exists()) 
				throw new PlusEFakturaException("Brak pliku konfiguracyjnego modulu Plus E-faktura w lokalizacji " + configIniPath);
			
			ExecuteCheckMails(configFile);
		}
		catch (PlusEFakturaException e)
		{
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		
		long stopTime = (new Date()).getTime();
		String durationTime = PlusEFakturaTools.moduleDuration(stopTime - startTime);
		log.info("Czas wywolania modulu Plus E-faktura: " + durationTime);
		clientLog.info("Czas wywolania modulu Plus E-faktura: " + durationTime);
		
		clientLog.info("Zakonczenie pracy modulu Plus E-faktura");
		return;
	}

	/**
	 * Follows the same flow as the parameterless variant, except that the INI path comes from the
	 * task parameter sINIFilePath and there is no separate blank check. A blank or unreadable path
	 * therefore ends in the missing-file warning.
	 */
	@AdvancedTask(
	        name = "CheckEmails",
	        description = "CheckEmails_desc",
	        cancelable = false,
	        translator = Translator.I18NCUSTOM
	)
	public static void CheckEmails
	(
		@TaskParam(name = "sINIFilePath", description = "sINIFilePath_desc") String sINIFilePath
	) 
	{
		log.info("**************** CheckEmails(sINIFilePath=" + sINIFilePath + ") *****************");
		clientLog.info("Rozpoczecie pracy modulu Plus E-faktura");
		long startTime = (new Date()).getTime();
		
		INIFile configFile = null;
		File fConfigFile = null;
		
		try
		{
			try
			{
				configFile = new INIFile(sINIFilePath);		
				fConfigFile = new File(sINIFilePath);
			}
			catch (Exception e) 
			{
				log.error(e.getMessage(), e);
			}
			
			if (configFile == null || fConfigFile == null || !fConfigFile.exists()) 
				throw new PlusEFakturaException("Brak pliku konfiguracyjnego modulu Plus E-faktura w lokalizacji " + sINIFilePath);
			
			ExecuteCheckMails(configFile);
		}
		catch (PlusEFakturaException e)
		{
			log.warn(e.getMessage());
			clientLog.warn(e.getMessage());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		
		long stopTime = (new Date()).getTime();
		String durationTime = PlusEFakturaTools.moduleDuration(stopTime - startTime);
		log.info("Czas wywolania modulu Plus E-faktura: " + durationTime);
		clientLog.info("Czas wywolania modulu Plus E-faktura: " + durationTime);
		clientLog.info("Zakonczenie pracy modulu Plus E-faktura");
		return;
	}
	
	/**
	 * Runs one polling cycle in order: license checks, the optional expiry notification, the
	 * invoice-limit gate, then each mailbox in turn. A LicenseException or PlusEFakturaException
	 * raised before the mailbox loop ends the cycle with a warning, and no mailbox is read.
	 */
	private static void ExecuteCheckMails(INIFile configFile)
	{
		log.info("**************** ExecuteCheckMails() *****************");
		File fLicenseFile = null;
		License license = null;
		
		String licensePath = "";
		
		int noOfInvoices = -1;
		int limitSize = -1;
		
		String currentChecksum = "";
		String lastChecksum = "";
		
		// Default warning threshold, used when InvoicesToFinishLicense is blank or not an integer.
		int invoicesToFinishLicense = 100; 
		// powoduje, ze e-mail ostrzegajacy przed wyglaszajaca licencja 
		// zostanie wyslany wtedy, gdy bedzie juz do skonfigurowania
		// tylko 100 faktur 
		
		try
		{
			Mailbox mailbox = new Mailbox();
			// A null license, a blank license path or a missing license archive each raise
			// LicenseException, which the outer catch writes as a warning to both loggers.
			license = LicenseManager.getLicense();
			
			// SPRAWDZENIE, CZY W PLUSIE ZOSTALA WGRANA LICENCJA
			if (license == null)
				throw new LicenseException("Brak wgranej licencji dla modulu Plus E-faktura");		
			
			licensePath = license.getPath();			
			
			if (StringUtils.isBlank(licensePath))
				throw new LicenseException("Licencja modulu Plus E-faktura nie okresla lokalizacji pliku licencyjnego");
			
			fLicenseFile = new File(licensePath);
			if (fLicenseFile == null || !fLicenseFile.exists()) 
				throw new LicenseException("Archiwum zip z plikiem licencyjnym modulu Plus E-faktura nie istnieje w lokalizacji " + licensePath);
			
			// The stored checksum must equal the SHA-1 of the license archive as it is now. If the
			// archive was swapped by hand, the run stops before any mailbox is touched.
			lastChecksum = license.getChecksum();
			currentChecksum = PlusEFakturaTools.getSHA1Checksum(licensePath);
			
			// SPRAWDZENIE, CZY UŻYTKOWNIK MODUŁU PODNIOŚL LICENCJĘ RĘCZNIE Z POZIOMU PANELU
			if (!currentChecksum.equals(lastChecksum))
				throw new LicenseException("Niezgodnosc sumy kontrolnej archiwum zip z plikiem licencyjnym modulu Plus E-faktura. Licencja zostala podnieniona!!!");
						
			LicenseManagement.checkFakeLicenseWhenUsing(licensePath);			
			
			// limitSize is the license's invoice limit and noOfInvoices the number already used. A
			// limit of 0 is treated below as an unlimited license.
			limitSize = LicenseManagement.getLicenseLimit(licensePath);			
			noOfInvoices = LicenseManagement.getNoOfInvoices(licensePath);
						
			// With limitSize 0, both the notification and the limit gate are skipped and only the
			// unlimited-version message is logged.
			if(limitSize != 0) // dla wersji nielimitowanej nie wysylamy informacji o wygaśnícíu licencji
				 {
				// POWIADOMIENIE O WYCZERPUJACEJ SIE LICENCJI - INFORMACJA
				// JESLI ZOSTANIE SKONFIGUROWANĄ KICZKA @AktywujPowiadomienie O wygaśnícíu licencji@
				// TO WYSŁANE ZOSTANIE E-MAIL
				
				String licenseNotificationActive = configFile.getStringProperty("PlusEFakturaConfiguration", "ActivateLicenseNotification");
				
				// The notification runs only when ActivateLicenseNotification is TRUE in any
				// letter case. A blank or other value skips it without error.
				if (StringUtils.isNotBlank(licenseNotificationActive) && licenseNotificationActive.equalsIgnoreCase("TRUE"))
				{
					String sInvoicesToFinishLicense = configFile.getStringProperty("LicenseNotification", "InvoicesToFinishLicense");
					
					if (StringUtils.isNotBlank(sInvoicesToFinishLicense))
					{
						try
						{
							invoicesToFinishLicense = Integer.parseInt(sInvoicesToFinishLicense);
						}
						catch (NumberFormatException e)
						{
							log.warn("Niepoprawna wartosc pola InvoicesToFinishLicense w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							// A non-numeric threshold falls back to 100 with a warning instead of
							// aborting the cycle.
							invoicesToFinishLicense = 100;
						}
					}
					
					// Sends when the remaining invoice count is at most the threshold and
					// LicenseManagement allows it. Example: limit 1000, used 950 and threshold 100
					// give 50 <= 100, so the mail is prepared; used 850 gives 150, and nothing is
					// sent.
					if ((limitSize - noOfInvoices <= invoicesToFinishLicense) && LicenseManagement.shouldSendLimitExceedNotification(license)) 
					{
						// DODATKOWE POTRZEBNE ZMIENNE
						String sEmail = configFile.getStringProperty("LicenseNotification", "Email");
						String sEmailPassword = configFile.getStringProperty("LicenseNotification", "EmailPassword");
						String sOutgoingEmailPort = configFile.getStringProperty("LicenseNotification", "OutgoingEmailPort");
						String sEmailServer = configFile.getStringProperty("LicenseNotification", "EmailServer");
						String sAuth = configFile.getStringProperty("LicenseNotification", "Authentication");
						String sSendTo = configFile.getStringProperty("LicenseNotification", "SendNotificationTo");
						
						try
						{
							// WALIDACJE
							
							if (StringUtils.isBlank(sAuth))
								throw new PlusEFakturaException("Brak okreslonego pola Authentication w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							
							if (StringUtils.isBlank(sEmail))
								throw new PlusEFakturaException("Brak okreslonego pola Email w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							
							// The password is required only when Authentication is TRUE. With any
							// other value an empty password is accepted.
							if (sAuth.equalsIgnoreCase("TRUE") && StringUtils.isBlank(sEmailPassword))
								throw new PlusEFakturaException("Brak okreslonego pola EmailPassword w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							
							if (StringUtils.isBlank(sOutgoingEmailPort))
								throw new PlusEFakturaException("Brak okreslonego pola OutgoingEmailPort w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							
							if (StringUtils.isBlank(sEmailServer))
								throw new PlusEFakturaException("Brak okreslonego pola EmailServer w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							
							if(StringUtils.isBlank(sSendTo))
								throw new PlusEFakturaException("Brak okreslonego pola SendNotificationTo w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							
							try
							{
								// The port is parsed only to validate it; the original string is
								// what gets passed to the sender.
								Integer.parseInt(sOutgoingEmailPort);
							}
							catch (NumberFormatException nfe)
							{
								throw new PlusEFakturaException("Pole OutgoingEmailPort w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura nie okresla wymaganej wartosci liczbowej");
							}
							
							// The sender must split on @ into exactly two parts. name@host passes,
							// while a value without @, with two @ signs, or ending in @ (split
							// drops the trailing empty part) is rejected.
							String emailParts[] = sEmail.split("@");
							if (emailParts.length != 2)
								throw new PlusEFakturaException("Niepoprawny format adresu e-mail w polu Email w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
							
							// KONSTRUOWANIE TREŚCI WIADOMOŚCI DO WYSŁANIA
													
							String sSubject = "";
							String sContent = "";
							
							// Zero or fewer invoices left selects the expired-license text.
							// Otherwise the text reports the remaining count; for example, limit
							// 1000 and used 980 give 20.
							if (limitSize - noOfInvoices <= 0)
							{
								sSubject = "Wygasla licencja modułu Plus E-faktura";
								sContent = "UWAGA!!! Wygasła licencja modułu Plus E-faktura. Skontaktuj się z dostawcą w celu wykupienia nowej licencji.";
							}
							else
							{
								sSubject = "Licencja modułu Plus E-faktura bliska wyczerpania";
								sContent = "UWAGA!!! Zbliża się limit wyczerpania licencji modułu Plus E-faktura. Do wyczerpania pozostało " 
											+ String.valueOf(limitSize - noOfInvoices) 
											+ " faktur. Skontaktuj się z dostawcą PlusWorkflow w celu wykupienia nowej licencji.";							
							}
														
							// WYSŁANIE WIADOMOSCI
							
							boolean bSent = false;
							// limitNotification stays true only if every recipient was sent to
							// successfully. A single failure leaves it false, so the flag that
							// blocks repeat notices is not set.
							boolean limitNotification = true;
							
							// Recipients are separated by semicolons, and each is validated and
							// sent on its own. A bad entry is logged and the loop continues with
							// the next one.
							String[] sSendToTab = sSendTo.split(";");
							
							for (String oneSendTo : sSendToTab)
							{								
								try 
								{ 
									emailParts = oneSendTo.split("@");
									if (emailParts.length != 2)
										throw new PlusEFakturaException("Niepoprawny format adresu e-mail (" + oneSendTo + ") w polu SendNotificationTo w sekcji LicenseNotification w pliku konfiguracyjnym modulu Plus E-faktura");
									
									bSent = ForwardEmailAction.SendLicenseNotification(oneSendTo, sEmail, sEmailPassword, 
																			sOutgoingEmailPort, sEmailServer, sSubject, 
																			sContent, sAuth);
									// SendLicenseNotification reports failure through its boolean
									// result. That result is turned into an exception here, so
									// both kinds of failure share the catch below.
									if (!bSent)
										throw new PlusEFakturaException("Nie udalo sie wyslac powiadomienia o wygasnieciu licencji na adres " + oneSendTo);
								}
								catch (PlusEFakturaException e)
								{
									log.warn(e.getMessage());
									limitNotification = false;
								}
								catch (Exception e)
								{
									log.error(e.getMessage(), e);	
									limitNotification = false;
								}
								
							}
					
							if (limitNotification)
							{
								log.info("Blokowanie ponownego wysylania powiadomienia o wygascieniu licencji");
								// The flag is written back through LicenseManager.update, so the
								// license object stored there carries it into later runs.
								license.setLimitNotification(true);
								LicenseManager.update(license);
							}
						}													
						catch (PlusEFakturaException e2)
						{
							// Any configuration or sending problem in the notification block is
							// contained here, so the cycle still goes on to the limit check and
							// the mailboxes.
							log.warn("Brak mozliwosci wyslania e-maila informujacego o wyczerpujacej sie licencji modulu Plus E-faktura");
							clientLog.warn("Brak mozliwosci wyslania e-maila informujacego o wyczerpujacej sie licencji modulu Plus E-faktura");
							log.warn(e2.getMessage());
						}
						catch (Exception e)
						{
							log.warn("Brak mozliwosci wyslania e-maila informujacego o wyczerpujacej sie licencji modulu Plus E-faktura");
							clientLog.warn("Brak mozliwosci wyslania e-maila informujacego o wyczerpujacej sie licencji modulu Plus E-faktura");
							log.error(e.getMessage(), e);
						}
					} // if ((limitSize - noOfInvoices <= invoicesToFinishLicense) && LicenseManagement.shouldSendLimitExceedNotification(license))
				} // if (StringUtils.isNotBlank(licenseNotificationActive) && licenseNotificationActive.equalsIgnoreCase("TRUE"))
				
				// SPRAWDZENIE, CZY NIE PRZEKROCZONO MIESIECZNEGO LIMITU 
				// PRZETWARZANIA FAKTUR W RAMACH POSIADANEJ LICENCJI
				
					if (limitSize < 0 || noOfInvoices < 0 || limitSize <= noOfInvoices)
						throw new LicenseException("UWAGA!!! Przekroczono miesieczny limit " + limitSize + " faktur. Skontaktuj sie z dostawca PlusWorkflow w celu wykupienia dodatkowej licencji.");
					else
					{
						// Reached when limit and count are both non-negative and the limit is
						// above the count. A limit at or below the count, or a negative value,
						// throws LicenseException and skips every mailbox. Example: limit 500 with
						// 500 used is rejected, while 499 used leaves 1.
						log.info("Do wyczerpania licencji pozostalo " + (limitSize - noOfInvoices) + " faktur");
						clientLog.info("Do wyczerpania licencji pozostalo " + (limitSize - noOfInvoices) + " faktur");
					}
				}//if(limitSize != 0){
				else
				{
					log.info("Korzystasz z wersji nielimitowanej modulu Plus E-faktura");
					clientLog.info("Korzystasz z wersji nielimitowanej modulu Plus E-faktura");
				}	
			
			// POBRANIE POCZTY Z SKRZYNEK
			
			String sEmails = configFile.getStringProperty("MailboxesParams", "Emails");
			// Each MailboxesParams entry is a semicolon-separated list with one item per mailbox,
			// and items are matched by position across all lists.
			String sEmailsLogins = configFile.getStringProperty("MailboxesParams", "EmailsLogins");
			String sEmailsPasswords = configFile.getStringProperty("MailboxesParams", "EmailsPasswords");
			String sIncomingEmailsPorts = configFile.getStringProperty("MailboxesParams", "IncomingEmailsPorts");
			String sOutgoingEmailsPorts = configFile.getStringProperty("MailboxesParams", "OutgoingEmailsPorts");
			String sEmailsServers 	= configFile.getStringProperty("MailboxesParams", "EmailsServers");
			String sAuths 	= configFile.getStringProperty("MailboxesParams", "Authentications");
			String sSSLs 	= configFile.getStringProperty("MailboxesParams", "SSLs");
			String sProtocols = configFile.getStringProperty("MailboxesParams", "Protocols");
			String incomingEmailsServers = configFile.getStringProperty("MailboxesParams", "IncomingEmailsServers");
			String outgoingEmailsServers = configFile.getStringProperty("MailboxesParams", "OutgoingEmailsServers");
			
			// WALIDACJE
			
			if (StringUtils.isBlank(sEmails))
				throw new PlusEFakturaException("Brak okreslonego pola Emails w pliku konfiguracyjnym modulu Plus E-faktura");
			
			if (StringUtils.isBlank(sEmailsLogins))
				throw new PlusEFakturaException("Brak okreslonego pola EmailsLogins w pliku konfiguracyjnym modulu Plus E-faktura");
			
			if (StringUtils.isBlank(sEmailsPasswords))
				throw new PlusEFakturaException("Brak okreslonego pola EmailsPasswords w pliku konfiguracyjnym modulu Plus E-faktura");
			
			if (StringUtils.isBlank(sIncomingEmailsPorts))
				throw new PlusEFakturaException("Brak okreslonego pola IncomingEmailsPorts w pliku konfiguracyjnym modulu Plus E-faktura");
			
			if (StringUtils.isBlank(sOutgoingEmailsPorts))
				throw new PlusEFakturaException("Brak okreslonego pola OutgoingEmailsPorts w pliku konfiguracyjnym modulu Plus E-faktura");
			
			// Servers can be given once in EmailsServers for both directions, or separately in
			// IncomingEmailsServers and OutgoingEmailsServers. Each direction needs at least one
			// source.
			if (StringUtils.isBlank(sEmailsServers) && StringUtils.isBlank(incomingEmailsServers))
				throw new PlusEFakturaException("Brak okreslonego pola EmailsServers lub IncomingEmailsServers w pliku konfiguracyjnym modulu Plus E-faktura");
			
			if (StringUtils.isBlank(sEmailsServers) && StringUtils.isBlank(outgoingEmailsServers))
				throw new PlusEFakturaException("Brak okreslonego pola EmailsServers lub OutgoingEmailsServers w pliku konfiguracyjnym modulu Plus E-faktura");
			
			if (StringUtils.isBlank(sAuths))
				throw new PlusEFakturaException("Brak okreslonego pola Authorizations w sekcji MailboxesParams w pliku konfiguracyjnym modulu Plus E-faktura");
			
			if (StringUtils.isBlank(sSSLs))
				throw new PlusEFakturaException("Brak okreslonego pola SSLs w sekcji MailboxesParams w pliku konfiguracyjnym modulu Plus E-faktura");
			
			// String.split drops trailing empty items, so a list such as a;b; counts as two
			// entries, not three.
			String[] sEmailsTab 		= sEmails.split(";");
			String[] sEmailsLoginsTab 	= sEmailsLogins.split(";");
			String[] sEmailsPasswordsTab= sEmailsPasswords.split(";");
			String[] sIncomingEmailsPortsTab= sIncomingEmailsPorts.split(";");
			String[] sOutgoingEmailsPortsTab= sOutgoingEmailsPorts.split(";");
			String[] sAuthsTab 			= sAuths.split(";");
			String[] sSSLsTab 			= sSSLs.split(";");
			String[] sProtocolsTab 			= null;
			String[] incomingEmailsServersTab = null;
			String[] outgoingEmailsServersTab = null;
			
			// A direction-specific server list takes precedence over EmailsServers.
			if (StringUtils.isNotBlank(incomingEmailsServers))
			{
				incomingEmailsServersTab 	= incomingEmailsServers.split(";");
			}
			else
			{
				incomingEmailsServersTab 	= sEmailsServers.split(";");
			}
			
			if (StringUtils.isNotBlank(outgoingEmailsServers))
			{
				outgoingEmailsServersTab 	= outgoingEmailsServers.split(";");
			}
			else
			{
				outgoingEmailsServersTab 	= sEmailsServers.split(";");
			}
	
			// Protocols is optional. When it is absent, sProtocolsTab stays null and every mailbox
			// uses POP3.
			if (StringUtils.isNotBlank(sProtocols))
			{
				sProtocolsTab 	= sProtocols.split(";");
			}
			
			// walidacja strukturalna
			if
			(	
				sEmailsTab.length 			!= sEmailsLoginsTab.length 	||
				sEmailsTab.length 			!= sEmailsPasswordsTab.length 	||
				sEmailsTab.length 			!= sIncomingEmailsPortsTab.length || 
				sEmailsTab.length 			!= sOutgoingEmailsPortsTab.length || 
				sEmailsTab.length 			!= incomingEmailsServersTab.length ||
				sEmailsTab.length 			!= outgoingEmailsServersTab.length ||
				sEmailsTab.length			!= sAuthsTab.length 		|| 
				sEmailsTab.length			!= sSSLsTab.length 			||
				(sProtocolsTab != null && sEmailsTab.length			!= sProtocolsTab.length)
			)
			throw new PlusEFakturaException ("Niezgodnosc ilosci parametrow rozdzielonych srednikiem w sekcji MailboxesParams w pliku konfiguracyjnym modulu Plus E-faktura");
			
			// Reached only when every list has as many items as Emails, and Protocols too when it
			// is given. One mismatched count rejects the whole section before any mailbox is read.
			try
			{
				for(int i=0;i<sEmailsTab.length;i++)
				{
					String sProtocol = "";
					
					if (sProtocolsTab != null)
					{
						sProtocol = sProtocolsTab[i];
						sProtocol = sProtocol.toLowerCase();
						// The lowercased value need only contain pop3 or imap, so IMAPS is
						// accepted as imaps. Anything else skips just this mailbox with a warning.
						if (!sProtocol.contains("pop3") && !sProtocol.contains("imap"))
						{
							log.warn("Niepoprawnie okreslony protokol dla skrzynki " + sEmailsTab[i] +
									 " w polu Protocols w sekcji MailboxesParams w pliku konfiguracyjnym modulu Plus E-faktura");
							continue;
						}
					}
					else
					{
						// prosze zawsze pamietac, ze domyslny protokol to POP3
						log.warn("Nie okreslono protokolu odbioru poczty. Wykorzystanie domyslnego protokolu POP3 dla skrzynki " + sEmailsTab[i]);
						sProtocol = "pop3";
					}
					
					// Each mailbox gets its positional settings plus the license path and limit.
					// Any exception other than LicenseException thrown here leaves both the loop
					// and the checksum refresh, ending at the outer catch.
					mailbox.checkMailbox(configFile, sEmailsTab[i],sEmailsLoginsTab[i],
										 sEmailsPasswordsTab[i], sIncomingEmailsPortsTab[i], 
										 sOutgoingEmailsPortsTab[i], incomingEmailsServersTab[i], 
										 outgoingEmailsServersTab[i], sAuthsTab[i], 
										 sProtocol, sSSLsTab[i], licensePath, limitSize);				
				}
				
				// UAKTUALNIENIE SUMY KONTROLNEJ ARCHIWUM LICENCYJNEGO
				
					boolean bSuccess = LicenseManagement.updateChecksumForLicense(license);
					// After all mailboxes, the stored checksum is refreshed from the license
					// archive, so the comparison at the start of the next run uses the archive as
					// this run left it.
					if (bSuccess)
					{
						log.info("Poprawnie uaktualniono sume kontrolna dla archiwum zip z plikiem licencyjnym modulu Plus E-faktura");
					}
					else
					{
						log.warn("Blad podczas uaktualniania sumy kontrolnej dla archiwum zip z plikiem licencyjnym modulu Plus E-faktura");
					}
			}		
			catch (LicenseException le)
			{				
				// A LicenseException from the mailbox loop stops the remaining mailboxes but still
				// refreshes the checksum, as the normal path does.
				log.warn(le.getMessage());
				clientLog.warn(le.getMessage());
			
				// UAKTUALNIENIE SUMY KONTROLNEJ PO PRZETWORZENIU WIADOMOSCI 
				
				boolean bSuccess = LicenseManagement.updateChecksumForLicense(license);
				if (bSuccess)
				{
					log.info("Poprawnie uaktualniono sume kontrolna dla archiwum zip z plikiem licencyjnym modulu Plus E-faktura");
				}
				else
				{
					log.warn("Blad podczas uaktualniania sumy kontrolnej dla archiwum zip z plikiem licencyjnym modulu Plus E-faktura");
				}
			}		
		}			
		catch (LicenseException e1)
		{
			// These handlers cover failures before the mailbox loop and non-license exceptions
			// from it. In these cases no checksum refresh follows.
			log.warn(e1.getMessage());
			clientLog.warn(e1.getMessage());
		}		
		catch (PlusEFakturaException e3)
		{
			log.warn(e3.getMessage());
			clientLog.warn(e3.getMessage());
		}
		catch (Exception e4)
		{
			log.error(e4.getMessage(), e4);
		}
	}
	
	/**
	 * Takes a comma-separated list of mailbox names, unlike the semicolon lists of the INI file,
	 * and clears each mailbox's seen-mail records through SeenMailsManager.deleteAll. A blank
	 * parameter gives a warning and deletes nothing. An exception on one mailbox ends the loop,
	 * leaving later mailboxes uncleared.
	 */
	@AdvancedTask(
	        name = "ClearSeenMails",
	        description = "ClearSeenMails_desc",
	        cancelable = false,
	        translator = Translator.I18NCUSTOM
	)
	public static void ClearSeenMails
	(
		@TaskParam(name = "sEmails", description = "sEmails_desc") String sEmails
	) 
	{
		log.info("**************** ClearSeenMails(sEmail=" + sEmails + ") *****************");
		clientLog.info("Usuwanie z bazy danych przeczytanych wiadomosci ze skrzynek: " + sEmails);
		long startTime = (new Date()).getTime();
		
		try
		{
			SeenMailsManager manager = new SeenMailsManager();
			
			if (StringUtils.isBlank(sEmails))
				throw new PlusEFakturaException("Parametr zadania ClearSeenMails jest pusty");
			
			// Items are not trimmed, so a, b passes the second name with a leading space.
			String[] sEmailsTab = sEmails.split(",");
			
			for (String sEmail : sEmailsTab)
			{				
				manager.deleteAll(sEmail);
				
				log.info("Przeczytane wiadomosci dla skrzynki " + sEmail + " usuniete z bazy danych z tabeli pm_plusefaktura_seenmails");
				clientLog.info("Przeczytane wiadomosci dla skrzynki " + sEmail + " usuniete z bazy danych z tabeli pm_plusefaktura_seenmails");
			}
		}
		catch (PlusEFakturaException e)
		{
			log.warn(e.getMessage(), e);
			clientLog.warn(e.getMessage(), e);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
				
		long stopTime = (new Date()).getTime();
		String durationTime = PlusEFakturaTools.moduleDuration(stopTime - startTime);
		log.info("Czas usuwania wiadomosci przeczytanych z tabeli pm_plusefaktura_seenmails: " + durationTime);
		clientLog.info("Czas usuwania wiadomosci przeczytanych z tabeli pm_plusefaktura_seenmails: " + durationTime);
		clientLog.info("Zakonczono proces usuwania wiadomosci przeczytanych");
		return;
	}
	
	/**
	 * Registers five scheduled tasks described by parallel arrays indexed by task position, adds
	 * placeholder parameters to each, and starts a timer only for active tasks. All arrays must
	 * keep the same length and order, and scheduladTaskIdsTable is sized for five.
	 */
	@AdvancedTask(
	        name = "PrepareModuleForConfiguration",
	        description = "PrepareModuleForConfiguration_desc",
	        cancelable = false,
	        translator = Translator.I18NCUSTOM
	)
	public static void PrepareModuleForConfiguration() 
	{
		log.info("**************** PrepareModuleForConfiguration() *****************");
		long startTime = (new Date()).getTime();
		
		// The first start of every task is set to 30 minutes from now.
		Calendar currentTime = Calendar.getInstance();
		currentTime.add(Calendar.MINUTE, 30);
		SimpleDateFormat sdf = new SimpleDateFormat(DateConstants.DATE_TIME_SHORT_FORMAT);
		
		String initialParamValue = "ustaw parametr";
		Long scheduledTaskId = new Long(-1);
		int i = 0;
		int j = 0;
		int actualParamNr = 0;
		Long[] scheduladTaskIdsTable = new Long[5];
		
		try
		{
			log.info("Przygotowanie do konfiguracji modulu Plus E-faktura - dodawanie zadan zaplanowanych");

			// Formatting and re-parsing with DATE_TIME_SHORT_FORMAT drops any time fields the
			// format does not carry, so the stored start has only that precision.
			Date taskStartDate	= sdf.parse(sdf.format(currentTime.getTime()));
			// 86,400,000 ms is one day (24 × 60 × 60 × 1000), used as the period for every task.
			Long taskPeriodUnit	= new Long(86400000);
			
			String[] classNamesTable =
			{
				"com.talrarex.PlusEFaktura.util.PlannedExternalTask.ProcessGenerator", 
				"com.talrarex.PlusEFaktura.util.PlannedExternalTask.DocClassGenerator", 
				"com.talrarex.PlusEFaktura.util.PlannedExternalTask.LicenseAdministration", 
				"com.talrarex.PlusEFaktura.util.PlannedExternalTask.LicenseAdministration", 
				"com.talrarex.PlusEFaktura.util.PlannedExternalTask.DocClassGenerator"
			};
			
			String[] methodNamesTable =
			{
				"AddToProcesses",
				"GenerateTemplatesDocClass",
				"SetLicense", 
				"RenewLicense",
				"GenerateDocClass"
			};
			
			// Each entry equals noOfParamsTable at the same position, written as a string, and is
			// passed to addParameterForScheduledTask along with the method name.
			String[] methodOverridesTable =
			{
					"1",
					"4",
					"2",
					"0",
					"12"
			};
			
			String[] taskNamesTable = 
			{
				"Moduł Plus E-faktura - zadanie 1", 
				"Moduł Plus E-faktura - zadanie 2",
				"Moduł Plus E-faktura - zadanie 3",
				"Odnawianie licencji modułu Plus E-faktura",
				"Moduł Plus E-faktura - zadanie 4"
			};
			
			String[] taskDescrTable = 
			{
				"Dodawanie procesu dodawania szablonów",
				"Generowanie klasy dokumentów z szablonami faktur",
				"Wgrywanie licencji",
				"Odnawianie licencji",
				"Generowanie dowolnej klasy dokumentów"
			};
			
			Date[] firstStartsTable = 
			{
				taskStartDate,
				taskStartDate,
				taskStartDate,
				taskStartDate,
				taskStartDate
			};
			
			Date[] nextRunDatesTable = new Date[5];
			
			Date[] lastRunDatesTable = new Date[5];
			
			Long[] periodUnitsTable = 
			{
				taskPeriodUnit,
				taskPeriodUnit,
				taskPeriodUnit,
				taskPeriodUnit,
				taskPeriodUnit,
			};
			
			// Only the fourth task, RenewLicense, is active. The others are created inactive, with
			// no next run date and no timer.
			boolean[] isActiveTable =
			{
				false,
				false,
				false,
				true,
				false,
			};
			
			int[] noOfParamsTable = 
			{
					1,
					4,
					2,
					0,
					12,
			};
			
			for (i = 0; i < classNamesTable.length; i++)
			{				
				if (isActiveTable[i])
				{
					// An active task takes its first start as the next run date; inactive ones
					// keep null.
					nextRunDatesTable[i] = firstStartsTable[i];
				}
				
				scheduledTaskId = ScheduledTasksMethods.addScheduledTask
				(
						taskNamesTable[i],
						taskDescrTable[i], 
						isActiveTable[i], 
						classNamesTable[i], 
						methodNamesTable[i], 
						firstStartsTable[i], 
						nextRunDatesTable[i], 
						lastRunDatesTable[i], 
						periodUnitsTable[i]
				);
				
				// The id is recorded at once, so a later failure can delete this task in the
				// rollback below.
				scheduladTaskIdsTable[i] = scheduledTaskId;
				log.debug("Zadanie zaplanowane o nazwie " + taskNamesTable[i] + " dodane");
				
				// Parameter numbering restarts at 0 for each task and advances only when a
				// parameter was added, so a failed add leaves its number for the next attempt. The
				// loop still runs noOfParamsTable times, so a task can end up with fewer
				// parameters.
				actualParamNr = 0;
				
				for (j = 0; j < noOfParamsTable[i]; j++)
				{
					boolean res = PlusEFakturaTools.addParameterForScheduledTask(scheduledTaskId, initialParamValue,
																				actualParamNr, classNamesTable[i], 
																				methodNamesTable[i], methodOverridesTable[i],
																				taskNamesTable[i]);
					
					if (res) actualParamNr++;
				}
				
				// The timer is created only after the task and all its parameters have been added.
				if (isActiveTable[i]) 
				{
					ScheduledTasks.createScheduledTaskTimer(scheduledTaskId);
				}
			}
			
			log.info("Przygotowanie modulu Plus E-faktura do konfiguracji zakonczone sukcesem");
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			
			try
			{
				// USUWANIE DODANYCH ZADAN
				log.info("Wystapil blad podczas dodawania zadan zaplanowanych. Usuwanie dodanych zadan");
				// Deletes every task whose id was recorded before the failure. Unfilled slots are
				// null and are skipped, as is an id of -1.
				for (i = 0; i < scheduladTaskIdsTable.length; i++)
				{
					if 
					(
						scheduladTaskIdsTable[i] != null && 
						scheduladTaskIdsTable[i].longValue() != -1
					)
										{
						
						ScheduledTasksMethods.deleteScheduledTasksById(scheduladTaskIdsTable[i]);
					}
				}
			}
			catch (HibernateException he)
			{
				// Only HibernateException from the deletions is caught here. Any other exception
				// from the rollback leaves the method without the duration log.
				log.error(he.getMessage(), he);
			}
		}
		
		// The duration goes to log only, not clientLog, whether setup succeeded or was rolled
		// back.
		long stopTime = (new Date()).getTime();
		log.info("Czas trwania procesu przygotowania modulu do konfiguracji: " + PlusEFakturaTools.moduleDuration(stopTime - startTime));
	}	
}
