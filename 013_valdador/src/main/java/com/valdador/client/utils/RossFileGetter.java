/*
 * Finds the .odo files in one directory whose names start with a given type and settlement period,
 * and picks the latest batch among them. Matching regular files are first gathered into a set.
 * When more than three match, the date and time parts of their names are parsed and sorted newest
 * first, and only the files stamped with the newest minute are kept. Otherwise all matches are
 * returned unfiltered. The result comes from a HashSet, so its order is not fixed.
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

/**
 * Klasa umożliwiająca pobranie najnowszych plików źródłowych na podstawie typu transakcji oraz okresu rozliczeniowego.
 */
@Component
public class RossFileGetter {

	Logger log = LoggerFactory.getLogger(RossFileGetter.class);

	/**
	 * Pattern for the twelve digits made by joining a name's date and time parts; formatting a
	 * parsed valid stamp gives back the same digits, which extractNewestFiles relies on to compare
	 * names.
	 */
	private final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmm");

	public List<File> findNewestFilesWithGivenPrefixAndPeriod(String filePath, String prefix, String settlementPeriod) throws ParseException {
		Set<File> filesWithGivenPrefix = getAllFilesWithGivenPrefixAndPeriod(filePath, prefix, settlementPeriod);
		log.debug("Wszystkie istniejące pliki z podanym prefiksem: {}", filesWithGivenPrefix.size());
		List<File> newestFilesWithGiverPrefix = new ArrayList<File>(); 
		// With three or fewer matches no dates are compared, so files with different stamps can be
		// returned together; an empty folder yields an empty list.
		if (filesWithGivenPrefix.size() > 3) {
			newestFilesWithGiverPrefix = getNewest(filesWithGivenPrefix); 
		} else {
			newestFilesWithGiverPrefix.addAll(filesWithGivenPrefix);
		}
		
		return newestFilesWithGiverPrefix;
	}

	private List<File> getNewest(Set<File> filesWithGivenPrefix) throws ParseException {
		List<Date> fileDates = getAllFileDatesFromNewest(filesWithGivenPrefix);
		// The dates are sorted newest first, so index 0 is the newest stamp; the list is never
		// empty here because this path is only taken with more than three files.
		List<File> newestFiles = extractNewestFiles(filesWithGivenPrefix, fileDates.get(0));
		return newestFiles;
	}

	private List<File> extractNewestFiles(Set<File> filesWithGivenPrefix, Date newestDate) {
		log.debug("Najnowsza data plików: {}", newestDate);
		List<File> newestFiles = new ArrayList<File>();
		for (File file : filesWithGivenPrefix) {
			String dateString = getDateStringFromFileName(file.getName());
			// Several files can share the newest stamp, such as the three files RossFileSaver
			// names with one timestamp, and all of them are returned.
			if (dateString.equals(DATEFORMAT.format(newestDate))) {
				newestFiles.add(file);
			}
		}
		return newestFiles;
	}

	private List<Date> getAllFileDatesFromNewest(Set<File> filesWithGivenPrefix)
			throws ParseException {
		List<Date> fileDates = new ArrayList<Date>();
		for (File file : filesWithGivenPrefix) {
			String fileName = file.getName();
			String dateString = getDateStringFromFileName(fileName);
			// A date or time part that does not parse throws ParseException, which aborts the
			// whole search.
			Date fileDate = DATEFORMAT.parse(dateString.toString());
			fileDates.add(fileDate);
		}
		Collections.sort(fileDates);
		Collections.reverse(fileDates);
		return fileDates;
	}

	private String getDateStringFromFileName(String fileName) {
		String[] fileNameParts = fileName.split("_");
		// Joins the third and second underscore-separated parts from the end (date and time, before
		// the suffix), e.g. "type_period_20240131_1530_TRA.odo" gives "202401311530" whatever "_"
		// the type or period holds. Names with fewer than three parts throw
		// ArrayIndexOutOfBoundsException.
		StringBuffer dateString = new StringBuffer(fileNameParts[fileNameParts.length - 3]);
		dateString.append(fileNameParts[fileNameParts.length - 2]);
		return dateString.toString();
	}
	
	private Set<File> getAllFilesWithGivenPrefixAndPeriod(String filePath, String prefix, String settlementPeriod) {
		File folder = new File(filePath);
		File[] listOfFiles = folder.listFiles();
		Set<File> foundFiles = new HashSet<File>();
		// listFiles returns null when the path is not a readable directory, and the result is then
		// an empty set.
		if (listOfFiles != null) {
			for (File file : listOfFiles) {
			     if (file.isFile()) {
			    	 // A file matches only when its name starts with "prefix_period_" and ends with
			    	 // ".odo".
			    	 StringBuilder sb = new StringBuilder(prefix);
			    	 sb.append("_").append(settlementPeriod).append("_");
			    	 String fileName = file.getName();
			    	 log.debug("Wyszukuję pliki zaczynające się od: {}", sb.toString());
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
