/*
 * Resolves the document class and plugins before connecting, so configuration errors fail without
 * touching the server. It then opens the inbox read-only and skips messages already recorded for
 * this address. For each new message it collects attachment parts recursively and stores the ones
 * the plugins accept. Each message gets its own transaction, committed after the message is marked
 * seen. A failure therefore rolls back only that message and ends the run, while earlier messages
 * stay stored.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.form.PlusEFaktura;
import com.talrarex.PlusEFaktura.util.license.LicenseManagement;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.ini.INIFile;
import com.sun.mail.pop3.POP3Folder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Odbior faktur ze skrzynki: kazda nieprzeczytana jeszcze wiadomosc (pm_plusefaktura_seenmails)
 * przechodzi przez wtyczki z pliku konfiguracyjnego (PlusEFakturaConfiguration.Plugins, klasy
 * rozdzielone przecinkiem), a jej zalaczniki, ktore wtyczki przyjmą, trafiaja z ich indeksami do
 * klasy dokumentow PlusEFakturaConfiguration.DocClass. Kazdy dodany zalacznik liczy sie do
 * miesiecznego limitu licencji.
 */
public class Mailbox
{
	public static Logger log = Logger.getLogger(Mailbox.class);

	public void checkMailbox(INIFile configFile, String email, String login, String password, String incomingPort, String outgoingPort,
			String incomingServer, String outgoingServer, String auth, String protocol, String ssl, String licensePath, int limitSize)
			throws LicenseException, PlusEFakturaException
	{
		String docClassName = configFile.getStringProperty("PlusEFakturaConfiguration", "DocClass");
		if (StringUtils.isBlank(docClassName))
			throw new PlusEFakturaException("Brak okreslonego pola DocClass w sekcji PlusEFakturaConfiguration w pliku konfiguracyjnym modulu Plus E-faktura");
		DBManagement dbm = new DBManagement();
		DocClassTable docClass = dbm.getDocClassByName(docClassName.trim());
		if (docClass == null)
			throw new PlusEFakturaException("Klasa dokumentow " + docClassName + " nie istnieje");
		Set<Long> classIndexes = new HashSet<Long>();
		// Ids of the class's own indexes; plugin values for any other index id are dropped before
		// a document is added.
		for (IndexTable index : DBManagement.GetAllIndecies(docClass.getId().toString()))
			classIndexes.add(index.getId());
		List<PlusEFaktura> plugins = new ArrayList<PlusEFaktura>();
		String pluginNames = configFile.getStringProperty("PlusEFakturaConfiguration", "Plugins");
		for (String name : StringUtils.defaultString(pluginNames).split(","))
		{
			if (StringUtils.isBlank(name))
				continue;
			try
			{
				// Each named class needs an accessible no-argument constructor and must implement
				// PlusEFaktura. Any failure, including a failed cast, aborts the run before the
				// server is contacted.
				plugins.add((PlusEFaktura) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
			}
			catch (Exception e)
			{
				throw new PlusEFakturaException("Nie mozna utworzyc wtyczki " + name.trim() + " modulu Plus E-faktura");
			}
		}
		// When ssl is TRUE in any case, the protocol gets an "s" appended, e.g. "imap" becomes
		// "imaps".
		String storeProtocol = protocol + ("TRUE".equalsIgnoreCase(ssl) ? "s" : "");
		SeenMailsManager seenMails = new SeenMailsManager();
		Store store = null;
		Folder inbox = null;
		try
		{
			store = Session.getInstance(new Properties()).getStore(storeProtocol);
			store.connect(incomingServer, Integer.parseInt(incomingPort.trim()), login, password);
			inbox = store.getFolder("INBOX");
			// Read-only, so nothing on the server is flagged or deleted; which messages were
			// handled is kept only in the seen-mails table.
			inbox.open(Folder.READ_ONLY);
			for (Message message : inbox.getMessages())
			{
				String uid = uid(inbox, message);
				if (seenMails.isSeen(email, uid))
					continue;
				// Checked once per unread message, before any of its attachments are stored; a
				// limitSize of 0 or less disables the check.
				if (limitSize > 0 && LicenseManagement.getNoOfInvoices(licensePath) >= limitSize)
					throw new LicenseException("Wyczerpano miesieczny limit " + limitSize + " faktur modulu Plus E-faktura");
				// Zalaczniki wiadomosci i jej oznaczenie jako przeczytanej zapisuja sie razem albo wcale
				PlatformTransactionManager transactions = SpringContext.getBean(PlatformTransactionManager.class);
				TransactionStatus transaction = transactions.getTransaction(new DefaultTransactionDefinition());
				int invoices = 0;
				try
				{
					for (Part attachment : attachments(message))
					{
						if (addAttachment(message, attachment, plugins, docClass.getId(), classIndexes))
							invoices++;
					}
					// The message is recorded even when no attachment was accepted, so it is not
					// examined again on the next run.
					seenMails.add(email, uid, invoices);
				}
				catch (Exception e)
				{
					// Rollback undoes this message's documents and its seen mark; the rethrow then
					// ends the whole loop, leaving later messages for the next run.
					transactions.rollback(transaction);
					throw e;
				}
				transactions.commit(transaction);
				log.info("Skrzynka " + email + ": wiadomosc " + uid + ", dodanych faktur " + invoices);
			}
		}
		catch (PlusEFakturaException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			throw new PlusEFakturaException("Blad podczas sprawdzania skrzynki " + email + ": " + e.getMessage());
		}
		finally
		{
			try
			{
				// The nested finally closes the store even if closing the folder throws. Close
				// errors are only logged, so they do not replace an exception already leaving the
				// method.
				try
				{
					if (inbox != null && inbox.isOpen())
						inbox.close(false);
				}
				finally
				{
					if (store != null)
						store.close();
				}
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Prefers the server's UID: POP3 gives a string, and a UIDFolder gives a number. Other folders
	 * fall back to the first Message-ID header and, when there is none, to the message number.
	 */
	private static String uid(Folder folder, Message message) throws Exception
	{
		if (folder instanceof POP3Folder)
			return ((POP3Folder) folder).getUID(message);
		if (folder instanceof UIDFolder)
			return String.valueOf(((UIDFolder) folder).getUID(message));
		String[] ids = message.getHeader("Message-ID");
		return ids == null ? String.valueOf(message.getMessageNumber()) : ids[0];
	}

	/**
	 * Walks the parts depth-first and opens multipart content recursively. A leaf counts as an
	 * attachment when its disposition is attachment or it carries a file name, so named inline
	 * parts count too.
	 */
	private static List<Part> attachments(Part part) throws Exception
	{
		List<Part> found = new ArrayList<Part>();
		if (part.isMimeType("multipart/*"))
		{
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++)
				found.addAll(attachments(multipart.getBodyPart(i)));
		}
		else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || StringUtils.isNotBlank(part.getFileName()))
		{
			found.add(part);
		}
		return found;
	}

	/** Zapisuje zalacznik w archiwum, gdy wszystkie wtyczki go przyjma; true, gdy zapisano. */
	private static boolean addAttachment(Message message, Part attachment, List<PlusEFaktura> plugins, final Long docClassId,
			Set<Long> classIndexes) throws Exception
	{
		// MIME-encoded file names are decoded back to text; a missing or blank name becomes
		// "zalacznik".
		String fileName = StringUtils.defaultIfBlank(MimeUtility.decodeText(StringUtils.defaultString(attachment.getFileName())), "zalacznik");
		// A fresh temporary directory per attachment keeps equal names from colliding. getName
		// drops any directory part of the mail's name, so the file stays inside that directory.
		File folder = Files.createTempDirectory("plusefaktura").toFile();
		final File file = new File(folder, new File(fileName).getName());
		try
		{
			try (InputStream in = attachment.getInputStream())
			{
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			Set<String> indexes = new HashSet<String>();
			for (PlusEFaktura plugin : plugins)
			{
				// Plugins run in configuration order on one shared index set. The first plugin not
				// returning "true" rejects the attachment, and a non-null result from
				// setMoreIndexesForFile replaces the set.
				if (!"true".equalsIgnoreCase(plugin.analyzeMailContent(message, indexes, file)))
					return false;
				Set<String> more = plugin.setMoreIndexesForFile(message, indexes, file);
				if (more != null)
					indexes = more;
			}
			final Map<Long, Object> values = new HashMap<Long, Object>();
			for (String index : indexes)
			{
				// Splits at the first ';', so "12;FV/1;A" gives id 12 and value "FV/1;A". Entries
				// without ';' are skipped, non-numeric ids are skipped with a warning, and ids
				// outside the class are skipped quietly.
				int separator = index.indexOf(';');
				if (separator < 0)
					continue;
				try
				{
					Long id = Long.valueOf(index.substring(0, separator).trim());
					if (classIndexes.contains(id))
						values.put(id, index.substring(separator + 1));
				}
				catch (NumberFormatException e)
				{
					log.warn("Pominiety indeks " + index);
				}
			}
			// With its default propagation the template joins the per-message transaction opened
			// in checkMailbox, so a failure here rolls back the whole message.
			new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class)).execute(status -> {
				try (InputStream in = new FileInputStream(file))
				{
					DocumentDefinition definition = new DocumentDefinition();
					definition.setDocumentClassId(docClassId);
					definition.setFileName(file.getName());
					definition.setDescription(file.getName());
					definition.setUserName("admin");
					definition.setIndexes(values);
					definition.setInputStream(in);
					return SpringContext.getBean(DocumentService.class).addDocument(definition);
				}
				catch (java.io.IOException e)
				{
					// The callback cannot throw checked exceptions, so I/O failures are wrapped
					// unchecked, which also makes the template roll back.
					throw new java.io.UncheckedIOException(e);
				}
			});
			return true;
		}
		finally
		{
			// The file goes first because a directory is only removed when empty; this runs after
			// a rejection or a failure too.
			file.delete();
			folder.delete();
		}
	}
}
