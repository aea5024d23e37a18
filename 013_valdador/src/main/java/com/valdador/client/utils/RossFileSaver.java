/*
 * Names and fills the three caret-separated .odo export files of one document: TRA holds one
 * header line, TAX the VAT rows and POS the posting rows. createNewFiles only builds the File
 * objects, all with one shared minute stamp. saveProcessDataToFiles then needs exactly those three
 * files, picks each by its suffix and writes lines built from the process context map. The main
 * file is written first because its VAT type decides whether the TAX file gets rows or is only
 * created empty. Names follow the type_period_date_time_suffix pattern that RossFileGetter
 * searches for.
 */
package com.valdador.client.utils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component
public class RossFileSaver {
	
	private static Logger log = LoggerFactory.getLogger(RossFileSaver.class);
	
	/**
	 * The underscore between date and time makes them two separate name parts, which
	 * RossFileGetter joins back together.
	 */
	private final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMdd_HHmm");
	
	private DynamicTableUtils dtUtils = new DynamicTableUtils();

	public List<File> createNewFiles(String filePath, String formattedPackageNo, String settlementPeriod, String transactionType) throws ParseException {
		List<File> newFiles = new ArrayList<File>();
		String packageNo = preparePackageNo(formattedPackageNo);
		// The three files share one timestamp taken once from the clock.
		Date batchDate = new Date();
		// createFile only builds paths; nothing is created on disk here.
		File mainFile = createFile(filePath, packageNo, settlementPeriod, transactionType, "TRA", batchDate);
		File vatFile = createFile(filePath, packageNo, settlementPeriod, transactionType, "TAX", batchDate);
		File decreeFile = createFile(filePath, packageNo, settlementPeriod, transactionType, "POS", batchDate);
		newFiles.add(mainFile);
		newFiles.add(vatFile);
		newFiles.add(decreeFile);
		return newFiles;
	}

	public void deleteFiles(List<File> files) {
		for (File file : files) {
			file.delete();
		}
	}

	public void saveProcessDataToFiles(List<File> files, Long id, Map<String, Object> processContext) {
		log.debug("Liczba plików przedłożonych do nadpisania: {}", files.size());
		// Spring's Assert throws IllegalArgumentException unless exactly three files are given,
		// before anything is written.
		Assert.isTrue(files.size() == 3);
		File mainFile = distinguishFile(files, "TRA.odo");
		boolean noVat = saveMainFileData(mainFile, processContext, id);
		File vatFile = distinguishFile(files, "TAX.odo");
		saveVatFileData(vatFile, processContext, id, noVat);
		File decreeFile = distinguishFile(files, "POS.odo");
		saveDecreeFileData(decreeFile, processContext, id);
	}

	private boolean saveMainFileData(File mainFile, Map<String, Object> processContext, Long id) {
		boolean noVat = false;
		
		String docDate = (String) processContext.get("data_wystawienia_dokume");
		String paymentDate = (String) processContext.get("data_platnosci");
		String currency = (String) processContext.get("waluta");
		Double grossValue = getGrossValue(currency, processContext);
		Double totalVat = (Double) processContext.get("total_kwota_vat");
		String vatType = (String) processContext.get("typ_vat");
		String submissionDate = (String) processContext.get("data_wplywu");
		String docNumber = prepareDocNumber((String) processContext.get("numer_dokumentu"));
		
		StringBuilder line = new StringBuilder(); 
		// Thirteen fields are joined with ^ in a fixed order; a missing text value is appended as
		// "null", while a missing date, gross amount or VAT total throws NullPointerException.
		// Dates lose their dashes, so yyyy-MM-dd becomes yyyyMMdd, and amounts are written as
		// magnitudes, e.g. -150.5 gives "150.5".
		line.append(String.valueOf(id)).append("^")
			.append((String) processContext.get("numer_erp_kontrahenta")).append("^")
			.append((String) processContext.get("platnik")).append("^")
			.append(docDate.replaceAll("-", "")).append("^")
			.append(paymentDate.replaceAll("-", "")).append("^")
			.append(docNumber).append("^")
			.append((String) processContext.get("opis_dokumentu_do_erp")).append("^")
			.append(String.valueOf(Math.abs(grossValue))).append("^")
			.append(currency).append("^")
			.append(String.valueOf(Math.abs(totalVat))).append("^")
			.append(vatType).append("^")
			.append(submissionDate.replaceAll("-", "")).append("^")
			.append((String) processContext.get("nr_dziennika_podawczego"));
		// The third argument tells the helper whether the file is currently empty; File.length is
		// 0 both for an empty file and for a missing one.
		WriteToFileHelper writeHelper = new WriteToFileHelper(mainFile.getAbsolutePath(), "utf-8",
				mainFile.length() == 0);
		
		writeHelper.writeLine(line.toString());
		writeHelper.closeStream();
		// Only the VAT type "n" or "N" marks a document without VAT.
		if (vatType.equalsIgnoreCase("n")) {
			noVat = true;
		}
		
		return noVat;
	}

	private String prepareDocNumber(String originalNumber) {
		String docNumber = "";
		// Document numbers longer than 20 characters keep only their first 20; a null number
		// throws NullPointerException.
		if (originalNumber.length() > 20) {
			docNumber = originalNumber.substring(0, 20);
		} else {
			docNumber = originalNumber;
		}
		return docNumber;
	}
	
	
	private Double getGrossValue(String currency, Map<String, Object> processContext) {
		Double grossValue;
		// "pln" in any case selects the PLN gross amount, and any other currency selects the
		// amount in that currency.
		if (currency.equalsIgnoreCase("pln")) {
			grossValue = (Double) processContext.get("kwota_brutto_pln");
		} else {
			grossValue = (Double) processContext.get("kwota_brutto_w_walucie");
		}
		return grossValue;
	}
	
	private void saveVatFileData(File vatFile, Map<String, Object> processContext, Long id, boolean noVat) {
		if (noVat) {
			createEmptyVatFileIfNeeded(vatFile);
		} else {
			String[] colIds = {"kwota_netto_erp", "kod_podatku_vat", "kwota_vat_erp"};
			// The helper turns the context into rows keyed by these three column ids.
			List<Map<String, String>> vatTable = dtUtils.convertFromMapToListOfMaps(processContext, colIds);
			
			WriteToFileHelper writeHelper = new WriteToFileHelper(vatFile.getAbsolutePath(), "utf-8",
					vatFile.length() == 0);
			
			try {
			for (Map<String, String> row : vatTable) {
				// A missing net amount throws NullPointerException and a non-numeric one
				// NumberFormatException; the finally block still closes the stream.
				Double netValue = Double.valueOf(row.get("kwota_netto_erp"));
				String vatValue = getVatValue(row);
				
				StringBuilder line = new StringBuilder();
				line.append(String.valueOf(id)).append("^")
					.append(String.valueOf(Math.abs(netValue))).append("^")
					.append(row.get("kod_podatku_vat")).append("^")
					.append(vatValue);
				
				writeHelper.writeLine(line.toString());
			}
			} finally {
				writeHelper.closeStream();
			}
		}
	}

	private void createEmptyVatFileIfNeeded(File vatFile) {
		// Runs for a missing or empty file; createNewFile does nothing if the file already exists,
		// and an I/O error is only logged.
		if (vatFile.length() == 0) {
			try {
				log.debug("Tworzę nowy pusty plik: {}", vatFile.getAbsolutePath());
				vatFile.createNewFile();
			} catch (IOException e) {
				log.error("Błąd I/O:", e);
			}
		}
	}
	
	private void saveDecreeFileData(File decreeFile, Map<String, Object> processContext, Long id) {
		String[] colIds = {"opis_dekretu", "numer_konta", "pln_dr", "pln_cr", "currency_cr", "currency_dr", "wyslij_do_erp"};
		List<Map<String, String>> decreeTable = dtUtils.convertFromMapToListOfMaps(processContext, colIds);
		String currency = (String) processContext.get("waluta");
		
		WriteToFileHelper writeHelper = new WriteToFileHelper(decreeFile.getAbsolutePath(), "utf-8",
				decreeFile.length() == 0);
		
		try {
		for (Map<String, String> row : decreeTable) {
			// Only rows marked "tak" in any case are exported; a row without that column throws
			// NullPointerException.
			if (row.get("wyslij_do_erp").equalsIgnoreCase("tak")) {
				StringBuilder line = new StringBuilder();
				line.append(String.valueOf(id)).append("^")
					.append(row.get("opis_dekretu")).append("^")
					.append(row.get("numer_konta")).append("^")
					//Jeżeli w kolumnie nie ma kwoty, zapisywana jest wartość 0.
					.append(getMonetaryValue(currency, row, "dr")).append("^")
					.append(getMonetaryValue(currency, row, "cr"));
				
				writeHelper.writeLine(line.toString());
			}
		}
		} finally {
			writeHelper.closeStream();
		}
	}

	private String getMonetaryValue(String currency, Map<String, String> row, String suffix) {
		String value = "";
		// Picks the column by currency and side, e.g. currency EUR with suffix cr reads
		// "currency_cr"; unlike the other amounts, the value is written as stored, sign included.
		if (currency.equalsIgnoreCase("pln")) {
			StringBuilder sb = new StringBuilder("pln");
			value = row.get(sb.append("_").append(suffix).toString());
		} else {
			StringBuilder sb = new StringBuilder("currency");
			value = row.get(sb.append("_").append(suffix).toString());
		}
		if (!StringUtils.hasText(value)) {
			value = "0";
		}
		return value;
	}

	/**
	 * A blank VAT amount becomes "0"; otherwise its magnitude is written as a double, e.g. "-23"
	 * gives "23.0".
	 */
	private String getVatValue(Map<String, String> row) {
		String value = "0";
		String rowValue = row.get("kwota_vat_erp");
		if (StringUtils.hasText(rowValue)) {
			value = String.valueOf(Math.abs(Double.valueOf(rowValue)));
		}
		return value;
	}

	private File distinguishFile(List<File> files, String suffix) {
		File foundFile = null;
		// Returns the last file whose name ends with the suffix, or null if none does, and a null
		// file then fails in the save methods.
		for (File file : files) {
			if (file.getName().endsWith(suffix)) {
				foundFile = file;
			}
		}
		return foundFile;
	}

	/**
	 * Keeps the first five characters as a number, e.g. "00042/X" parses to 42 and gives "42";
	 * fewer than five characters throw StringIndexOutOfBoundsException, and a non-numeric start
	 * throws ParseException.
	 */
	private String preparePackageNo(String formattedPackageNo) throws ParseException {
		String numberOnly = formattedPackageNo.substring(0, 5);
		DecimalFormat decimalFormat = new DecimalFormat("00000");
		return decimalFormat.parse(numberOnly).toString();
	}
	
	private File createFile(String filePath, String packageNo, String settlementPeriod, String transactionType,
			String suffix, Date date) {
		StringBuilder filePathWithFileName = new StringBuilder(filePath);
		// Builds filePath\type_period_yyyyMMdd_HHmm_SUFFIX.odo, using a backslash as the
		// separator.
		filePathWithFileName.append("\\").append(transactionType).append("_").append(settlementPeriod).append("_").append(DATEFORMAT.format(date)).append("_").append(suffix).append(".odo");
		String absolutePath = filePathWithFileName.toString();
		
		log.debug("Utworzono plik: {}", absolutePath);
		File file = new File(absolutePath);
		return file;
	}
	
}
