/*
 * Downloads daily exchange-rate tables from a configurable base URL and saves the rates for a
 * configured set of currencies. GetCurrencyExchangeRates loads the wanted currency codes and
 * deletes rates older than the retention window. It picks a start date from the stored rates,
 * reads a yearly directory listing for each year from that date to now, and collects the file
 * names of rate tables dated on or after the start. readRates then parses each XML table with SAX
 * into CurrencyExchangeRate objects, and the whole list is saved in one call. The static
 * currencyList and tmpCal are shared between the two methods and the SAX handler. Network reads go
 * through a shared retry policy.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.currencyExchangeRates.CurrencyExchangeRate;
import com.talrarex.CUF.database.currencyExchangeRates.CurrencyExchangeRateManager;
import com.valdador.plugin.framework.util.XmlUtils;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CurrencyExchangeRates {

	public static Logger log = Logger.getLogger(CurrencyExchangeRates.class);
	/**
	 * The base URL is read from the Shark properties, with a built-in default. It prefixes both
	 * the listing files and the XML rate files.
	 */
	private static final String uFilesDir = Shark.getInstance().getProperties().getProperty("CurrencyExchangeRatesUrl", "https://static.nbp.pl/dane/kursy/xml/");
	private static final String uFilePrefix = "dir";
	private static final String uFileExtension = ".txt";
	/**
	 * Holds the upper-cased codes of the currencies to keep. It is replaced on each run and read
	 * by the SAX handler. If loading fails, the previous run's contents stay in place, and on a
	 * first run the list is empty, so no rate passes the filter.
	 */
	private static List<String> currencyList = new ArrayList<>();
	/**
	 * Holds midnight of the day of the file being parsed. It is set before each parse and read by
	 * the handler whenever a rate element starts.
	 */
	private static Calendar tmpCal;
	/**
	 * Retries on IOException, which also covers ConnectException, waiting 10 seconds between
	 * tries. With at most 6 retries, a read gets 7 attempts in total before the last exception is
	 * thrown.
	 */
	private static RetryPolicy<Object> retryPolicy = RetryPolicy.builder()
			.handle(IOException.class, ConnectException.class)
			.withDelay(Duration.ofSeconds(10))
			.withMaxRetries(6)
			.build();

	/**
	 * Returns whole days from c1 to c2, truncated toward zero. For example, 36 hours gives 1 day,
	 * and the result is negative when c2 is earlier than c1.
	 */
	private static int diffrenceBetweenDates(Calendar c1, Calendar c2) {
		long milis1 = c1.getTimeInMillis();
		long milis2 = c2.getTimeInMillis();

		long diff = milis2 - milis1;
		int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
		return diffDays;
	}

	public static void GetCurrencyExchangeRates(int days, String tableWithCurrency) {

		List<CurrencyExchangeRate> rates = new ArrayList<CurrencyExchangeRate>();
		Date lastDate = null;
		Date firstDate = null;
		Calendar minDate = Calendar.getInstance();
		// Sets the window start to days+1 days ago at the current time of day. With days = 30,
		// rates older than 31 days are purged.
		minDate.add(Calendar.DATE, -days-1);

		try {
			currencyList = CurrencyExchangeRateManager.getCurrencySet(tableWithCurrency);
			for(int i=0; i<currencyList.size(); i++) {
				currencyList.set(i, currencyList.get(i).toUpperCase());
			}
		} catch (Exception e) {
			log.error("Błąd podczas pobierania listy walut walut");
			log.error(e);
		}

		try {
			CurrencyExchangeRateManager.clearRatesBeforeDate(minDate.getTime());
		} catch (Exception e) {
			log.error("Błąd podczas usuwania starych walut");
			log.error(e);
		}


		Calendar startDate = Calendar.getInstance();
		
		try {
			lastDate = CurrencyExchangeRateManager.getExtremeCurrencyDate(true);
		} catch (Exception e) {
			log.error("Wystąpił błąd podczas pobierania ostaniej daty pobierania walut.");
			log.error(e);
		}
		
		try {
			firstDate = CurrencyExchangeRateManager.getExtremeCurrencyDate(false);
		} catch (Exception e) {
			log.error("Wystąpił błąd podczas pobierania pierwszej daty pobierania walut.");
			log.error(e);
		}

		// Restarts from the window start when nothing is stored yet, or when the window now
		// reaches earlier than the oldest stored rate (for example, the oldest rate is 20 days old
		// while the window covers 31 days). Otherwise it resumes from the latest stored date.
		if(lastDate == null || minDate.getTime().getTime() < firstDate.getTime()) {
			log.info("W bazie nie są zapisane żadne waluty lub zwiekszono czas po ktorym kursy beda usuwane. Pobieram waluty z wyznaczonego okresu");
			startDate = minDate;
		} else {
			startDate.setTime(lastDate);
		}

		Calendar now = Calendar.getInstance();
		// Reuses days for the span from startDate to now, which is used only in the log line
		// below.
		days = diffrenceBetweenDates(startDate, now);
		log.info("Ilość dni o które sie cofam: " + days);

		log.info("Początek okresu: "+startDate);
		int day = startDate.get(Calendar.DAY_OF_MONTH);
		int month = startDate.get(Calendar.MONTH) + 1;
		int year = startDate.get(Calendar.YEAR);
		int currentYear = now.get(Calendar.YEAR);
		log.info("day: "+day);
		log.info("month: "+month);
		log.info("year: "+year);


		// Lists the years from the start year to the current year inclusive; a start year Y with
		// current year Y+1 gives [Y, Y+1].
		List<Integer> years = getAllYearsUntilToday(year, currentYear);

		ArrayList<String> fileNames = new ArrayList<String>();
		for (int i = 0; i < years.size(); i++) {

			BufferedReader in = null;
			try {
				URL url = new URL(getFileListPath(i, years));
				// Opens the listing stream under the retry policy. A failure after all attempts is
				// caught below, and the loop moves on to the next year.
				InputStream inputStream = Failsafe.with(retryPolicy).get(url::openStream);
				in = new BufferedReader(new InputStreamReader(inputStream));
				String fileName;
				Calendar fileDate = Calendar.getInstance();
				boolean firstLine = true;
				while ((fileName = in.readLine()) != null) {
					if(firstLine) {
						// Strips a byte-order mark from the first line only; otherwise the first
						// name would fail the prefix check below.
						fileName = removeUTF8BOM(fileName);
						firstLine = false;
					}
					String date = getDateFromFilename(fileName);
					fileDate.setTime(new SimpleDateFormat("yyMMdd").parse(date));
					// Keeps names starting with 'a' or 'b' whose date is not before startDate. The
					// file date is midnight, so a file from the start day itself passes only when
					// startDate is also at midnight.
					if (fileName.matches("^[ab].*") && startDate.compareTo(fileDate) <= 0) {
						fileNames.add(fileName);
						log.info(fileName);
					}
				}
			} catch (MalformedURLException e) {
				log.error("Błąd podczas pobierania list plików z kursami");
				log.error(e);
			} catch (IOException e) {
				log.error("Błąd podczas pobierania list plików z kursami");
				log.error(e);
			} catch (ParseException e) {
				log.error("Błąd podczas parsowania daty");
				log.error(e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e1) {
					log.error("Błąd podczas zamykania strumienia danych");
					log.error(e1);
				}
			}
		}


		try {
			// Reverses the collected order, so the files are parsed in the opposite order to how
			// they were listed.
			Collections.reverse(fileNames);
			// readRates fills rates in place, so the rates parsed before any exception are still
			// saved below.
			readRates(fileNames, rates);
		} catch (Exception e) {
			log.error("Błąd podczas wczytywania kursów");
			log.error(e);
		}
		try {
			CurrencyExchangeRateManager.save(rates);
		} catch (Exception e) {
			log.error("błąd podczas zapisu listy kursów");
			log.error(e);
		}
	}

	private static String getDateFromFilename(String fileName) {
		// Treats the last six characters of the name as a yyMMdd date.
		return fileName.substring(fileName.length() - 6);
	}

	private static String removeUTF8BOM(String fileName) {
		if (fileName.startsWith("\uFEFF")) {
			fileName = fileName.substring(1);
		}
		return fileName;
	}

	/**
	 * Every year except the last gets its own listing, named prefix + year + extension. The last
	 * entry, which is the current year, uses the listing without a year.
	 */
	private static String getFileListPath(int i, List<Integer> years) {
		StringBuilder fileListPath = new StringBuilder();
		fileListPath.append(uFilesDir);
		fileListPath.append(uFilePrefix);
		if (isNotLast(i, years)) {
			fileListPath.append(years.get(i));
		}
		fileListPath.append(uFileExtension);
		return fileListPath.toString();
	}

	private static boolean isNotLast(int i, List<Integer> years) {
		return i < years.size() - 1;
	}

	private static List<Integer> getAllYearsUntilToday(int year, int currentYear) {
		List<Integer> result = new ArrayList<Integer>();
		while (year <= currentYear) {
			result.add(year);
			year++;
		}
		return result;
	}


	private static List<CurrencyExchangeRate> readRates(List<String> fileNames, final List<CurrencyExchangeRate> rates) throws IOException, ParserConfigurationException, SAXException {

		for (String fileName : fileNames) 
		{
			log.info("Rozpoczynam wczytywanie pliku: "+fileName);
			tmpCal = Calendar.getInstance();
			// Reads the date from fixed positions in the name: two year digits at 5–6, prefixed
			// with "20", the month at 7–8, and the day from index 9 to the end. The month is
			// shifted down by one because Calendar months start at 0.
			tmpCal.set(Calendar.YEAR, Integer.valueOf("20" + fileName.substring(5, 7)));
			tmpCal.set(Calendar.MONTH, Integer.valueOf(fileName.substring(7, 9)) - 1);
			tmpCal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(fileName.substring(9)));
			tmpCal.set(Calendar.HOUR_OF_DAY, 0);
			tmpCal.set(Calendar.MINUTE, 0);
			tmpCal.set(Calendar.SECOND, 0);
			tmpCal.set(Calendar.MILLISECOND, 0);

			SAXParser saxParser = XmlUtils.createSecureSAXParser();

			// startElement raises a flag for each field, and the next characters call consumes and
			// clears that flag. A rate is kept at the end of its element only if its currency code
			// matched.
			DefaultHandler dh = new DefaultHandler() {
				CurrencyExchangeRate cer;
				boolean valid = false;
				@Override
				public void startElement(String uri, String localName, String node, Attributes attributes) throws SAXException {
					if (node.equalsIgnoreCase("pozycja")) 
					{
						// Each rate element starts a fresh rate dated with the current file's day.
						cer = new CurrencyExchangeRate();
						cer.setDate(tmpCal.getTime());
						log.info("Data waluty: "+cer.getDate().toString());
					}
					if (node.equalsIgnoreCase("nazwa_waluty")) 
					{
                        nazwa_waluty = true;
                    }
					if (node.equalsIgnoreCase("przelicznik")) 
					{
                        przelicznik = true;
                    }
					if (node.equalsIgnoreCase("kod_waluty")) 
					{
                        kod_waluty = true;
                    }
					if (node.equalsIgnoreCase("kurs_sredni")) 
					{
                        kurs_sredni = true;
                    }
				}

				@Override
				public void endElement(String uri, String localName, String node) throws SAXException {
					if (node.equalsIgnoreCase("pozycja") && valid) {
						rates.add(cer);
					}
				}

				boolean nazwa_waluty = false;
				boolean przelicznik = false;
				boolean kod_waluty = false;
				boolean kurs_sredni = false;
				
				@Override
				public void characters(char[] ch, int start, int length) throws SAXException 
				{
					if (nazwa_waluty) {
						cer.setName(new String(ch, start, length));
						log.info("Nazwa waluty: "+cer.getName());
						nazwa_waluty = false;
					}
					if (przelicznik) {
						cer.setConversion(Integer.valueOf(new String(ch, start, length)));
						log.info("Przelicznik waluty: "+cer.getConversion());
						przelicznik = false;
					}
					if (kod_waluty) {
							String code = new String(ch, start, length);
							log.info("Kod waluty: "+code);
							// Compares the code in upper case against the list, which was
							// upper-cased when it was loaded.
							if(currencyList.contains(code.toUpperCase())) {
								log.info("Pobieram");
								valid = true;
								cer.setCode(code);
							} else {
								valid = false;
								log.info("Nie pobieram");
							}
						kod_waluty = false;
					}
					if (kurs_sredni) {
						// Replaces the decimal comma before parsing, so "4,1234" becomes 4.1234.
						cer.setRate(Double.valueOf(new String(ch, start, length).replace(",", ".")));
						log.info("Kurs średni: "+cer.getRate());
						kurs_sredni = false;
					}
				}
			};
			
			URL url = new URL(uFilesDir + fileName + ".xml");
			// On a retry the whole file is parsed again, so rates already added from it are
			// dropped first.
			final int ratesBefore = rates.size();
			Failsafe.with(retryPolicy).run(()->{
				rates.subList(ratesBefore, rates.size()).clear();
				saxParser.parse(url.openStream(), dh);
			});
		}
		return rates;

	}
}
