/*
 * Wraps archive work for callers: checks whether document views and document classes exist,
 * decodes file ids passed as text, and adds a file with index values. getFileByEncodedId returns
 * null for an id it cannot decode, and AddFileToArchive returns -1 on any exception; both log the
 * problem first.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.DirectQuery;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

/**
 * Uslugi archiwum dla zadan i servletow rozszerzenia.
 */
public class ArchiveServices {

	public static Logger log = Logger.getLogger(ArchiveServices.class);

	/**
	 * Czy dla procesu istnieje juz widok dokumentow o podanej nazwie.
	 */
	public static boolean DoesDocumentViewExist(String viewName, String procDefId) {
		LinkedHashMap<String, org.hibernate.type.Type> scalars = new LinkedHashMap<String, org.hibernate.type.Type>();
		scalars.put("name", StandardBasicTypes.STRING);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", viewName);
		params.put("procDefId", procDefId);
		// Returns true as soon as the query yields any row for that name within that process
		// definition.
		return !new DirectQuery().createHibrenateQuery(
				"select name from pm_documentviews where name = :name and processdefid = :procDefId", 0, 1, scalars, params).isEmpty();
	}

	public static boolean DoesDocClassExist(String docClassName) {
		return new DBManagement().getDocClassByName(docClassName) != null;
	}

	/**
	 * Plik archiwum o zakodowanym identyfikatorze (id zapisane Base64, bez dopelnienia "="), lub null.
	 */
	public static WfFile getFileByEncodedId(String encodedId) {
		try {
			// The URL-safe Base64 text decodes to the id's decimal digits. A malformed Base64
			// string and non-numeric digits both throw IllegalArgumentException
			// (NumberFormatException is a subclass), which the catch below handles.
			Long id = Long.valueOf(new String(Base64.getUrlDecoder().decode(encodedId), StandardCharsets.UTF_8));
			return SpringContext.getBean(FileService.class).getFile(id);
		} catch (IllegalArgumentException e) {
			log.warn("Niepoprawny kod pliku: " + encodedId);
			return null;
		}
	}

	/**
	 * Dodaje plik do klasy dokumentow z wartosciami indeksow "idIndeksu=wartosc"; newVersion "true"
	 * zapisuje go jako nowa wersje dokumentu o tej samej nazwie.
	 *
	 * @return id dodanego pliku lub -1, gdy sie nie udalo
	 */
	public static int AddFileToArchive(String docClassName, String[] indexes, File file, String fileName, String newVersion,
			String userName) {
		try {
			DocumentClass dc = ServiceFactory.getDocumentClassService().getDocumentClass(docClassName);
			if (dc == null) {
				throw new CUFException("Klasa dokumentow " + docClassName + " nie istnieje");
			}
			Map<Long, Object> values = new HashMap<Long, Object>();
			if (indexes != null) {
				for (String index : indexes) {
					int eq = index.indexOf('=');
					// The key is trimmed and parsed as a Long index id, and the value is kept as
					// it is; for example, "12= abc" gives 12 -> " abc". An entry without '=' or
					// with a non-numeric key throws, and the method returns -1.
					values.put(Long.valueOf(index.substring(0, eq).trim()), index.substring(eq + 1));
				}
			}
			DocumentDefinition dd = new DocumentDefinition();
			dd.setDocumentClassId(dc.getId());
			dd.setFileName(fileName);
			dd.setUserName(userName);
			dd.setIndexes(values);
			// parseBoolean gives true only for "true" in any letter case, and false for null or
			// anything else.
			dd.setSaveAsNewVersion(Boolean.parseBoolean(newVersion));
			dd.setInputStream(new FileInputStream(file));
			WfFile added = SpringContext.getBean(FileService.class).getFileSaver().addFile(dd);
			return added.getId().intValue();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return -1;
		}
	}
}
