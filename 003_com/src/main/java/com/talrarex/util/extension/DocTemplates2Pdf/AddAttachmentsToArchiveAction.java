/*
 * Moves mail attachments and generated files into the document archive through three independent
 * static steps. Save writes a MIME body part to disk under the working directory after a path
 * containment check, and returns the written File or null. AddFileToArchive stores a file in a
 * named document class through the archive FileSaver and returns the new id or -1.
 * SaveIndexesToAddedFile turns "name;value" strings into typed index values and saves them, or a
 * new version, for a file id. It then adds the stored file to the class's full-text index and
 * returns 0 or -1. Each public or protected method turns any exception into its null or -1 result.
 */
package com.talrarex.util.extension.DocTemplates2Pdf;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

/**
 * W celu dodawania zalacznikow do definiowania akcji w procesie
 */
public class AddAttachmentsToArchiveAction 
{	
	public static Logger log = Logger.getLogger(AddAttachmentsToArchiveAction.class);
	/**
	 * Save sets this to true on every call that gets past the null name check, and nothing here
	 * resets it; being static, it is shared by all callers and threads.
	 */
	public static boolean MultipartMsg = false;

	protected static File Save(String FileName, InputStream inputstream, 
			   Part part) throws Exception
	{
		log.trace("********** Save(String, InputStream, Part, AdditionalOptions) ******************");
		// This stays empty, so uploadedDir below resolves to the JVM's current working directory.
		String sFullDirPath = "";
		try
        {
			if (FileName == null) return null;
			// Decodes MIME encoded-word names into plain text before any path is built, so the
			// containment check sees the real name.
			FileName = MimeUtility.decodeText(FileName);
			log.debug("Zapis do Archiwum");
			MultipartMsg = true;
			log.debug(sFullDirPath);
			String orgFileName = FileName;
			// The part count only picks the log message below; both branches write the same file,
			// e.g. "scan.pdf" gives 2 parts and "README" gives 1.
			String[] sExt = FileName.split("[.]");
			File uploadedDir = new File(sFullDirPath).getAbsoluteFile();
			log.debug(uploadedDir);
			// Rejects names that resolve outside uploadedDir, such as "../x.pdf", before anything
			// is written.
			if (!isInsideDir(new File(uploadedDir + "/"), new File(uploadedDir + "/" + orgFileName)))
			{
				log.warn("Nazwa zalacznika wskazuje poza folder zapisu: " + orgFileName);
				return null;
			}
			if (sExt.length > 1)
			{
				try
		        {
					File uploadedFile = new File(uploadedDir + "/" + orgFileName);
					log.debug("Uploaded File:" + uploadedFile.toString());
					((MimeBodyPart) part).saveFile(uploadedFile);
					log.debug("zapis ukonczony powodzeniem");

					return uploadedFile;
				}
				catch(Exception e)
				{
					log.debug("Blad przy zapisie");
					log.error(e.getMessage(), e);
					return null;
				}
			}							
			else
			{
				log.debug("Zalacznik o nieznanym rozszerzeniu");
				try
				{
					File uploadedFile = new File(uploadedDir + "/" + orgFileName);
					log.debug("Uploaded File:" + uploadedFile.toString());
					((MimeBodyPart) part).saveFile(uploadedFile);
					log.debug("zapis ukonczony powodzeniem");

					return uploadedFile;
				}
				catch(Exception e)
				{
					log.debug("Blad przy zapisie");
					log.error(e.getMessage(), e);
					return null;
				}
			}
        }
		catch (Exception e)
		{
			log.debug("Blad podczas tworzenia pliku tymczasowego. Sprawdz poprawnosc sciezki i prawa dostepu do folderu zapisu ("+sFullDirPath+")");
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and links are resolved first: with dir "/w", the prefix is
	 * "/w/", and "/w/a.pdf" passes while "/w/../etc/x" becomes "/etc/x" and fails.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String path = file.getCanonicalPath();
		// The length test rejects a file that resolves to dir itself.
		return path.startsWith(prefix) && path.length() > prefix.length();
	}
	
	/**
	 * Funkcja procesu dodaje plik do archiwum
	 * @param sClass klasa dokumentu w archiwum
	 * @param fFile obiekt klasy File 
	 * @return identyfikator dodanego pliku lub -1 w przypadku bledu
	 */
	public static int AddFileToArchive(String sClass, File fFile)
	{
		log.trace("********** AddFileToArchive(String, Object[], File) ******************");
        // Every archived file is recorded under this fixed user name.
        String userName = "admin";
		FileInputStream inStream = null;
		try
		{						
			inStream = new FileInputStream(fFile);
			
			Long nStreamSize = new Long(inStream.available());
			byte[] aFile = new byte[nStreamSize.intValue()];

			for (int i=0; i<nStreamSize.intValue(); i++)
			{
				aFile[i] = (byte) inStream.read();
			}
			
			DocumentClassService dcs = ServiceFactory.getDocumentClassService();
			DocumentClass docClass = dcs.getDocumentClass(sClass);
			FileService fs = (FileService) SpringContext.getBean(FileService.class);
			FileSaver saver = fs.getFileSaver();
			DocumentDefinition fd = new DocumentDefinition();
			fd.setDocumentClassId(docClass.getId());
			// The stored name is always "pdf", whatever fFile is called.
			String fileName = "pdf";
			fd.setFileName(fileName);
			
			fd.setDescription("");
			fd.setUserName(userName);
			// A second stream on the same file is handed to the saver; only inStream is closed in
			// the finally block.
			fd.setInputStream(new FileInputStream(fFile));
			
			WfFile file = saver.addFile(fd);
			log.debug("Dodano plik do archiwum");
		
			// The archive id is narrowed to int; a null docClass or any saver failure lands in the
			// catch and yields -1.
			return (int) file.getId();
		} 
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
			return -1;
		}
		finally
		{
			if(inStream != null)
			{
				try
				{
					inStream.close();				
				} 
				catch (IOException ex)
				{
					log.error(ex.getMessage(), ex);
				}
			}
		}		
	}
	
	/**
	 * Funkcja procesu dodajaca/modyfikujaca indeksy dodanemu plikowi
	 * 
	 * @param docClassId identyfikator klasy dokumentu
	 * @param fileId identyfikator dodawanego pliku
	 * @param asIndexes wartosci indeksow w postaci <nazwa indeksu>;<wartosc>
	 * @param asNewVersionIfPossible czy tworzyc nowa wersje pliku, jesli to mozliwe
	 * @return - opis wykonania akcji, 0 - w przypadku akcji zakonczonej powodzeniem,
	 * -1 w przypadku wystapienia bledu
	 */
	public static int SaveIndexesToAddedFile(String docClassId, String fileId, 
			Object[] asIndexes, boolean asNewVersionIfPossible)
	{
		log.trace("********** SaveIndexesToAddedFile(String, String, Object[], boolean) ******************");
        String userName = "admin";
		try
		{									
			// A null element makes toString throw, so the method returns -1.
			String[] asIndicies = new String[asIndexes.length];
			
			for (int i=0;i < asIndicies.length; i++)
			{
				asIndicies[i] = asIndexes[i].toString();
				log.debug("SaveIndeciesInArchive value [" + i + "]:" + asIndicies[i]);
			}
			
			DBManagement dbManagament = new DBManagement();
			DocClassTable docClassTable = DBManagement.getDocClass(docClassId);
			HashMap<String,Object> hmMapping = new HashMap<String,Object>();
			
			//wartosci indeksow zamieniane wedlug typu indeksu w klasie dokumentow
			for (int i=0; i < asIndicies.length; i++)
			{	
				String sIndex = asIndicies[i];
				// String.split drops trailing empty parts, so "amount;" gives one part and takes
				// the type default below; entries with three or more parts, such as "a;b;c", are
				// skipped.
				String [] sSet = sIndex.split(";");
				if (sSet.length == 1 || sSet.length == 2)
				{
					// An index name that is not in the class is expected to throw. The outer catch
					// then ends the method with -1.
					IndexTable index = dbManagament.getIndexByNameInDocClass(docClassId, sSet[0]);
					// Index types are matched ignoring case; any type other than integer, float or
					// date is stored as a String.
					if (index.getIndexType().compareToIgnoreCase("integer") == 0)
					{
						Long LValue = null;
						if (sSet.length == 1)
							LValue = new Long(0);
						else
							LValue = new Long(sSet[1]);
						hmMapping.put(sSet[0], LValue);
					}
					else if (index.getIndexType().compareToIgnoreCase("float") == 0)
					{
						Float FValue = null;
						if (sSet.length == 1)
							FValue = new Float(0);
						else
						{
							// Backslashes and spaces are removed and commas become dots, so "1
							// 234,5" parses as 1234.5.
							String sVariableValue = sSet[1].replaceAll("[\\\\]", "");
							sVariableValue = sVariableValue.replaceAll("[,]", ".");
	            			sVariableValue = sVariableValue.replaceAll("[ ]", "");
							FValue = new Float(sVariableValue);
						}
						hmMapping.put(sSet[0], FValue);
					}
					else if (index.getIndexType().compareToIgnoreCase("date") == 0)
					{
						Date DValue = null;
						if (sSet.length == 1)
							DValue = new Date(0);
						else
						{
							try
							{
								String sDate = sSet[1];
								// Backslash, dash and dot separators all become "/" before the
								// lenient Date.parse.
								sDate = sDate.replaceAll("[\\\\]", "/");
								sDate = sDate.replaceAll("[-]", "/");
								sDate = sDate.replaceAll("[.]", "/");
								long time = Date.parse(sDate);
								DValue = new Date(time);
							}
							catch(Exception e)
							{
								// An unparsable date falls back to the epoch, the same value a
								// missing date gets.
								DValue = new Date(0);
							}
						}
						hmMapping.put(sSet[0], DValue);
					}
					else
					{
						String sValue = "";
						if (sSet.length == 2)
							sValue = sSet[1];
						hmMapping.put(sSet[0], sValue);
					}
				}
			}
			// Put after the loop, so it replaces any value an index named "fileID" set.
			hmMapping.put("fileID", fileId);
			
			// Runs before the index save; if it throws, nothing is saved and -1 is returned.
			Tools.EncryptFile(fileId, docClassId);
			
			log.debug("SaveIndeciesInArchive saveIndexesOrNewVersion");
			
			long iDocID = -1;
			
			// A fileId that is not a number throws NumberFormatException here, giving -1.
			FileVersionsManager.DocumentActionResult documentActionResult = FileVersionsManager.saveIndexesOrNewVersion(new Long(fileId),
                    userName, 
                    docClassId,
                    hmMapping,
                    docClassTable, 
                    asNewVersionIfPossible);
			// A negative document id counts as failure, the same as a null result.
			if (documentActionResult != null && documentActionResult.getDocumentId() >= 0)
			{
				iDocID = documentActionResult.getDocumentId();

            	log.debug("SaveIndeciesInArchive OK");

				//indeksowanie pelnotekstowe
				log.debug("Indeksowanie pe\u0142notekstowe");
				FilesManager fm = new FilesManager();
				Files file = fm.GetFile(new Long(fileId));
				// Without a file record, full-text indexing is skipped and the method still
				// returns 0.
				if (file != null)
				{
					String sFullDirPath = file.getPath();
					String newFileName = file.getName();
					IndexFiles.addFile(docClassTable.getDocClassIndexPath(), 
							sFullDirPath+"/"+newFileName, 
							fileId.toString(), 
							String.valueOf(iDocID), 
							docClassId);
					// Advances the class's indexed-files sequencer; the returned value is not
					// used.
					DBManagement.getNextSequenceValue("ssequencer_indexedfiles_"+docClassId);
					log.debug("Indeksowanie pe\u0142notekstowe OK");
				}		
			}
			else
			{
				log.warn("documentActionResult is null or empty document");
				return -1;
			}
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
			return -1;
		}
		
		// An exception above is logged and the method returns -1.
		return 0;
	}
	
}
