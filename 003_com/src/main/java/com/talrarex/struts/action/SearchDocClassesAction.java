/*
 * Runs a document search inside one document class (archive) and prepares the result page. The
 * criteria come from one of two places. From a task link, the "values" parameter and the class's
 * indexes are merged into the form's lines. Otherwise they come from the submitted form, or from
 * the form that an earlier call saved in the session. Paging, export and sort choices are read
 * from display table parameters, the user's rights are packed into one number, and DocumentSearch
 * counts and lists the matches. Results and flags go into the request, while the form, sort state
 * and documents stay in the session for the next call.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.util.ParamEncoder;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Akcja wyszukiwania dokumentów z klas dokumentów (archiwów)
 */
public class SearchDocClassesAction extends Action
{
	public static Logger log = Logger.getLogger(SearchDocClassesAction.class);
	//UWAGA zmienne z przedrostkiem m_b sa zmiennymi globalnymi (domyslnie przechowywane w pamieci)
	public boolean m_bInternalAction = false;
	//jesli akcje sa wywolywane wiele razy wobec jednego dokumentu to dane
	//identyfikujace dokument nie sa klonowane wartosci przechowywane w instancji klasy.
	//wiec przy kazdym wywolaniu nie nalezy uzywac pol zdefiniowanych globalnie bez uprednienego przypisania im wartosci
	public boolean m_bChangeDocumentAction = false;

	/**
	 * Needs a session with a username, otherwise it forwards to welcome. It returns null, so that
	 * no forward follows, when a task link has no class id or when the first form line is not
	 * DocClassId.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){

		log.debug("******************************SearchDocClassesAction********************");

		HttpSession session = request.getSession(false);

		if (session != null && session.getAttribute("username") != null) {

			String sUserName = (String)session.getAttribute("username");
			String source = request.getParameter("source");

			I18NCustom custom = new I18NCustom(LocaleContextHolder.getLocale());

			new DBManagement();
			String sDocClassId = "";
			boolean bInternalAction = false;
			boolean bRewriteIdxFromDocToProcess = false;

			VariableListForm[] variableListForm = null;
			DynaActionForm searchVariableForm = null;

			if(!m_bChangeDocumentAction) {
				//lapiemy czy da sie przypisac do naszej postaci aktualnie uzywk
				searchVariableForm = (DynaActionForm)form;
			}

			String activityId = "";
			String processId = "";
			String docclassId = "";

			//sortowanie
			int iSortColumnNr = 0;
			int iSortOrderType = 0;
			// Task branch: the request comes from a document view inside a task.
			if(source != null && source.compareToIgnoreCase("task") == 0){

				try{
					// Polls the static flag AddDocumentToProcessAction.bDocumentAdded every 100 ms
					// and stops after 6000 ms, so a task request waits at most about six seconds
					// before searching.
					Date dt = new Date();
					//czekanie za get Document
					for(;;){

						if(AddDocumentToProcessAction.bDocumentAdded){
							break;
						}
						Date dt2 = new Date();
						if( (dt2.getTime() - dt.getTime()) > 6000){
							//nie czekamy wiecxej niz 6 sekund
							break;
						}
						Thread.sleep(100);
					}
				}catch(InterruptedException e){
					log.error(e.getMessage(), e);
				}

				//jesli user nie ma zarejestrowanej nigdzie zmiennej wyszukiwania to lecimy na sztywno
	    	//przod szukania wiec ustawiamy
	    	//odpytujemy po variablach bo wlasnie po to tu jestesmy

	    	activityId = request.getParameter("activityId");
	    	processId = request.getParameter("processId");

	    	// The lines of the submitted form are filled in place; the array must hold one line
	    	// more than the merged variable count built below.
	    	variableListForm = (VariableListForm[])searchVariableForm.get("lines");

	    	String values = request.getParameter("values");

	    	// Without a values parameter, the string saved by an earlier task request is reused,
	    	// so paging and sorting links need not repeat it.
	    	if(values == null)
	    	{
	    		values = (String)session.getAttribute("searchDocClassValues");
	    	}else
	    	{
	    		session.setAttribute("searchDocClassValues", values);
	    	}

	    	values = Tools.decodeUTF8String(values);

	    	docclassId = request.getParameter("docclassId");
	    	//wyjatek
	    	if (docclassId == null || docclassId.compareTo("") == 0)
	    	{
	    		return null;
	    	}


	    	//utworzenie odpowiednio posortowanego wpisu wartosci
	    	//aby wszystkie grupy mialy wszystkie zmienne o tych samych ID
	    	variableListForm[0].VarName = "DocClassId";
	    	variableListForm[0].VarValue = docclassId;

	    	// A LinkedHashMap keeps the pairs from the request first, in their order, and then the
	    	// index ids added below. A repeated key takes the later value but keeps its first
	    	// position.
	    	Map<String, String> mMapping = new LinkedHashMap<String, String>();
	    	try{
	    		// Pairs are split on the literal text %26 and then %3D (the URL-encoded & and =).
	    		// For example, 12%3Dabc%2613%3D maps 12 to abc. The piece 13%3D splits into one
	    		// part, so it is skipped here; if 13 is an index of the class, it gets an empty
	    		// value below.
	    		String[] sSets =  values.split(URLEncoder.encode("&","UTF-8"));
        	for(int i=0; i<sSets.length; i++)
        	{
        		String[] sSet = sSets[i].split(URLEncoder.encode("=","UTF-8"));
        		if(sSet.length == 2)
        		{
        			mMapping.put(sSet[0], sSet[1]);
        		}
        	}
	    	}catch(UnsupportedEncodingException e){
	    		log.error(e.getMessage(), e);
	    	}

        //Zaciąganie listy zmiennych dla klasy dokumentów i kolejność ma być
        //zgodna z kolejnością wierzy bazy danych

	    	List<IndexTable> lIndecies = DBManagement.GetAllIndecies(docclassId);

        Iterator<IndexTable> iIndieciesIt = lIndecies.iterator();

        // Every index of the class that the request did not name is added with an empty value, in
        // database order, keyed by its id as a string.
        while (iIndieciesIt.hasNext()) {
        	IndexTable indexTable = iIndieciesIt.next();

        	if(mMapping.containsKey(indexTable.getId().toString()))
        	{
        		continue;
        	}

        	mMapping.put(indexTable.getId().toString(), "");

        }

        String[] sMappingKeys = new String[mMapping.size()];
        sMappingKeys = mMapping.keySet().toArray(sMappingKeys);

        for(int y=0; y<sMappingKeys.length; y++)
        {
        	String sVariableName = sMappingKeys[y];
        	// Each key must be an id that getIndex can resolve, since its type is copied into the
        	// line.
        	IndexTable index = DBManagement.getIndex(sVariableName);
        	variableListForm[y+1].VarID = sVariableName;
    	    variableListForm[y+1].VarName = sVariableName;

    	    if(y < 5) {
    	    	variableListForm[y+1].VarShow = "on";
    	    }
    	    else {
    	    	variableListForm[y+1].VarShow = "";
    	    }

    	    variableListForm[y+1].VarType = index.getIndexType();
    	    variableListForm[y+1].VarValue = mMapping.get(sVariableName);
        }
	   }else {

	    	//zrodlo nie jest przekierowanie z widoku dokumentu w taskach

	    	//odpalone raczej jako efekt przegladania inne widoki
	    	if(source != null && source.compareToIgnoreCase("search") == 0){
	    		// A search source uses the submitted form and keeps the full page forward unless
	    		// paging or sorting is found later.
	    		bInternalAction = false;
	    	}else {
		    	//czemu wyszukujemy dokody w taskach musimy uzyc zmiennej sesyjnej
	    		DynaActionForm sessionVariableForm = (DynaActionForm)session.getAttribute("searchBeanDocClass");
	    		if(sessionVariableForm != null) {
	    			searchVariableForm = sessionVariableForm;
	    			bInternalAction = true;
	    		}
	    	}

    		variableListForm = (VariableListForm[])searchVariableForm.get("lines");
	    }

			//testowy access do tablicy zmiennych

			if (variableListForm.length > 0)
			{
				//jeli pierwszy elemnt nie jest IdKlasyDokumentow to koniec
				if(variableListForm[0].VarName.compareToIgnoreCase("DocClassId") != 0)
				{
					return null;
				}

				// An empty lines array skips this check and leaves sDocClassId empty.
				sDocClassId = variableListForm[0].VarValue;
			}

			//wyeksportowanie strony
			boolean bExport = false;

			//dane do sortowania
			int iMaxPageSize = 0;
			int iOffset = 0;
			int iPageNr = 0;
			int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);

			/* SPRAWDZENIE CZY JEST WYBRANA STRONA DO WYSWIETLENIA */
			try{
				// The displaytag ParamEncoder builds the encoded parameter name for table id
				// "task". When that parameter is empty, the name for "group" is tried, so both
				// result tables are served.
				String pageNr = new ParamEncoder("task").encodeParameterName("p");
				String sVal = request.getParameter(pageNr);

				if(Tools.isNullOrEmpty(sVal))
				{
					pageNr = new ParamEncoder("group").encodeParameterName("p");
					sVal = request.getParameter(pageNr);

				}

				log.debug("pageNr:"+pageNr);
				log.debug("sVal:"+sVal);

				// A missing or non-numeric page number throws here and is caught, which leaves
				// page 0, offset 0 and the internal flag unchanged. Page 3 with size 20 gives
				// offset 40; page 0 would give -20 and is clamped to 0.
				iPageNr = Integer.parseInt(sVal);
				iOffset = (iPageNr-1) * iPageSize;
				if(iOffset < 0){
					iOffset = 0;
				}

				// A paging request redraws only the table body.
				bInternalAction = true;

			}catch(Exception e){
				log.debug("Blad, Brak paging");
			}

			/* SPRAWDZENIE CZY JEST EKSPORT*/
			try{
				String exportType = new ParamEncoder("task").encodeParameterName("e");
				String sVal = request.getParameter(exportType);

				if(Tools.isNullOrEmpty(sVal))
				{
					exportType = new ParamEncoder("group").encodeParameterName("e");
					sVal = request.getParameter(exportType);
				}

				log.debug("exportType:"+exportType);
				log.debug("sVal:"+sVal);

				// Any export parameter that is present, even an empty one, switches on export.
				if(sVal != null)
				{
					bExport = true;
				}

			}catch(Exception e){
				log.debug("Blad, brak exportu");
			}

			/* SPRAWDZENIE CZY JEST SORTOWANIE*/
			try{
				String sOrder = new ParamEncoder("task").encodeParameterName("o");
				String sOrderVal = request.getParameter(sOrder);

				if(Tools.isNullOrEmpty(sOrderVal))
				{
					sOrder = new ParamEncoder("group").encodeParameterName("o");
					sOrderVal = request.getParameter(sOrder);
				}

				String sSortColumnNr = new ParamEncoder("task").encodeParameterName("s");
				String sSortColumnNrVal = request.getParameter(sSortColumnNr);

				if(Tools.isNullOrEmpty(sSortColumnNrVal))
				{
					sSortColumnNr = new ParamEncoder("group").encodeParameterName("s");
					sSortColumnNrVal = request.getParameter(sSortColumnNr);
				}

				log.debug("sOrder:"+sOrder);
				log.debug("sOrderVal:"+sOrderVal);

				// The order is parsed before the column. If the column is missing or not a number,
				// the exception leaves the order set and the column at 0.
				if(sOrderVal != null)
				{
					bInternalAction = true;
					iSortOrderType = Integer.parseInt(sOrderVal);

					iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
				}

			}catch(Exception e){
				log.debug("Blad, brak sort");
			}

			log.debug("iPageNr:" + iPageNr + ", iOffset" + iOffset +
					", iSortOrderType" + iSortOrderType + ", iSortColumnNr" + iSortColumnNr );


			List<IndexTable> lIndecies = DBManagement.GetAllIndecies(sDocClassId);
			List<IndexTable> lShowIndecies = new ArrayList<IndexTable>();

			// Lines after the first are walked until one has no name. Each line marked "on" whose
			// name equals an index id adds that index, in line order. The translated name is
			// written into the IndexTable object itself.
			for ( int i = 1; i < variableListForm.length; i++) {
				String sName = variableListForm[i].getVarName();

				if(sName == null)
				{
					break;
				}

				//jeli zmienna powinna byc przedstawiona w tabeli
				if(variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0)
				{

					//to sprawdzamy czy jest poprawna zmienna swiatowoznana dla klasty dokumentow
				  	Iterator<IndexTable> iIndieciesIt = lIndecies.iterator();

				    while (iIndieciesIt.hasNext()) {
						IndexTable indexTable = iIndieciesIt.next();

						if (indexTable.getId().toString().compareTo(sName) == 0) {

							indexTable.setIndexName(custom.getString(indexTable.getIndexName()));
							lShowIndecies.add(indexTable);
							break;
						}
				    }

				  }
				}

			long lRightsDelete = Authorization.CheckRight("System.Archive.DocClasses." + sDocClassId + ".delete", sUserName, false);
			long lRightsModify = Authorization.CheckRight("System.Archive.DocClasses." + sDocClassId + ".modify", sUserName, false);
			long lRightsPrint = Authorization.CheckRight("System.Archive.DocClasses." + sDocClassId + ".printing", sUserName, false);

			//wybranie wsyzstkich uprawnien
			long lAllRights = lRightsDelete + 1;
			lAllRights += (lRightsModify + 1) * 4;

			// Handed to the builder; whatever it holds afterwards is exposed as additionalCols.
			List<String[]> additionalCols = new ArrayList<String[]>();

			DocumentSearch documentSearch = DocumentSearch.buildFromDynaForm(
			      searchVariableForm, sUserName, lAllRights, iSortOrderType, iSortColumnNr,
			      iPageSize, iOffset, bExport, additionalCols);

	    // Adds ordering by the indexes table id and by file version. count runs on the same
	    // search, so it gives the total across all pages.
	    documentSearch.addOrder(0, String.format("%s.id",
	        documentSearch.getIndexesTableName()));
	    documentSearch.addOrder(0, "pm_file_versions.version");
	    iMaxPageSize = documentSearch.count();

			// For export, the page size reported to the view becomes the total count and the
			// offset is reset.
			if(bExport){

				iOffset = 0;
				iPageSize = iMaxPageSize;
			}

			if(docclassId == ""){
				docclassId = variableListForm[0].VarValue;
			}

			DocClassTable docClassTable = DBManagement.getDocClass(docclassId);

			String archiveName = docClassTable.getDocClassName();
			request.setAttribute("archiveName",custom.getString(archiveName));

			List<ExtendedDocumentData> lDocuments = documentSearch.list();
			// In a task view, each found document carries the task's activity and process ids.
			if(source != null && source.compareToIgnoreCase("task") == 0){

				for(int i=0; i<lDocuments.size(); i++){
					DocumentData document = (DocumentData)lDocuments.get(i);
					document.setSActivityId(activityId);
					document.setSProcessId(processId);
				}
			}

			List<ActionTable> atList = new ArrayList<ActionTable>();
			atList.addAll(DBManagement.GetActionsByType(docclassId, DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS));

			//szukanie handlera REWRITE_IDX_FROM_DOC_TO_PROCESS
			for(ActionTable at : atList) {

				//sprawdzanie typu akcji
				try{
					if(at.getHandlerType().compareTo(DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS) != 0){
						continue;
					}

					bRewriteIdxFromDocToProcess = true;
					break;

				}catch(Exception e){
					log.error(e.getMessage(), e);
				}

			} //for actions

			// A CheckRight result of 0 grants the right.
			if(lRightsDelete == 0){
				request.setAttribute("canDelete", "TRUE");
			}else{
				request.setAttribute("canDelete", "FALSE");
			}


			if(lRightsPrint == 0){
				request.setAttribute("canPrint", "TRUE");
			}else{
				request.setAttribute("canPrint", "FALSE");
			}

			request.setAttribute("alDocuments", lDocuments);
			request.setAttribute("docclassId", docclassId);
			request.setAttribute("alIndecies", lShowIndecies);

			// Counts are passed to the view as strings.
			request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
			request.setAttribute("iPageSize", new Integer(iPageSize).toString());

			// Sort state, form and documents are kept for the next call. The saved form is the one
			// the non-search branch picks up.
			session.setAttribute("searchDocClassSortColumn", iSortColumnNr);
			session.setAttribute("searchDocClassSortOrder", iSortOrderType);

			session.setAttribute("searchBeanDocClass", searchVariableForm);

			session.setAttribute("lDocuments", lDocuments);

			// The source attribute is always "task", whichever source started the call.
			request.setAttribute("source","task");
			request.setAttribute("bRewriteIdxFromDocToProcess", bRewriteIdxFromDocToProcess);
			request.setAttribute("additionalCols", additionalCols.toArray());

			// The instance flag overrides the choice made from the request.
			if(m_bInternalAction){
				bInternalAction = true;
			}

			request.setAttribute("auditSuccess", true);
			// Forward choice: a task source gets the task view, an internal call gets the table
			// body, and anything else gets the full result page.
			if(source != null && source.compareToIgnoreCase("task") == 0) {
				return mapping.findForward("showSearchDocClassesResultForTask");
			}else {

				if (bInternalAction){
					return mapping.findForward("showSearchDocClassesResultBody");
				}

				return mapping.findForward("showSearchDocClassesResult");
			}
		} else{
				return mapping.findForward("welcome");
		} //end session check
	} //execute
}
