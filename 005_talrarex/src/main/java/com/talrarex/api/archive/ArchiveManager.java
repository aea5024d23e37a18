/*
 * Stores uploaded files as documents of a named document class, attached to a workflow process and
 * activity, and maps document class index names to their ids. Callers pass index values as a text
 * mapping. readIndexes turns it into an id-to-value map, which goes into one DocumentDefinition
 * together with the file stream, and the document and then the file are created from that
 * definition. The path-based overload only opens and closes a stream around the stream-based one.
 * The private helpers parse name-keyed mappings into typed values and choose between saving a file
 * as a new version of a single matching document or as a first version with its own indexes.
 */
package com.talrarex.api.archive;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.util.Tools;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

public class ArchiveManager {
    
	public static Logger log = Logger.getLogger(ArchiveManager.class);
	private static final SecureRandom random = new SecureRandom();

	public static List<DocClassTable> getAllDocClasses(){
		DBManagement dbm = new DBManagement();
		List<DocClassTable> alDocClasses = dbm.GetAllDocClasses();
		return alDocClasses;
	}
	
	
	/**
	 * Resolves the class by name and builds one DocumentDefinition carrying the description,
	 * indexes, version flag, process, activity and stream. It creates the document record and then
	 * the file, and returns the new file's id. Any failure inside the try block is logged and
	 * rethrown wrapped in ServiceException.
	 */
	public static long AddFileToProcess(
			String processId,
			String activityId,
			String sDocClassName,
			String sDescription,
			String hmMapping,
			boolean bSaveAsNewVersion,
			String sUploader,
			InputStream inputStream,
			String originalFileName,
			boolean onlyDataTable,
			boolean executeClassActions) {
		log.debug("Indeksy: " + hmMapping);
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		DocumentClass dc = dcs.getDocumentClass(sDocClassName);
		// An unknown class name fails here, before anything is stored.
		if (dc == null) {
		    throw new ServiceException("Klasa o nazwie: " + sDocClassName + " nie istnieje");
		}
		Long docClassId = dc.getId();

		FileService fs = ServiceFactory.getFileService();
		FileSaver saver = fs.getFileSaver();
		
		DocumentService ds = ServiceFactory.getDocumentService();
		
		// Parsed outside the try block, so a malformed mapping surfaces as the parsing exception
		// itself rather than as a wrapped ServiceException.
		Map<Long, Object> indexes = readIndexes(hmMapping);
		
		try {
			DocumentDefinition dd = new DocumentDefinition();
			dd.setDescription(sDescription);
			dd.setDocumentClassId(docClassId);
			dd.setFileName(originalFileName);
			dd.setIndexes(indexes);
			dd.setSaveAsNewVersion(bSaveAsNewVersion);
			dd.setActivityId(activityId);
			dd.setProcessId(processId);
			dd.setInputStream(inputStream);
			// The same definition, stream included, goes to both services; the document is added
			// first, and its result is what the class actions receive.
			WfDocument doc = ds.addDocument(dd);
			WfFile file = saver.addFile(dd);
			
			DocumentClassActionService dcas = ServiceFactory.getDocumentClassActionService();
			// Class actions run for the ADD_DOCUMENT_TO_PROCESS event only when the caller asks
			// for them.
			if (executeClassActions) {
				dcas.executeProcessActions(doc, DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, processId, activityId);
			}
			return file.getId();
		} catch (Exception e) {
			log.error(e, e);
		    throw new ServiceException(e);
		}
		
	}

	/**
	 * Parses "id=value" pairs separated by semicolons into a map keyed by numeric index id. For
	 * "3=abc;7=" the result is {3=abc, 7=""}, because the -1 limit keeps the empty trailing value.
	 * Blank input gives an empty map and blank pairs are skipped. A pair without "=" throws
	 * ArrayIndexOutOfBoundsException, a non-numeric id throws NumberFormatException, and a
	 * repeated id keeps its last value.
	 */
	private static Map<Long, Object> readIndexes(String hmMapping) {
		Map<Long, Object> idx = new HashMap<Long, Object>();
		if (StringUtils.isBlank(hmMapping)) {
			return idx;
		}
		
		String[] split = hmMapping.split(";");
		for (String sp : split) {
			if (StringUtils.isBlank(sp)) {
				continue;
			}
			String[] v = sp.split("=", -1);
			idx.put(Long.valueOf(v[0]), v[1]);
		}
		
		return idx;
	}

	public static long AddFileToProcess(
			String processId,
			String activityId,
			String docClassName,
			String description,
			String hmMapping,
			boolean bSaveAsNewVersion,
			String uploader,
			String tempFileLocation,
			String orgFileName,
			boolean onlyDataTable,
			boolean executeClassActions) throws FileNotFoundException {
		
		// The stream opened here is handed on and closed by this method once the upload returns.
		FileInputStream fis = new FileInputStream(tempFileLocation);
		try {
			return AddFileToProcess(processId, activityId, docClassName, description, hmMapping, bSaveAsNewVersion, uploader, fis, orgFileName, onlyDataTable, executeClassActions);
		} finally {
			// A failed close is only logged, so it never replaces the id being returned or an
			// exception already thrown by the upload.
			try {
				fis.close();
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Builds a map from index id, as text, to a typed value, starting from a mapping keyed by
	 * index names. firstSplit separates entries and secondSplit separates a name from its value;
	 * String.split treats both as regular expressions. Names are resolved against the given class,
	 * and entries whose index cannot be loaded are dropped. Integer, float and date indexes are
	 * converted, and any other type keeps the text.
	 */
	private static HashMap<String, Object> DecomposeHmMapping(String hmMapping, String docClassName, String firstSplit, String secondSplit) throws Exception{
		HashMap<String, Object> hmDocClassIndecies = new HashMap<String, Object>();
		DBManagement dbm = new DBManagement();
		if (!Tools.isNullOrEmpty(hmMapping)) {
			String[] semicolonSplit = hmMapping.split(firstSplit);
			for (String oneSemicolonSplit : semicolonSplit) {
				String[] firstSplitTab = oneSemicolonSplit.split(secondSplit);
				// An entry with no separator, or with an empty value such as "name=", is skipped:
				// split without a limit drops trailing empty strings and leaves a single element.
				if (firstSplitTab.length == 1)
					continue;
				String indexId = GetIndexIdForDocClass(docClassName, firstSplitTab[0]);
				if (indexId.equalsIgnoreCase("-1 "))
					continue;
				else {
					// the value may itself contain the separator, so rejoin everything after the name
					String indexValue = "";
					// With "=" as the separator, "note=a=b" yields the pieces note, a and b, and
					// the loop rebuilds the value "a=b".
					String[] testSecondSplit = oneSemicolonSplit.split(secondSplit,-1);
					for (int j = 1; j < testSecondSplit.length;j++) {
						if (j < testSecondSplit.length - 1)
							indexValue += testSecondSplit[j] + secondSplit;
						else 
							indexValue += testSecondSplit[j];
					}
					
					IndexTable index = DBManagement.getIndex(indexId);
					if (index != null) {						
						// A non-numeric value for an integer index throws NumberFormatException
						// out of this method.
						if (index.getIndexType().compareToIgnoreCase("integer") == 0) {
							Long LValue = new Long(indexValue);
							hmDocClassIndecies.put(indexId, LValue);
						}	
						else 
							if (index.getIndexType().compareToIgnoreCase("float") == 0) {
								Float FValue = null;
								// Backslashes and spaces are removed and commas become dots, so "1
								// 234,5" becomes "1234.5" and then 1234.5f.
								String sVariableValue = indexValue.replaceAll("[\\\\]","");
								sVariableValue = sVariableValue.replaceAll("[,]",".");	
								sVariableValue = sVariableValue.replaceAll("[ ]", "");
								FValue = new Float(sVariableValue);
								hmDocClassIndecies.put(indexId, FValue);								
							}
						else 
							if (index.getIndexType().compareToIgnoreCase("date") == 0) {
								Date DValue = null;
								try {
									String sDate = indexValue;
									// Backslashes, dashes and dots all become slashes before
									// Date.parse; text it cannot parse yields new Date(0), the
									// epoch, instead of an error.
									sDate = sDate.replaceAll("[\\\\]", "/");
									sDate = sDate.replaceAll("[-]","/");
									sDate = sDate.replaceAll("[.]","/");									
									long time = Date.parse(sDate);
									DValue = new Date(time);
								}
								catch (Exception e) {
									DValue = new Date(0);
								}
								hmDocClassIndecies.put(indexId, DValue);
							}
						else 
							hmDocClassIndecies.put(indexId, indexValue);
					}						
				}	
			}
		}
		return hmDocClassIndecies;
	}
	
	
	/**
	 * Links the uploaded file as a new version of an existing document, or stores it as a first
	 * version with its own index row, and returns the document id with the parent file id. A new
	 * version is tried only when the flag is set and exactly one document of the class matches the
	 * indexes. Otherwise, or when the versioning call throws or returns false, the file is saved
	 * as a first version.
	 */
	private static FileVersionsManager.DocumentActionResult saveIndexesOrNewVersionWithoutExecuteClassActions(
			SharkTransaction sharkTransaction, 
			String fileId, 
			String userName, 
			String docClassId, 
			HashMap<String, Object> indexes, 
			DocClassTable docClassTable, 
			boolean asNewVersionIfPossible) throws Exception {
		
		long iDocID = 0;
		long parentFileId = 0;
		boolean replaced = false;
		
		DBManagement dbMan = new DBManagement();
		
		// The copy without "fileID" is used only for the search; the original map, fileID
		// included, is what gets saved below.
		HashMap<String, Object> indexesMap = (HashMap<String, Object>)indexes.clone();
		indexesMap.remove("fileID");
		
		if (asNewVersionIfPossible) {
			DocumentSearch documentSearch = DocumentSearch.buildFromIndexesMap(userName, 0L, docClassId, indexesMap);			
			List<ExtendedDocumentData> l = documentSearch.list();
			// Zero or several matches leave parentFileId at 0, so no version link is attempted.
			if (l.size() == 1) {
				parentFileId = l.get(0).getLFileId();
				iDocID = l.get(0).getLDocumentId();
			}
		}
		
		if (parentFileId > 0 && iDocID >= 0) {
			try {
				FileVersionsManager manager = new FileVersionsManager();
				long lFileId = Long.parseLong(fileId);
				replaced = manager.setExistingFileAsNewVersion(parentFileId, lFileId, userName, docClassId);

			} catch (Exception e) {
				// Errors here are only logged; replaced stays false, and the file falls back to
				// being saved as a first version.
				log.error(e.getMessage(), e);
			}
		}
		
		if (!replaced) {
			long lFileId = Long.parseLong(fileId);
			FileVersionsManager.setFileAsFirstVersion(lFileId, userName);
			iDocID = DBManagement.SaveIndeciesToDB(sharkTransaction, indexes, docClassTable, lFileId);
		}

		// When the fallback ran after a match, parentFileId still holds the matched file, while
		// the document id comes from the new index row.
		return new FileVersionsManager.DocumentActionResult(iDocID, parentFileId);
	}
	
	/**
	 * Looks up an index id by exact, case-sensitive name within a class and returns it as text. It
	 * returns "-1" when the class does not exist, has no indexes or has no matching name. Lookup
	 * errors, including a null sIndex, are logged rather than thrown.
	 */
	public static String GetIndexIdForDocClass(String sClassName, String sIndex)
	{
		log.trace("************ GetIndexIdForDocClass(sClassName="+sClassName+", sIndex="+sIndex+") ************");
		String id = "-1";		
		DBManagement dbm = new DBManagement();

		try {
			
			DocClassTable docClassTable = dbm.getDocClassByName(sClassName);
			if(docClassTable == null){
				throw new Exception("Klasa dokumentow o nazwie "+sClassName+" nie istnieje w systemie");
			}
			String docClassId = String.valueOf(docClassTable.getId());
			ArrayList<IndexTable> indeciesList = DBManagement.GetAllIndecies(docClassId);
			if (indeciesList != null && indeciesList.size() > 0)
			{
				for(IndexTable indexTable : indeciesList){
					if(indexTable != null){
						String indexName = indexTable.getIndexName();
						if(indexName != null && sIndex.equals(indexName)){
							id = String.valueOf(indexTable.getId());
							// The first index with a matching name wins.
							return id;
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}

		
		return id;
	}	
	
	
}
