package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.HibernateException;

/**
 * Scheduled task that imports document views from the "Widoki dokumentów" sheet of an xls file,
 * one view per data row. A row that fails validation is logged and skipped, and later rows still
 * run.
 */
@Deprecated(since = "4.2", forRemoval = true)
public class ImportDocumentViews extends AbstractAdvancedTask
{
	/**
	 * Loger na potrzeby logowania informacji przez program.
	 */
	public static Logger log = Logger.getLogger(ImportDocumentViews.class);
	
	@AdvancedTask(
			name = "ImportDocumentViewsFromXLS",
			description = "ImportDocumentViewsFromXLS_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N
	)
	public void ImportDocumentViewsFromXLS(
			@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath)
	{
		log.info("************ ImportDocumentViews(sXLSPath=" + sXLSPath + ") ************");
		
		long startTime = new java.util.Date().getTime();
		
		
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		
		// Maps each header text in row 0 to its column index. A duplicate header keeps the last
		// column, and a missing header gives null, which unboxes to a NullPointerException in the
		// row loop.
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		
		DBManagement dbm = new DBManagement();
		
		// Fetched before the try block, so a failure here is not caught by the task's own
		// handlers.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		try
		{
			// Only ending in "xls" or "XLS" is accepted, so a mixed case such as ".Xls" is
			// rejected.
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			
			// Sprawdzamy czy sciezka wskazuje na plik o rozszerzeniu xls.
			if(sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS"))
			{
				xls = new File(sXLSPath);
			}
			else
			{
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
			
			// Sprawdzamy czy plik istnieje.
			if(xls != null && xls.exists())
			{
				wbs = new WorkbookSettings();
				// The encoding is set before the workbook is read.
				wbs.setEncoding("ISO-8859-2");
				workbook = Workbook.getWorkbook(xls,wbs);
			}
			else
			{
				throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
			}
			
			// Pobieramy i sprawdzamy arkusz z widokami dokumentow.
			Sheet sheet = workbook.getSheet("Widoki dokumentów");
			if(sheet == null)
			{
				throw new CUFException("Brak arkusza Widoki dokumentów w pliku xls w lokalizacji "+sXLSPath);
			}
			
			// Parsujemy naglowek arkusza do HashMap.
			for(int i = 0; i < sheet.getColumns(); i++)
			{
				// Pobieramy naglowek.
				String cell = sheet.getCell(i, 0).getContents();
				// Dodajemy do kolekcji.
				header.put(cell, i);
			}
			
			log.info("Poprawne rozpoznanie arkusza z widokami dokumentow");
			
			
			// Starts at row 1 because row 0 holds the header. Each row has its own try, so one bad
			// row does not stop the import.
			for(int i = 1; i < sheet.getRows(); i++)
			{
				try
				{
					// Nazwa widoku dokumentow.
					String viewName = sheet.getCell(header.get("Nazwa widoku"), i).getContents();
					// Opis widoku dokumentow.
					String viewDescr = sheet.getCell(header.get("Opis"), i).getContents();
					// Nazwa procesu do jakiego jest przydzielony widok dokumentow.
					String processName = sheet.getCell(header.get("Nazwa procesu"), i).getContents();
					// Id procesu - bedzie pobrane na podstawe nazwy procesu.
					String procDefId = "";
					// Nazwa zadania dla ktorego zostanie utworzony widok dokumentow.
					String activityName = sheet.getCell(header.get("Nazwa zadania"), i).getContents();
					// Id zadania - bedzie pobrane na podstawie nazwy zadania.
					String actDefId = "";
					// Uzytkownik dla ktorego zostanie utworzony widok dokumentow.
					String userId = sheet.getCell(header.get("Użytkownik"), i).getContents();
					// Przypisywana klasa dokumentow.
					String docClassName = sheet.getCell(header.get("Klasa dokumentów"), i).getContents();
					// Identyfikator wybranej klasy dokumentow.
					Long docClassId = null;
					// Tylko najnowsze wersje dokumentow.
					String newest = sheet.getCell(header.get("Najnowsze"), i).getContents();
					// Tylko najnowsze wersje dokumentow w postaci wartosci boolean.
					boolean bNewest = false;
					// Lokalizacja na ktorej maja byc wyswietlane dokumenty.
					String showOnText = sheet.getCell(header.get("Wyświetl na"), i).getContents();
					// Przeksztalcenie otrzymanej wartosci na DocumentViewDisplayLocation.
					DocumentViewDisplayLocation showOn = DocumentViewDisplayLocation.valueOf(showOnText);
					// Liczba wersji dokumentow.
					String amount = sheet.getCell(header.get("Ilość"), i).getContents();
					// Liczba wersji dokumentow w postaci wartosci Integer.
					Integer iAmount = null;
					// Wyrazenie regularne.
					String regex = sheet.getCell(header.get("Wyrażenie regularne"), i).getContents();
					// Podgląd dokumentów za pomocą edytora Office 365.
					String displayByOffice365 = sheet.getCell(header.get("Office 365"), i).getContents();
					boolean bDisplayByOffice365 = false;
					// Podgląd dokumentów za pomocą przeglądarki Google Docs.
					String displayByGoogleDocs = sheet.getCell(header.get("Google Docs"), i).getContents();
					boolean bDisplayByGoogleDocs = false;
					
					// Weryfikacja wymagannego pola z nazwa widoku.
					if(Tools.isNullOrEmpty(viewName))
					{
						throw new CUFException("Brak nazwy widoku w pliku xls w linii o numerze "+i);
					}
					// Weryfikacja procesu - sprawdzamy czy widok dokumentow
					// o danej nazwie dla podanego procesu istnieje. Jesli tak wyrzucamy blad.
					
					procDefId = CUFTools.getProcDefIdForProcessName(processName);
					if(Tools.isNullOrEmpty(procDefId))
					{
						throw new CUFException("Proces o nazwie "+processName+"nie istnieje w systemie");
					}
					
					// View names are unique per process. A name that is already present skips the
					// row and does not overwrite it.
					if(ArchiveServices.DoesDocumentViewExist(viewName, procDefId))
					{
						throw new CUFException("Widok dokumentow o nazwie "+viewName+" istnieje juz dla procesu o nazwie "+processName);
					}
					
					// Weryfikacja zadania
					// Jesli wybrano ze widok dokumentow ma byc dla kazdego zadania, to nie sprawdzamy zadania.
					if(!activityName.equalsIgnoreCase("Każde"))
					{
						// Zadanie bedzie odczytywane na podstawe nazwy.
						actDefId = CUFTools.getActDefIdForActivityName(procDefId, activityName);
						if(Tools.isNullOrEmpty(actDefId))
						{
							throw new CUFException("Zadanie o nazwie "+activityName+"nie istnieje w procesie o nazwie "+processName);
						}
					}
					// Weryfikacja uzytkownika
					// Sprawdzamy czy uzytkownik istnieje, jesli wybrano dla kazdego uzytkownika
					// to wstawiamy do bazy pusty ciag znakow.
					if(!Tools.isNullOrEmpty(userId))
					{
						if(userId.equalsIgnoreCase("Każdy"))
						{
							userId = "";
						}
						else if(!uga.doesUserExist(userId))
						{
							throw new CUFException("Uzytkownik "+userId+" w widoku dokumentow o nazwie "+viewName+" nie istnieje w systemie");
						}
					}
					else
					{
						userId = "";
					}
					// Weryfikacja klasy dokumentow
					if(!docClassName.equalsIgnoreCase("Każda"))
					{
						if(!ArchiveServices.DoesDocClassExist(docClassName))
						{
							throw new CUFException("Klasa dokumentow o nazwie "+docClassName+"nie istnieje w systemie");
						}
						
						DocClassTable docClassTable = dbm.getDocClassByName(docClassName);
						
						docClassId = docClassTable.getId();
					}
					// Przeksztalcamy tekstowe wartosci tak/nie na boolean.
					if(newest.equalsIgnoreCase("tak"))
					{
						bNewest = true;
					}
					if(displayByOffice365.equalsIgnoreCase("tak"))
					{
						bDisplayByOffice365 = true;
					}
					if(displayByGoogleDocs.equalsIgnoreCase("tak"))
					{
						bDisplayByGoogleDocs = true;
					}
					// Przeksztalcamy tekstowa wartosci amount na int
					// zostanie wyrzucony blad NumberFormatException jesli probujemy parsowac na int txt
					try
					{
						// A blank cell or text such as "abc" fails here. A value above
						// Integer.MAX_VALUE also fails.
						iAmount = Integer.parseInt(amount);
					}
					catch (NumberFormatException nfe)
					{
						throw new CUFException("Ilosc dla widoku dokumentow o nazwie "+viewName+" nie przyjmuje wartosci liczbowej");
					}
					
					// Zero and negative counts are rejected, so "0" or "-1" skips the row.
					if(iAmount <= 0)
					{
						throw new CUFException("Ilosc dla widoku dokumentow o nazwie "+viewName+" nie przyjmuje wartosci dodatniej");
					}
					
					try
					{
						// The pattern is only compiled to check its syntax, and the raw string is
						// what gets stored. An empty cell compiles and is accepted.
						Pattern.compile(regex);
					}
					catch(PatternSyntaxException pse)
					{
						throw new CUFException("Wyrażenie regularne dla widoku dokumentow o nazwie "+viewName+" jest niepoprawne");
					}
					
					try
					{
						DocumentViewsMethods.addDocumentView(viewName, viewDescr, procDefId, actDefId, userId, docClassId, bNewest, iAmount, regex, showOn, bDisplayByOffice365, bDisplayByGoogleDocs);
					}
					catch(HibernateException he)
					{
						throw new CUFException("Blad podczas dodawania widoku dokumentow o nazwie "+viewName+" dla procesu o nazwie "+processName);
					}
					
					log.info("Poprawnie dodano widok dokumentow o nazwie "+viewName+" dla procesu o nazwie "+processName);
					
				}
				// Wiersze w pliku xls ktorych nie udalo sie zaimportowac opuszczamy, wyswietlamy informacje.
				catch(CUFException e)
				{
					log.warn(e.getMessage());
				}
				catch (Exception e) {
					taskLog.error(e.getMessage());
					log.error(e.getMessage(), e);
				}
			}
			
			log.info("Zakonczono import widokow dokumentow");
		}
		catch(CUFException e)
		{
			log.warn(e.getMessage());
		}
		catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		finally
		{
			if(workbook != null)
			{
				workbook.close();
			}
		}
		// The duration is logged even when the import aborted early.
		long stopTime = new java.util.Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ImportDocumentViewsFromXLS: " + CUFTools.plannedTaskDuration((stopTime - startTime)));
	}
}
