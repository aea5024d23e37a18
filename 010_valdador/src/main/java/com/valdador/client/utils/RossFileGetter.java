/*
 * Finds the ".odo" files in one directory whose names start with the transaction type and
 * settlement period, each followed by "_". When more than three files match, only those whose name
 * timestamp equals the newest timestamp are returned. The timestamps are read from two name parts,
 * parsed into dates, and sorted newest first. The newest date is then formatted back to text and
 * compared with each file's timestamp text. Three or fewer matches are returned without any
 * timestamp check. A path that cannot be listed yields an empty list.
 */
package com.valdador.client.utils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RossFileGetter {

	Logger log = LoggerFactory.getLogger(RossFileGetter.class);

	/**
	 * This one instance both parses the joined name parts and formats the newest date back for
	 * comparison. A name part that does not fit the pattern makes parse throw ParseException.
	 */
	private final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmm");

	public List<File> findNewestFilesWithGivenPrefixAndPeriod(String filePath, String prefix, String settlementPeriod)
			throws ParseException {

		Set<File> filesWithGivenPrefix = getAllFilesWithGivenPrefixAndPeriod(filePath, prefix, settlementPeriod);

		log.debug("Wszystkie istniejące pliki z podanym prefiksem: {}", filesWithGivenPrefix.size());

		List<File> newestFilesWithGiverPrefix = new ArrayList<File>();

		// For example, two saved packages of three files each give six matches, and only the three
		// with the later stamp are kept. Exactly three files are returned even if their stamps
		// differ.
		if (filesWithGivenPrefix.size() > 3) {
			newestFilesWithGiverPrefix = getNewest(filesWithGivenPrefix);
		} else {
			newestFilesWithGiverPrefix.addAll(filesWithGivenPrefix);
		}

		return newestFilesWithGiverPrefix;
	}

	private List<File> getNewest(Set<File> filesWithGivenPrefix) throws ParseException {

		// Here the set has more than three files, so the list is never empty, and index 0 holds
		// the latest date.
		List<Date> fileDates = getAllFileDatesFromNewest(filesWithGivenPrefix);
		List<File> newestFiles = extractNewestFiles(filesWithGivenPrefix, fileDates.get(0));

		return newestFiles;
	}

	private List<File> extractNewestFiles(Set<File> filesWithGivenPrefix, Date newestDate) {

		log.debug("Najnowsza data plików: {}", newestDate);

		List<File> newestFiles = new ArrayList<>();

		for (File file : filesWithGivenPrefix) {
			String dateString = getDateStringFromFileName(file.getName());
			// Two files match when their stamp text equals the newest date formatted with the same
			// pattern.
			if (dateString.equals(DATEFORMAT.format(newestDate))) {
				newestFiles.add(file);
			}
		}

		return newestFiles;
	}

	private List<Date> getAllFileDatesFromNewest(Set<File> filesWithGivenPrefix) throws ParseException {

		List<Date> fileDates = new ArrayList<Date>();

		for (File file : filesWithGivenPrefix) {
			String fileName = file.getName();
			String dateString = getDateStringFromFileName(fileName);
			Date fileDate = DATEFORMAT.parse(dateString.toString());
			fileDates.add(fileDate);
		}

		// Sorting in ascending order and then reversing puts the newest date first.
		Collections.sort(fileDates);
		Collections.reverse(fileDates);

		return fileDates;
	}

	/**
	 * File names are expected as TYPE_PERIOD_yyyyMMdd_HHmm_SUFFIX.odo, matching what RossFileSaver
	 * writes. The third and second parts from the end joined give "yyyyMMddHHmm", whatever "_" the
	 * type or period holds. A name with fewer than three parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getDateStringFromFileName(String fileName) {
		String[] fileNameParts = fileName.split("_");

		StringBuilder dateString = new StringBuilder(fileNameParts[fileNameParts.length - 3]);
		dateString.append(fileNameParts[fileNameParts.length - 2]);
		return dateString.toString();
	}

	private Set<File> getAllFilesWithGivenPrefixAndPeriod(String filePath, String prefix, String settlementPeriod) {

		log.debug("Pobieram katalog z plikami integracyjnymi.");

		File folder = new File(filePath);

		log.debug("Listuję pliki.");

		// listFiles returns null when the path is not a directory or cannot be read. The check
		// below then leaves the result empty.
		File[] listOfFiles = folder.listFiles();

		// The result is a HashSet, so the order of the returned files is not defined.
		Set<File> foundFiles = new HashSet<File>();

		if (listOfFiles != null) {

			log.debug("Przetwarzam pliki.");

			for (File file : listOfFiles) {
				if (file.isFile()) {
					StringBuilder sb = new StringBuilder(prefix);
					sb.append("_").append(settlementPeriod).append("_");
					String fileName = file.getName();
					log.debug("Wyszukuję pliki zaczynające się od: {}", sb.toString());
					// The prefix is followed by "_", the period and "_", so only ".odo" files of that
					// transaction type and period match.
					if (fileName.endsWith(".odo") && fileName.startsWith(sb.toString())) {
						foundFiles.add(file);
						log.debug("Znaleziono plik: {}", file.toPath());
					}
				}
			}
		}
		return foundFiles;
	}

}
