/*
 * Runs as a scheduled task that reads goods-receipt (PZ) rows from a configured SQL query, renders
 * each row as a PDF and stores it in a document archive class with matching index values. A flag
 * row in pm_processdata acts as a lock shared between runs: a pass claims it by switching the
 * value from 0 to 1, or by inserting the row already set to 1, then imports, and a finally block
 * sets it back to 0. The import is incremental: the largest czasImportu stored for the company and
 * division is put into the query, and after a pass that read rows a new czasImportu row is
 * inserted from the last row read. If another run holds the lock, the task sleeps and tries again,
 * with three passes at most. getProgress returns a rough stage value that the import writes as it
 * goes.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.database.DBManagement;
import com.talrarex.util.PlusReportGenerator.ReportGenerator;
import com.talrarex.util.PlusReportGenerator.ReportParsedData;
import com.talrarex.util.PlusReportGenerator.ReportParser;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.TempFile;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Extends the scheduler task base; automaticProcess, marked with AdvancedTask, does the work and
 * getProgress reports how far it has got.
 */
public class P0010AutomaticMSSQLPzImporting extends AbstractAdvancedTask {

	
	public static Logger log = Logger.getLogger(P0010AutomaticMSSQLPzImporting.class);

	/**
	 * Aktualny postęp wykonania zadania
	 */
	private volatile double progress = 0;


	/**
	 * The parameters choose the property key of the source query, the company and division that
	 * filter the stored import marker and are written with the new one, and the archive class that
	 * receives the documents. If the class cannot be loaded, the method returns before it touches
	 * the lock.
	 */
	@AdvancedTask ( name = "Generowanie dokumentów PZ"
			, description="Generowanie dokumentów PZ w oparciu o zapytanie do MSSQL"
			, cancelable = false
			, translator = AdvancedTask.Translator.I18N)
	public void automaticProcess( @TaskParam(name="sSourceId", description="identyfikator źródła dla którego pobierane bedzie zapytanie o PZ-ki") String sSourceId
			,@TaskParam(name="sCompany", description="identyfikator fabryki dla której realizowany jest import") String sCompany
			,@TaskParam(name="sDivision", description="identyfikator oddziału dla którego realizowany jest import") String sDivision
			,@TaskParam(name="sKlasa", description="Klasa dokumentów w elektornicznym archiwum gdzie zapisywane są generowane dokumenty") String sKlasa
	) throws ClassNotFoundException{
		
		log.debug("******************* automaticProcess ********************");
		taskLog.info("******************* automaticProcess ********************");

		// A single connection serves the lock, the marker, the PZ query, the user lookup and the
		// marker insert; it is closed only after the loop ends.
		Connection conn = DBManagement.ConnectToDB();
		// Set as soon as any PZ row is read; only then is a new marker inserted, so a pass that
		// finds no rows leaves the stored marker unchanged.
		Boolean bCzyZapisacNowyWarunek = false;
		ResultSet rsWynik1 = null;
		Statement stat = null;
		// Overwritten by every row, so when the marker is inserted it holds the nowyWarunekImportu
		// of the last row read.
		Long lNowyWarunekImportu = 0L;
		// True only while this run owns the lock flag, and the finally block resets the flag only
		// in that case, so a run that found the lock taken never clears it. It is not reset
		// between passes; this causes no harm because a pass that holds it always leaves the loop.
		boolean bBlokada = false;

		// Pobieranie informacji o interesującej nas klasie dokumentów z archiwum
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		// The indexes are requested with the class because each document later fills its index map
		// by matching these index names.
		DocumentClass documentClass = documentClassService.getDocumentClass(sKlasa, new String[]{"indexes"});
		if(documentClass == null){
			log.error("Nie udalo sie pobrac informacji o klasie dokumentow: " + sKlasa);
			DBManagement.CloseConnection(conn);
			return;
		}

		String sQuery;
		
		// At most three passes. A pass that gets the lock imports and breaks, a pass that finds
		// the lock taken sleeps ten minutes and tries again, and any exception ends the loop. If
		// another run holds the lock the whole time, the task waits about thirty minutes and then
		// finishes without importing.
		for(int i = 0; i < 3; i++){
			try {

				Long lPrzetwarzanie = new Long(0);

				stat = conn.createStatement();

				sQuery = "SELECT sprocessfieldname, sprocessfieldvalue FROM pm_processdata " +
				"WHERE sprocessfieldname ='przetwarzanieAutomatycznePzMSSQL'";
				log.debug("Query: " + sQuery);
				taskLog.info("Wykonuje zapytanie sprawdzajace status zadania: " + sQuery);
				rsWynik1 = stat.executeQuery(sQuery);
				log.debug("Query executed");
				taskLog.info("Zapytanie sprawdzajace status zadania zakonczone poprawnie");
				// A flag value other than 0 means another run is importing; lPrzetwarzanie keeps
				// its reset value of 0 when the row is missing.
				if(rsWynik1.next()){
					lPrzetwarzanie = rsWynik1.getLong("sprocessfieldvalue");
				}
				else{
					log.debug("Nie znaleziono informacji o aktualnym stanie przetwarzania zadania.");
					// With no flag row yet, this run creates it already set to 1 and takes the
					// lock directly, which skips the UPDATE below.
					sQuery = "INSERT INTO pm_processdata (sprocesstypename,stasktypename,sprocessfieldname,sprocessfieldvalue)" +
					" VALUES ('AutomaticPzImporting','AutomaticPzImporting','przetwarzanieAutomatycznePzMSSQL','1')";
					log.debug("Query: " + sQuery);
					taskLog.debug("Wykonuje zapytanie: " +sQuery);
					stat.executeUpdate(sQuery);
					log.debug("Query executed");
					taskLog.debug("Wykonalem zapytanie: " +sQuery);
					bBlokada = true;
				}
				progress = 0.1 + (i + 1)/100;

				// The UPDATE only matches while the stored value is still 0, so it works as a
				// compare-and-set: this run owns the lock only if the update count is above 0,
				// otherwise it waits.
				if(lPrzetwarzanie == 0 && !bBlokada){
					sQuery = "UPDATE pm_processdata SET sprocessfieldvalue='1' " +
					"WHERE sprocessfieldname='przetwarzanieAutomatycznePzMSSQL' AND sprocessfieldvalue='0'";
					log.debug("Query: " + sQuery);
					taskLog.debug("Wykonuje zapytanie blokujace kolejne wykonywanie tego samego zadania: " +sQuery);
					bBlokada = stat.executeUpdate(sQuery) > 0;
					log.debug("Query executed");
					taskLog.debug("Wykonalem zapytanie: " +sQuery);
				}
				if(bBlokada){

					Long lWarunekImportu = new Long(0);

					// MAX without GROUP BY returns one row even when no marker exists. getLong
					// reads a NULL maximum as 0, so the first import for a company and division
					// puts 0 into the query.
					sQuery = "SELECT Max(czasImportu) AS warunekImportu " +
					"FROM pm_cust_swd_PzImportInfo" +
					" WHERE Company = ?" +
					" AND Division = ?";
					log.debug("Query: " + sQuery);
					PreparedStatement psWarunek = conn.prepareStatement(sQuery);
					psWarunek.setString(1, sCompany);
					psWarunek.setString(2, sDivision);
					rsWynik1 = psWarunek.executeQuery();
					log.debug("Query executed");
					
					progress = 0.2 + (i + 1)/100;

					// This fails to match only if the query returns no row; the pass then imports
					// nothing and still leaves the loop.
					if(rsWynik1.next()){
						lWarunekImportu = rsWynik1.getLong("warunekImportu");
						psWarunek.close();
						log.debug("Warunek importu: "+ lWarunekImportu);

						Shark.getInstance().getProperties().getProperty("P0010."+sSourceId+".dnsname");
						// The query is read from the engine properties under
						// P0010.<sSourceId>.ZapytaniePz and every double quote is removed. Next,
						// each $divison$ becomes sDivision and each literal warunekImportu becomes
						// the marker number, for example marker 1234 turns "> warunekImportu" into
						// "> 1234". The match is case-sensitive, so nowyWarunekImportu is left
						// unchanged. If the property is missing, replaceAll is called on null and
						// the outer catch ends the task.
						String sZapytanie = Shark.getInstance().getProperties().getProperty("P0010."+sSourceId+".ZapytaniePz").
						replaceAll("[\"]", "");
						log.debug("Query: "+sZapytanie);


						// Zamiana pola divison. 
						sZapytanie = sZapytanie.replaceAll("\\$divison\\$", sDivision);

						// podmienienie w zapytaniu pola warunekImportu
						sZapytanie = sZapytanie.replaceAll("warunekImportu", Long.toString(lWarunekImportu));
						log.debug("Query after replaceing: "+sZapytanie);



						// Report template for ReportParser. Values are named as mapa.<key>, which
						// resolve against the map registered under "mapa" in dataSourcesMap, so
						// each key here must match one put into hmPomocnicza below; ^DATE marks
						// the two date fields.
						String pdfSchema = "";
						pdfSchema += "<title>\n";
						pdfSchema += "{Dokument PZ numer ^LABEL;mapa.numerPz}\n";
						pdfSchema += "</title>\n";
						pdfSchema += "<newDocumentSection>\n";
						pdfSchema += "<columnAmount>2</columnAmount>\n";
						pdfSchema += "Dane dokumentu^LABEL";
						pdfSchema += "<section>\n";
						pdfSchema += "{Numer zamówienia:^LABEL;mapa.numerZamowienia}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Numer pozycji:^LABEL;mapa.numerPozycji}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Data utworzenia:^LABEL;mapa.dataUtworzenia^DATE}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Data przyjęcia:^LABEL;mapa.dataPrzyjecia^DATE}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Dokument transportowy:^LABEL;mapa.dokumentTransportowy}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Ilosc sztuk:^LABEL;mapa.iloscSztuk}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Zakład:^LABEL;mapa.zaklad}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Oddział:^LABEL;mapa.oddzial}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Jednostka miary:^LABEL;mapa.jednostkaMiary}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Osoba przyjmująca:^LABEL;mapa.osobaPrzyjmujaca}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Numer przedmiotu:^LABEL;mapa.numerPrzedmiotu}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Nazwa przedmiotu:^LABEL;mapa.nazwaPrzedmiotu}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Cena jednoskowa:^LABEL;mapa.cenaJednostkowa}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Wartość przyjęcia:^LABEL;mapa.wartoscPrzyjecia}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Waga przyjęcia:^LABEL;mapa.wagaPrzyjecia}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Numer dostawcy:^LABEL;mapa.numerDostawcy}";
						pdfSchema += "<section>\n";
						pdfSchema += "{Nazwa dostawcy:^LABEL;mapa.nazwaDostawcy}";
						pdfSchema += "<section>";

						// The import runs only on an open connection; otherwise the pass still
						// breaks and writes no marker.
						if(conn != null && !conn.isClosed()){
							Statement stat2 = null;
							try{
								stat2 = conn.createStatement();
								taskLog.debug("Wykonuje zapytanie o dokumenty PZ: "+sZapytanie);
								// The PZ query uses the same connection as the lock, and columns
								// are read by alias, so the configured query must return every
								// alias read below.
								ResultSet rsWynik2 = stat2.executeQuery(sZapytanie);
								taskLog.debug("Wykonalem zapytanie: "+sZapytanie);
								log.debug("Query executed");
								progress = 0.3 + (i + 1)/100;
								double dProgress = 0;
								
								// Each row becomes one archived document. Errors while building or
								// storing a document are caught per row, so one bad row does not
								// stop the rest. Progress rises by 0.0001 per row.
								while(rsWynik2.next()){
									dProgress += 0.0001;
									progress = 0.5 + (i + 1)/100 + dProgress;
									bCzyZapisacNowyWarunek = true;
									

									String sNumerPz = rsWynik2.getString("numerDokumentuPZ");
									String sNumerZamowienia = rsWynik2.getString("numerZamowienia");
									
									Long lNumerPozycji = 0L;
									// If numerLinii cannot be read, the error is logged and the
									// line number stays 0.
									try{
										lNumerPozycji = rsWynik2.getLong("numerLinii");
									}
									catch (Exception e) {
										log.error(e.getMessage(),e);
									}
									// A NULL in these trimmed columns is read as an empty string.
									String sDokumentTransportowy = trimOrEmpty(rsWynik2.getString("dokumentTransportowy"));
									// Semicolons become commas; this value is used both in the PDF
									// and as the transport document index.
									sDokumentTransportowy = sDokumentTransportowy.replaceAll(";", ",");

									Double dIloscSztuk = rsWynik2.getDouble("liczbaSztuk");
									// These start as the task parameters but are replaced below by
									// the row's zaklad and oddzial columns, which the document and
									// its indexes show.
									String sZaklad = sCompany;
									String sOddzial = sDivision;
									String sJednostkaMiary = rsWynik2.getString("jednostkaMiary");
									String sOsobaPrzyjmujaca = trimOrEmpty(rsWynik2.getString("osobaOdpowiedzialna"));

									lNowyWarunekImportu = rsWynik2.getLong("nowyWarunekImportu");

									String sDataUtworzenia = rsWynik2.getString("dataUtworzenia");
									String sGodzinaUtworzenia= rsWynik2.getString("godzinaUtworzenia");
									String sDataPrzyjecia = rsWynik2.getString("dataTransakcji");
									String sNumerPrzedmiotu = trimOrEmpty(rsWynik2.getString("numerPrzedmiotu"));
									// Item and supplier names are trimmed and passed through
									// ReplaceMovexFonts before they reach the PDF and the indexes.
									String sNazwaPrzedmiotu = P0010GetMovexData.ReplaceMovexFonts(trimOrEmpty(rsWynik2.getString("nazwaPrzedmiotu")));	
									String sNumerDostawcy = trimOrEmpty(rsWynik2.getString("numerDostawcy"));
									String sNazwaDostawcy = P0010GetMovexData.ReplaceMovexFonts(trimOrEmpty(rsWynik2.getString("nazwaDostawcy")));
									// getDouble reads SQL NULL as 0, so missing amounts appear as
									// 0.
									Double dCenaJednostkowa = rsWynik2.getDouble("cenaJednostkowa");
									Double dWartoscPrzyjecia = rsWynik2.getDouble("wartoscPrzyjecia");
									Double dWagaPrzyjecia = rsWynik2.getDouble("wagaPrzyjecia");
									String sFabryka = rsWynik2.getString("fabryka");
									String sNrUmowy = rsWynik2.getString("numerumowy");

									sZaklad = rsWynik2.getString("zaklad");

									sOddzial= rsWynik2.getString("oddzial");

									//converting sDataUtworzenia
									String sRok = "";
									String sMiesiac = "";
									String sDzien = "";
									// dataUtworzenia is split by position as YYYYMMDD: characters
									// 0-3 give the year, 4-5 the month and the rest the day. A
									// non-null value shorter than 6 characters throws
									// StringIndexOutOfBoundsException, which no inner handler
									// catches, so the whole pass ends in the outer catch without a
									// new marker.
									if(sDataUtworzenia != null){
										sRok = sDataUtworzenia.substring(0,4);
										sMiesiac = sDataUtworzenia.substring(4,6);
										sDzien = sDataUtworzenia.substring(6);
									}

									//converting sDataUtworzenia - part 2
									String sGodzina = "";
									String sMinuta  = "";
									String sSekunda = "";

									// The time is HMMSS or HHMMSS: 93015 gives 9, 30, 15 and
									// 143000 gives 14, 30, 00. Any other length is logged and
									// leaves the parts empty, so the date is followed by " ::".
									if(sGodzinaUtworzenia != null && sGodzinaUtworzenia.length() == 5){
										sGodzina = sGodzinaUtworzenia.substring(0,1);
										sMinuta = sGodzinaUtworzenia.substring(1,3);
										sSekunda = sGodzinaUtworzenia.substring(3);
									}
									else if (sGodzinaUtworzenia != null && sGodzinaUtworzenia.length() == 6){
										sGodzina = sGodzinaUtworzenia.substring(0,2);
										sMinuta  = sGodzinaUtworzenia.substring(2,4);
										sSekunda = sGodzinaUtworzenia.substring(4);
									}
									else{
										log.error("Niepoprawna wartość zmiennej godzinaUtworzenia: " + sGodzinaUtworzenia+";");
									}


									// Produces YYYY-MM-DD H:MM:SS from the parts; a null date
									// gives an empty string whatever the time was.
									if(sDataUtworzenia != null){
										sDataUtworzenia = sRok+"-"+sMiesiac+"-"+sDzien + " " + sGodzina + ":" + sMinuta + ":" + sSekunda;
									}
									else{
										sDataUtworzenia = "";
										log.warn("DataUtworzenia is empty:" + sDataUtworzenia);
									}

									//converting sDataPrzyjecia
									if(sDataPrzyjecia != null && sDataPrzyjecia.length() >= 6){
										sRok = sDataPrzyjecia.substring(0,4);
										sMiesiac = sDataPrzyjecia.substring(4,6);
										sDzien = sDataPrzyjecia.substring(6);
										sDataPrzyjecia = sRok+"-"+sMiesiac+"-"+sDzien;
									}
									else{
										sDataPrzyjecia = "";
										log.warn("DataPrzyjecia is empty:" + sDataPrzyjecia);
									}

									// Pobieranie nazwy/loginu użytkownika
									String sQuery5 = "SELECT userid FROM pm_usernumber WHERE usernumber = ?";
									// The row holds an employee number. If pm_usernumber maps it
									// to a userid, that login replaces it; otherwise, or if the
									// lookup throws, the number is kept.
									try {
										log.debug("Query: "+sQuery5);
										taskLog.info("Wykonuje zapytanie pobierajace numer pracownika:" +sQuery5);
										PreparedStatement psUser = conn.prepareStatement(sQuery5);
										psUser.setString(1, sOsobaPrzyjmujaca);
										ResultSet rsWynik5 = psUser.executeQuery();
										log.debug("Query executed");
										taskLog.info("Zapytanie pobierajace numer pracownika zakonczone poprawnie");
										if (rsWynik5.next()){
											sOsobaPrzyjmujaca = rsWynik5.getString("userid");
										}
										else{
											log.warn("Brak danych dotyczących loginu użytkownika.");
											taskLog.warn("Brak danych dotyczących loginu użytkownika");
										}
										psUser.close();

									} 
									catch (SQLException e) {
										log.error(e.getMessage(),e);
									}

									// Przygotowanie danych do zapisania dokumentu
									HashMap<String, Object> hmPomocnicza = new HashMap<String, Object>();
									hmPomocnicza.put("numerPz",sNumerPz);
									hmPomocnicza.put("numerZamowienia",sNumerZamowienia);
									hmPomocnicza.put("numerPozycji",lNumerPozycji);
									hmPomocnicza.put("dataUtworzenia",sDataUtworzenia);
									hmPomocnicza.put("dataPrzyjecia",sDataPrzyjecia);

									// An empty transport document is printed as Brak in the PDF,
									// while the index below still receives the empty string.
									if(sDokumentTransportowy.equals("")){
										hmPomocnicza.put("dokumentTransportowy","Brak");
									}
									else{
										hmPomocnicza.put("dokumentTransportowy",sDokumentTransportowy);
									}

									hmPomocnicza.put("iloscSztuk",dIloscSztuk);
									hmPomocnicza.put("zaklad",sZaklad);
									hmPomocnicza.put("oddzial",sOddzial);
									hmPomocnicza.put("jednostkaMiary",sJednostkaMiary);
									// The PDF shows the name that Tools.GetRealUserName returns
									// for the login, while the Osoba przyjmująca index keeps the
									// login itself.
									hmPomocnicza.put("osobaPrzyjmujaca",Tools.GetRealUserName(sOsobaPrzyjmujaca));
									hmPomocnicza.put("numerPrzedmiotu",sNumerPrzedmiotu);
									hmPomocnicza.put("nazwaPrzedmiotu",sNazwaPrzedmiotu);
									hmPomocnicza.put("numerDostawcy",sNumerDostawcy);
									hmPomocnicza.put("nazwaDostawcy",sNazwaDostawcy);
									hmPomocnicza.put("cenaJednostkowa",dCenaJednostkowa);
									hmPomocnicza.put("wartoscPrzyjecia",dWartoscPrzyjecia);
									hmPomocnicza.put("wagaPrzyjecia",dWagaPrzyjecia);

									Map<String,Map<String, Object>> dataSourcesMap = new HashMap<String,Map<String, Object>>();
									dataSourcesMap.put("mapa", hmPomocnicza);

									try{
										ReportParser reportParser = new ReportParser();
										ReportParsedData reportParsedData = reportParser.parsePdfSchema(dataSourcesMap, pdfSchema);

										//Tworzenie definicji dokumentu
										DocumentDefinition definition = new DocumentDefinition();
										// The document is filed under the loaded class, with the
										// class description plus a fixed suffix as its
										// description, and attributed to the admin user.
										definition.setDocumentClassId(documentClass.getId());
										String sDocumentName = "";
										sDocumentName = documentClass.getDescription() + " - Plik *.pdf utworzony automatycznie.";
										definition.setDescription(sDocumentName);
										definition.setUserName("admin");


									     ReportGenerator reportGenerator = new ReportGenerator();
									     // The PDF is written to a temporary file whose input
									     // stream becomes the document content; the file is
									     // deleted even if report generation throws.
									     TempFile tmp = new TempFile();
									     try{
									    	 reportGenerator.createRaport(reportParsedData, new FileOutputStream(tmp.getFile()));

									    	 definition.setInputStream(tmp.getInputStream());
									     }
									     finally{
									    	 tmp.delete();
									     }

										//Inicjalizacja indeksow
										Set<DocumentClassIndex> documentClassIndices = documentClass.getIndexes();
										Map<Long, Object> hmDocClassIndecies = new HashMap<Long, Object>();
										DocumentService documentService = ServiceFactory.getDocumentService();
										if (documentClassIndices != null && documentClassIndices.size() > 0) {
											for (DocumentClassIndex indeks : documentClassIndices) {

												// Dopasuj nazwy indeksów
												if (indeks.getName().equals("Numer PZ")) {
													hmDocClassIndecies.put(indeks.getId(), sNumerPz);
												}
												else if (indeks.getName().equals("Numer zamówienia")) {
													hmDocClassIndecies.put(indeks.getId(), sNumerZamowienia);
												}
												else if (indeks.getName().equals("Numer pozycji")) {
													hmDocClassIndecies.put(indeks.getId(), lNumerPozycji);
												}
												else if (indeks.getName().equals("Data utworzenia")) {
													hmDocClassIndecies.put(indeks.getId(), sDataUtworzenia);
												}								
												else if (indeks.getName().equals("Data przyjęcia")) {
													hmDocClassIndecies.put(indeks.getId(), sDataPrzyjecia);
												}
												else if (indeks.getName().equals("Nr dokumentu transportowego")) {
													hmDocClassIndecies.put(indeks.getId(), sDokumentTransportowy);
												}
												else if (indeks.getName().equals("Sztuk przyjętych")) {
													hmDocClassIndecies.put(indeks.getId(), dIloscSztuk);
												}
												else if (indeks.getName().equals("Zakład")) {
													hmDocClassIndecies.put(indeks.getId(), sZaklad);
												}
												else if (indeks.getName().equals("Oddział")) {
													hmDocClassIndecies.put(indeks.getId(), sOddzial);
												}
												else if (indeks.getName().equals("Jednostka miary")) {
													hmDocClassIndecies.put(indeks.getId(), sJednostkaMiary);
												}
												else if (indeks.getName().equals("Osoba przyjmująca")) {
													hmDocClassIndecies.put(indeks.getId(), sOsobaPrzyjmujaca);
												}
												else if (indeks.getName().equals("Id przedmiotu")) {
													hmDocClassIndecies.put(indeks.getId(), sNumerPrzedmiotu);
												}										
												else if (indeks.getName().equals("Nazwa przedmiotu")) {
													hmDocClassIndecies.put(indeks.getId(), sNazwaPrzedmiotu);
												}
												else if (indeks.getName().equals("Id dostawcy")) {
													hmDocClassIndecies.put(indeks.getId(), sNumerDostawcy);
												}
												else if (indeks.getName().equals("Nazwa dostawcy")) {
													hmDocClassIndecies.put(indeks.getId(), sNazwaDostawcy);
												}
												else if (indeks.getName().equals("Cena jednostkowa")) {
													hmDocClassIndecies.put(indeks.getId(), dCenaJednostkowa);
												}
												else if (indeks.getName().equals("Wartość przyjęcia")) {
													hmDocClassIndecies.put(indeks.getId(), dWartoscPrzyjecia);
												}
												else if (indeks.getName().equals("Waga przyjęcia")) {
													hmDocClassIndecies.put(indeks.getId(), dWagaPrzyjecia);
												}
												else if (indeks.getName().equals("Status")) {
													// Every new document gets the fixed status
													// Niepodłączona.
													hmDocClassIndecies.put(indeks.getId(), "Niepodłączona");
												}
												else if (indeks.getName().equals("Fabryka")) {
													hmDocClassIndecies.put(indeks.getId(), sFabryka);
												}		
												else if (indeks.getName().equals("Numer umowy")) {
													hmDocClassIndecies.put(indeks.getId(), sNrUmowy);
												}
												else{
													log.warn("Uwaga: Niezgodności nazw indeksów między archiwum dokumentów a plikiem klasy.:" +indeks.getName());
												}
											}

										}
										else{
											log.error("Błąd wczytania indesków do synchronizacji.");
										}

										definition.setIndexes(hmDocClassIndecies);
										// Any exception from parsing through storing goes to the
										// catch below and only this document is lost; the row
										// still counts toward writing the new marker.
										WfDocument document = documentService.addDocument(definition);
										log.debug("Dokument " + document.getFile().getFileName() + " zostal dodany do archiwum, id dokumentu: "  + document.getFile().getId());
									}
									catch(Exception e){
										log.error(e.getMessage(),e);
									}
								}
								stat2.close();
							}
							catch(SQLException e){
								log.error(e.getMessage(),e);
							}
							finally{
								if(stat2 != null){
									try{
										stat2.close();
									}
									catch(SQLException e){
										log.error(e.getMessage(),e);
									}
								}
							}
						}//end reading data from MSSQL
					}
					else{
						log.error("Nie znaleziono warunku importu!");
						psWarunek.close();
					}

					// Inserted whenever at least one row was read, even if some documents failed.
					// It stores the last row's nowyWarunekImportu, which the next run's MAX picks
					// up if it is the largest so far, so the configured query's filter and row
					// order decide which rows are read again.
					if(bCzyZapisacNowyWarunek){
						log.debug("Nowy warunek importu: " + lNowyWarunekImportu);
						sQuery = "INSERT INTO pm_cust_swd_PzImportInfo (company, division, czasImportu) " +
						"VALUES (?,?,?)";
						log.debug("Query: " + sQuery);
						PreparedStatement psInsert = conn.prepareStatement(sQuery);
						psInsert.setString(1, sCompany);
						psInsert.setString(2, sDivision);
						psInsert.setLong(3, lNowyWarunekImportu);
						psInsert.executeUpdate();
						psInsert.close();
						log.debug("Query executed");
					}
					// Leaves the loop after a locked pass; the finally block runs first and resets
					// the flag.
					break;
				}
				else{
					log.debug("Nie można wykonać zadania, gdyż zadanie importowania PZ jest w trakcie działania");
					// The lock is held elsewhere, so the task waits 600000 ms (ten minutes) before
					// the next pass. An interrupt raises InterruptedException, and the catch below
					// then ends the loop.
					Thread.sleep(600000);
				}
			} 
			catch (Exception e) {
				// Any failure ends the task without a retry; the finally block still releases a
				// lock this pass holds.
				log.error(e.getMessage(),e);
				break;
			}
			finally{
				// Zwolnienie blokady zadania
				try{

					// Resets the lock flag to 0 when a loop pass that held the lock ends, whether it
					// ended by success or by exception.
					if(bBlokada){
						sQuery = "UPDATE pm_processdata SET sprocessfieldvalue='0' " +
						"WHERE sprocessfieldname='przetwarzanieAutomatycznePzMSSQL'";
						log.debug("Query: " +sQuery);
						stat.executeUpdate(sQuery);
						log.debug("Query executed");
					}
					// A new statement is created on each pass, so it is closed here on every pass,
					// after the lock reset that needs it.
					stat.close();
				}
				catch (Exception e) {
					log.error(e.getMessage(),e);
				}
			}
		}
		// zamknięcie połączenia
		DBManagement.CloseConnection(conn);
		log.debug("******************* automaticProcess  finished ********************");
		taskLog.info("******************* automaticProcess  finished ********************");
	}
	
	/**
	 * Null-safe trim for text columns that may come back as NULL; it never returns null.
	 */
	private static String trimOrEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * Returns the stage value written by automaticProcess; the field is volatile, so a reader on
	 * another thread sees the latest write.
	 */
	@Override
	public Double getProgress() {
		return progress;
	}
}
