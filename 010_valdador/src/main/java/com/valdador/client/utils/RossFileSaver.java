/*
 * Writes one settlement package as three text files with fields separated by "^": a TRA main line,
 * TAX VAT lines and POS decree lines. createNewFiles only builds the three File paths with a
 * shared timestamp and does not touch the disk. saveProcessDataToFiles takes those three files and
 * reads values from the process context map. It writes the main line first, because that step
 * decides whether the VAT file gets rows or is only made to exist. Table-like context entries hold
 * ";"-separated columns that DynamicTableUtils turns into rows. Whether each file is truncated or
 * appended to depends on its current length.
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
	 * The "_" inside the pattern splits the stamp into two name parts, which the file getter joins
	 * back into yyyyMMddHHmm.
	 */
	private final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMdd_HHmm");

	private DynamicTableUtils dtUtils = new DynamicTableUtils();

	public List<File> createNewFiles(String filePath, String formattedPackageNo, String settlementPeriod,
			String transactionType) throws ParseException {
		List<File> newFiles = new ArrayList<File>();

		// This runs first, so a package number shorter than five characters, or one whose start
		// does not parse as a number, throws before any path is built.
		String packageNo = preparePackageNo(formattedPackageNo);

		// The three files share one timestamp taken once from the clock.
		Date batchDate = new Date();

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

	/**
	 * The method requires exactly three files and fails the Assert otherwise. Each file is found
	 * by its name suffix, not by its position in the list.
	 */
	public void saveProcessDataToFiles(List<File> files, Long id, Map<String, Object> processContext) {

		log.debug("Liczba plików przedłożonych do nadpisania: {}", files.size());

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

		// The casts throw ClassCastException if the context holds other types for these keys. The
		// dates have their "-" removed, so yyyy-MM-dd becomes yyyyMMdd.
		String docDate = (String) processContext.get("data_wystawienia_dokume");
		String paymentDate = (String) processContext.get("data_platnosci");
		String currency = (String) processContext.get("waluta");
		Double grossValue = getGrossValue(currency, processContext);
		Double totalVat = (Double) processContext.get("total_kwota_vat");
		String vatType = (String) processContext.get("typ_vat");
		String submissionDate = (String) processContext.get("data_wplywu");

		String docNumber = prepareDocNumber((String) processContext.get("numer_dokumentu"));

		StringBuilder line = new StringBuilder();
		line.append(String.valueOf(id)).append("^").append((String) processContext.get("numer_erp_kontrahenta"))
				.append("^").append((String) processContext.get("platnik")).append("^")
				.append(docDate.replaceAll("-", "")).append("^").append(paymentDate.replaceAll("-", "")).append("^")
				.append(docNumber).append("^").append((String) processContext.get("opis_dokumentu_do_erp")).append("^")
				.append(String.valueOf(Math.abs(grossValue))).append("^").append(currency).append("^");

		// For VAT type N, "0.0" is written and totalVat is never dereferenced, so it may be null
		// then. Otherwise its absolute value is written, so -12.5 becomes "12.5".
		if (vatType.equalsIgnoreCase("N")) {
			line.append("0.0").append("^");
		} else {
			line.append(String.valueOf(Math.abs(totalVat))).append("^");
		}

		line.append(vatType).append("^").append(submissionDate.replaceAll("-", "")).append("^")
				.append((String) processContext.get("nr_dziennika_podawczego"));

		// A file of length 0, which includes a file that does not exist yet, is truncated and
		// written fresh. A non-empty file is appended to.
		WriteToFileHelper writeHelper = new WriteToFileHelper(mainFile.getAbsolutePath(), "utf-8",
				mainFile.length() == 0);

		writeHelper.writeLine(line.toString());

		writeHelper.closeStream();

		// This is the same case-insensitive check as above, and it tells saveVatFileData to skip
		// the VAT rows.
		if (vatType.equalsIgnoreCase("n")) {
			noVat = true;
		}

		return noVat;
	}

	/**
	 * Document numbers longer than 30 characters are cut to their first 30.
	 */
	private String prepareDocNumber(String originalNumber) {
		String docNumber = "";
		if (originalNumber.length() > 30) {
			docNumber = originalNumber.substring(0, 30);
		} else {
			docNumber = originalNumber;
		}
		return docNumber;
	}

	private Double getGrossValue(String currency, Map<String, Object> processContext) {
		Double grossValue;
		// A currency equal to "pln", ignoring case, selects the PLN gross amount. Any other
		// currency selects the amount in that currency.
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

			// The converter splits each column on ";", pads shorter columns, and drops rows whose
			// cells are all empty.
			String[] colIds = new String[] { "kwota_netto_erp", "kod_podatku_vat", "kwota_vat_erp" };

			List<Map<String, String>> vatTable = dtUtils.convertFromMapToListOfMaps(processContext, colIds);

			log.debug("Liczba wierszy w tabeli VAT: {}", vatTable.size());

			WriteToFileHelper writeHelper = new WriteToFileHelper(vatFile.getAbsolutePath(), "utf-8",
					vatFile.length() == 0);

			try {
			for (Map<String, String> row : vatTable) {
				// A row with an empty net value but other cells filled throws
				// NumberFormatException here. The finally block still closes the stream.
				Double netValue = Double.valueOf(row.get("kwota_netto_erp"));
				String vatValue = getVatValue(row);

				StringBuilder line = new StringBuilder();
				line.append(String.valueOf(id)).append("^").append(String.valueOf(Math.abs(netValue))).append("^")
						.append(row.get("kod_podatku_vat")).append("^").append(vatValue);

				writeHelper.writeLine(line.toString());

			}
			} finally {
			writeHelper.closeStream();
			}

		}

	}

	/**
	 * Only an empty or missing file is created. A VAT file that already has data is left as is,
	 * and an IOException is logged, not rethrown.
	 */
	private void createEmptyVatFileIfNeeded(File vatFile) {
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
		String[] colIds = new String[] { "opis_dekretu", "numer_konta", "pln_dr", "pln_cr", "currency_cr",
				"currency_dr", "wyslij_do_erp" };
		List<Map<String, String>> decreeTable = dtUtils.convertFromMapToListOfMaps(processContext, colIds);

		log.debug("Liczba wierszy w tabeli dekretacji: {}", decreeTable.size());

		String currency = (String) processContext.get("waluta");

		WriteToFileHelper writeHelper = new WriteToFileHelper(decreeFile.getAbsolutePath(), "utf-8",
				decreeFile.length() == 1);

		try {
		for (Map<String, String> row : decreeTable) {

			// Only rows whose send flag equals "tak", ignoring case, are written.
			if (row.get("wyslij_do_erp").equalsIgnoreCase("tak")) {

				String accountNo = prepareAccountNo(row.get("numer_konta"));

				StringBuilder line = new StringBuilder();
				line.append(String.valueOf(id)).append("^").append(row.get("opis_dekretu")).append("^").append(accountNo)
						.append("^").append(getMonetaryValue(currency, row, "dr")).append("^")
						.append(getMonetaryValue(currency, row, "cr"));

				writeHelper.writeLine(line.toString());
			}

		}
		} finally {
		writeHelper.closeStream();
		}

	}

	/**
	 * All "-" are removed, so "201-01-05" becomes "2010105".
	 */
	private String prepareAccountNo(String numberWithDelimiters) {

		String[] numbers = numberWithDelimiters.split("-");

		StringBuilder sb = new StringBuilder();

		for (String string : numbers) {
			sb.append(string);
		}

		return sb.toString();
	}

	/**
	 * The key is built as "pln_dr", "pln_cr", "currency_dr" or "currency_cr". A blank cell becomes
	 * "0", and other values are written as stored, without taking the absolute value.
	 */
	private String getMonetaryValue(String currency, Map<String, String> row, String suffix) {

		String value = "";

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
	 * The VAT amount is written as its absolute value, and a blank cell gives "0".
	 */
	private String getVatValue(Map<String, String> row) {
		String value = "0";

		String rowValue = row.get("kwota_vat_erp");

		if (StringUtils.hasText(rowValue)) {
			value = String.valueOf(Math.abs(Double.valueOf(rowValue)));
		}

		return value;
	}

	/**
	 * The last file whose name ends with the suffix wins, and null is returned when none matches.
	 */
	private File distinguishFile(List<File> files, String suffix) {

		File foundFile = null;

		for (File file : files) {
			if (file.getName().endsWith(suffix)) {
				foundFile = file;
			}
		}
		return foundFile;
	}

	/**
	 * DecimalFormat.parse returns a Long for whole numbers, so "00042" becomes "42".
	 */
	private String preparePackageNo(String formattedPackageNo) throws ParseException {
		String numberOnly = formattedPackageNo.substring(0, 5);

		DecimalFormat decimalFormat = new DecimalFormat("00000");

		return decimalFormat.parse(numberOnly).toString();
	}

	/**
	 * Only the path is built here, and no file is created on disk.
	 */
	private File createFile(String filePath, String packageNo, String settlementPeriod, String transactionType, String suffix,
			Date date) {
		StringBuilder filePathWithFileName = new StringBuilder(filePath);
		// The name has the form TYPE_PERIOD_yyyyMMdd_HHmm_SUFFIX.odo, the stamp shared by the files
		// of one package.
		filePathWithFileName.append(File.separator).append(transactionType)
				.append("_").append(settlementPeriod).append("_").append(DATEFORMAT.format(date)).append("_")
				.append(suffix).append(".odo");

		String absolutePath = filePathWithFileName.toString();

		log.debug("Utworzono plik: {}", absolutePath);

		File file = new File(absolutePath);
		return file;
	}

}
