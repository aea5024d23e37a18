package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.dataFileSync.ListConf;
import com.talrarex.CUF.database.dataFileSync.ListConfManager;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;

/** Task klasy DataFileSync opisujacy zadanie zaplanowane synchronizacji list danych
 * 
 *
 */
public class DataFileSync extends AbstractAdvancedTask{

	
	/**
	 * Shared by every instance; all log output from the scheduled task goes here as well as to
	 * taskLog.
	 */
	public static Logger log = Logger.getLogger(DataFileSync.class);
	
	
	/**
	 * Decides whether the private Sync closes the connection in its finally block. Wrappers that
	 * open a connection with DBManagement.ConnectToDB set it to false so that connection is
	 * closed. Overloads that take a caller's Connection leave it true, so the caller's connection
	 * stays open. The private Sync resets it to true after every run.
	 */
	private boolean hasOwnConnection = true;
	
	/**
	 * Set by the private Sync when its last run ended with an error.
	 */
	private boolean lastSyncFailed = false;
	
	/** Metoda synchronizujaca import danych z zewnetrznego pliku do rekordow tabeli wewnetrznej bazy
	 * 
	 * @param sGetDataConfName - nazwa zdefiniowanej listy importu danych
	 * @param sFilePath - sciezka do pliku z danymi
	 * @param sSeparator - separator kolumnowy dla plikow csv i txt
	 * @param checkLastModification - TRUE jezeli sprawdzac, czy plik zostal zmodyfikowany od ostatniej synchronizacji. Jezeli nie jezeli nie to synchronizacja nie wykona sie
	 * @throws Exception - wyjatki
	 */
	public void Sync(
			@TaskParam(name="GetDataConfName", description="Nazwa konfiguracji synchronizacji")
			String sGetDataConfName,
			@TaskParam(name="FilePath", description="Sciezka do pliku z danymi")
			String sFilePath,
			@TaskParam(name="Separator", description="Separator kolumnowy dla plikow csv i txt")
			String sSeparator,
			@TaskParam(name="CheckLastModification", description="TRUE jeżeli sprawdzać, czy plik został zmodyfikowany od ostatniej synchronizacji. Jeżeli nie jeżeli nie to synchronizacja nie wykona się")
			boolean checkLastModification) throws Exception {
		// Clearing the flag here is repeated by the overload this delegates to. The result is that
		// the connection opened further down the chain is closed after the run.
		hasOwnConnection=false;
		// Defaults used here: header row skipped, UTF-8, no Data Chooser name and no process
		// variables.
		Sync(sGetDataConfName,sFilePath,sSeparator,checkLastModification,true,"UTF-8","","");
	}
	/** Metoda synchronizujaca import danych z zewnetrznego pliku do rekordow tabeli wewnetrznej bazy
	 * 
	 * @param sGetDataConfName - nazwa zdefiniowanej listy importu danych
	 * @param sFilePath - sciezka do pliku z danymi
	 * @param sSeparator - separator kolumnowy dla plikow csv i txt
	 * @param checkLastModification - TRUE jezeli sprawdzac, czy plik zostal zmodyfikowany od ostatniej synchronizacji. Jezeli nie jezeli nie to synchronizacja nie wykona sie
	 * @param bHeader TRUE jezeli mam pominac pierwszy wiersz wczytujac plik csv
	 * @param sCoding Kodowanie znatkow np. UTF-8
	 * @throws Exception - wyjatki
	 */
	public void Sync(
			@TaskParam(name="GetDataConfName", description="Nazwa konfiguracji synchronizacji")
			String sGetDataConfName,
			@TaskParam(name="FilePath", description="Sciezka do pliku z danymi")
			String sFilePath,
			@TaskParam(name="Separator", description="Separator kolumnowy dla plikow csv i txt")
			String sSeparator,
			@TaskParam(name="CheckLastModification", description="TRUE jeżeli sprawdzać, czy plik został zmodyfikowany od ostatniej synchronizacji. Jeżeli nie jeżeli nie to synchronizacja nie wykona się")
			boolean checkLastModification,
			@TaskParam(name="Header", description="TRUE jeżeli mam pominąć pierwszy wiersz wczytując plik csv")
			boolean bHeader,
			@TaskParam(name="Coding", description="Kodowanie znatków np. UTF-8")
			String sCoding) throws Exception {
		hasOwnConnection=false;
		Sync(sGetDataConfName,sFilePath,sSeparator,checkLastModification,
				bHeader,sCoding,"","");
	}
	/** Metoda synchronizujaca import danych z zewnetrznego pliku do rekordow tabeli wewnetrznej bazy
	 * 
	 * @param sGetDataConfName - nazwa zdefiniowanej listy importu danych
	 * @param sFilePath - sciezka do pliku z danymi
	 * @param sSeparator - separator kolumnowy dla plikow csv i txt
	 * @param checkLastModification - TRUE jezeli sprawdzac, czy plik zostal zmodyfikowany od ostatniej synchronizacji. Jezeli nie jezeli nie to synchronizacja nie wykona sie
	 * @param bHeader TRUE jezeli mam pominac pierwszy wiersz wczytujac plik csv
	 * @param sCoding Kodowanie znatkow np. UTF-8
	 * @param sQueryDCName Nazwa zapytania dla ExecuteQueryDataChooser, jezeli jest podana, tworzona
	 * jest definicja Data Choosera i wpis zapytania w wewnetrznej bazie danych (nalezy sie upewnic, czy taka nazwa juz nie istnieje)
	 * @param sProcessVariables identyfikatory zmiennych na formularzu, ktore maja zostac zamapowane
	 * wartosciami z Data Choosera po wybraniu rekordu. 
	 * @throws Exception - wyjatki
	 */
	public void Sync(
			@TaskParam(name="GetDataConfName", description="Nazwa konfiguracji synchronizacji")
			String sGetDataConfName,
			@TaskParam(name="FilePath", description="Sciezka do pliku z danymi")
			String sFilePath,
			@TaskParam(name="Separator", description="Separator kolumnowy dla plikow csv i txt")
			String sSeparator,
			@TaskParam(name="CheckLastModification", description="TRUE jeżeli sprawdzać, czy plik został zmodyfikowany od ostatniej synchronizacji. Jeżeli nie jeżeli nie to synchronizacja nie wykona się")
			boolean checkLastModification,
			@TaskParam(name="Header", description="TRUE jeżeli mam pominąć pierwszy wiersz wczytując plik csv")
			boolean bHeader,
			@TaskParam(name="Coding", description="Kodowanie znatków np. UTF-8")
			String sCoding,
			@TaskParam(name="QueryDcName", description="Nazwa zapytania dla ExecuteQueryDataChooser, jeżeli jest podana, tworzona " +
					"jest definicja Data Choosera i wpis zapytania w wewnętrznej bazie danych (należy się upewnić, czy taka nazwa już nie istnieje)")
			String sQueryDCName,
			@TaskParam(name="ProcessVariables", description="identyfikatory zmiennych na formularzu, które mają zostać zamapowane " +
					"wartościami z Data Choosera po wybraniu rekordu.")
			String sProcessVariables) throws Exception {
		hasOwnConnection=false;
		// The connection is opened here, and the cleared flag makes the private Sync close it.
		Sync(sGetDataConfName,sFilePath,sSeparator,checkLastModification,
				bHeader,sCoding,sQueryDCName,sProcessVariables,DBManagement.ConnectToDB());
	}
	/** Metoda synchronizujaca import danych z zewnetrznego pliku do rekordow tabeli wewnetrznej bazy
	 * 
	 * @param sGetDataConfName - nazwa zdefiniowanej listy importu danych
	 * @param sFilePath - sciezka do pliku z danymi
	 * @param sSeparator - separator kolumnowy dla plikow csv i txt
	 * @param checkLastModification - TRUE jezeli sprawdzac, czy plik zostal zmodyfikowany od ostatniej synchronizacji. Jezeli nie jezeli nie to synchronizacja nie wykona sie
	 * @param bHeader TRUE jezeli mam pominac pierwszy wiersz wczytujac plik csv
	 * @param sCoding Kodowanie znatkow np. UTF-8
	 * @param sQueryDCName Nazwa zapytania dla ExecuteQueryDataChooser, jezeli jest podana, tworzona
	 * jest definicja Data Choosera i wpis zapytania w wewnetrznej bazie danych (nalezy sie upewnic, czy taka nazwa juz nie istnieje)
	 * @param sProcessVariables identyfikatory zmiennych na formularzu, ktore maja zostac zamapowane
	 * wartosciami z Data Choosera po wybraniu rekordu.
	 * @param sheetName Nazwa arkusza Excel
	 * @throws Exception - wyjatki
	 */
	public void Sync(
			@TaskParam(name="GetDataConfName", description="Nazwa konfiguracji synchronizacji")
			String sGetDataConfName,
			@TaskParam(name="FilePath", description="Sciezka do pliku z danymi")
			String sFilePath,
			@TaskParam(name="Separator", description="Separator kolumnowy dla plikow csv i txt")
			String sSeparator,
			@TaskParam(name="CheckLastModification", description="TRUE jeżeli sprawdzać, czy plik został zmodyfikowany od ostatniej synchronizacji. Jeżeli nie jeżeli nie to synchronizacja nie wykona się")
			boolean checkLastModification,
			@TaskParam(name="Header", description="TRUE jeżeli mam pominąć pierwszy wiersz wczytując plik csv")
			boolean bHeader,
			@TaskParam(name="Coding", description="Kodowanie znatków np. UTF-8")
			String sCoding,
			@TaskParam(name="QueryDcName", description="Nazwa zapytania dla ExecuteQueryDataChooser, jeżeli jest podana, tworzona " +
					"jest definicja Data Choosera i wpis zapytania w wewnętrznej bazie danych (należy się upewnić, czy taka nazwa już nie istnieje)")
			String sQueryDCName,
			@TaskParam(name="ProcessVariables", description="identyfikatory zmiennych na formularzu, które mają zostać zamapowane " +
					"wartościami z Data Choosera po wybraniu rekordu.")
			String sProcessVariables,
			@TaskParam(name="SheetName", description="Nazwa arkusza Excel")
			String sheetName) throws Exception {
		hasOwnConnection=false;
		// Same as the overload above, but with an explicit Excel sheet name.
		Sync(sGetDataConfName,sFilePath,sSeparator,checkLastModification,
				bHeader,sCoding,sQueryDCName,sProcessVariables,DBManagement.ConnectToDB(),sheetName);
	}
	/** Metoda synchronizujaca import danych z zewnetrznego pliku do rekordow tabeli wewnetrznej bazy
	 * 
	 * @param sGetDataConfName - nazwa zdefiniowanej listy importu danych
	 * @param sFilePath - sciezka do pliku z danymi
	 * @param sSeparator - separator kolumnowy dla plikow csv i txt
	 * @param checkLastModification - TRUE jezeli sprawdzac, czy plik zostal zmodyfikowany od ostatniej synchronizacji. Jezeli nie jezeli nie to synchronizacja nie wykona sie
	 * @param bHeader TRUE jezeli mam pominac pierwszy wiersz wczytujac plik csv
	 * @param sCoding Kodowanie znatkow np. UTF-8
	 * @param sQueryDCName Nazwa zapytania dla ExecuteQueryDataChooser, jezeli jest podana, tworzona
	 * jest definicja Data Choosera i wpis zapytania w wewnetrznej bazie danych (nalezy sie upewnic, czy taka nazwa juz nie istnieje)
	 * @param sProcessVariables identyfikatory zmiennych na formularzu, ktore maja zostac zamapowane
	 * wartosciami z Data Choosera po wybraniu rekordu.
	 * @param con Obiekt Connection
	 * @throws Exception - wyjatki
	 */
	public void Sync(
			@TaskParam(name="GetDataConfName", description="Nazwa konfiguracji synchronizacji")
			String sGetDataConfName,
			@TaskParam(name="FilePath", description="Sciezka do pliku z danymi")
			String sFilePath,
			@TaskParam(name="Separator", description="Separator kolumnowy dla plikow csv i txt")
			String sSeparator,
			@TaskParam(name="CheckLastModification", description="TRUE jeżeli sprawdzać, czy plik został zmodyfikowany od ostatniej synchronizacji. Jeżeli nie jeżeli nie to synchronizacja nie wykona się")
			boolean checkLastModification,
			@TaskParam(name="Header", description="TRUE jeżeli mam pominąć pierwszy wiersz wczytując plik csv")
			boolean bHeader,
			@TaskParam(name="Coding", description="Kodowanie znatków np. UTF-8")
			String sCoding,
			@TaskParam(name="QueryDcName", description="Nazwa zapytania dla ExecuteQueryDataChooser, jeżeli jest podana, tworzona " +
					"jest definicja Data Choosera i wpis zapytania w wewnętrznej bazie danych (należy się upewnić, czy taka nazwa już nie istnieje)")
			String sQueryDCName,
			@TaskParam(name="ProcessVariables", description="identyfikatory zmiennych na formularzu, które mają zostać zamapowane " +
					"wartościami z Data Choosera po wybraniu rekordu.")
			String sProcessVariables,
			@TaskParam(name="Connection", description="Obiekt Connection")
			Connection con) throws Exception {
		// A null sheet name makes getDataFromXls read the first sheet.
		Sync(sGetDataConfName,sFilePath,sSeparator,checkLastModification,
				bHeader,sCoding,sQueryDCName,sProcessVariables,con,null);
	}
	/** Metoda synchronizujaca import danych z zewnetrznego pliku do rekordow tabeli wewnetrznej bazy
	 * 
	 * @param sGetDataConfName - nazwa zdefiniowanej listy importu danych
	 * @param sFilePath - sciezka do pliku z danymi
	 * @param sSeparator - separator kolumnowy dla plikow csv i txt
	 * @param checkLastModification - TRUE jezeli sprawdzac, czy plik zostal zmodyfikowany od ostatniej synchronizacji. Jezeli nie jezeli nie to synchronizacja nie wykona sie
	 * @param bHeader TRUE jezeli mam pominac pierwszy wiersz wczytujac plik csv
	 * @param sCoding Kodowanie znatkow np. UTF-8
	 * @param sQueryDCName Nazwa zapytania dla ExecuteQueryDataChooser, jezeli jest podana, tworzona
	 * jest definicja Data Choosera i wpis zapytania w wewnetrznej bazie danych (nalezy sie upewnic, czy taka nazwa juz nie istnieje)
	 * @param sProcessVariables identyfikatory zmiennych na formularzu, ktore maja zostac zamapowane
	 * wartosciami z Data Choosera po wybraniu rekordu.
	 * @param con Obiekt Connection
	 * @param sheetName Nazwa arkusza Excel
	 * @throws Exception - wyjatki
	 */
	public void Sync(
			@TaskParam(name="GetDataConfName", description="Nazwa konfiguracji synchronizacji")
			String sGetDataConfName,
			@TaskParam(name="FilePath", description="Sciezka do pliku z danymi")
			String sFilePath,
			@TaskParam(name="Separator", description="Separator kolumnowy dla plikow csv i txt")
			String sSeparator,
			@TaskParam(name="CheckLastModification", description="TRUE jeżeli sprawdzać, czy plik został zmodyfikowany od ostatniej synchronizacji. Jeżeli nie jeżeli nie to synchronizacja nie wykona się")
			boolean checkLastModification,
			@TaskParam(name="Header", description="TRUE jeżeli mam pominąć pierwszy wiersz wczytując plik csv")
			boolean bHeader,
			@TaskParam(name="Coding", description="Kodowanie znatków np. UTF-8")
			String sCoding,
			@TaskParam(name="QueryDcName", description="Nazwa zapytania dla ExecuteQueryDataChooser, jeżeli jest podana, tworzona " +
					"jest definicja Data Choosera i wpis zapytania w wewnętrznej bazie danych (należy się upewnić, czy taka nazwa już nie istnieje)")
			String sQueryDCName,
			@TaskParam(name="ProcessVariables", description="identyfikatory zmiennych na formularzu, które mają zostać zamapowane " +
					"wartościami z Data Choosera po wybraniu rekordu.")
			String sProcessVariables,
			@TaskParam(name="Connection", description="Obiekt Connection")
			Connection con,
			@TaskParam(name="SheetName", description="Nazwa arkusza Excel")
			String sheetName) throws Exception {
		// With the check on, the import runs only when the file's modification time is later than
		// the one stored in the list configuration. A configuration with no stored time always
		// runs.
		if (checkLastModification)
		{
			try
			{
				
				// The path is normalized the same way the private Sync does, so the existence
				// check and the import look at the same file.
				String path = CUFTools.convertBackslashesToSlashes(sFilePath);
				File file = new File(path);
				if (file == null || (!file.exists())) {
					throw new CUFException("Plik z danymi nie istnieje w lokalizacji "+ sFilePath);
				}
				
				ListConf oList = ListConfManager.getListConfByName(sGetDataConfName);
				if (oList == null) {
					throw new CUFException("Konfiguracja aktualizowanej listy o nazwie "+sGetDataConfName+" nie istnieje");
				}

				Long lastModification = oList.getLastModification();
				log.debug("Data ostatniej modyfikacji pliku z danymi: "+new Date(file.lastModified()));
				if (lastModification == null)
					log.debug("Plik nie był jeszcze synchronizowany");
				else
					log.debug("Data ostatniej synchronizacji pliku: "+new Date(lastModification));
				// Equal times count as unmodified. For example, stored 1000 and file 1000 means
				// the import is skipped, while file 1001 means it runs.
				if (!(lastModification == null) && file.lastModified() <= lastModification)
				{
					log.info("Synchronizacja nie została wykonana, ponieważ plik z danymi nie został zmodyfikowany");
				}
				else
				{
					// The new modification time is stored only after an import that did not fail,
					// so a file whose import failed is read again on the next run with the check on.
					long fileModification = file.lastModified();
					Sync(sGetDataConfName,sFilePath,sSeparator,
							bHeader,sCoding,sQueryDCName,sProcessVariables,con,sheetName);
					if (!lastSyncFailed) {
						oList.setLastModification(fileModification);
						ListConfManager.update(oList);
					}
				}
				
			}
			catch (CUFException e) {
				// A missing file or missing configuration is rethrown to the scheduler, unlike
				// errors inside the import itself.
				log.warn(e.getMessage());
				throw e;
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
				throw e;
			}
			finally {
				// When the private Sync did not run, a connection opened by a wrapper is closed here.
				if (!hasOwnConnection && con != null && !con.isClosed())
					con.close();
				hasOwnConnection = true;
			}
		}
		else
		{
			// Without the check, the stored modification time is neither read nor updated.
			Sync(sGetDataConfName,sFilePath,sSeparator,
					bHeader,sCoding,sQueryDCName,sProcessVariables,con,sheetName);
		}
	}
	
	/** Metoda synchronizujaca import danych z zewnetrznego pliku do rekordow tabeli wewnetrznej bazy
	 * 
	 * @param sGetDataConfName - nazwa zdefiniowanej listy importu danych
	 * @param sFilePath - sciezka do pliku z danymi
	 * @param sSeparator - separator kolumnowy dla plikow csv i txt
	 * @throws Exception - wyjatki
	 */
	@AdvancedTask(
			name = "DataFileSync",
			description = "DataFileSync_desc",
			cancelable = false,
			translator=AdvancedTask.Translator.I18N
	)
	public void Sync(
			@TaskParam(name="GetDataConfName", description="Nazwa konfiguracji synchronizacji")
			String sGetDataConfName,
			@TaskParam(name="FilePath", description="Sciezka do pliku z danymi")
			String sFilePath,
			@TaskParam(name="Separator", description="Separator kolumnowy dla plikow csv i txt")
			String sSeparator) throws Exception {
		// This is the entry point registered with the scheduler through @AdvancedTask. It skips a
		// header row, reads UTF-8, and checks no modification time.
		hasOwnConnection=false;
		Sync(sGetDataConfName,sFilePath,sSeparator,true,"UTF-8");
	}
	
	
	/** Metoda synchronizujaca import danych z zewnetrznego pliku do rekordow tabeli wewnetrznej bazy
	 * 
	 * @param sGetDataConfName - nazwa zdefiniowanej listy importu danych
	 * @param sFilePath - sciezka do pliku z danymi
	 * @param sSeparator - separator kolumnowy dla plikow csv i txt
	 * @param bHeader TRUE jezeli mam pominac pierwszy wiersz wczytujac plik csv
	 * @param sCoding Kodowanie znatkow np. UTF-8
	 * @throws Exception - wyjatki
	 */
	public void Sync(
			@TaskParam(name="GetDataConfName", description="Nazwa konfiguracji synchronizacji")
			String sGetDataConfName,
			@TaskParam(name="FilePath", description="Sciezka do pliku z danymi")
			String sFilePath,
			@TaskParam(name="Separator", description="Separator kolumnowy dla plikow csv i txt")
			String sSeparator,
			@TaskParam(name="Header", description="TRUE jeżeli mam pominąć pierwszy wiersz wczytując plik csv")
			boolean bHeader,
			@TaskParam(name="Coding", description="Kodowanie znatków np. UTF-8")
			String sCoding) throws Exception
	{
		hasOwnConnection=false;
		// A null sheet name means the first sheet of an xls file is read.
		Sync(sGetDataConfName,sFilePath,sSeparator,bHeader,sCoding,"","",DBManagement.ConnectToDB(),null);
	}
			
	
	/** Metoda synchronizujaca import danych z zewnetrznego pliku do rekordow tabeli wewnetrznej bazy
	 * 
	 * @param sGetDataConfName - nazwa zdefiniowanej listy importu danych
	 * @param sFilePath - sciezka do pliku z danymi
	 * @param sSeparator - separator kolumnowy dla plikow csv i txt
	 * @param bHeader TRUE jezeli mam pominac pierwszy wiersz wczytujac plik csv
	 * @param sCoding Kodowanie znatkow np. UTF-8
	 * @param sQueryDCName Nazwa zapytania dla ExecuteQueryDataChooser, jezeli jest podana, tworzona
	 * jest definicja Data Choosera i wpis zapytania w wewnetrznej bazie danych (nalezy sie upewnic, czy taka nazwa juz nie istnieje)
	 * @param sProcessVariables identyfikatory zmiennych na formularzu, ktore maja zostac zamapowane
	 * wartosciami z Data Choosera po wybraniu rekordu.
	 * @param con Obiekt Connection
	 * @param sheetName Nazwa arkusza Excel
	 * @throws Exception - wyjatki
	 */
	private void Sync(
		String sGetDataConfName,String sFilePath,String sSeparator,
		boolean bHeader,String sCoding,String sQueryDCName,String sProcessVariables,
		Connection con, String sheetName) throws Exception {
		// Common worker for all overloads. It reads the file into rows, creates the table or adds
		// missing columns, then inserts or updates rows by the configured criteria. Next it
		// deletes rows of this configuration not seen in this run, and it can also register a Data
		// Chooser query. Errors are logged to taskLog and log but not rethrown.
		log.info("************ Sync(sGetDataConfName="+sGetDataConfName+"sFilePath="+
				sFilePath+", sSeparator="+sSeparator+
				", bHeader="+String.valueOf(bHeader)+", sCoding="+sCoding+", sQueryDCName="+
				sQueryDCName+", sProcessVariables="+sProcessVariables+") ************");
		
		long startTime = new Date().getTime();
		long stopTime = startTime;
		lastSyncFailed = false;
		String sExt = "";
		Connection internalCon = null;
		Statement statement = null;
		String dbName = null;
		// Rows are pruned only when the table already existed. A freshly created table holds only
		// this run's rows.
		boolean deleteNeeded = true; /* Flaga informujaca o tym, czy znaleziono istniejaca wczesniej tabele */
		ArrayList<HashMap<String,String>> inputData = null;		/**Wczytyane dane na podstawie pliku wejciowego */
		try
		{
			sFilePath = CUFTools.convertBackslashesToSlashes(sFilePath);
			//sprawdzenie czy istnieje plik oraz konfiguracja aktualizowanej listy danych
			File file = new File(sFilePath);
			if (file == null || (!file.exists())) {
				throw new CUFException("Plik z danymi nie istnieje w lokalizacji "+ sFilePath);
			}
			
			ListConf oList = ListConfManager.getListConfByName(sGetDataConfName);
			if (oList == null) {
				throw new CUFException("Konfiguracja aktualizowanej listy o nazwie "+sGetDataConfName+" nie istnieje");
			}
			
			String sFileName = file.getName();
			int dotPos = sFileName.lastIndexOf(".");
			// Everything after the last dot is taken as the extension. A name with no dot yields
			// the whole name, which then fails the extension check below.
			sExt = sFileName.substring(dotPos+1,sFileName.length());
			
			// The word "semicolon" is accepted as a separator name and mapped to ";".
			if(sSeparator!=null && sSeparator.equalsIgnoreCase("semicolon"))
				sSeparator=";";

			// The choice depends only on the file extension, compared without regard to case.
			if (sExt.equalsIgnoreCase("xls")){
				log.info("Pobieranie danych z arkusza Excel xls");
				inputData = getDataFromXls(file, oList, sheetName);

			} else if (sExt.equalsIgnoreCase("csv")) {
				log.info("Pobieranie danych z arkusza csv");
				inputData = getDataFromTxt(file, oList, sSeparator,bHeader,sCoding);

			} else if (sExt.equalsIgnoreCase("txt")) {
				log.info("Pobieranie danych z pliku tekstowego");
				// Plain text files always skip their first line and always read as UTF-8, whatever
				// Header and Coding say.
				inputData = getDataFromTxt(file, oList, sSeparator,true,null);

			} else {
				throw new CUFException("Rozszerzenie "+sExt+" pliku z danymi nie jest akceptowane");
			}
			
			//Sprawdzenie czy inputData zawiera jakies dane - jesli nie, wyjscie z funkcji
			if (inputData == null || inputData.size() == 0){
				throw new CUFException("Plik z danymi z lokalizacji "+sFilePath+" jest pusty lub nie uzyskano z niego danych");
			}

			//POLACZENIE Z WEWNETRZNA BAZA DANYCH
			dbName = HibernateUtil.getDatabaseVendor().name();		//Nazwa wewnetrznej bazy PostgreSQL PL MSSQL
			log.info("Nazwa wewnetrznej bazy danych: "+dbName);
			String sTableName = oList.getTableName();				/**Nazwa tabeli w bazie danych */
			String[] columnNames = oList.getColumnsTab();			/**Tablca z nazwami kolumn */
			String[] columnsTypes = oList.getColumnsTypesTab();		/**Tablca z typami kolumn */
			// The criteria string lists column names separated by ";". Together these columns
			// identify a row, and they form the WHERE clause of the UPDATE in addResults.
			String sCriteria = oList.getCriteria();					/**Kryteria jednoznacznego identyfikowania rekordu (teoretycznie odpowiada kluczowi primary z MSSQL */
			internalCon = con;
			if (internalCon != null){
				//Przygotowanie i wykonanie zapytania CREATE TABLE i CREATE SEQUENCE
				DatabaseMetaData databaseMetaData = internalCon.getMetaData();
				// The isolation level is lowered only when the driver supports READ_UNCOMMITTED
				// and the connection is not already at that level.
				if (databaseMetaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED) &&
					con.getTransactionIsolation() !=Connection.TRANSACTION_READ_UNCOMMITTED) {
					con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				}
				// The table is looked up by its exact name. Databases that store unquoted names in
				// another case may not find it here, and the code then goes on to CREATE TABLE.
				ResultSet tables = databaseMetaData.getTables(null, null, sTableName, null);
				boolean tableExists = tables.next();
				tables.close();
				statement = null;				
				if (tableExists) {
					//tabela istnieje
					
					// Sprawdzenie czy w tabeli znajduja sie wszystkie kolumny podane w tabeli nazw kolumn
					log.info("Tabela "+sTableName+" istnieje w bazie danych ");
					log.info("Sprawdzanie zgodnosci ilosci kolumn");
					deleteNeeded = true;
					statement = internalCon.createStatement();
					// This query is run only to read the column names from the result metadata.
					ResultSet allFromTable = statement.executeQuery("SELECT * FROM "+sTableName);
					ResultSetMetaData checkColumnsData = allFromTable.getMetaData();
					boolean columnExists = false;								/**Flaga zwracajca informacje, czy kolumna znajduje sie juz w tabeli */
					int k;														/**Iterator petli for wewnatrz petli for */
					for (int l = 0; l<columnNames.length; l++) {				//Sprawdzanie po kolei nazw kolumn podanych w tablicy z kolumnami
						columnExists = false;
						// JDBC metadata columns are numbered from 1, hence the bounds 1 to
						// getColumnCount().
						for (k = 1; k<checkColumnsData.getColumnCount()+1; k++) {	//Sprawdzanie po kolei kolumnn w aktualnej tabeli
							// Column names are compared without regard to case, because the
							// database may report them in a different case from the configuration.
							if (checkColumnsData.getColumnName(k).equalsIgnoreCase(columnNames[l])){
								columnExists = true;
								break;
							}
						}
						if (!columnExists) {
							//Trzeba dodac kolumne
							String thisColumnType = "";
							// On SQL Server, configured types are mapped to native types. Anything
							// unrecognised becomes varchar(1024). On other databases the
							// configured type string is used as given.
							if (dbName.equalsIgnoreCase("MicrosoftSQLServer")) {
								if (columnsTypes[l].equals("integer") || columnsTypes[l].equals("int")) {
									thisColumnType = "int";
								} else if (columnsTypes[l].equals("float") || columnsTypes[l].equals("double")) {
									thisColumnType = "float";
								} else if (columnsTypes[l].equals("timestamp")) {
									thisColumnType = "datetime";
								} else {
									thisColumnType = "varchar(1024)";
								}
							} else {
								thisColumnType = columnsTypes[l];
							}
							log.info("Dodawanie nowej kolumny "+columnNames[l]+" typu "+thisColumnType+" do tabeli "+sTableName);
							String createColumnQuery = "ALTER TABLE "+sTableName+" ADD COLUMN "+columnNames[l]+
										" "+thisColumnType;
							statement.addBatch(createColumnQuery);
							log.info("Query: "+createColumnQuery);
							
						}
					}
					// All ALTER TABLE statements for missing columns run together. When every
					// column already exists, the batch is empty.
					statement.executeBatch();
				} else {
					//tabela nie istnieje, nalezy ja utowrzyc
					log.info("Tabela "+sTableName+" nie istnieje w bazie danych ");
					log.info("Tworzenie tabeli "+sTableName);
					// Pruning is skipped for a new table.
					deleteNeeded = false;
					try {
						statement = internalCon.createStatement();
						String[] batchQueries = null;
						if (dbName.equalsIgnoreCase("MicrosoftSQLServer")) {
							// SQL Server needs only CREATE TABLE, because its id column uses
							// IDENTITY. PostgreSQL needs a sequence created first.
							batchQueries = getCreateTableQueriesMSSQL(sTableName, columnNames, columnsTypes);
						} else {
							batchQueries = getCreateTableQueriesPostgreSQL(sTableName, columnNames, columnsTypes);
						}
						// The batch order matters on PostgreSQL. The sequence must exist before
						// the table whose id default calls nextval on it.
						for (String createQuery : batchQueries) {
							statement.addBatch(createQuery);
							log.info("Query: "+createQuery);
						}
						statement.executeBatch();
					} catch (SQLException sqle) {
						taskLog.error(sqle.getMessage());
						log.error(sqle.getMessage(), sqle);
						throw sqle;
					}
				}
			
				// Uaktualnienie tabeli
				long time = 0;
				// Map keys are lowercased because addResults lowercases the configured column
				// names in place and looks values up by those names.
				inputData = lowerCase(inputData);
				// The returned value is this run's check time written into dateofrecordcheck, or
				// -1 if adding failed.
				time = addResults(internalCon, inputData, columnNames, columnsTypes, sTableName, sCriteria, sGetDataConfName, dbName);
				if (time == -1)
					lastSyncFailed = true;
				if (deleteNeeded) {
					boolean state = false;
					// Deleting happens only after a successful add. Rows from this configuration
					// with an older check time were not in the file, so they are removed.
					if (time != -1) {
						state = deleteResults(internalCon, sTableName, sGetDataConfName, time);
					} else {
						log.warn("Rekordy nie beda usuwane, gdyz wystapil blad w funkcji dodawania rekordow (funkcja addResults)");
					}
					if (state) {
						log.info("Proces usuwania nieaktualnych rekordow zakonczony powodzeniem");
					} else {
						log.warn("Proces usuwania nieaktualnych rekordow zakonczony niepowodzeniem. Mozliwosc wystepowania niepoprawnych danych w tabeli "+sTableName);
					}
				}				
				
				// The Data Chooser query is generated only when a query name is given. The name
				// must not already exist.
				if(!Tools.isNullOrEmpty(sQueryDCName))
				{
					log.info("Generowanie zapytania QueryDataChooser i definicji Data Choosera");
					String comaSql = ", ";
					String orSql = " or ";
					String enter = System.getProperty("line.separator");
					/**Definicja data chooser */
					String dcDef = "";
					/**Definicja zapytania dla dataChoser*/
					String sQuery = "select ";
					String sParameters = "";
					String sCountQuery = "select count(1) ";
					String sExternalDB = "false";
					String sConfName = "";
					String sClassName = "";
					int iNoOfMapping = 1;
					
					// The literal string "NULL", in any case, is treated like a missing value.
					if(sProcessVariables == null || sProcessVariables.equalsIgnoreCase("NULL")) 
						sProcessVariables = "";
					// A limit of -1 keeps trailing empty entries, so "a,,b," gives four mappings.
					String procVarMappingTable[] = sProcessVariables.split(",",-1);
					
					dcDef += "class=com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser" + enter;
					dcDef += "formCriteria=" + enter;
					for (String columnName : columnNames) {
						sQuery += columnName + comaSql;
						sParameters += "DCKEY,";
						String procVarMapping = "";
						// When there are fewer process variables than columns, the extra columns
						// map to an empty variable. For example, with "v1,v2" and three columns,
						// mapping3 is "col3;;col3".
						try { procVarMapping = procVarMappingTable[iNoOfMapping - 1]; }
						catch (Exception e) { 
							taskLog.error(e.getMessage());
							procVarMapping = ""; 
						}
						// Each mapping line has the form mappingN=column;processVariable;column,
						// with N starting at 1.
						dcDef += "mapping"+iNoOfMapping+"="+columnName+";"+procVarMapping+";"+columnName+enter;
						iNoOfMapping++;
					}
					dcDef += "type=combobox"+enter;
					dcDef += "comboForceSelection=true"+enter;
					dcDef += "NameForQuery="+sQueryDCName;
					log.info("Definicja Data Choosera:"+enter+dcDef);
					
					//usuwamy niepotrzebny przecinek
					if(sQuery.endsWith(comaSql))
						sQuery = sQuery.substring(0, sQuery.length() - comaSql.length());
					if (sParameters.endsWith(","))
						sParameters = sParameters.substring(0, sParameters.length()-1);
					
					sQuery += " from " + sTableName + " where ";
					sCountQuery += " from " + sTableName + " where ";
					for(String columnName : columnNames) {
						// The pattern is built with string concatenation: "+" on SQL Server and
						// "||" elsewhere. Each column gets its own "?" placeholder, all bound to
						// DCKEY.
						if (dbName.equalsIgnoreCase("MicrosoftSQLServer")) {
							String condition = "upper(" + columnName + ")"
											+ " like upper('%' + ? + '%')" + orSql;
							sQuery += condition;
							sCountQuery += condition;
						} else {
							String condition = "upper(" + columnName + ")"
											+ " like upper('%' || ? || '%')" + orSql;
							sQuery += condition;
							sCountQuery += condition;
						}
					}
					
					// The trailing " or " is removed after the loop. With no columns the query
					// would end in " where ".
					if(sQuery.endsWith(orSql))
						sQuery = sQuery.substring(0, sQuery.length() - orSql.length());
					if(sCountQuery.endsWith(orSql))
						sCountQuery = sCountQuery.substring(0, sCountQuery.length() - orSql.length());
					
					log.info("Wygenerowane zapytanie dla QueryDataChooser: "+sQuery);
					log.info("Wygenerowane zapytanie dla ilosci wynikow dla QueryDataChooser: "+sCountQuery);
					// The count query uses the same WHERE clause as the select query, so paging
					// totals match the rows shown.
					QueryDataChooserManagement.AddQueryDataChooser(sQueryDCName, sQuery, sParameters, sCountQuery, sExternalDB, sConfName, sClassName);
				}
			
			} else {
				log.warn("Brak polaczenia z wewnetrzna baza danych");
			}
		}
		catch (CUFException e) {
			lastSyncFailed = true;
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch (Exception e) {
			lastSyncFailed = true;
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		finally {
			try
			{
				if (statement != null)
					statement.close();
				// The connection is closed only when a wrapper in this class opened it.
				if (!hasOwnConnection)
					if (internalCon != null && (!internalCon.isClosed()))
						internalCon.close();
			}
			catch (Exception e) {
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}
			// The flag is reset after every run so a later direct call with a caller's connection
			// does not close it.
			hasOwnConnection = true;
		}
		stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego Sync: " + CUFTools.plannedTaskDuration(stopTime-startTime));
	}
	

	/**
	 * Reads the first sheet.
	 */
	private ArrayList<HashMap<String, String>> getDataFromXls(File file, ListConf oList) throws Exception {
		return getDataFromXls(file,oList,null);
	}
	
	/**
	 * Returns one map per data row, keyed by configured column name. Row 0 of the sheet is the
	 * header that locates each column.
	 */
	private ArrayList<HashMap<String, String>> getDataFromXls(
			File file, ListConf oList, String sSheetName) throws Exception
	{
		log.trace("******************* getDataFromXls() ******************* ");
		ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
		int coulumnCount = oList.getColumnsCount();
		String[] columnNames = oList.getColumnsTab();
		File xls = file;
		Workbook w = null;
		try {
				WorkbookSettings wbs  = new WorkbookSettings();
				// The workbook text is decoded with ISO-8859-2 encoding.
				wbs.setEncoding("ISO-8859-2");
		        w = Workbook.getWorkbook(xls,wbs);
		        Sheet sheet = null;
		        // A null or empty sheet name selects the first sheet. Any other name must match a
		        // sheet exactly, or an exception is thrown.
		        if (Tools.isNullOrEmpty(sSheetName)) {
			        sheet = w.getSheet(0);
		        } else {
		        	sheet = w.getSheet(sSheetName);
		        }
		        if (sheet == null) {
		        	throw new Exception("Arkusz o podanej nazwie nie istnieje.");
		        }
		        HashMap<String, Integer> header = new HashMap<String, Integer>();
		        // Only the first getColumnsCount() header cells are read. A configured column
		        // whose header lies further right is not found.
		        for (int i = 0; i<coulumnCount; i++) {
		        	String cell = sheet.getCell(i,0).getContents();
		        	header.put(cell, i);
		        }
		        for (int i = 1; i<sheet.getRows(); i++)
		        {
		        	try {
		        		HashMap<String, String> singleRow = new HashMap<String, String>();
		        		for (int j = 0; j<coulumnCount; j++) {
		        			// Columns missing from the header are left out of the row map, not
		        			// stored as empty strings.
		        			if (header.containsKey(columnNames[j])) {
			        			String cellContent = sheet.getCell(header.get(columnNames[j]).intValue(), i).getContents();
				        		if (cellContent != null) {
				        			cellContent = cellContent.trim();
				        			singleRow.put(columnNames[j], cellContent);
				        		}	
		        			}
		        		}
		        		// Rows that are blank are still added, as empty or partly filled maps.
		        		results.add(singleRow);
		        	} catch(Exception e){
		        		log.error(e.getMessage(), e);
		        		throw e;
		        	}
		        }
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		} finally {
			if (w != null)
				w.close();
		}
		return results;
	}

	
	/**
	 * Returns one map per line after the optional header. Empty lines are skipped. Read errors are
	 * logged and no rows are returned.
	 */
	private ArrayList<HashMap<String, String>> getDataFromTxt(File file, ListConf oList,
			String sSeparator,boolean header,String sCoding) {
		ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
		BufferedReader in = null;
		String sLine;
		int iLineNr = 0;
		int headerRow = 0;
		int coulumnCount = oList.getColumnsCount();
		String[] columnNames = oList.getColumnsTab();
		try {
			// An empty or missing encoding falls back to UTF-8.
			if (Tools.isNullOrEmpty(sCoding))
				sCoding="UTF-8";
			if (header)
				headerRow = 1;
			
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file),sCoding));
			while ((sLine=in.readLine())!=null) {
				// Round-tripping through UTF-8 leaves valid text unchanged. Only unpaired
				// surrogates are replaced.
				byte[] lineBytes = sLine.getBytes("UTF-8");
				sLine = new String(lineBytes, "UTF-8");
				++iLineNr;
				// With a header, line 1 is skipped. Otherwise every line becomes a row.
				if (iLineNr>headerRow) {
		    		String[] tempTab= null;
		    		tempTab = readLineFromFile(sLine, sSeparator, coulumnCount);
		    		if (tempTab == null)
		    			continue;
					HashMap<String, String> singleRow = new HashMap<String, String>();
	    			// Values are assigned to configured column names by position, so the file's
	    			// column order must match the configuration.
	    			for (int i = 0; i<coulumnCount; i++) {
	    				String cellContent = tempTab[i];
	    				if (cellContent != null) {
	    					cellContent = cellContent.trim();
	    					singleRow.put(columnNames[i], cellContent);
	    				}
					}
					results.add(singleRow);
				}
			}
    	}
    	catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			results.clear();
		}
		finally {
			try {
				if(in!=null)
					in.close();
	    	}catch (Exception e) {
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
	    	}
		}
		return results;
	}
	
	
	/**
     * Funkcja czytajace wiersz z pliku
     * @param sLine - String ze stalo
     * @param sSeparation - String delimiter
     * @param iTokensNr - Ilosc wynikow
     * @return sTab - Tablica ze znalezionymi stringami
     * @throws Exception
     */
    private String[] readLineFromFile(String sLine, String sSeparation, int iTokensNr) throws Exception {   	
   		// The tokenizer is passed along but is not read by getTokens.
   		StringTokenizer t = new StringTokenizer(sLine, sSeparation); 			/**Tokenizator linii */
		String[] sTab = null;
		// A column count of zero or less returns the raw split, without padding.
		if (iTokensNr <= 0)
			sTab = getTokens(sLine,sSeparation);
		else
			sTab = getTokens(sLine, t, iTokensNr, sSeparation);

		return sTab;	   
    }
    
    
    @SuppressWarnings("unused")
	private String[] getTokens(String sLine, StringTokenizer t, int iTokenNr, String sSepartor) throws Exception {
    	// The result always has exactly iTokenNr entries. Missing trailing fields become "" and
    	// extra fields are dropped. For example, "a;b" with 3 columns gives {"a","b",""}, and
    	// "a;b;c;d" gives {"a","b","c"}. An empty line gives null.
    	String[] sTab = new String[iTokenNr];
    	String[] sTabTemp = getTokens(sLine,sSepartor);
    	if(sTabTemp==null) return null;
    	if(sTabTemp.length!=sTab.length){ //doklejamy tyle tokenow ile potrzeba
    		for(int i=0;i<sTabTemp.length;++i){
    			if(i<sTab.length){
    				sTab[i] = sTabTemp[i];
    			}
    		}
    		for(int i=sTabTemp.length; i<iTokenNr; ++i){
    			if(i<sTab.length){
    				sTab[i] = "";
    			}
    		}
    		return sTab;
    	}else return sTabTemp;
    }
   
    
    
    /**
     * String.split takes a regular expression, so separators such as "|" or "." act as regex
     * symbols. Trailing empty fields are dropped, which the padding above restores. An empty line
     * returns null.
     */
    private String[] getTokens(String sLine, String sSeparation) throws Exception{
    	String[] sTab = null;
		if (sLine != null && sLine.length()>0)
			sTab = sLine.split(sSeparation);
		return sTab;
    }
	
    /**
     * Returns two statements: the sequence, then the table. The id column is filled from
     * <table>_id_seq.
     */
    private String[] getCreateTableQueriesPostgreSQL(String tableName, String[] columnNames, String[] columnTypes) throws IllegalArgumentException{
    	log.trace("************************* getCreateTableQueriesPostgreSQL(String, String[], String[]) ********************");
    	if (columnNames.length != columnTypes.length) {
    		throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny niż rozmiar tablicy z typami.");
    	}
    	String result[] = new String[2];
    	StringBuilder sequenceCreateQuery = new StringBuilder("CREATE SEQUENCE ");
    	sequenceCreateQuery.append(tableName);
    	sequenceCreateQuery.append("_id_seq");
    	result[0] = sequenceCreateQuery.toString();
    	
    	StringBuilder tableCreateQuery = new StringBuilder();
    	tableCreateQuery.append("CREATE TABLE ");
    	tableCreateQuery.append(tableName);
    	// The sequence name must match the one created in result[0].
    	tableCreateQuery.append(" (id int8 DEFAULT nextval('");
    	tableCreateQuery.append(tableName);
    	tableCreateQuery.append("_id_seq') PRIMARY KEY");
		for (int i = 0; i < columnNames.length; i++) {
			tableCreateQuery.append(", ");
			tableCreateQuery.append(columnNames[i]);
			if (columnTypes[i].equals("integer") || columnTypes[i].equals("int8")) {
				tableCreateQuery.append(" int8");
			} else if (columnTypes[i].equals("float") || columnTypes[i].equals("float8")) {
				tableCreateQuery.append(" float8");
			} else if (columnTypes[i].equals("double") || columnTypes[i].equals("double8")) {
				tableCreateQuery.append(" float8");
			} else if (columnTypes[i].equals("timestamp")) {
				tableCreateQuery.append(" timestamp");
			} else {
				tableCreateQuery.append(" varchar(1024)");
			}
		}
		// These three columns are required by addResults and deleteResults. They hold the criteria
		// string, the time of the run that last wrote the row, and the owning configuration.
		tableCreateQuery.append(", criteria varchar(1024), dateofrecordcheck timestamp, confname varchar(1024))");
    	result[1] = tableCreateQuery.toString();
		return result;
    }
    
    /**
     * Returns a single CREATE TABLE statement. The id is generated by IDENTITY, so no sequence is
     * needed.
     */
    private String[] getCreateTableQueriesMSSQL(String tableName, String[] columnNames, String[] columnTypes) throws IllegalArgumentException{
    	log.trace("************************* getCreateTableQueriesMSSQL(String, String[], String[]) ********************");
    	if (columnNames.length != columnTypes.length) {
    		throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny niż rozmiar tablicy z typami.");
    	}
    	String result[] = new String[1];
    	StringBuilder tableCreateQuery = new StringBuilder("CREATE TABLE ");
    	tableCreateQuery.append(tableName);
    	tableCreateQuery.append(" ( id int IDENTITY(1,1) PRIMARY KEY");
		for (int i = 0; i < columnNames.length; i++) {
			tableCreateQuery.append(", ");
			tableCreateQuery.append(columnNames[i]);
			if (columnTypes[i].equals("integer") || columnTypes[i].equals("int")) {
				tableCreateQuery.append(" int");
			} else if (columnTypes[i].equals("float") || columnTypes[i].equals("double")) {
				tableCreateQuery.append(" float");
			} else if (columnTypes[i].equals("timestamp")) {
				tableCreateQuery.append(" datetime");
			} else {
				tableCreateQuery.append(" varchar(1024)");
			}
		}
		// These carry the same bookkeeping columns as on PostgreSQL, with datetime in place of
		// timestamp.
		tableCreateQuery.append(", criteria varchar(1024), dateofrecordcheck datetime, confname varchar(1024))");
    	result[0] = tableCreateQuery.toString();
		return result;
    }
    
    /**
     * Inserts new rows and updates existing ones, matched by the criteria columns. All of them are
     * stamped with one time, and that time is returned so deleteResults can remove rows not
     * stamped in this run. Any error returns -1.
     */
    private long addResults(Connection con, ArrayList<HashMap<String,String>> newResults,
							String[] columnNames, String[] columnTypes, String sTableName, String sCriteria,
							String confName, String dbName) throws SQLException {
    	log.trace("************************* addResults(Connection, ArrayList<HashMap<String, String>>, String[], String[], String, String, String, String) ********************");
    	PreparedStatement statement = null;
    	ArrayList<HashMap<String,String>> oldResults = null;
    	Date date = new Date();
    	long time = date.getTime();
    	try {
    		log.info("Dodawanie i uaktualnianie rekordow");
    		for(int i=0;i<columnNames.length;i++){
    			// This lowercases the caller's array in place, so later uses of columnNames in
    			// Sync see the lowercased names.
    			columnNames[i] = columnNames[i].toLowerCase();
    		}
	    	
	    	//przygotowanie INSERT query
	    	StringBuilder insertQuery = new StringBuilder();
			insertQuery.append("INSERT INTO ");
			insertQuery.append(sTableName);
			insertQuery.append(" (");
			// The column list length comes from the first row's map size. It assumes every row has
			// values for the first N configured columns in order.
			for (int i = 0; i<newResults.get(0).size()+1; i++) {
				if (i != newResults.get(0).size()) {
					insertQuery.append(columnNames[i]+", ");
				} else {
					insertQuery.append("criteria, dateofrecordcheck, confname)");
				}
			}
			insertQuery.append(" VALUES (");
			for (int i = 0; i<newResults.get(0).size()+1; i++) {
				if (i != newResults.get(0).size()) {
					insertQuery.append("?, ");
				} else {
					// The last three placeholders are criteria, dateofrecordcheck and confname.
					insertQuery.append("?, ?, ?)");
				}
			}
			String sqlInsert = insertQuery.toString();
			log.info("INSERT query: "+sqlInsert);
			//przygotowanie UPDATE query
			StringBuilder updateQuery = new StringBuilder();
			updateQuery.append("UPDATE ");
			updateQuery.append(sTableName);
			updateQuery.append(" SET ");
			for (int i = 0; i<newResults.get(0).size()+1; i++) {
				if (i != newResults.get(0).size()) {
					updateQuery.append(columnNames[i]+"=?, ");
				} else {
					updateQuery.append("criteria=?, dateofrecordcheck=?, confname=?");
				}
			}
			updateQuery.append(" WHERE ");
			// Criteria are lowercased to match the lowercased row keys and column names, and the
			// spaces around each are dropped.
			String[] criteriaSplit = sCriteria.trim().split("\\s*;\\s*");
			for (int i = 0; i<criteriaSplit.length; i++) {
				criteriaSplit[i] = criteriaSplit[i].toLowerCase();
			}
			// For criteria "a;b", the clause is "WHERE a=? AND b=?".
			for (int i = 0; i<criteriaSplit.length; i++) {
				updateQuery.append(criteriaSplit[i]);
				if (i != (criteriaSplit.length-1)) {
					updateQuery.append("=? AND ");
				} else {
					updateQuery.append("=?");
				}
			}
			String sqlUpdate = updateQuery.toString();
			log.info("UPDATE query: "+sqlUpdate);
			/* stare wpisy */
			String oldQuery = "SELECT * FROM " + sTableName;
			// The existing rows are loaded once before the loop. Rows inserted in this run are not
			// in this list, so duplicate criteria in the file produce duplicate rows.
			oldResults = InternalDataBase.executeQuery(con, oldQuery);
			oldResults = lowerCase(oldResults);
			statement = con.prepareStatement(sqlInsert);
			for (int i = 0; i<newResults.size(); i++) {
				int recordExists = 0;
				// There is one pass per data column plus one pass that binds the bookkeeping and
				// WHERE parameters.
				int range = newResults.get(i).size()+1;
				if (oldResults != null && oldResults.size()>0) {
					for (int k=0; k<oldResults.size(); k++) {
							recordExists = 0;
							for (int w=0; w<criteriaSplit.length; w++) {
								// Values are compared as strings, so the text in the file must
								// match the text stored in the table exactly. A criterion that names
								// no column of both rows matches nothing, so the row is inserted.
								String oldValue = oldResults.get(k).get(criteriaSplit[w]);
								if (oldValue != null && oldValue.equals(newResults.get(i).get(criteriaSplit[w]))) {
									recordExists++;
								}
							}
							if (recordExists == criteriaSplit.length) {
								break;
							}
					}
					// With an empty table, no branch runs and the INSERT prepared before the loop
					// is used for every row.
					statement.close();
					if (recordExists == criteriaSplit.length) {
						//recordExists true
						statement = con.prepareStatement(sqlUpdate);
					} else {
						statement = con.prepareStatement(sqlInsert);
					}
				}
				
				for (int j = 0; j<range; j++) {
					if (j<newResults.get(i).size()) {
						if (columnTypes[j].equals("integer") || columnTypes[j].equals("int8") || columnTypes[j].equals("int")) {
							if (Tools.isNullOrEmpty(newResults.get(i).get(columnNames[j])))
								statement.setNull(j+1, Types.INTEGER);
							else
								statement.setLong(j+1,Long.valueOf(newResults.get(i).get(columnNames[j])).longValue());
						} else if (columnTypes[j].equals("float") || columnTypes[j].equals("float8")) {
							statement.setDouble(j+1,Double.valueOf(newResults.get(i).get(columnNames[j])).doubleValue());
						} else if (columnTypes[j].equals("double") || columnTypes[j].equals("double8")) {
							if (dbName.equalsIgnoreCase("MicrosoftSQLServer")) {
								statement.setFloat(j+1, Float.valueOf(newResults.get(i).get(columnNames[j])));
							} else {
								statement.setDouble(j+1,Double.valueOf(newResults.get(i).get(columnNames[j])).doubleValue());
							}
						} else if (columnTypes[j].equals("timestamp")) {
							statement.setTimestamp(j+1, Timestamp.valueOf(newResults.get(i).get(columnNames[j])));
						} else {
							statement.setString(j+1, newResults.get(i).get(columnNames[j]));
						}
					} else {
						// Parameter numbering example: with three data columns and criteria "a;b",
						// parameters 1 to 3 are data, 4 is criteria, 5 is the time, 6 is confname,
						// and 7 and 8 are the WHERE values.
						statement.setString(j+1, sCriteria);
						statement.setTimestamp(j+2, new Timestamp(time));
						statement.setString(j+3, confName);
						// WHERE values are bound only for an UPDATE, using the type of the
						// matching configured column.
						if (recordExists == criteriaSplit.length) {
							for (int z=0; z<criteriaSplit.length; z++) {
								String criteriaType = "";
								for (int e=0; e<columnNames.length; e++) {
									if (criteriaSplit[z].equals(columnNames[e])) {
										criteriaType = columnTypes[e];
										break;
									}
								}
								if (criteriaType.equals("integer") || criteriaType.equals("int8") || criteriaType.equals("int")) {
									statement.setLong(j+4+z,Long.valueOf(newResults.get(i).get(criteriaSplit[z])).longValue());
								} else if (criteriaType.equals("float") || criteriaType.equals("float8")) {
									statement.setDouble(j+4+z,Double.valueOf(newResults.get(i).get(criteriaSplit[z])).doubleValue());
								} else if (criteriaType.equals("double") || criteriaType.equals("double8")) {
									if (dbName.equalsIgnoreCase("MicrosoftSQLServer")) {
										statement.setFloat(j+4+z, Float.valueOf(newResults.get(i).get(criteriaSplit[z])));
									} else {
										statement.setDouble(j+4+z,Double.valueOf(newResults.get(i).get(criteriaSplit[z])).doubleValue());
									}
								} else if (criteriaType.equals("timestamp")) {
									statement.setTimestamp(j+4+z, Timestamp.valueOf(newResults.get(i).get(criteriaSplit[z])));
								} else {
									statement.setString(j+4+z, newResults.get(i).get(criteriaSplit[z]));
								}
							}
							
						}
					}
				}
				// Each row runs on its own, with no batching.
				statement.execute();
				statement.clearParameters();
	    	}
    	} catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
    		return -1;
    	} finally {
	    	try
			{
				if (statement != null)
					statement.close();
	    	}
	    	catch (Exception e) {
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}
    	}	
    	return time;
    }

    /**
     * Deletes this configuration's rows whose check time is older than this run's time. Rows of
     * other configurations sharing the table are kept. Returns false on any error.
     */
    private boolean deleteResults(Connection con, String sTableName, String confName, Long time) {
    	log.trace("************************* deleteResults(Connection, String, String, Long, String) ********************");
		boolean state = false;
		PreparedStatement statement = null;
		try {
			Timestamp timestamp = new Timestamp(time);
			StringBuilder deleteQuery = new StringBuilder();
			deleteQuery.append("DELETE FROM ");
			deleteQuery.append(sTableName);
			deleteQuery.append(" WHERE dateofrecordcheck<? AND confname=?");
			String sqlDelete = deleteQuery.toString();
			log.info(sqlDelete);
			statement = con.prepareStatement(sqlDelete);
			statement.setTimestamp(1, timestamp);
			statement.setString(2, confName);
			statement.execute();
			state = true;
		} catch (Exception e) {
			state = false;
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		} finally {
			try
			{
				if (statement != null)
					statement.close();
	    	}
	    	catch (Exception e) {
				taskLog.error(e.getMessage());
				log.error(e.getMessage(), e);
			}
    	}
    	return state;
    }
    
    /**
     * Returns copies of the rows with keys lowercased and values unchanged. Keys that differ only
     * in case collapse into one, and the last one read wins.
     */
    private ArrayList<HashMap<String,String>> lowerCase(ArrayList<HashMap<String,String>> list) {
    	log.trace("************ lowerCase(ArrayList<HashMap<String, String>>) ************");
    	ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
    	try {
	    	for (int i = 0; i<list.size(); i++) {
	    		HashMap<String, String> oneHashMap = list.get(i);
	    		HashMap<String, String> oneRow = new HashMap<String, String>();
	    		Iterator<String> k = oneHashMap.keySet().iterator();
	    		while (k.hasNext()) {
	    			String key = k.next();
	    			String value = oneHashMap.get(key);
	    			key = key.toLowerCase();
	    			oneRow.put(key, value);
	    		}
	    		results.add(oneRow);
	    	}
    	} catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
    	}
    	return results;
    }
    
}
