/*
 * Builds "id;value" index strings by reading values from an XML file, as directed by an INI file
 * named in the Shark property PlusEFakturaXMLConfigFile. Each INI section gives an index Id and an
 * XML Tag, with an optional Attribute and a MultipleValues flag. P0010XMLTools reads either the
 * tag texts or the attribute values. analyzeMailContent always returns "true", so mail content
 * plays no part.
 */
package com.talrarex.util.extension;

import com.talrarex.PlusEFaktura.util.form.PlusEFaktura;
import com.talrarex.ini.INIFile;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Klasa do tworzenia indeksow. Indeksy pobierane są z pliku XML, na podstawie pliku konfiguracyjnego
 */
public class P0010EFakturaXMLIndexes implements PlusEFaktura {
	
	public static Logger log = Logger.getLogger(P0010EFakturaXMLIndexes.class);

	/**
	 * Treść wiadomości nie jest analizowana
	 */
	public String analyzeMailContent(Message message, Set<String> indexSet,
			File file) throws MessagingException {
 
		return "true";
	}

	/**
	 * Mapuje indeksy, które sa zdefiniowane w pliku config
	 */
	public Set<String> setMoreIndexesForFile(Message message,
			Set<String> indexSet, File file) throws MessagingException {
 
		log.debug("Starting setMoreIndexesForFile");
		// Stays null until the config file is validated, so a failure before that point returns
		// null.
		Set<String> newIndexes = null;
		
		try {
			//Sciezka do pliku konfiguracyjnego
			String sConfigFile = null;
			
			//Sprawdzenie czy plik XML istnieje
			if(file==null || !file.exists()) {
					log.error("Invalid XML File");
					throw new Exception("Invalid XML File");
			}
				
			//Odczytanie sciezki do pliku XML
			String sXMLFile = file.getAbsolutePath();
			log.debug("XML File: " + sXMLFile);

            if(sXMLFile == null || sXMLFile.isEmpty())
            {
            		log.error("Invalid XML FileName");
            		throw new Exception("Invalid XML FileName");
            }
			
			//Wczytanie ini pliku konfiguracyjnego
			log.debug("Getting config file");
			sConfigFile =
					Shark.getInstance().getProperties().
				    getProperty("PlusEFakturaXMLConfigFile");
			log.debug("Config file: "+sConfigFile);
			
			
			//Elementy opisujace pliki konfiguracyjne
			HashMap<String, String> mHashConfig = new HashMap<String, String>();
			// A missing property leaves sConfigFile null, so this constructor throws a
			// NullPointerException; it is caught below and null is returned.
			File fConfigFile = new File(sConfigFile);
			INIFile fConfigINIFile = new INIFile(sConfigFile);
			if(fConfigFile == null || !fConfigFile.exists() || fConfigINIFile==null) {
					log.error("Invalid config file");
                    throw new Exception("Invalid config file");
			}
			
			
			log.debug("Parsing config file");
		    newIndexes = new HashSet<String>();
		    
		    String[] asSections=fConfigINIFile.getAllSectionNames();
		    for(int i=0; i<asSections.length; i++)
		    {
		    		//Pobieramy Id i Tag dla sekcji
		    		log.debug("Section: "+asSections[i]);
		    		String sId = fConfigINIFile.getStringProperty(asSections[i], "Id");
		    		String sTag = fConfigINIFile.getStringProperty(asSections[i], "Tag");
		    		// Sections lacking Id or Tag are skipped silently.
		    		if(sId==null || sId.isEmpty() || sTag==null || sTag.isEmpty())
		    			continue;
		    		log.debug("Id: "+sId+" Tag: "+sTag);
		    		//Wyciagamy wartosc lub atrybut
		    		P0010XMLTools oXMLTools = new P0010XMLTools();
		    		Vector<String> vResult = new Vector<String>();
		    		String sAttribute = fConfigINIFile.getStringProperty(asSections[i], "Attribute");
		    		// Without an Attribute key the tag texts are read; with one, that attribute's
		    		// values are read.
		    		if(sAttribute==null || sAttribute.isEmpty())
		    		{
		    			vResult = oXMLTools.GetXMLTags(sXMLFile, sTag);
		    		}
		    		else
		    		{
		    			log.debug("Attribute: "+sAttribute);
		    			vResult = oXMLTools.GetXMLAttributes(sXMLFile, sTag, sAttribute);
		    		}
		    		
		    		//Podlaczamy uzyskany text
		    		String sValues = "";
		    		String sMultipleValues = fConfigINIFile.getStringProperty(asSections[i], "MultipleValues");
		    		// Example: matches ["A","B"] are joined as "A;B;" and the trailing separator
		    		// is cut, giving the index "7;A;B" for Id 7.
		    		if(sMultipleValues!=null && sMultipleValues.equalsIgnoreCase("TRUE") && vResult.size()>0)
		    		{
		    			log.debug("MultipleValues: True");
		    			for(int j=0; j<vResult.size(); j++)
		    			{
		    				sValues += vResult.get(j);
		    				sValues += ";";
		    			}
		    			sValues = sValues.substring(0, sValues.length()-1);
		    		}
		    		else if(vResult.size()>0)
		    		{
		    			// Without MultipleValues=TRUE only the first match is used.
		    			sValues = vResult.get(0);
		    		}
		    		
		    		//Dodajemy wartosci do indeksow jesli cos sensownego udalo sie uzyskac
		    		if(sValues!=null && !sValues.isEmpty())
		    		{
		    			String sNewIndex = sId+";"+sValues;
		    			log.debug("Index: "+sNewIndex);
		    			newIndexes.add(sNewIndex);
		    		}
		    }
	                
		} catch (Exception ex) {
			// Exceptions are logged, and the set as built so far is returned, or null if the
			// failure came before it was created.
			log.error(ex.getLocalizedMessage(), ex);
		}
		
		return newIndexes;
		
	}

}
