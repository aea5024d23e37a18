package com.valdador.cuf.common.documents;

import com.valdador.cuf.common.documents.utils.DocumentUtils;
import com.valdador.cuf.common.utils.TranslatorService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.PaginatedList;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Class that serves as a custom encapsulation for document class, index and document services
 */

@Service
public class DocumentsService {

	private static final Logger log = LoggerFactory.getLogger(DocumentsService.class);

	@Autowired
	private DocumentClassService docClassService;
	
	@Autowired
    private TranslatorService translator;

	@Autowired
	private DocumentClassIndexFinder documentClassIndexFinder;
	
	@Autowired
	private DocumentFinder documentFinder;
	
	@Autowired
    private DocumentService documentService;

	/**
	 * Returns document classes whose name contains given query, or only the document class associated with given id
	 * @param query : document class id or name fragment; NOTE: leave this empty to retrieve all possible document classes
	 * @param start : number of first object to be retrieved
	 * @param limit  : amount of objects to be retrieved, starting from {@code start}
	 * @return {@code total} : total number of retrieved objects,
	 * {@code data} : leaf {@link DocumentClassDto} elements list
	 */

	public CountedResult<DocumentClassDto> getDocumentClasses( String query, Integer start, Integer limit ) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClass.class);
		// An all-digit query is treated as a class id and skips the name search and pagination
		// entirely, so start and limit are ignored and the total is always 1, even when no class
		// has that id.
		if ( StringUtils.isNumeric(query)) {
			DocumentClassDto documentClassDto = getDocumentClassDtoFromId(query);
			return new CountedResult<>(1L, new ArrayList<>(Arrays.asList(documentClassDto)));
		}
		// A blank query adds no restriction, so every class is returned, paged and sorted by name.
		if ( StringUtils.isNotBlank(query)) {
			dc.add(Restrictions.ilike("name", "%" + query + "%"));
		}
		CountedResult<DocumentClass> documentClasses = docClassService.getCountedResult(dc, Pagination
				.create(new Sorter("name"), start, limit));
		return convertDocClassToDto(documentClasses);
	}
	
	private DocumentClassDto getDocumentClassDtoFromId(String query) {
		DocumentClass documentClass = docClassService.get(Long.parseLong(query));
		if ( documentClass == null ) {
			// An unknown id still yields a one-element result whose name and display name are the
			// raw query, so the caller sees the id it sent rather than an empty list.
			return DocumentClassDto.builder().name(query).displayName(query).build();
		}
		// The name field keeps the query string (the id) while displayName carries the real class
		// name; consumers that round-trip name get the id back.
		return DocumentClassDto.builder().id(documentClass.getId()).name(query).displayName(documentClass.getName()).build();
	}

	/**
	 * Get indexes from specified document class, or only the index matching given id or name
	 * @param className : document class id or name
	 * @param query : index id or name
	 * @param start : number of first object to be retrieved
	 * @param limit : amount of objects to be retrieved
	 * @return {@code total} : total number of retrieved objects,
	 * {@code data} : list of leaf {@link DocumentClassIndexDto} elements
	 */

	public CountedResult<DocumentClassIndexDto> getDocumentClassIndexes( String className, String query,
																		 Integer start, Integer limit ) {
		Long docClassId = getDocumentClassID(className);
		List<DocumentClassIndex> indexes = documentClassIndexFinder.findByDocumentClass(docClassId, new Sorter("name"));
		
		// A non-blank query returns exactly one entry with total 1 and ignores start and limit; a
		// query matching no index yields an entry built from the query text alone.
		if (StringUtils.isNotBlank(query)) {
			DocumentClassIndexDto index = findDocumentClassIndex(indexes, query);
			return new CountedResult<>(1L, new ArrayList<>(Arrays.asList(index)));
		}
		// Paging is done in memory over the full index list; the total reported is the number of
		// indexes in the whole class.
		PaginatedList<DocumentClassIndex> paginatedIndexes = new PaginatedList<DocumentClassIndex>(indexes , limit);
		CountedResult<DocumentClassIndexDto> page = convertDocIndexToDto(paginatedIndexes.getRange(start));
		return new CountedResult<>(indexes.size(), page.getData());
	}
	
	private DocumentClassIndexDto findDocumentClassIndex(List<DocumentClassIndex> indexes, String query) {
		DocumentClassIndex index = getDocumentClassIndexWithId(indexes, query);
		if ( index == null ) {
			return DocumentClassIndexDto.builder().displayName(query).name(query).build();
		}
		return DocumentClassIndexDto.builder().id(index.getId()).name(query)
				.displayName(index.getName()).type(translator.translate(index.getType().toString().toLowerCase())).build();
	}
	
	private DocumentClassIndex getDocumentClassIndexWithId(List<DocumentClassIndex> indexes, String query) {
		for ( DocumentClassIndex index : indexes ) {
			// Matches either the exact, case-sensitive name or the id as text; the first match in
			// name order wins.
			if ( index.getName().equals(query) || index.getId().toString().equals(query) ) {
				return index;
			}
		}
		log.debug("Document class index with given id wasn't found: " + query);
		return null;
	}

	/**
	 * Return ID for given document class name.
	 * @param className: name of document class to be found
	 * @return ID of found document class
	 */


	public Long getDocumentClassID(String className) {

		// Uses the statically obtained service rather than the injected field, which this local
		// variable shadows.
		DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
		DocumentClass temp = docClassService.getDocumentClass(className);
		// When no class has this name, the input is parsed as an id; a non-numeric unknown name
		// throws NumberFormatException.
		return temp == null ? Long.parseLong(className) : temp.getId();
	}

	/**
	 * Return index ID
	 */
	public Long getDocumentClassIndexID(String IndexName, Long docClassId) {
		List<DocumentClassIndex> indexes = documentClassIndexFinder.findByDocumentClass(docClassId, new Sorter("name"));
		for (DocumentClassIndex documentClassIndex : indexes) {
			// Name comparison here is case-insensitive, unlike the lookup used by
			// getDocumentClassIndexes.
			if (documentClassIndex.getName().equalsIgnoreCase(IndexName)) {
				return documentClassIndex.getId();
			}
		}
		// Falls back to reading the name as an id, throwing NumberFormatException for an unknown
		// non-numeric name.
		return Long.parseLong(IndexName);
	}

	/**
	 * Return all document classes.
	 * @return the loaded list of {@link DocumentClass} objects
	 */

	public List<DocumentClass> getAllDocClasses() {

		return docClassService.getAll();
	}

	/**
	 * Return name for given document class id.
	 * @param classId : id of document class to be found
	 */

	public String getDocumentClassName(Long classId) {
		DocumentClass temp = docClassService.get(classId);
		// An unknown id returns the id itself as text instead of null.
		return temp == null ? Long.toString(classId) : temp.getName();
	}

	/**
	 * Translate an array of index ids to names
	 * @param className : document class id or name
	 * @param indexesIds : array of index ids
	 */

	public String[] getIndexesNamesFromIds(String className, String[] indexesIds) {
		Long docClassId = getDocumentClassID(className);
		List<DocumentClassIndex> indexes = documentClassIndexFinder.findByDocumentClass(docClassId, new Sorter("name"));
		String[] indexesNames = new String[indexesIds.length];
		for (int i = 0; i <indexesIds.length; i++) {
			indexesNames[i] = getIndexNameFromId(indexes, indexesIds[i]);
		}
		return indexesNames;
	}



	/**
	 * Translate an array of index names to ids
	 * @param docClassId : document class id
	 * @param indexesNames : array of index names
	 */

	public Long[] getIndexesIdsFromNames(Long docClassId, String[] indexesNames) {
		List<DocumentClassIndex> indexes = documentClassIndexFinder.findByDocumentClass(docClassId, new Sorter("name"));
		Long[] indexesIds = new Long[indexesNames.length];
		for (int i = 0; i < indexesNames.length; i++) {
			Long foundId = null;
			for (DocumentClassIndex index : indexes) {
				if (index.getName().equalsIgnoreCase(indexesNames[i])) {
					foundId = index.getId();
					break;
				}
			}
			// Each unmatched name must itself be numeric, or the whole call fails with
			// NumberFormatException; matching is case-insensitive.
			indexesIds[i] = foundId != null ? foundId : Long.parseLong(indexesNames[i]);
		}
		return indexesIds;
	}

	/**
	 * Return list of documents for given process
	 */

	public List<WfDocument> getDocumentsFromProcess(String processId) {
		return documentFinder.getDocumentsFromProcess(processId, "documentClass");
	}

	public List<WfDocument> getDocumentsFromProcessWithDocumentClass(String processId, Long documentClassId) {
		
		List<WfDocument> documentsFromProcess = documentFinder.getDocumentsFromProcess(processId, "documentClass");
		List<WfDocument> documentsWithDocumentClass = new ArrayList<WfDocument>();
		
		for (WfDocument document : documentsFromProcess) {
			// Throws NullPointerException for a document with no class id; a null documentClassId
			// argument matches nothing.
			if(document.getDocumentClassId().equals(documentClassId))
				documentsWithDocumentClass.add(document);
		}
		return documentsWithDocumentClass;
	}

	private CountedResult<DocumentClassDto> convertDocClassToDto(CountedResult<DocumentClass> documentClasses) {
		List<DocumentClass> data = documentClasses.getData();
		List<DocumentClassDto> dtoData = new ArrayList<>();
		for ( DocumentClass dc : data ) {
			DocumentClassDto dto = DocumentClassDto.builder().id(dc.getId()).name(dc.getName()).displayName(dc.getName()).build();
			dtoData.add(dto);
		}
		return new CountedResult<>(documentClasses.getTotal(), dtoData);
	}

	private CountedResult<DocumentClassIndexDto> convertDocIndexToDto(List<DocumentClassIndex> data) {
		List<DocumentClassIndexDto> dtoData = new ArrayList<>();
		for ( DocumentClassIndex dc : data ) {
			DocumentClassIndexDto dto = DocumentClassIndexDto.builder().id(dc.getId()).displayName(dc.getName())
					.name(dc.getName()).type(translator.translate(dc.getType().toString().toLowerCase())).build();
			dtoData.add(dto);
		}
		// The total is the count of converted items, i.e. the page size.
		return new CountedResult<>(data.size(), dtoData);
	}

	private String getIndexNameFromId(List<DocumentClassIndex> indexes, String id){
		for ( DocumentClassIndex index : indexes ) {
			if ( Long.toString(index.getId()).equals(id)) {
				return index.getName();
			}
		}
		// Ids with no matching index are returned unchanged, so the output array always has the
		// input's length.
		return id;
	}

	public String getDocumentClassName(String docClassNameOrId) {
		Long docClassId = getDocumentClassID(docClassNameOrId);
		return getDocumentClassName(docClassId);
	}

	public DocumentClassDto getDocumentClass(String docClassName) {
		DocumentClassService docClassService = ServiceFactory.getDocumentClassService();
		// Loads the class together with its indexes so they are available for the DTO conversion.
		DocumentClass documentClass = docClassService.getDocumentClass(docClassName, "indexes");
		return DocumentUtils.getDocClassDtoFromDocClass(documentClass);
	}
	
	public void attachDocumentsToProcess(List<WfDocument> documents, String processId, String userName) {
		// Documents are attached one by one; a failure partway leaves earlier ones attached.
		for (WfDocument document : documents)
    	    documentService.attachDocumentToProcess(document, userName, processId, null, true);
	}

	public void detachFromProcess(List<WfDocument> documents, String processId) {
		for (WfDocument document : documents)
    	    documentService.detachDocumentFromProcess(document, processId);
	}

}
