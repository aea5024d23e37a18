package com.talrarex.util.extension.DocTemplates2Pdf;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.docx4j.XmlUtils;
import org.docx4j.convert.out.pdf.PdfConversion;
import org.docx4j.convert.out.pdf.viaXSLFO.Conversion;
import org.docx4j.convert.out.pdf.viaXSLFO.PdfSettings;
import org.docx4j.fonts.BestMatchingMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Tr;

public class PrepeareDoc
{

	public static Logger log = Logger.getLogger(PrepeareDoc.class);
    
    public static void main(String[] args) throws Exception 
    {
        log.trace("************************* main(String[] args) ********************");
        // Local manual run with fixed Windows paths.
        doc2PdfWithoutOO("D:\\Test.docx", "D:\\Wynik.pdf");
    }
	
    public static File prepeareWordDocument(String inputFilePathOldDocx, String outputFilePathPdf, HashMap<String, String> mappings, 
					List<Map<String, String>> tables, String variablesMarker) throws Exception
	{
		log.trace("************************* prepeareWordDocument() ********************");
		String outputFilePathNewDocx = "";
		try
		{
			log.debug("inputFilePathOldDocx "+inputFilePathOldDocx);
			WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(new java.io.File(inputFilePathOldDocx));
			log.debug("inputFilePathOldDocx end "+inputFilePathOldDocx);
			//Creates the word document from the source document and the template
			MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();
			
			Document wmlDocumentEl = documentPart.getJaxbElement();
			try
			{
				List<Object> lNodes = documentPart.getJAXBNodesViaXPath("//w:tbl", true);
				
				for(int i=0; i<lNodes.size(); i++)
				{
					JAXBElement tmp = (JAXBElement) lNodes.get(i);
					JAXBElement<org.docx4j.wml.Tbl> elem = null;
					// Only real tables are cast; any other node leaves elem null and the next line
					// throws NullPointerException.
					if(tmp.getDeclaredType().toString().equalsIgnoreCase("class org.docx4j.wml.Tbl"))
					{
						elem = (JAXBElement) lNodes.get(i);
					}
				
					Tbl tbl = elem.getValue();
					// The i-th table found by XPath takes the i-th map; tables beyond the list
					// size are left as they are.
					if(tables.size()>i)
					{
						createTableWithValues(documentPart, i,tbl,tables.get(i));
					}
				}
				
				//*****************marshal object org.docx4j.wml.Document to XML
				String xml = XmlUtils.marshaltoString(wmlDocumentEl, true);
				//*****************convert variables in template into values
				String tmp = replaceVariablesInTemplate(xml, mappings, variablesMarker);
				//*****************unmarshal XML to object org.docx4j.wml.Document
				Object  obj = XmlUtils.unmarshalString(tmp);
				//*****************set org.docx4j.wml.Document to document part
				documentPart.setJaxbElement((org.docx4j.wml.Document) obj);
				
				SaveToZipFile saver = null;
				
				saver = new SaveToZipFile(wordMLPackage);
				
				Calendar c = Calendar.getInstance();
				
				// A millisecond timestamp makes the name unique per call. A path without a ".docx"
				// substring gets the suffix appended, so the template is never overwritten.
				outputFilePathNewDocx = inputFilePathOldDocx.replace(".docx", "_"+String.valueOf(c.getTimeInMillis())+".docx");
				if(outputFilePathNewDocx.equals(inputFilePathOldDocx))
				{
					outputFilePathNewDocx = inputFilePathOldDocx + "_"+String.valueOf(c.getTimeInMillis())+".docx";
				}
				Boolean isSave = saver.save(outputFilePathNewDocx);
				log.debug("Docx was generated properly:" + isSave);
				log.debug("Saved output to:" + outputFilePathNewDocx);
				
				File f = new File(outputFilePathNewDocx);
				if(!f.exists())
				{
					log.error("BŁĄD - nowy dokument się nie utworzył.");
					return null;
				}
				
				//let's convert to PDF
				File tmpFile = null;
				try
				{
					tmpFile = doc2PdfWithoutOO(outputFilePathNewDocx, outputFilePathPdf);
					// doc2PdfWithoutOO returns null on a load or conversion error; null is passed on
					// to the caller.
					log.debug("Temp file:" + (tmpFile != null ? tmpFile.getName() : null));
				}
				finally
				{
					// The intermediate docx is deleted whether or not the PDF is produced; a failed
					// delete is only logged.
					if(!f.delete())
					{
						log.error("BŁĄD - problem z usunięciem pliku.");
					}
				}
				
				return tmpFile;
				
			}
			catch (JAXBException e)
			{
				log.error(e.getMessage(), e);
				log.debug("BŁĄD - przy pobieraniu węzłów z tabelami (z pliku XML - XPath)");
			}
		}
		catch (Docx4JException e)
		{
			log.error(e.getMessage(), e);
			log.debug("BŁĄD - przy tworzeniu tworzeniu wordMLPackege");
		}
		return null;
	}
	
	/**
	 * Tworzy w dokumencie .docx tabele o wartościach zawartych w mapie o kluczu
	 * "value" i wartości "wartość rozdzielona średnikami"<br>
	 * Aby zdefiniować komórki nazwy komórek nazywamy <code>"t"</code>
	 * <u>tableNr+1</u><code>"c"</code><u>columnNr+1</u>.
	 * 
	 * W przypadku zdefiniowania kilku komórek w jednej kolumnie, to są one separowane ";" (średnikiem).
	 * 
	 * @param mdp
	 * @param tableNr <code>tableNr + 1</code> - standardowy numer tabeli w pliku .docx
	 * @param table
	 * @param values <code>(String columnNr, String cellValue)</code> - definicja kolumny w tabeli:
	 * <ul>
	 * 	<li><code>columnNr = 1</code> - numer kolumny w tabeli pliku docx</li>
	 * 	<li><code>cellValue</code> - wartości komórek rozdzielone znakiem średnika</li>
	 * </ul>
	 * 
	 * @see org.docx4j.openpackaging.parts.MainDocumentPart.createParagraphOfText(String)
	 */
	public static void createTableWithValues(MainDocumentPart mdp, int tableNr, Tbl table, Map<String, String> values)
	{
		log.info("createTableWithValues(tableNr:"+tableNr+", values:"+values.toString()+","+values.toString()+")");
		
		int iSize = 0;
		int iRowsNr = 0;
    	
    	iSize = values.size();
		
		ArrayList<String[]> alColumns = new ArrayList<String[]>();
		for(int i=0; i<iSize; i++)
		{
			log.info("tableNr:"+tableNr+", i:"+i);
			// Keys must run t{table}c1..c{size} with no gaps; a missing key returns null and split
			// throws. The split limit of -1 keeps trailing empty cells, so "a;;" yields three
			// rows.
			alColumns.add(values.get("t"+String.valueOf(tableNr+1)+"c"+String.valueOf((i+1))).split(";", -1));
		}
		
		// Row count comes from column 1 only; a later column with fewer ';'-separated values
		// throws ArrayIndexOutOfBoundsException when its cell is filled. An empty map throws here
		// as well.
		iRowsNr = alColumns.get(0).length;
		
		for(int i=0; i<iRowsNr; i++)
		{
			Tr tr = Context.getWmlObjectFactory().createTr();
			table.getEGContentRowContent().add(tr);
			
			for(int j=0; j<iSize; j++)
			{
				Tc tc = Context.getWmlObjectFactory().createTc();
				tr.getEGContentCellContent().add(tc);
				//set property for cell
				TcPr tcPr = Context.getWmlObjectFactory().createTcPr();
				tc.setTcPr(tcPr);
				TblWidth cellWidth = Context.getWmlObjectFactory().createTblWidth();
				tcPr.setTcW(cellWidth);
				cellWidth.setType("dxa");
				// Cell width is 2 twentieths of a point in "dxa" units, which is effectively zero,
				// so Word sizes cells from their content.
				cellWidth.setW(BigInteger.valueOf(2));
				
				P p = mdp.createParagraphOfText(alColumns.get(j)[i]);
				tc.getEGBlockLevelElts().add(p);
			}			
		}
	}
	
	/**
	 * Text nodes are merged first, so a marker-wrapped name split across several w:t runs by Word
	 * still matches its key. A null value replaces the placeholder with an empty string.
	 */
	public static String replaceVariablesInTemplate(String template, Map<String, String> variables, String variablesMarker)
	{
		log.trace("************************* replaceVariablesInTemplate() ********************");
		String newTemplate = template;
		
		newTemplate = mergeVariablesTextNodes(newTemplate, variablesMarker);
		
		for(String s : variables.keySet())
		{
			String sReplacement = "";
			Object oReplacement = variables.get(s);
			if(oReplacement!=null)
			{
				sReplacement = oReplacement.toString();
				// XML special characters are escaped; replacing "&" before anything else avoids
				// double-escaping.
				sReplacement = sReplacement.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
						.replace("\"", "&quot;").replace("'", "&apos;");
			}
			
			newTemplate = newTemplate.replace(variablesMarker+s+variablesMarker, sReplacement);
			
		}
		
		return newTemplate;
	}
	
	/**
	 * After the force save document on disk, takes out xml text from XML file,
	 * which can interfere with correct replacement variables for values.
	 * @param template
	 * @param variablesMarker
	 * @return
	 */
	public static String mergeVariablesTextNodes(String template, String variablesMarker)
	{
		log.trace("************************* mergeVariablesTextNodes(String template, String variablesMarker) ********************");
		StringBuffer mergedString = new StringBuffer(template);
		
		int lastIndexOfMarker = 0;
		
		// Loop test is "> 0", not ">= 0", so a marker at the very start of the text is never
		// merged; marshalled XML always begins with a declaration or tag, so this does not arise
		// in practice.
		while(mergedString.indexOf(variablesMarker, lastIndexOfMarker)>0)
		{
			//find first of varaiblesMarker
			
			int startIndex = mergedString.indexOf(variablesMarker, lastIndexOfMarker);
			
			//looking for a second of variablesMarker
			lastIndexOfMarker = startIndex + 1;
			
			// The closing marker is searched from one past the opening one, so a marker whose text
			// repeats its own first character matches itself; endIndex + 1 keeps only the first
			// character of the closing marker inside the copied span.
			int endIndex = mergedString.indexOf(variablesMarker, lastIndexOfMarker);
			if(endIndex < 0)
			{
				break;
			}
			// and copying a part of the string
			StringBuffer tmp = new StringBuffer(mergedString.substring(startIndex, endIndex+1));

			/*
			 * Kolejnym krokiem będzie utworzenie zmiennej z parametrów.
			 * tmp = ${{TITLE</w:t><w:t>}}${{VALUE1</w:t><w:t>}}${{VALUE</w:t><w:t>}}${{VALUE2</w:t><w:t>}}${{VALUE3}}
			 */
			while(tmp.indexOf("<")>0)
			{
				//najpierw szukamy kolejnego <
				int newStartIndex = tmp.indexOf("<");
				// Each pass removes one tag: the '<', then the first '>' after it, then everything
				// between them, so "a</w:t><w:t>b" collapses to "ab" over two passes.
				tmp.deleteCharAt(newStartIndex);
				
				//i usuwamy tak długo dopóki nie znajdziemy >
				int newEndIndex = tmp.indexOf(">");
				tmp.deleteCharAt(newEndIndex);
				
				//po tym usuwamy cały XML dopisany - to co było pomiędzy > i <
				tmp.delete(newStartIndex, newEndIndex);
				//i szukamy koljenego <
			}
			
			//tutaj mamy zminną obcięta z kodów XML:
			//tmp = ${{TITLE}}${{VALUE1}}${{VALUE}}${{VALUE2}}${{VALUE3}}
			//Podstawiamy w miejsce zmiennych zmienne obciete z XML i w ten
			//sposób doklejamy zmienne do src - w ten sposób scaliliśmy zmienne
			//chociaż te są napisane XML-em.
			mergedString.replace(startIndex, endIndex+1, tmp.toString());
			//i np.:
			//<w:t>sdfsdf</w:t><w:t>${{TITLE</w:t><w:t>}}${{VALUE1</w:t><w:t>}}${{VALUE</w:t><w:t>}}${{VALUE2</w:t><w:t>}}${{VALUE3}}</w:t><w:t>xxxx</w:t>
			//zmieniamy na:
			//<w:t>sdfsdf</w:t><w:t>${{TITLE}}${{VALUE1}}${{VALUE}}${{VALUE2}}${{VALUE3}}</w:t><w:t>xxxx</w:t>
			
			//continue the search after the closing marker
			lastIndexOfMarker = mergedString.indexOf(variablesMarker, lastIndexOfMarker) + 1;
		}
		
		return mergedString.toString();
	}
	/**
	 * Nie wykonuje konwersji - zwraca jedynie obiekt File dla ścieżki pliku PDF.
	 * @param inputFilePathDocx
	 * @param outputFilePathPdf
	 * @return Pdf File
	 */
	public static File doc2Pdf(String inputFilePathDocx, String outputFilePathPdf)
	{
		log.trace("************************* doc2Pdf(String inputFilePathDocx, String outputFilePathPdf) ********************");
		
		File inputFile = new File(inputFilePathDocx);
		
		File outputFile = new File(outputFilePathPdf);
		
		return outputFile;
		
	}
	/**
	 * Używa biblioteki docx4j (open souce)
	 * @param inputFilePathDocx
	 * @param outputFilePathPdf
	 * @return Plik PDF
	 * @throws Exception 
	 */
	public static File doc2PdfWithoutOO(String inputFilePathDocx, String outputFilePathPdf) throws Exception
	{
		log.info("************************* doc2Pdf(String inputFilePathDocx, String outputFilePathPdf) ********************");
		try {
			log.debug("inputFilePathOldDocx "+inputFilePathDocx);
			WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(new java.io.File(inputFilePathDocx));
			log.debug("inputFilePathOldDocx end "+inputFilePathDocx);
			Conversion converter = null;
		    if (wordMLPackage !=null) {
		    	converter = new Conversion(wordMLPackage );
		    }
			
			Mapper fontMapper = new BestMatchingMapper();
			try{
				wordMLPackage.setFontMapper(fontMapper);
			}catch (Exception e)
	        {	log.error(e.getMessage(), e);
	        	log.debug("BŁĄD - problem z mapperem!");
	        }
			
			if (converter != null)
		 	{
				log.debug("create temp file"+inputFilePathDocx);
				// The XSL-FO intermediate is written next to the input as "<input>.fo" and deleted
				// after conversion.
				File tmp = new File(inputFilePathDocx + ".fo");
				// new File never returns null, so this condition is always true.
				if (tmp != null)
				{
						converter.setSaveFO(tmp);
						
						log.debug("create outputFilePdf"+outputFilePathPdf);
						File outputFilePdf = new File(outputFilePathPdf);
						try
						{
							OutputStream os = new FileOutputStream(outputFilePdf);
				            try 
				            {
				            	((PdfConversion)converter).output(os, new PdfSettings());
				            } 
				            catch (Exception e)
				            {	log.error(e.getMessage(), e);
				            	log.debug("BŁĄD - brak pliku, problem z utworzeniem pliku .pdf");
				            	throw new Exception(e);
				            }
				            finally
				            {
				            	// The stream is closed even when conversion fails, so the PDF
				            	// handle is released before the exception propagates.
				            	os.close();
				            }

							log.debug("Saved to "+outputFilePathPdf);
						}
						catch (FileNotFoundException e)
						{
				            	log.error(e.getMessage(), e);
				            	log.debug("BŁĄD - brak pliku, problem z utworzeniem pliku .pdf");
				            	throw new Exception(e);
				        }
				            
				        log.debug("Usuwanie pliku .fo: "+tmp.getPath()+" "+tmp.getName());
					    if (!tmp.delete())
					    {
					    	log.debug("BŁĄD - problem z usunięciem pliku .fo");
					    }
					    return outputFilePdf;
				}
				else
				{
					log.error("BŁĄD - brak pliku, problem z utworzeniem pliku .fo");
				}
			}
			else
			{
				log.error("BŁĄD - przy tworzeniu PdfConversion");
			}
		} 
		catch (Docx4JException e)
		{
			log.error(e.getMessage(), e);
			log.debug("BŁĄD - przy tworzeniu wordMLPackage z pliku .docx");
		}
		log.warn("return null");
	    return null;
	}
	
	/**
	 * Synchronized because the timestamp-based output names could collide between concurrent calls
	 * within the same millisecond.
	 */
	public synchronized static Long createPdfAndSaveInArchive(String inputFilePathOldDocx, String outputDocClassName, 
			HashMap<String, String> mappings, List<Map<String, String>> tables,  Map<String, Object> optionalParameters) throws Exception
	{
		log.trace("************************* Long createPdfAndSaveInArchive() ********************");
		File f = null;
		Map<String, Object> mOptionalParameters = optionalParameters;
		boolean bDeleted = false;
		String outputFilePathPdf;
		Calendar c = Calendar.getInstance();
		// Stays 0 when no PDF was produced, so 0 returned to the caller means nothing was
		// archived.
		long archivePdfFileId = new Long(0);
		// optionalParameters must contain "variablesMarker"; if it is absent, toString throws
		// NullPointerException.
		String variablesMarker = optionalParameters.get("variablesMarker").toString();
		
		outputFilePathPdf = inputFilePathOldDocx.replace(".docx", "_"+String.valueOf(c.getTimeInMillis())+".pdf");
		if(outputFilePathPdf.equals(inputFilePathOldDocx))
		{
			outputFilePathPdf = inputFilePathOldDocx + "_"+String.valueOf(c.getTimeInMillis())+".pdf";
		}
		
		f = PrepeareDoc.prepeareWordDocument(inputFilePathOldDocx, outputFilePathPdf, mappings, tables, variablesMarker);
		
		DBManagement dbm = new DBManagement();
		// A class name missing from the table gives null here, and the next line throws.
		DocClassTable docClassTable = dbm.getDocClassByName(outputDocClassName);
		
		docClassTable.getId();
		//***************************************************************************************************************
		if(f!=null)
		{
			log.debug("Dokumentu wygenerował się.");
			
			String documentNewVersion = "FALSE";
			if(mOptionalParameters.containsKey("documentNewVersion"))
			{
				documentNewVersion = mOptionalParameters.get("documentNewVersion").toString();
				log.debug("documentNewVersion znajduje się w mapie mOptionalParameters.");
				log.debug(documentNewVersion);
			}
			
			String documentDescription = outputDocClassName;
			if(mOptionalParameters.containsKey("documentDescription"))
			{
				documentDescription = mOptionalParameters.get("documentDescription").toString();
				log.debug("documentDescription znajduje się w mapie mOptionalParameters.");
				log.debug(documentDescription);
			}
		
			String[] asIndices = new String[0];
			if(mOptionalParameters.containsKey("documentIndices"))
			{
				asIndices = (String[]) mOptionalParameters.get("documentIndices");
				log.debug("documentIndices znajduje się w mapie mOptionalParameters.");
				log.debug(asIndices);
			}
			
			log.debug("Podłączanie dokumentu do archiwum.");
			
			FileInputStream fis;
			
			DocumentService documentService = ServiceFactory.getDocumentService();
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			DocumentClass documentClass = documentClassService.getDocumentClass(outputDocClassName, new String[] {"indexes"});
			
			DocumentDefinition definition = new DocumentDefinition();
			
			definition.setDocumentClassId(documentClass.getId());
			definition.setDescription(documentDescription);
			definition.setUserName("admin");
			definition.setSaveAsNewVersion(Boolean.parseBoolean(documentNewVersion));
			//**************************
			//using file
			definition.setFileName(f.getName());
			
			// The stream is closed even when addDocument throws, so the delete below is not
			// blocked by an open handle.
			fis = new FileInputStream(f.getAbsolutePath());
			try
			{
				definition.setInputStream(fis);
				WfDocument document = documentService.addDocument(definition);
				
				archivePdfFileId = document.getFile().getId();
			}
			finally
			{
				fis.close();
			}
	
			if(archivePdfFileId>=0)
			{
				log.debug("Podłączenie dokumentu powiodło się. Id = ".concat(String.valueOf(archivePdfFileId)));
			}
			else
			{
				log.error("Problem z podłączeniem dokumentu do archiwum (id < 0)");
			}
	
			// The temporary PDF is removed after archiving; bDeleted stops the cleanup below from
			// trying a second time.
			if(!f.delete())
			{
				log.error("BŁĄD - Problem z usunięciem pliku - może jest otwarty");
			}
			else
			{
				bDeleted = true;
			}
		}
		else
		{
			log.error("BŁĄD - Nie utworzył się plik .pdf");
		}
		//***************************************************************************************************************
		
		//not deleted file
		if((!bDeleted) && (f != null) && (!f.delete()))
		{
			log.error("BŁĄD - Problem z usunięciem pliku - może jest otwarty.");
		}
		return archivePdfFileId;
	}
}
