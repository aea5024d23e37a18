/*
 * Implements the public web-service operations of a document archive: user login, listing document
 * classes and their indexes, storing files and their index values, and reading, describing,
 * re-indexing or deleting stored files. Every operation has a plain form that passes an empty
 * domain to its WithDomain form, which does the work. The WithDomain methods first qualify the
 * user name through GetDomainUser, then call DBManagement, FilesManager, FileVersionsManager or
 * the FileService taken from the Spring context. Most int results are the CONST_INT_WS codes, zero
 * for success and a negative value per failure kind, while array results are null on failure.
 * SaveIndeciesInArchiveWithDomain binds index values to a file id such as the one
 * SaveDocumentInArchiveWithDomain returns.
 */
package com.talrarex.services;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.DomainTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.ldap.LDAPManager;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.enhydra.shark.Shark;

/**
 * Holds no instance fields; each call creates the managers it needs.
 */
public class PublicServicesImpl implements IPublicServices {
	public static Logger log = Logger.getLogger(PublicServicesImpl.class);

	/**
	 * Result codes of the int-valued operations: zero means success and each negative value names
	 * one kind of failure.
	 */
	public static int CONST_INT_WS_OK = 0;
	public static int CONST_INT_WS_IP_ERROR = -1;
	public static int CONST_INT_WS_LOGIN_ERROR = -2;
	public static int CONST_INT_WS_AUTHORIZATION_ERROR = -3;
	public static int CONST_INT_WS_UNKNOWN_ERROR = -4;
	public static int CONST_INT_WS_REMOVE_DOCUMENT_ERROR = -5;
	public static int CONST_INT_WS_NO_DOCUMENT_ERROR = -6;
	public static int CONST_INT_WS_NO_DOCUMENTCLASS_ERROR = -7;

	public PublicServicesImpl() {
	}

	@Override
	public boolean ValidateLogin(String userName, String password) {
		// A null domain is normalised below to the built-in domain, so this form checks the user
		// against Shark.
		return ValidateLoginWithDomain(userName, password, null);
	}

	@Override
	public boolean ValidateLoginWithDomain(String userName, String password, String domain) {

		boolean validateSuccess = false;

		try {
			log.debug("ValidateLoginWithDomain:" + userName + " " + domain);
			// Null, empty and the two built-in spellings all mean the built-in domain, normalised
			// the same way as in GetDomainUser so login and the other operations agree on which
			// names are external.
			if (domain == null || domain.compareToIgnoreCase("Plus Workflow") == 0 || domain.compareToIgnoreCase("") == 0) {
				domain = "plusworkflow";
			}

			// Built-in users are checked by Shark; any other domain is looked up by name and the
			// user is checked through LDAP with that domain's id as a string.
			if (domain.compareTo("plusworkflow") == 0) {
				validateSuccess = Shark.getInstance().validateUser(userName, password);
			} else {
				DBManagement dbm = new DBManagement();
				LDAPManager ldap = new LDAPManager();
				DomainTable domainObj = dbm.getDomainByName(domain);
				validateSuccess = ldap.AuthorizeUserInDomain(userName, password, domainObj.getId().toString());
            }
			System.out.println("validateSuccess:" + validateSuccess);
			return validateSuccess;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	@Override
	public int SaveIndeciesInArchive(String userName, String password, String docClassId,
			String fileId, String[] asIndicies) {
		return SaveIndeciesInArchiveWithDomain(userName, password, "", docClassId, fileId, asIndicies);
	}

	@Override
	public int SaveIndeciesInArchiveWithDomain(String userName, String password, String domain, String docClassId,
			String fileId, String[] asIndicies) {

		try {
			Date dt = new Date();
			// The qualified name is what gets recorded below as the owner of the file's first
			// version.
			userName = GetDomainUser(userName, domain);
			// Tags every log line of this call with a time-stamped context, which is popped and
			// removed on both the success and the error path.
			NDC.push("SaveIndInArch_" + dt.toLocaleString());
			System.out.println("SaveIndeciesInArchive2: " + userName + ":" + docClassId + " fileId:"
					+ fileId);
			log.debug("SaveIndeciesInArchive: " + userName + ":" + docClassId + " fileId:"
					+ fileId + " idx:" + asIndicies);
			log.debug("SaveIndeciesInArchive input values:");
			// A null index array throws here, and the call ends with CONST_INT_WS_UNKNOWN_ERROR
			// through the catch.
			for (int i = 0; i < asIndicies.length; i++) {
				log.debug("SaveIndeciesInArchive value [" + i + "]:" + asIndicies[i]);
			}
			DBManagement dbm = new DBManagement();
			DocClassTable docClassTable = DBManagement.getDocClass(docClassId);
			// decode indecies;
			HashMap<String, Object> hmMapping = decodeIndeciesTable(asIndicies);
			// The file id travels in the same map as the decoded index ids, under the key fileID,
			// so SaveIndeciesToDB receives it together with the values.
			hmMapping.put("fileID", fileId);

			// encrypt file
			Tools.EncryptFile(fileId, docClassId);
			log.debug("SaveIndeciesInArchive SaveIndeciesToDB");
			// The file is encrypted before its document row is written; the returned document id
			// is what the full-text index stores next to the file id.
			long iDocID = DBManagement.SaveIndeciesToDB(hmMapping, docClassTable,
					Long.valueOf(fileId).longValue());
			// Records the stored file as version one, owned by the domain-qualified user.
			FileVersionsManager.setFileAsFirstVersion(Long.valueOf(fileId), userName);
			log.debug("SaveIndeciesInArchive OK");
			// Full-text indexing runs only when the class flag is exactly the string true,
			// case-sensitive; the file's full path is rebuilt from its stored directory and name
			// with a slash between them.
			if (docClassTable.getDocClassIndex().compareTo("true") == 0) {
				log.debug("Indeksowanie pełnotekstowe");
				FilesManager fm = new FilesManager();
				Files file = fm.GetFile(new Long(fileId));
				if (file != null) {
					String sFullDirPath = file.getPath();
					String newFileName = file.getName();
					IndexFiles.addFile(docClassTable.getDocClassIndexPath(), sFullDirPath + "/"
							+ newFileName, fileId.toString(), String.valueOf(iDocID), docClassId);
					String sTableName = "ssequencer_indexedfiles_" + docClassId;
					// Advances a per-class sequence named after the class id, for example class 12
					// uses ssequencer_indexedfiles_12; the returned value is not used here.
					DBManagement.getNextSequenceValue(sTableName);
					
					log.debug("Indeksowanie pełnotekstowe OK");
				}
			}
			NDC.pop();
			NDC.remove();
			return CONST_INT_WS_OK;
		} catch (Exception e) {
			// Only the message is logged, without a stack trace, and the caller sees just
			// CONST_INT_WS_UNKNOWN_ERROR.
			log.error(e.getLocalizedMessage());
			NDC.pop();
			NDC.remove();
		}

		return CONST_INT_WS_UNKNOWN_ERROR;
	}

	/**
	 * Turns entries of the form indexId=value into a map from index id to a typed value, choosing
	 * Long, Float, Date or String by the type stored for that index. Each entry is first passed
	 * through Tools.decodeJavaUTF8String. A later entry with the same id replaces an earlier one.
	 */
	private HashMap<String, Object> decodeIndeciesTable(String[] asIndicies) {
		DBManagement dbm = new DBManagement();
		HashMap<String, Object> hmMapping = new HashMap<String, Object>();
		for (int i = 0; i < asIndicies.length; i++) {
			String sIndex = Tools.decodeJavaUTF8String(asIndicies[i]);
			// split into index id and value at the first "="
			String[] sSet = sIndex.split("=", 2);
			// The split limit of 2 keeps further equals signs inside the value, so 7=a=b gives id
			// 7 and value a=b; an entry with no equals sign gives one part and is dropped.
			if (sSet.length == 2) {
				IndexTable index = DBManagement.getIndex(sSet[0]);
				// Type names are compared ignoring case, so Integer and INTEGER both select the
				// Long branch.
				if (index.getIndexType().compareToIgnoreCase("integer") == 0) {
					Long LValue = null;
					if (sSet.length == 1) {
						LValue = new Long(0);
					} else {
						// A non-numeric value throws NumberFormatException, which is not caught in
						// this method and so fails the whole save or update.
						LValue = new Long(sSet[1]);
					}
					hmMapping.put(sSet[0], LValue);
				} else if (index.getIndexType().compareToIgnoreCase("float") == 0) {
					Float FValue = null;
					if (sSet.length == 1) {
						FValue = new Float(0);
					} else {
						// Normalises locale-style numbers: backslashes and spaces are removed and
						// a comma becomes the decimal point, so 1 234,5 becomes 1234.5.
						String sVariableValue = sSet[1].replaceAll("[\\\\]", "");
						sVariableValue = sVariableValue.replaceAll("[,]", ".");
						sVariableValue = sVariableValue.replaceAll("[ ]", "");
						FValue = new Float(sVariableValue);
					}
					hmMapping.put(sSet[0], FValue);
				} else if (index.getIndexType().compareToIgnoreCase("date") == 0) {
					Date DValue = null;
					if (sSet.length == 1) {
						DValue = new Date(0);
					} else {
						try {
							String sDate = sSet[1];
							// Backslash, dash and dot separators all become slashes before
							// Date.parse reads the text; any value it cannot parse falls back to
							// the epoch, new Date(0).
							sDate = sDate.replaceAll("[\\\\]", "/");
							sDate = sDate.replaceAll("[-]", "/");
							sDate = sDate.replaceAll("[.]", "/");

							long time = Date.parse(sDate);
							DValue = new Date(time);
						} catch (Exception e) {
							DValue = new Date(0);
						}
					}
					hmMapping.put(sSet[0], DValue);
				} else {
					// Every other index type keeps the raw text of the value.
					String sValue = "";
					if (sSet.length == 2) {
						sValue = sSet[1];
					}
					hmMapping.put(sSet[0], sValue);
				}
			}
		}
		return hmMapping;
	}

	@Override
	public int SaveDocumentInArchive(String userName, String password, String docClassId,
			String sFilePath, String sSize, String sPageCount, String sDescription,
			String sOCRContent, byte[] abFile) {
		return SaveDocumentInArchiveWithDomain(userName, password, "", docClassId, sFilePath, sSize,
				sPageCount, sDescription, sOCRContent, abFile);
	}

	@Override
	public int SaveDocumentInArchiveWithDomain(String userName, String password, String domain,
			String docClassId, String sFilePath, String sSize, String sPageCount,
			String sDescription, String sOCRContent, byte[] abFile) {
		// Starts at -1 so that any failure below, caught and logged, returns -1 instead of a file
		// id.
		Long lFileId = new Long(-1);

		try
		{
			// Keeps only the last path segment, splitting on either slash or backslash, so
			// C:\scan\a.pdf gives a.pdf; a path with no separator is kept whole because max(-1,
			// -1) + 1 is 0.
			String sFileName = sFilePath.substring(Math.max(sFilePath.lastIndexOf('/'),sFilePath.lastIndexOf('\\'))+1);
	            
			InputStream is = new ByteArrayInputStream(abFile);
			// The bytes are wrapped as a stream and handed, with class id, file name, description
			// and user, to the FileSaver of the Spring-provided FileService.
			FileService fs = SpringContext.getBean(FileService.class);
	        FileSaver saver = fs.getFileSaver();
	        
	        DocumentDefinition fd = new DocumentDefinition();
	        fd.setDocumentClassId(new Long(docClassId));
	        fd.setFileName(sFileName);
	        fd.setDescription(sDescription);
	        fd.setUserName(userName);
	        fd.setInputStream(is);
	        // The stored file's id is returned as the int result and is what callers pass as
	        // fileId to the other operations.
	        lFileId = saver.addFile(fd).getId();
		} catch (Exception e) {
            log.error(e.getMessage(), e);
        }
		return lFileId.intValue();
	}

	@Override
	public String[] GetArchiveDocClass(String userName, String password) {
		return GetArchiveDocClassWithDomain(userName, password, "");
	}

	@Override
	public String[] GetArchiveDocClassWithDomain(String userName, String password, String domain) {
		// Stays null if anything fails, so callers get null on error but an empty array when the
		// user may see no class.
		String[] docClasses = null;

		userName = GetDomainUser(userName, domain);
		log.debug("GetArchiveDocClass:" + userName);
		try
		{
			log.debug("GetArchiveDocClass:" + userName);
			DBManagement dbm = new DBManagement();
			ArrayList alArchiveDocClass = dbm.GetAllDocClasses();
			ArrayList alOutDocClasses = new ArrayList();
			if (alArchiveDocClass != null) {
				for (int i = 0; i < alArchiveDocClass.size(); i++) {
					DocClassTable docClassTable = (DocClassTable) alArchiveDocClass.get(i);
					// A class is listed when CheckRight returns 0 or 1 for the right
					// System.Archive.DocClasses followed by the class id; any other result hides
					// it.
					if (Authorization
							.CheckRight("System.Archive.DocClasses." + docClassTable.getId(),
									userName, false) == 0
							|| Authorization.CheckRight(
									"System.Archive.DocClasses." + docClassTable.getId(), userName,
									false) == 1) {
						alOutDocClasses.add(docClassTable);
					}
				}
			}
			// Each entry is the class id and name joined by a semicolon, for example 12;Invoices.
			docClasses = new String[alOutDocClasses.size()];

			for (int i = 0; i < alOutDocClasses.size(); i++) {
				DocClassTable docClassTable = (DocClassTable) alOutDocClasses.get(i);
				docClasses[i] = docClassTable.getId() + ";" + docClassTable.getDocClassName();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return docClasses;
	}

	@Override
	public String[] GetArchiveDocClassIndecies(String userName, String password, String docClassId) {
		return GetArchiveDocClassIndeciesWithDomain(userName, password, "", docClassId);
	}

	@Override
	public String[] GetArchiveDocClassIndeciesWithDomain(String userName, String password,
			String domain, String docClassId) {
		String[] docClassesIndecies = null;
		userName = GetDomainUser(userName, domain);
		log.debug("GetArchiveDocClass:" + userName);
		try {
			Date dt = new Date();
			NDC.push("GetArchiveDocClassIndecies_" + dt.toLocaleString());
			System.out.println("GetArchiveDocClassIndecies:" + userName + ":" + docClassId);
			log.debug("GetArchiveDocClassIndecies:" + userName + ":" + docClassId);
			ArrayList alArchiveDocClassIndecies = null;

			DBManagement dbm = new DBManagement();

			alArchiveDocClassIndecies = DBManagement.GetAllIndecies(docClassId);
			// A null list from GetAllIndecies leaves the result null, while an empty list yields
			// an empty array; each entry is id;name as for classes.
			if (alArchiveDocClassIndecies != null) {
				docClassesIndecies = new String[alArchiveDocClassIndecies.size()];
				for (int i = 0; i < alArchiveDocClassIndecies.size(); i++) {
					IndexTable indexTable = (IndexTable) alArchiveDocClassIndecies.get(i);
					docClassesIndecies[i] = indexTable.getId() + ";" + indexTable.getIndexName();
				}
			}
			if (docClassesIndecies != null) {
				log.debug("docClassesIndecies:" + docClassesIndecies + ":"
						+ docClassesIndecies.length);
			} else {
				log.debug("docClassesIndecies null");
			}
			log.debug("GetArchiveDocClassIndecies OK");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// On error the logging context is cleared before returning null, matching the normal
			// exit below.
			NDC.pop();
			NDC.remove();
			return null;
		}
		NDC.pop();
		NDC.remove();
		return docClassesIndecies;
	}

	@Override
	public String GetArchiveDocClassIndexType(String userName, String password, String indexId)
			throws Exception {
		return GetArchiveDocClassIndexTypeWithDomain(userName, password, "", indexId);
	}

	@Override
	public String GetArchiveDocClassIndexTypeWithDomain(String userName, String password,
			String domain, String indexId) throws Exception {
		String sType = "";
		userName = GetDomainUser(userName, domain);
		log.debug("GetArchiveDocClassIndexTypeWithDomain:" + userName + ":" + indexId);
		DBManagement dbm = new DBManagement();

		// A missing index is reported by throwing, while a failure reading its type returns null,
		// so callers must handle both.
		IndexTable index = DBManagement.getIndex(indexId);
		if (index != null) {
			try
			{
				sType = index.getIndexType();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
			log.debug("GetArchiveDocClassIndexTypeWithDomain finished:" + userName + ":" + indexId
					+ ":" + sType);
			return sType;
		} else {
			throw new Exception("Brak indeksu w archiwum o id:" + indexId);
		}
	}

	@Override
	public String[] GetArchiveDocClassIndexValues(String userName, String password, String indexId)
			throws Exception {
		return GetArchiveDocClassIndexValuesWithDomain(userName, password, "", indexId);
	}

	@Override
	public String[] GetArchiveDocClassIndexValuesWithDomain(String userName, String password,
			String domain, String indexId) throws Exception {
		String[] asValues = null;
		log.debug("GetArchiveDocClassIndexValuesWithDomain:" + userName + ":" + indexId);
		userName = GetDomainUser(userName, domain);
		DBManagement dbm = new DBManagement();

		// Same lookup and error rules as the type query; the values array is returned as getValues
		// gives it.
		IndexTable index = DBManagement.getIndex(indexId);
		if (index != null) {
			try
			{
				asValues = index.getValues();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
			log.debug("GetArchiveDocClassIndexValuesWithDomain finished:" + userName + ":"
					+ indexId + ":" + asValues);
			return asValues;
		} else {
			throw new Exception("Brak indeksu w archiwum o id:" + indexId);
		}
	}

	@Override
	public byte[] GetFileStream(String userName, String password, String fileId) {
		return GetFileStreamWithDomain(userName, password, "", fileId);
	}

	@Override
	public byte[] GetFileStreamWithDomain(String userName, String password, String domain, String fileId) {
		log.info("GetFileStreamWithDomain");
		userName = GetDomainUser(userName, domain);
		byte[] abFile = null;
		FilesManager fileManager = new FilesManager();
		// Blank ids, unknown files and read errors all return null, each logged in its own way.
		if (StringUtils.isNotBlank(fileId)) {
			try {
                // A non-numeric fileId throws NumberFormatException, which the IOException catch
                // below does not handle, so it reaches the caller.
                Files file = fileManager.GetFile(new Long(fileId));
                if(file != null){
				
				String sPath = file.getPath();
				// Adds a trailing slash only when missing, so /data/a and /data/a/ both give
				// /data/a/ followed by the file name.
				if (!sPath.endsWith("/")) {
					sPath += "/";
				}
				String filePath = sPath + file.getName();

				File fileTemp = new File(filePath);
				try (FileInputStream fileInputStream = new FileInputStream(fileTemp)) {
					// The buffer is sized from the file length before reading and then filled one
					// byte at a time until end of stream; the try-with-resources closes the
					// stream.
					abFile = new byte[(int) fileTemp.length()];
					int j = 0;
					int i = 0;
					while ((j = fileInputStream.read()) != -1) {
						abFile[i++] = (byte) j;
					}
				}
                        log.info("GetFileStreamWithDomain finished");
                        return abFile;
                    }else{
                        log.warn("Brak pliku o podanym identyfikatorze:" + fileId);
			return null;
                    }
			} catch (IOException e) {
				log.error("Error in GetFileStreamWithDomain:" + e.getMessage(), e);
				return null;
			}

		} else {
			log.warn("Pusta wartość identyfikatora:" + fileId);
			return null;
		}
	}

	@Override
	public int DeleteFile(String userName, String password, String fileId) {
		return DeleteFileWithDomain(userName, password, "", fileId);
	}

	@Override
	public int DeleteFileWithDomain(String userName, String password, String domain, String fileId) {
		log.info("DeleteFileWithDomain(" + "String userName:" + userName + ", String password:"
				+ "****" + ", String domain:" + domain + ", String fileId:" + fileId + " )");
		userName = GetDomainUser(userName, domain);
		try {
			
			String documentId = null;
			String docClassId = null;
			
			DBManagement dbm = new DBManagement();
			// A file id alone does not tell its class, so each document class is searched in order
			// and the first one with a document for this file is used.
			ArrayList<DocClassTable> docClasses = dbm.GetAllDocClasses();
			DocumentData document = null;
			for (DocClassTable docClassTable : docClasses) {
				document = DBManagement.GetDocumentByFileId(docClassTable.getId().toString(), fileId);
				if(document != null){
					documentId = String.valueOf(document.getLDocumentId());
					docClassId = String.valueOf(docClassTable.getId().toString());
					break;
				}
			}
			
			// Results: removal succeeded gives CONST_INT_WS_OK, removal refused gives the remove
			// error, no document in any class gives the no-document error, and any exception gives
			// the unknown error.
			if (documentId != null) {
				FileVersionsManager manager = new FileVersionsManager();
				boolean bResult = manager.removeDocument(new Long(fileId), docClassId, documentId, null);
				if (bResult) {
					return CONST_INT_WS_OK;
				} else {
					log.warn("DeleteFileWithDomain finsihed with code:"
							+ CONST_INT_WS_REMOVE_DOCUMENT_ERROR);
					return CONST_INT_WS_REMOVE_DOCUMENT_ERROR;
				}
			} else {
				log.info("DeleteFileWithDomain finsihedwith code:"
						+ CONST_INT_WS_NO_DOCUMENT_ERROR);
				return CONST_INT_WS_NO_DOCUMENT_ERROR;
			}
		} catch (Exception e) {
			log.error("Error in DeleteFileWithDomain:" + e.getMessage(), e);
			return CONST_INT_WS_UNKNOWN_ERROR;
		}
	}

	@Override
	public String[] GetFileInfo(String userName, String password, String fileId) {
		return GetFileInfoWithDomain(userName, password, "", fileId);
	}

	@Override
	public String[] GetFileInfoWithDomain(String userName, String password, String domain,
			String fileId) {
		log.info("GetFileInfoWithDomain(" + "String userName:" + userName + ", String password:"
				+ "****" + ", String domain:" + domain + ", String fileId:" + fileId + " )");
		userName = GetDomainUser(userName, domain);
		// The array has ten slots and only the first seven are filled, each as key=value, for
		// example name=a.pdf; the remaining slots stay null.
		String[] asReturnValues = new String[10];
		FilesManager fileManager = new FilesManager();
		if (StringUtils.isNotBlank(fileId)) {
			try {
				Files file = fileManager.GetFile(new Long(fileId));
				if(file == null){
					log.warn("Brak pliku o podanym identyfikatorze:" + fileId);
					return null;
				}
				asReturnValues[0] = "id=" + file.getId().toString();
				asReturnValues[1] = "description=" + file.getDescription();
				asReturnValues[2] = "name=" + file.getName();
				asReturnValues[3] = "org_name=" + file.getOrg_name();
				asReturnValues[4] = "uploader=" + file.getUploader();
				asReturnValues[5] = "size=" + file.getSize();
				// The upload date is formatted with the server's default locale.
				asReturnValues[6] = "date=" + file.getDate().toLocaleString();
			} catch (Exception e) {
				log.error("Error in GetFileInfoWithDomain:" + e.getMessage(), e);
				return null;
			}

		} else {
			log.warn("Pusta wartość identyfikatora:" + fileId);
			return null;
		}
		log.info("GetFileInfoWithDomain finished OK.");
		return asReturnValues;
	}

	@Override
	public int UpdateIndeciesInArchive(String userName, String password, String docClassId,
			String fileId, String[] asIndicies) {
		return UpdateIndeciesInArchiveWithDomain(userName, password, "", docClassId, fileId,
				asIndicies);
	}

	@Override
	public int UpdateIndeciesInArchiveWithDomain(String userName, String password, String domain,
			String docClassId, String fileId, String[] asIndicies) {
		DBManagement dbm = new DBManagement();
		userName = GetDomainUser(userName, domain);
		// Checks run in order: an unknown class gives CONST_INT_WS_NO_DOCUMENTCLASS_ERROR, no
		// document for this file in that class gives CONST_INT_WS_NO_DOCUMENT_ERROR, and only then
		// are the values decoded and written.
		DocClassTable docClassTable = DBManagement.getDocClass(docClassId);
		if (docClassTable == null)
			return CONST_INT_WS_NO_DOCUMENTCLASS_ERROR;
		DocumentData document = DBManagement.GetDocumentByFileId(docClassId, fileId);
		if (document == null)
			return CONST_INT_WS_NO_DOCUMENT_ERROR;
		// No exception is caught in this method, so a bad index value from decoding propagates to
		// the caller instead of becoming an error code.
		HashMap<String, Object> hmIndecies = decodeIndeciesTable(asIndicies);
		boolean bResult = DBManagement.UpdateIndeciesToDB(hmIndecies, docClassId, String.valueOf(document.getLDocumentId()));
		if (bResult) {
			return CONST_INT_WS_OK;
		} else {
			return CONST_INT_WS_UNKNOWN_ERROR;
		}
	}

	/**
	 * Returns the name unchanged for the built-in domain, that is null, empty or its spaced
	 * spelling in any case, and otherwise prefixes the domain with a slash, so domain corp and
	 * user user1 give corp/user1. The final comparison with the lowercase built-in name is
	 * case-sensitive, so any other spelling of it is treated as an external domain.
	 */
	private static String GetDomainUser(String sUserName, String sDomain) {
		String sUserWithDomain = sUserName;
		if (sDomain == null || sDomain.compareToIgnoreCase("Plus Workflow") == 0
				|| sDomain.compareToIgnoreCase("") == 0) {
			sDomain = "plusworkflow";
		}
		if (sDomain.compareTo("plusworkflow") == 0) {
			// do nothing
		} else {
			sUserWithDomain = sDomain + "/" + sUserName;
		}

		return sUserWithDomain;
	}

}
