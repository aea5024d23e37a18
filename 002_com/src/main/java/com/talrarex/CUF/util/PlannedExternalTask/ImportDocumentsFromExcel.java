/*
 * Imports files into the document archive from a spreadsheet list. The task first finds the
 * document class by name, then loads that class's index definitions, and uses their names plus the
 * fixed "Ścieżka" (path) and "Opis" (description) columns as the columns to read. Each row becomes
 * a map, and rows with a path are opened as files. Each is passed to the Spring-provided FileSaver
 * as a DocumentDefinition carrying the class id, the uploader name and the index values keyed by
 * index id. The class lookup must succeed first, because its id drives both the index query and
 * every saved document.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.ExcelReader;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

@Deprecated(since = "4.2", forRemoval = true)
public class ImportDocumentsFromExcel {

	private Logger log = Logger
			.getLogger(ImportDocumentsFromExcel.class);

	@AdvancedTask(name = "ImportDocumentFromExcel",
			description = "ImportDocumentFromExcel_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N)
	public void importDocuments(
			@TaskParam(name = "advancedTask.paramName.docClassName", description = "advancedTask.paramDesc.docClassName") String docClassName,
	        @TaskParam(name = "path_to_excel_file", description = "path_to_excel_file") String excelFilePath,
            @TaskParam(name = "advancedTask.paramName.login", description = "advancedTask.paramDesc.login") String uploaderName, 
			@TaskParam(name = "advancedTask.paramName.newVer", description = "advancedTask.paramDesc.newVer") boolean saveAsNewVersion) throws Exception {
		
		// Stops the whole task with an exception when no class has this name, so no rows are read.
		DocClassTable dct = getDocClassByName(docClassName);
		List<IndexTable> indexList = readDocClassIndexesNames(dct.getId());
		// Column names handed to the reader: one per index of the class, followed by the two fixed
		// columns for file path and description.
		List<String> fields = new ArrayList<String>();
		for (IndexTable it : indexList) {
			fields.add(it.getIndexName());
		}
		fields.add("Ścieżka");
		fields.add("Opis");
		
		List<Map<String,Object>> documentsData = readDocumentsData(excelFilePath, fields);
		for (Map<String,Object> doc : documentsData) {
			String path = (String)doc.get("Ścieżka");
			String desc = (String)doc.get("Opis");
			// A row whose path cell is missing or empty is skipped with a warning, and the loop
			// goes on to the next row.
			if (StringUtils.isEmpty(path)) {
				log.warn("Ścieżka jest pusta");
				continue;
			}
			File f = new File(path);
			// Throws FileNotFoundException when the file is absent; it leaves importDocuments, so
			// later rows are not imported.
			InputStream is = readIs(f);
			Map<Long,Object> indexes = readIndexes(indexList, doc);
			FileService fs = SpringContext.getBean(FileService.class);
			FileSaver saver = fs.getFileSaver();
			DocumentDefinition fd = new DocumentDefinition();
			fd.setDocumentClassId(dct.getId());
			fd.setFileName(f.getName());
			fd.setDescription(desc);
			fd.setUserName(uploaderName);
			fd.setInputStream(is);
			fd.setIndexes(indexes);
			saver.addFile(fd);
		}
		
		
	}
	
	/**
	 * Builds the index map keyed by index id, keeping only names present in the row with a
	 * non-null value. Example: indexes "Numer" (id 5) and "Data" (id 7) with row {Numer="A1",
	 * Data=null} give {5="A1"}.
	 */
	private Map<Long,Object> readIndexes(List<IndexTable> indexList, Map<String,Object> doc) {
		Map<Long,Object> indexes = new HashMap<Long, Object>();
		for (IndexTable it : indexList) {
			String idxName = it.getIndexName();
			if (doc.containsKey(idxName) && doc.get(idxName) != null) {
				indexes.put(it.getId(), doc.get(idxName));
			}
		}
		return indexes;
	}
	
	/**
	 * Returns the first class matching the name. An empty result throws CUFException inside the
	 * try, so the active transaction is rolled back, the error logged and rethrown to the caller.
	 */
	private DocClassTable getDocClassByName(String docClassName) throws Exception {
		
		Session hs = null;
		Transaction tx = null;

		try {

			// The session is closed in the finally block if it is still open, after a commit or a
			// rollback.
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();

			Criteria crit = hs.createCriteria(DocClassTable.class);
			crit.add(Restrictions.eq("docClassName", docClassName));
			
			List<DocClassTable> list = crit.list();
			
			if (list.isEmpty()) {
				throw new CUFException("Nie znaleziono klasy dokumentów o nazwie: "+docClassName);
			}
			
			tx.commit();
			
			DocClassTable dct = list.get(0);
			
			return dct;

		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e, e);
			throw e;
		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			} 
		}
	}
	
	private InputStream readIs(File f) throws FileNotFoundException {
		if (!f.exists()) {
			throw new FileNotFoundException("Nie znaleziono pliku: "+f.getAbsolutePath());
		}
		FileInputStream fis = new FileInputStream(f);
		return fis;
	}
	
	/**
	 * Lists the IndexTable rows whose docclassId equals the given id. An empty list leaves only
	 * the path and description columns to read.
	 */
	private List<IndexTable> readDocClassIndexesNames(Long docClassId) throws Exception {
		Session hs = null;
		Transaction tx = null;

		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();

			Criteria crit = hs.createCriteria(IndexTable.class);
			crit.add(Restrictions.eq("docclassId", docClassId));
			
			@SuppressWarnings("unchecked")
			List<IndexTable> idxList = crit.list();
			tx.commit();
			return idxList;
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e, e);
			throw e;
		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			} 
		}
	}
		
	/**
	 * Reading and mapping of the spreadsheet is left entirely to ExcelReader, which gets the path
	 * and the expected column names.
	 */
	private List<Map<String,Object>> readDocumentsData(String excelFilePath, List<String> fields) throws Exception {
		ExcelReader er = new ExcelReader();
		return er.readExcel(excelFilePath, fields);
	}
	

}
