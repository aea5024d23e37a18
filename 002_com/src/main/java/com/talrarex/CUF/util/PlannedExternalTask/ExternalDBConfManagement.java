/*
 * Scheduled tasks that add, update and delete external database connection configurations stored
 * through ExternalDBConfManager. The add and update tasks take parallel comma-separated strings,
 * split them, and read the i-th item of each list as the fields of one connection. Before use,
 * every '$' in a URL is turned into ';'. Each task runs its work inside a catch-all try block,
 * logs any exception, then logs its run time through CUFTools.plannedTaskDuration. Add skips
 * entries that checkExistence reports, while update and delete act on every record returned for a
 * name.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConfManager;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ExternalDBConfManagement extends AbstractAdvancedTask{
	
	public static Logger log = Logger.getLogger(ExternalDBConfManagement.class);
	
	@AdvancedTask(name = "AddExternalDBConf", description = "AddExternalDBConf_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)	
	public void AddExternalDBConf(@TaskParam(name = "Names", description = "nazwa konfiguracji (moze byc kilka, rozdzielone przecinkiem)") String sNames, 
									   	@TaskParam(name = "URLs", description = "Url polaczenia (moze byc kilka, rozdzielone przecinkiem)") String sURLs,		
										@TaskParam(name = "Drivers", description = "sterownik polaczenia (moze byc kilka, rozdzielone przecinkiem)") String sDrivers,	
										@TaskParam(name = "Logins", description = "uzytkownik z dostepem (moze byc kilka, rozdzielone przecinkiem)") String sLogins,	
										@TaskParam(name = "Passwords", description = "haslo dla podanego uzytkownika (moze byc kilka, rozdzielone przecinkiem)") String sPasswords)
	{	
		// The message names sPasswords but never appends its value, so passwords stay out of the
		// log.
		log.info("************************ AddExternalDBConf(sNames=" + sNames
											+", sURLs=" + sURLs
											+", sDrivers=" + sDrivers
											+", sLogins=" + sLogins
											+", sPasswords) *************************");
		// Millisecond start time, paired with stopTime after the try block so the duration is
		// logged even when an exception was caught.
		long startTime = (new Date()).getTime();
		

		
		try 
		{
			// String.split drops trailing empty items and trims nothing, so "a,b," gives two names
			// and "a, b" keeps the leading space in " b". A blank last value, such as an empty
			// final password, therefore shortens its list and fails the length check below.
			String[] namesTable = sNames.split(",");
			String[] urlsTable = sURLs.split(",");
			String[] driversTable = sDrivers.split(",");
			String[] loginsTable = sLogins.split(",");
			String[] passwordsTable = sPasswords.split(",");

			//sprawdzamy czy wszystkie tablice sa rownej wielkosci
			if(namesTable.length == urlsTable.length &&
			   namesTable.length == driversTable.length &&
			   namesTable.length == loginsTable.length &&
			   namesTable.length == passwordsTable.length )
			{
				// Entries are handled one by one in list order, so entry i pairs namesTable[i]
				// with urlsTable[i], driversTable[i], loginsTable[i] and passwordsTable[i].
				for(int i=0; i<namesTable.length; i++)
				{
					// "[$]" is a character class, so '$' is matched literally instead of as an
					// end-of-input anchor; for example "h$db=1" becomes "h;db=1". A semicolon in a
					// URL must be passed as '$'.
					urlsTable[i] = urlsTable[i].replaceAll("[$]", ";");
					// Only a result of -1 leads to a save. Any other value is treated as an
					// existing configuration and is only logged.
					if(ExternalDBConfManager.checkExistence(namesTable[i], urlsTable[i], driversTable[i], 
														  	loginsTable[i], passwordsTable[i]) == -1)
					{
						ExternalDBConf externalDBConf = new ExternalDBConf();
						externalDBConf.setExternalDBConfName(namesTable[i]);
						externalDBConf.setUrl(urlsTable[i]);
						externalDBConf.setDriver(driversTable[i]);
						externalDBConf.setLogin(loginsTable[i]);
						externalDBConf.setPassword(passwordsTable[i]);
						ExternalDBConfManager.save(externalDBConf);
						log.debug("Konfiguracja polaczenia o nazwie " + namesTable[i] + " dodana");
					}
					else
					{
						// Lists every field except the password, for the same reason as the
						// opening log line.
						log.debug("Konfiguracja polaczenia o parametrach: " + namesTable[i] + ", " +
								urlsTable[i] + ", " +
								driversTable[i] + ", " +
								loginsTable[i] +
								" i podanym hasle juz istnieje ");
					}
				}
			}
			else
			{
				// When the counts differ, nothing is written for any entry, not even the ones that
				// line up.
				log.warn("Niepoprawnie zdefiniowane parametry zadania zaplanowanego. "
						+ "Sprawdz ilosc poszczegolnych parametrow rozdzielonych przecinkami");
			}
		} 
		catch (Exception e) 
		{
			// An exception ends the loop early. Entries saved before it are not undone here, and
			// later entries are not tried.
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego AddExternalDBConf: " + 
				CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	
	@AdvancedTask(name = "UpdateExternalDBConf", description = "UpdateExternalDBConf_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)	
	public void UpdateExternalDBConf(@TaskParam(name = "Names", description = "nazwa konfiguracji (moze byc kilka, rozdzielone przecinkiem)") String sNames, 
									   	@TaskParam(name = "URLs", description = "Url polaczenia (moze byc kilka, rozdzielone przecinkiem)") String sURLs,		
										@TaskParam(name = "Drivers", description = "sterownik polaczenia (moze byc kilka, rozdzielone przecinkiem)") String sDrivers,	
										@TaskParam(name = "Logins", description = "uzytkownik z dostepem (moze byc kilka, rozdzielone przecinkiem)") String sLogins,	
										@TaskParam(name = "Passwords", description = "haslo dla podanego uzytkownika (moze byc kilka, rozdzielone przecinkiem)") String sPasswords)
	{	
		log.info("************************ UpdateExternalDBConf(sNames=" + sNames
											+", sURLs=" + sURLs
											+", sDrivers=" + sDrivers
											+", sLogins=" + sLogins
											+", sPasswords) *************************");
		long startTime = (new Date()).getTime();
		
		// Reused for each name and replaced on every pass through the loop.
		List<ExternalDBConf> conParamsList = null;

		
		try 
		{
			String[] namesTable = sNames.split(",");
			String[] urlsTable = sURLs.split(",");
			String[] driversTable = sDrivers.split(",");
			String[] loginsTable = sLogins.split(",");
			String[] passwordsTable = sPasswords.split(",");

			//sprawdzamy czy wszystkie tablice sa rownej wielkosci
			if(namesTable.length == urlsTable.length &&
			   namesTable.length == driversTable.length &&
			   namesTable.length == loginsTable.length &&
			   namesTable.length == passwordsTable.length )
			{
				for(int i=0; i<namesTable.length; i++)
				{
					urlsTable[i] = urlsTable[i].replaceAll("[$]", ";");
					// Every record stored under this name receives the same new URL, driver, login
					// and password. The name itself is left unchanged, so update cannot rename a
					// configuration. A null or empty result is logged as missing.
					conParamsList = ExternalDBConfManager.getExternalDBConfForName(namesTable[i]);
					if(conParamsList != null && conParamsList.size() > 0)
					{
						for(int j=0; j<conParamsList.size(); j++)
						{
							conParamsList.get(j).setUrl(urlsTable[i]);
							conParamsList.get(j).setDriver(driversTable[i]);
							conParamsList.get(j).setLogin(loginsTable[i]);
							conParamsList.get(j).setPassword(passwordsTable[i]);
							// Each matching record is written back separately, so a failure
							// partway leaves earlier records already updated.
							ExternalDBConfManager.update(conParamsList.get(j));
						}
						log.debug("Konfiguracja polaczenia o nazwie " + namesTable[i] + " zostala zaktualizowana");
					}
					else
					{
						log.debug("Konfiguracja polaczenia o nazwie " + namesTable[i] + " nie istnieje ");
					}
				}
			}
			else
			{
				log.warn("Niepoprawnie zdefiniowane parametry zadania zaplanowanego. "
						+ "Sprawdz ilosc poszczegolnych parametrow rozdzielonych przecinkami");
			}
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego UpdateExternalDBConf: " + 
				CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	
	@AdvancedTask(name = "DeleteExternalDBConf", description = "DeleteExternalDBConf_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)	
	public void DeleteExternalDBConf(@TaskParam(name = "Names", description = "nazwa konfiguracji (moze byc kilka, rozdzielone przecinkiem)") String sNames) 
	{	
		log.info("************************ DeleteExternalDBConf(sNames=" + sNames +") *************************");
		long startTime = (new Date()).getTime();
		
		List<ExternalDBConf> conParamsList = null;

		
		try 
		{
			// Only names are given, so there is no count check. An empty or unmatched name simply
			// logs a warning.
			String[] namesTable = sNames.split(",");
			
			for(int i=0; i<namesTable.length; i++)
			{
				conParamsList = ExternalDBConfManager.getExternalDBConfForName(namesTable[i]);
				if(conParamsList != null && conParamsList.size() > 0)
				{
					for(int j=0; j<conParamsList.size(); j++)
					{
						// Deletes every record carrying this name, not just the first one.
						ExternalDBConfManager.delete(conParamsList.get(j));
					}
					log.info("Konfiguracja polaczenia o nazwie " + namesTable[i] + " usunieta");
				}
				else
				{
					log.warn("Konfiguracja polaczenia o nazwie " + namesTable[i] + " nie istnieje ");
				}

			}
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(),e);
		}
		
		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego DeleteExternalDBConf: " + 
				CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	
	
	
	@AdvancedTask(name = "DeleteAllExternalDBConf", description = "DeleteAllExternalDBConf_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)	
	public void DeleteAllExternalDBConf() 
	{	
		log.info("************************ DeleteAllExternalDBConf() *************************");
		long startTime = (new Date()).getTime();
		
		// Unlike the static calls in the other tasks, deleteAll is called on an instance.
		ExternalDBConfManager manager = new ExternalDBConfManager();
	
		try
		{
			manager.deleteAll();
			log.info("Wszystkie konfiguracje polaczen z zewnetrzna baza danych usuniete");
		}
		catch (Exception e)
		{
			// Here the error message also goes to taskLog, which is not declared in this class, as
			// well as to the class logger.
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}

		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego DeleteAllExternalDBConf: " + 
				CUFTools.plannedTaskDuration(stopTime - startTime));
	}
}
