package com.valdador.client.invoices.integration;

import java.io.BufferedReader;
import java.io.FileReader;

import org.apache.log4j.Logger;

/**
 * Holds a whole text file in memory and cuts or replaces named sections, each delimited by braces
 * after its name.
 */
public class ManageFileSections {
	public static Logger log = Logger.getLogger(ManageFileSections.class);
	public static String INFO = "INFO";
	public static String DOKUMENT = "Dokument";
	public static String KONTRAHENT = "Kontrahent";
	public static String DANE_NABYWCY = "Dane nabywcy";
	public static String DEKRET = "Zapis";
	public static String REJESTR = "Rejestr";
	public static String TRANSAKCJA = "Transakcja";
	
	/** Tresc calego pliku */
	private String fileContent = "";
	
	/**
	 * Reads the whole file once; every line ends with the platform separator, including the last
	 * one.
	 */
	public ManageFileSections(String filePath) throws Exception {
		StringBuilder sbFileContent = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new FileReader( filePath ));
			String sCurrentLine = "";
			while ((sCurrentLine = reader.readLine()) != null) {
				sbFileContent.append(sCurrentLine);
				sbFileContent.append(System.getProperty("line.separator"));
			}

			fileContent = sbFileContent.toString();
			reader.close();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any read failure is logged and rethrown wrapped, so no instance is built with
			// partial content.
			throw new Exception(e);
		}
	}
	
	/**
	 * Zwraca tresc sekcji o nazwie sectionName
	 * 
	 * @param sSectionName - nazwa sekcji
	 * @return informacja
	 */
	public String getSection(String sSectionName){
		return getSectionFromContent(fileContent, sSectionName);
	}
	
	/**
	 * Zwraca tresc sekcji o nazwie sSectionName z informacji sContent
	 * 
	 * @param sContent - informacja zawierajaca sekcje
	 * @param sSectionName - nazwa sekcji
	 * @return informacja
	 */
	public String getSectionFromContent(String sContent, String sSectionName){
		String sInfoSection = null;
		int 
			iIndexInfo = sContent.indexOf(sSectionName),
			iSectionStart,
			iSectionEnd,
			iSectionNextStart;
		
		// The name is matched as plain text anywhere, so the first occurrence wins, even inside
		// another section.
		if(iIndexInfo != -1){
			//	 -	znalazl sekcje
			iSectionStart = sContent.indexOf("{", iIndexInfo);
			iSectionEnd = iSectionStart;
			iSectionNextStart = iSectionStart;
			// Pairs each next "{" with the next "}"; it stops once an opening brace lies at or
			// after the closing one, so nested braces are balanced. Example: "A{x{y}z}B{" gives
			// the outer "{x{y}z}".
			while(iSectionNextStart != -1){
				iSectionNextStart = sContent.indexOf("{", iSectionNextStart + 1);
				iSectionEnd = sContent.indexOf("}", iSectionEnd + 1);
				// When no further "{" exists the loop runs until -1, leaving iSectionEnd at the
				// last "}" already found.
				if(iSectionNextStart >= iSectionEnd && iSectionNextStart != -1) break;
			}
			// The result includes both braces; null is returned when the name is absent.
			sInfoSection = sContent.substring(iSectionStart, iSectionEnd + 1);
		}
		
		return sInfoSection;
	}
	
	/**
	 * Zastepuje sekcje o nazwie sectionName
	 * 
	 * @param sSectionName - nazwa sekcji
	 * @param sNewSectionContent - nowa wartosc sekcji
	 */
	public String replaceSection(String sSectionName, String sNewSectionContent){
		return replaceSectionInContent(fileContent, sSectionName, sNewSectionContent);
	}
	
	/**
	 * Zastepuje sekcje o nazwie sectionName w informacji sContent
	 * 
	 * @param sContent - informacja
	 * @param sSectionName - nazwa sekcji
	 * @param sNewSectionContent - nowa wartosc sekcji
	 */
	public String replaceSectionInContent(String sContent, String sSectionName, String sNewSectionContent){
		// Returns an empty string, not the original content, when the section name is absent.
		StringBuilder sbNewFileContent = new StringBuilder();
		int 
			iIndexInfo = sContent.indexOf(sSectionName),
			iSectionStart,
			iSectionEnd,
			iSectionNextStart;
		
		// Uses the same brace pairing as getSectionFromContent so both agree on where a section
		// ends.
		if(iIndexInfo != -1){
			//	 -	znalazl sekcje
			iSectionStart = sContent.indexOf("{", iIndexInfo);
			iSectionEnd = iSectionStart;
			iSectionNextStart = iSectionStart;
			while(iSectionNextStart != -1){
				iSectionNextStart = sContent.indexOf("{", iSectionNextStart + 1);
				iSectionEnd = sContent.indexOf("}", iSectionEnd + 1);
				if(iSectionNextStart >= iSectionEnd && iSectionNextStart != -1) break;
			}
			
			// The section name before "{" is kept; only the braces and their body are replaced.
			sbNewFileContent.append(sContent.substring(0, iSectionStart));
			sbNewFileContent.append(sNewSectionContent);
			sbNewFileContent.append(sContent.substring(iSectionEnd + 1));
		}
		return sbNewFileContent.toString();
	}
}
