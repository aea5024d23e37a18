/*
 * Turns each row object of a displaytag table into the HTML, JavaScript handlers or bare query
 * strings that fill one action or link column, with one getter per column type. On each call a
 * getter casts getCurrentRowObject() to the row type it expects, reads ids and state from it, and
 * builds anchors whose labels come from the I18N bundle bound to the request in init. Most anchors
 * either open a page, a modal window or an AjaxJspTag update of a named div, and many delete
 * actions are wrapped in a confirm dialog. The bLeft field is shared by the document viewer
 * getters and flips on every call, so the Viewer target alternates from row to row. Values placed
 * inside quoted JavaScript arguments go through escapeJsStringInAttribute, and
 * generateAjaxActionLink turns a Struts Action class and a parameter map into a confirm-guarded
 * Ajax anchor.
 */
package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.CalendarShareTable;
import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.DomainTable;
import com.talrarex.database.EmailNotificationTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.plugin.PluginConfiguration;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.workflow.activities.ActivityStatusExtended;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.action.DeleteDocClassConditionalProtectionAction;
import com.talrarex.struts.action.DeleteDocClassProtectionAction;
import com.talrarex.struts.action.plugins.DeletePluginRightAction;
import com.talrarex.struts.action.plugins.PluginConfigurationAction;
import com.talrarex.struts.action.plugins.UninstallPluginAction;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.api.RootException;

/**
 * One instance serves one table render: displaytag calls init with the page context and then calls
 * the getter named by a column for each row in turn, so the getters depend on the current-row
 * pointer that the base class keeps. Each getter assumes the row has one concrete type and throws
 * ClassCastException on any other.
 */
public class TableDecoratorWrapper extends TableDecorator {

	/**
	 * Flipped after each viewer link is built, so the first row gets false, the second true and so
	 * on; the value is passed as the second argument of the client-side Viewer function.
	 */
	private boolean bLeft=false;
	/**
	 * Public and static, so every instance writes to one shared log4j logger.
	 */
	public static Logger log = Logger.getLogger(TableDecoratorWrapper.class);
	//messages
	private I18N oMessage;
	
	/**
	 * Spring-managed bean whose get(id) value is added as the key parameter of every
	 * ShowProcessHistory and ShowDetailHistory link built here.
	 */
	private ShaKey key;

	/**
	 * Runs before displaytag hands over a page context, so the message bundle made here has no
	 * request yet; init swaps it for a request-bound one.
	 */
	public TableDecoratorWrapper() {
		super(); 
		
		// Looked up from the Spring context at construction, so the bean must exist before any
		// table using this decorator is rendered.
		key = SpringContext.getBean(ShaKey.class);
		
		
		// Placeholder only; any getter called before init would use this bundle without a request.
		oMessage = new I18N();
	}
	
	/**
	 * displaytag calls this before any column getter, so this is the point where labels become
	 * bound to the current request.
	 */
	@Override
	public void init(PageContext pageContext, Object decorated, TableModel tableModel) {
		super.init( pageContext, decorated, tableModel );
		// Replaces the constructor's bundle; the cast assumes a servlet HTTP request, as in any
		// JSP page.
		oMessage = new I18N( (HttpServletRequest)pageContext.getRequest() );
	}

	/**
	 * Row type is StrutsWfAssignment; the anchor sends the activity key and process key to
	 * ProcesActivity.do with the "Wykonaj" label.
	 */
	public String getLink1()
	throws Exception
	{
	    StrutsWfAssignment lObject=(StrutsWfAssignment) this.getCurrentRowObject();
	    // Keys are concatenated without URL encoding, so they go into the href as they are stored.
	    return "<a href=\"ProcesActivity.do?activityId="+lObject.getActivityKey()+"&processKey="+lObject.getProcessKey()+"\">"+oMessage.getString("Wykonaj")+"</a>";
	}
	
	/**
	 * Returns a bare parameter string for displaytag's hidden link column, not an anchor; after
	 * the redirect value it can append the current query string so the target can return to the
	 * same list page.
	 */
	public String gethiddenLink()
	throws Exception
	{
	    // The row must be an ActivityAssignment; its activity id, process id and redirect are
	    // written in this order.
	    ActivityAssignment assignment = (ActivityAssignment) this.getCurrentRowObject();
	    StringBuilder hiddenLink = new StringBuilder();

	    hiddenLink.append("activityId=");
	    hiddenLink.append(assignment.getActivityId());
	    // Each separator is written as the literal text amp; followed by the next name, as it
	    // stands, before the process key and again before the redirect.
	    hiddenLink.append("amp;processKey=");
	    hiddenLink.append(assignment.getProcessId());
	    hiddenLink.append("amp;redirect=");
	    hiddenLink.append(assignment.getRedirect());
	    // Any failure while reading the request, parsing the page number or encoding is logged and
	    // the link is returned with only the three row values.
	    try {
		ServletRequest request = getPageContext().getRequest();
		if (request instanceof HttpServletRequest) {
		    String queryString = ((HttpServletRequest) (request)).getQueryString();
		    // The decorated object is assumed to be a List; its size is the number of rows in the
		    // whole table model, not on the page.
		    int resultsCount = ((List<?>) this.getDecoratedObject()).size();
		    if (queryString != null) {
			// When at most one row remains, the page number is stepped back so a return to the
			// list after that row is handled does not land on a page that no longer exists.
			if (resultsCount <= 1) {
			    // displaytag encodes the page parameter from the table id "task" and the name "p",
			    // so this only affects a table rendered with that id.
			    String pageNumberParam = (new ParamEncoder("task")).encodeParameterName("p");

			    String pageNumberStr = request.getParameter(pageNumberParam);
			    if (pageNumberStr != null) {
				// A non-numeric page value throws here and is caught below, leaving the query
				// string off the link.
				int pageNumber = Integer.parseInt(pageNumberStr);
				if (pageNumber > 1) {
				    // Example: with the encoded page parameter set to 3 and one row, the text
				    // name=3 becomes name=2; page 1 is left as is because the test needs a value
				    // above 1. replaceAll treats the search text as a regular expression.
				    queryString = queryString.replaceAll(pageNumberParam + "=" + pageNumber,
					    pageNumberParam + "=" + (pageNumber - 1));
				}
			    }
			}
			// The whole query string is URL-encoded so its own & and = survive as one value inside
			// the hidden link.
			queryString = URLEncoder.encode(queryString, "UTF-8");
			// The encoded query follows a question mark placed straight after the redirect value.
			hiddenLink.append("?" + queryString);
		    }
		}

	    } catch (Exception ex) {
		log.error(ex);
	    }
	    // Without an HTTP request or a query string the result holds only the three row values.
	    return hiddenLink.toString();
	}
	
	/**
	 * Hidden link for a DocumentClass row: just the docclassId parameter and its value.
	 */
	public String gethiddenDocClassLink()
	throws Exception
	{
	    DocumentClass lObject=(DocumentClass) this.getCurrentRowObject();
	    return "docclassId="+lObject.getId();
	}	    
	
	/**
	 * Hidden link for a DocumentData row; the file id is passed as its decimal text encoded by
	 * Tools.encodeStringBase64.
	 */
	public String gethiddenDocumentLink()
	throws Exception
	{
	    DocumentData lObject=(DocumentData) this.getCurrentRowObject();
	    // String.valueOf turns the numeric file id into decimal text before encoding, e.g. 42
	    // becomes "42" and then its encoded form.
	    return "fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()));
	}    
	

	
	
	/**
	 * Hidden link for a UserSearchViewTable row, carrying only viewId.
	 */
	public String getHiddenSearchViewFromUserLink()
	throws Exception
	{
	    UserSearchViewTable lObject=(UserSearchViewTable) this.getCurrentRowObject();
	    return "viewId="+lObject.getId();
	}
	
	/**
	 * Hidden link for a ReportsTable row, carrying only reportId.
	 */
	public String getHiddenUseReportsLink()
	throws Exception
	{
	    ReportsTable lObject=(ReportsTable) this.getCurrentRowObject();
	    return "reportId="+lObject.getId();
	}
	
	/**
	 * Always emits the html report anchor; the two extra anchors are added only when the row's
	 * report type compares equal to ReportsTable.REPORT_TYPE_JASPER, and a null type skips them.
	 */
	public String getReportLink() {
	    ReportsTable lObject=(ReportsTable) this.getCurrentRowObject();
	    String link;
	    StringBuilder sbLink = new StringBuilder();
	    sbLink.append("<a href=\"CreateSavedReport.do?reportId=");
	    sbLink.append(lObject.getId().toString());
	    sbLink.append("&reportType=html\">");
	    sbLink.append(oMessage.getString("Wejdz"));
	    sbLink.append("</a>");
	    // dla raportow jasper dodajemy linki do wygenerowania pdf-a i xls-a
	    if(lObject.getReportType() != null && lObject.getReportType().compareTo(ReportsTable.REPORT_TYPE_JASPER) == 0)
	    {
		// The pdf and xls anchors call maskBrowserWindow and schedule unmaskBrowserWindow after
		// 2000 ms, since the download does not load a new page that would clear the mask.
		sbLink.append(" | <a href=\"CreateSavedReport.do?reportId=");
		sbLink.append(lObject.getId().toString());
		sbLink.append("&reportType=pdf\" onclick=\"maskBrowserWindow(); setTimeout('unmaskBrowserWindow()',2000)\" >");
		sbLink.append("pdf");
		sbLink.append("</a>");
		sbLink.append(" | <a href=\"CreateSavedReport.do?reportId=");
		sbLink.append(lObject.getId().toString());
		sbLink.append("&reportType=xls\" onclick=\"maskBrowserWindow(); setTimeout('unmaskBrowserWindow()',2000)\" >");
		sbLink.append("xls");
		sbLink.append("</a>");
	    }
	    
	    // utworz stringa z linkiem do raportu
	    link = sbLink.toString();			
	    return link;
	}
	
	/**
	 * Builds the action column for an ExtendedDocumentData row: a viewer link always, then edit,
	 * delete, check-out and check-in/undo links chosen from the row's right bits, whether it is
	 * the newest version, and its checkout state and user.
	 */
	public String getDocumentActionLink()
	throws Exception
	{
	    ExtendedDocumentData lObject=(ExtendedDocumentData) this.getCurrentRowObject();
	    // The viewer call uses the current bLeft value and returns false so the "#" href does not
	    // scroll the page.
	    String sLink= "<a href=\"#\" onclick=\"Viewer('ShowFile.do?fileName="+
		Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"',"+bLeft+"); return false;\">"+oMessage.getString("Pokaz")+"</a>";
	    
	    // Flip after use so the next row that calls any viewer getter gets the opposite side.
	    if (bLeft)
		bLeft=false;
	    else
		bLeft=true;
	    
	    //test uprawnien
	    long lRight=lObject.getLDocumentRights();
	    
	    // The low two bits hold the delete right and the next two the modify right; a right counts
	    // as granted only when its field equals 1, giving 0 here. Example: lRight 5 is binary
	    // 0101, so delete is 1-1=0 and modify is (4/4)-1=0, and both links appear; lRight 0 gives
	    // -1 for both and neither appears.
	    long lDeleteRight = (lRight & 0x03) - 1 ; 
	    // Dividing by 4 shifts bits 2 and 3 down; field values 0, 1, 2 and 3 give -1, 0, 1 and 2.
	    long lModifyRight = ((lRight & 0x0C)/4) - 1 ; 
		// A row without file versions counts as not checked out, so state and checkout user stay
		// null below.
		FileVersions fileVersions=lObject.getFileVersions();
		String state=fileVersions==null ? null : fileVersions.getState(),
		checkout_user=fileVersions==null ? null : fileVersions.getCheckout_user();
		// STATE_EDIT is true only when the state text equals FileVersions.State.STATE_EDIT's
		// toString value; IS_NEWEST comes from the row.
		boolean STATE_EDIT=state!=null && state.equals(FileVersions.State.STATE_EDIT.toString()), IS_NEWEST=lObject.isNewest();
	    
	    // Editing is offered only on the newest version and with the modify field equal to 1; it
	    // opens a modal window on EditDocument.do.
	    if (lModifyRight==0 && IS_NEWEST)
		sLink += " | <a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \""+oMessage.getString("Zmiana_dokumentu")+"\",\"EditDocument.do?documentId="+lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"\"); return false;'>"+oMessage.getString("Zmien")+"</a>";
	    
	    //link do usuwania - prosba o potwierdzenie, w przypadku
	    //pozytywnej odpowiedzi zostanie wykonane zadanie
	    if (lDeleteRight==0){
		// Built before the anchor so a second line can be added; the backslash is doubled so the
		// JavaScript string receives \n, a line break in the confirm text.
		String question=oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?";
		// For an older version the confirm text adds the
		// "Usuniete_zostana_rowniez_nowsze_wersje_dokumentu" message.
		if(!IS_NEWEST)
		    question+=" \\n "+oMessage.getString("Usuniete_zostana_rowniez_nowsze_wersje_dokumentu")+".";
		// On confirm, DeleteDocument.do receives document, class and file ids and its response
		// replaces the documentsTable div; cancelling returns false and nothing is sent.
		sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+question+"\"))?"+
	    	"(new AjaxJspTag.PreFunctionUpdateInvoke({"+
	    		"href: \"DeleteDocument.do?documentId="+lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"&fileId="+lObject.getLFileId()+"\","+
				"\tid: \"documentsTable\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })):(false)'>"+oMessage.getString("Usun")+"</a>";
		
		}
		// Check-out is offered when the file is not in edit state and modify is granted; the
		// onclick sends CheckOutFile.do and then opens ShowFile.do with applet=true in a new
		// window.
		if(!STATE_EDIT && lModifyRight==0){
			String newWindow="window.open(\"ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"&applet=true\");";
			String path="CheckOutFile.do?fileId="+lObject.getLFileId();
			String onclick="new AjaxJspTag.PreFunctionUpdateInvoke({href: \""
				+ path + "\",  id: \"documentsTable\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });" + newWindow;
			sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Pobierz_do_zmiany")+"</a>", onclick);
		}
		// Check-in and undo appear only for the user holding the checkout, compared without regard
		// to case; a null checkout user never matches.
		if(lModifyRight==0 && STATE_EDIT && checkout_user!=null && checkout_user.compareToIgnoreCase(lObject.getCurrentUser())==0){
			String onclick="new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckInFile.do?documentId="+lObject.getLDocumentId()+"&classId="+lObject.getLDocClassId()+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
			String onclick2="new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckOutFileUndo.do?fileId="+lObject.getLFileId()+"\",  id: \"documentsTable\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
			sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Wyslij_zmiany")+"</a>", onclick)
			+ String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Anuluj_zmiany")+"</a>", onclick2);
		}
	    return sLink;
	}	
	
	/**
	 * Same idea as getDocumentActionLink but accepts two row types: a DocumentData row gets view,
	 * edit and delete only, and any other row is cast to ExtendedDocumentData and also gets the
	 * version checks.
	 */
	public String getOldDocumentActionLink()
	throws Exception
	{
	    Object object = this.getCurrentRowObject();
	    // The instanceof test picks the branch; in both the target div is "documents" rather than
	    // "documentsTable".
	    if(object instanceof DocumentData){
	    	DocumentData lObject=(DocumentData) this.getCurrentRowObject();
	    	String sLink= "<a href=javascript:Viewer('ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"',"+bLeft+")> "+oMessage.getString("Pokaz")+"</A>";
	    	
	    	if (bLeft)
	    	    bLeft=false;
	    	else
	    	    bLeft=true;
	    	
	    	//test uprawnien
	    	long lRight=lObject.getLDocumentRights();
	    	
	    	long lDeleteRight = (lRight & 0x03) - 1 ; 
	    	long lModifyRight = ((lRight & 0x0C)/4) - 1 ; 
	    	
	    	//link do okienka zmiany danych w dokumencie
	    	if (lModifyRight==0)
	    	    sLink += " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditDocument.do?documentId="+lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"\",  id: \"documents\", postFunction: FreezeScreenAndClose() }); return false;'>"+oMessage.getString("Zmien")+"</a>";
	    	
	    	//link do usuwania - prosba o potwierdzenie, w przypadku
	    	//pozytywnej odpowiedzi zostanie wykonane zadanie
	    	if (lDeleteRight==0)
	    	    sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
	    	    	"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId="+lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })):(false)'>"+oMessage.getString("Usun")+"</a>";
	    	
	    	return sLink;
	    }
	    else
	    {
	    	// Any row that is not DocumentData must be an ExtendedDocumentData, or the cast
	    	// throws.
	    	ExtendedDocumentData lObject=(ExtendedDocumentData) this.getCurrentRowObject();
	    	String sLink= "<a href=javascript:Viewer('ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"',"+bLeft+")> "+oMessage.getString("Pokaz")+"</A>";
	    	
	    	if (bLeft)
	    	    bLeft=false;
	    	else
	    	    bLeft=true;
	    	
	    	//test uprawnien
	    	long lRight=lObject.getLDocumentRights();
	    	
		// Same two-bit decoding as in getDocumentActionLink: each right is 0 only when its field
		// is 1.
		long lDeleteRight = (lRight & 0x03) - 1 ; 
		long lModifyRight = ((lRight & 0x0C)/4) - 1 ; 
			FileVersions fileVersions=lObject.getFileVersions();
			String state=fileVersions==null ? null : fileVersions.getState(),
			checkout_user=fileVersions==null ? null : fileVersions.getCheckout_user();
			boolean STATE_EDIT=state!=null && state.equals(FileVersions.State.STATE_EDIT.toString()), IS_NEWEST=lObject.isNewest();
		// Edit is shown only for the newest version, but here it freezes the screen and loads
		// EditDocument.do into the "documents" div instead of a modal.
		if (lModifyRight==0 && IS_NEWEST)
	    	    sLink += " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditDocument.do?documentId="
	    	    		+ lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"\",  id: \"documents\", postFunction: FreezeScreenAndClose() }); return false;'>"
	    	    	+oMessage.getString("Zmien")+"</a>";
	    	if (lDeleteRight==0)
	    	    sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""
	    	    		+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
	    	    		+ "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocument.do?documentId="
	    	    		+ lObject.getLDocumentId()+"&docClassId="+lObject.getLDocClassId()+"&fileId="+lObject.getLFileId()+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })):(false)'>"
	    	    		+ oMessage.getString("Usun")+"</a>";
			// Check-out follows the same rule as in getDocumentActionLink, reloading "documents"
			// after CheckOutFile.do.
			if(!STATE_EDIT && lModifyRight==0){
				String newWindow="window.open(\"ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"&applet=true\");";
				String path="CheckOutFile.do?fileId="+lObject.getLFileId();
				String onclick="new AjaxJspTag.PreFunctionUpdateInvoke({href: \""
					+ path + "\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });" + newWindow;
				sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Pobierz_do_zmiany")+"</a>", onclick);
			}
			// Check-in goes to CheckInFile.do and undo to CheckOutFileUndo.do; both need the
			// checkout user to match the current user ignoring case.
			if(lModifyRight==0 && STATE_EDIT && checkout_user!=null && checkout_user.compareToIgnoreCase(lObject.getCurrentUser())==0){
				String onclick="new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckInFile.do?documentId="+lObject.getLDocumentId()+"&classId="+lObject.getLDocClassId()
						+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
				String onclick2="new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckOutFileUndo.do?fileId="+lObject.getLFileId()+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
				sLink += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Wyslij_zmiany")+"</a>", onclick)
				+ String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Anuluj_zmiany")+"</a>", onclick2);
			}
	    	
	    	return sLink;
	    }
	}	
	
	
	
	/**
	 * Returns an info icon that opens a popup with ShowDocumentInformation.do at the mouse
	 * position, 330 pixels wide.
	 */
	public String getDocumentInfoLink()
	throws Exception
	{
		Object currentRow = this.getCurrentRowObject();
		ExtendedDocumentData lObject;
		// Rows may be ExtendedDocumentData directly or an ActivityVariable holding one; any other
		// type fails the second cast.
		if(currentRow instanceof ExtendedDocumentData){
			lObject = (ExtendedDocumentData)currentRow;
		} else {			
			// If the ActivityVariable has no document data attached, the next line throws
			// NullPointerException.
			lObject = ((ActivityVariable)currentRow).getExtendedDocumentData();
		}
	    
	    // The file id is encoded the same way as for ShowFile.do; the class id is passed as plain
	    // text.
	    String url = "ShowDocumentInformation.do?fileId="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+
	    				"&docClassId="+lObject.getLDocClassId();
	    
	    // event.pageX and pageY come from the click event in the browser, so the popup opens where
	    // the icon was clicked.
	    String script = "showPopup('"+url+"', '"+oMessage.getString("Informacje_o_dokumencie")+"', event.pageX, event.pageY, {width: 330}); return false;";
	    
	    String sRet = "<a href=\"#\" onclick=\""+script+"\"><img src=\"pages/images/inf.gif\" /></a>";
	    
	    return sRet;
	}
	
	
	/**
	 * Hidden link for a SearchProcessVariable row; the file id is written as plain text, unlike
	 * the encoded fileName used by the viewer links.
	 */
	public String gethiddenProcessDocumentLink()
	throws Exception
	{
	    SearchProcessVariable lObject=(SearchProcessVariable) this.getCurrentRowObject();
	    return "fileName="+lObject.getFileId();
	}	    

	/**
	 * Viewer anchor for a SearchProcessVariable row; it shares the bLeft toggle with the other
	 * viewer getters.
	 */
	public String getDocumentLink()
            throws Exception {
        
        SearchProcessVariable lObject=(SearchProcessVariable) this.getCurrentRowObject();
            String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getFileId()))+"',"+bLeft+")> "+oMessage.getString("Pokaz_obraz")+"</A>";
            
            // Toggle after building, so rows alternate between the two viewer positions.
            if (bLeft)
                bLeft=false;
            else
                bLeft=true;
            
          return sLink;
        
    }
      
        
        /**
         * Three anchors for a process row: history, abort and delete, separated by " | "; only
         * delete asks for confirmation.
         */
        public String getProcessViewLink()
         throws Exception {
       
       SearchProcessVariable lObject=(SearchProcessVariable) this.getCurrentRowObject();
        
       StringBuilder sbUrl = new StringBuilder();
       sbUrl.append("<a href=\"ShowProcessHistory.do?ProcessId=");
       sbUrl.append(lObject.getProcessKey());
       sbUrl.append("&key=");
       // The key value is computed from the same process key passed as ProcessId, so
       // ShowProcessHistory.do receives both.
       sbUrl.append(key.get(lObject.getProcessKey()));
       sbUrl.append("\">");
       sbUrl.append(oMessage.getString("Historia"));
       sbUrl.append("</a> | ");
       // The abort anchor goes straight to AbortProcess.do with no confirm and no key parameter.
       sbUrl.append("<a href=\"AbortProcess.do?ProcessId=");
       sbUrl.append(lObject.getProcessKey());
       sbUrl.append("\">");
       sbUrl.append(oMessage.getString("Anuluj"));
       sbUrl.append("</a> | ");
       // The confirm is the onclick return value: false cancels the navigation to
       // DeleteProcess.do.
       sbUrl.append("<a onclick=\"javascript:return confirm('");
       sbUrl.append(oMessage.getString("Czy_na_pewno_chcesz_usunac"));
       sbUrl.append("?')\" href=\"DeleteProcess.do?ProcessId=");
       sbUrl.append(lObject.getProcessKey());
       sbUrl.append("\">");
       sbUrl.append(oMessage.getString("Usun"));
       sbUrl.append("</a>");
       
       return sbUrl.toString();
       
       
    }
        
        /**
         * For a HistoryVariable row, a user allowed to execute gets the run link; everyone else
         * gets the detail history link signed with key.get of the activity key.
         */
        public String getTaskLink() throws Exception{
        HistoryVariable lObject=(HistoryVariable) this.getCurrentRowObject();
       
        // The choice rests only on the row's isBCanUserExecute flag set when the row was built.
        if(lObject.isBCanUserExecute())
        {
            return "<a href=\"ProcesActivity.do?activityId="+lObject.getActivityKey()+
                    "&processKey="+lObject.getProcessKey()+"\">"+oMessage.getString("Wykonaj")+"</a>";
        }
        else
        {
            // The key is taken from the activity key, not the process key as in
            // getProcessViewLink.
            return "<a href=\"ShowDetailHistory.do?histActivityId="+lObject.getActivityKey()+
                    "&ProcessId="+lObject.getProcessKey()+"&key="+key.get(lObject.getActivityKey())+"\">"+oMessage.getString("Szczegoly")+"</a>";
        }
       
     }
     
        /**
         * Same choice as getTaskLink, for SearchProcessVariable rows.
         */
        public String getTaskVariableLink()
         throws Exception{
       SearchProcessVariable lObject=(SearchProcessVariable) this.getCurrentRowObject();
       if(lObject.isBCanUserExecute())
        {
            return "<a href=\"ProcesActivity.do?activityId="+lObject.getActivityKey()+
                    "&processKey="+lObject.getProcessKey()+"\">"+oMessage.getString("Wykonaj")+"</a>";
        }
        else
        {
            return "<a href=\"ShowDetailHistory.do?histActivityId="+lObject.getActivityKey()+
                    "&ProcessId="+lObject.getProcessKey()+"&key="+key.get(lObject.getActivityKey())+"\">"+oMessage.getString("Szczegoly")+"</a>";
        }
    }
        
    /**
     * Bare URL form of getTaskVariableLink for a hidden column; page and parameters match, without
     * anchor or label.
     */
    public String getHiddenTaskVariableLink()
         throws Exception{
       SearchProcessVariable lObject=(SearchProcessVariable) this.getCurrentRowObject();
       if(lObject.isBCanUserExecute())
        {
            return "ProcesActivity.do?activityId="+lObject.getActivityKey()+
                    "&processKey="+lObject.getProcessKey();
        }
        else
        {
            return "ShowDetailHistory.do?histActivityId="+lObject.getActivityKey()+
                    "&ProcessId="+lObject.getProcessKey()+"&key="+key.get(lObject.getActivityKey());
        }
    }    
        
    /**
     * Hidden parameter string for a HistoryVariable row; separators are written as amp; as they
     * stand, and the key is again taken from the activity key.
     */
    public String getHiddenTaskLink()
         throws Exception{
       HistoryVariable lObject=(HistoryVariable) this.getCurrentRowObject();
       return "histActivityId="+lObject.getActivityKey()+
         "amp;ProcessId="+lObject.getProcessKey()+"amp;key="+key.get(lObject.getActivityKey());
         
    }    


        
    /**
     * Three Ajax anchors for a PackageInfo row, each loading its response into the "tabContent1"
     * div: refresh, refresh header only (actionType=packageHeader) and delete after confirmation.
     */
    public String getPackageLink()
         throws Exception{
       PackageInfo lObject=(PackageInfo) this.getCurrentRowObject();
       
       StringBuilder link = new StringBuilder();
       // The only difference between the first two anchors is the actionType parameter on the
       // second.
       link.append("<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"UpdatePackage.do?pkgId=");
       link.append(lObject.getId());
       link.append("\",\tid: \"tabContent1\" }); return false;'>");
       link.append(oMessage.getString("Odswiez"));
       link.append("</a> | ");
       link.append("<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"UpdatePackage.do?pkgId=");
       link.append(lObject.getId());
       link.append("&actionType=packageHeader");
       link.append("\",  id: \"tabContent1\" }); return false;'>");
       link.append(oMessage.getString("Odswiez_naglowek"));
       link.append("</a> | ");
       // The same UpdatePackage endpoint family is not used for delete; DeletePackage.do receives
       // the package id.
       link.append("<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"");
       link.append(oMessage.getString("Czy_na_pewno_chcesz_usunac"));
       link.append("?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeletePackage.do?pkgId=");
       link.append(lObject.getId());
       link.append("\",\tid: \"tabContent1\" })):(false)'>");
       link.append(oMessage.getString("Usun"));
       link.append("</a>");

       return link.toString();
    }
    
     /**
      * For a UserInfo row listing the members of a group, the special value holds the group name;
      * both names are URL-encoded and handed to confirmDeleteGroupFromUser with
      * DeleteUserFromGroup.do and target "groupusers".
      */
     public String getGroupUserLink()
         throws Exception{
       UserInfo lObject=(UserInfo) this.getCurrentRowObject();
       // URLEncoder throws NullPointerException if the user name is null.
       String userName = java.net.URLEncoder.encode(lObject.getM_sUserName(), "UTF-8");
       String groupName = java.net.URLEncoder.encode(lObject.getM_sSpecialValue(), "UTF-8");
       return "<a href=\"javascript://nop/\" onclick='javascript:return confirmDeleteGroupFromUser(\""+userName+"\", \""+groupName+"\", \"DeleteUserFromGroup.do\", \"groupusers\")' >"
       +oMessage.getString("Usun_z_grupy")+"</a>";
    }
        
    /**
     * Mirror of getGroupUserLink for a GroupInfo row: the special value holds the user name and
     * the action is DeleteGroupFromUser.do with target "usergroups".
     */
    public String getUserGroupLink()
         throws Exception{
       GroupInfo lObject=(GroupInfo) this.getCurrentRowObject();
       
       // Both names are URL-encoded, so spaces become + and other special characters %XX.
       String userName = java.net.URLEncoder.encode(lObject.getM_sSpecialValue(), "UTF-8");
       String groupName = java.net.URLEncoder.encode(lObject.getM_sGroupName(), "UTF-8");
       return "<a href=\"javascript://nop/\" onclick='javascript:return confirmDeleteGroupFromUser(\""+userName+"\", \""+groupName+"\", \"DeleteGroupFromUser.do\", \"usergroups\")' >"
       +oMessage.getString("Usun_grupe")+"</a>";
    }
         
    /**
     * Edit and delete anchors for a GroupInfo row; the edit URL gets the URL-encoded name while
     * the delete call gets the name escaped for a JavaScript string in an attribute.
     */
    public String getGroupLink()
         throws Exception{
       GroupInfo lObject=(GroupInfo) this.getCurrentRowObject();
       
      
        String groupName=lObject.getM_sGroupName();
        // Encoded for use in the EditGroup.do query; the raw name is kept for the escape below.
        String groupName1 = java.net.URLEncoder.encode(groupName, "UTF-8");
       
       StringBuilder link = new StringBuilder();
       link.append("<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditGroup.do?groupId=");
       link.append(groupName1);
       link.append("\", postFunction: CloseFreezeScreen(), id: \"groups\" }); return false;'>");
       link.append(oMessage.getString("Zmien"));
       link.append("</a> | ");
       link.append("<a href=\"javascript://nop/\" onclick='javascript:return confirmDeleteGroup(\"");
       // Escaping keeps quotes in the group name from ending the JavaScript string or the
       // single-quoted onclick attribute.
       link.append(escapeJsStringInAttribute(groupName));
       link.append("\", \"groups\")'>");
       link.append(oMessage.getString("Usun"));
       link.append("</a>");

       return link.toString();
    }    
 
    /**
     * Links for a UserInfo row depend on getActive(): active users get edit and deactivate,
     * inactive users get activate, edit through the deactivate panel, and delete.
     */
    public String getUserLink()
         throws Exception{

       UserInfo lObject=(UserInfo) this.getCurrentRowObject();
       // The comparison with true unboxes the value; a null active flag would throw
       // NullPointerException.
       if(lObject.getActive()==true)
       {
           StringBuilder link = new StringBuilder();
           // The user name is escaped for the attribute and then passed through encodeURIComponent
           // in the browser, so it reaches EditUser.do URL-encoded.
           link.append("<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditUser.do?userId=\"+encodeURIComponent(\"");
           link.append(escapeJsStringInAttribute(lObject.getM_sUserName()));
           link.append("\"), postFunction: function(){ CloseFreezeScreen(); disableOrEnablePasswordsDependOnDomains(); }, id: \"tabContent\" }); return false;'>");
           link.append(oMessage.getString("Zmien")); 
           link.append("</a> | ");
           // initDeactivatePanel gets false here and true in the inactive branch; the same panel
           // is reused with that flag.
           link.append("<a href=\"javascript://nop/\" onclick='FreezeScreen(); initDeactivatePanel(encodeURIComponent(\"");
           link.append(escapeJsStringInAttribute(lObject.getM_sUserName()));
           link.append("\"), false)' >");
           link.append(oMessage.getString("Dezaktywuj"));
           link.append("</a>");

           return link.toString();
       }
       else
       {
           // Inactive users get three anchors, each taking the user name through the same escape
           // and encodeURIComponent path.
           StringBuilder link = new StringBuilder();
           link.append("<a href=\"javascript://nop/\" onclick='FreezeScreen(); initActivationPanel(encodeURIComponent(\"");
           link.append(escapeJsStringInAttribute(lObject.getM_sUserName())); 
           link.append("\"))'>");
           link.append(oMessage.getString("Aktywuj"));
           link.append("</a> | ");
           // This anchor carries the "Edytuj" label but opens initDeactivatePanel with true.
           link.append("<a href=\"javascript://nop/\" onclick='FreezeScreen(); initDeactivatePanel(encodeURIComponent(\"");
           link.append(escapeJsStringInAttribute(lObject.getM_sUserName())); 
           link.append("\"), true)' >");
           link.append(oMessage.getString("Edytuj"));
           link.append("</a> | ");
           // Delete is offered only to inactive users and uses the
           // "potwierdzenie_usuniecia_uzytkownika" message instead of the generic confirm text.
           link.append("<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"");
           link.append(oMessage.getString("potwierdzenie_usuniecia_uzytkownika"));
           link.append("\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUser.do?userId=\"+encodeURIComponent(\"");
           link.append(escapeJsStringInAttribute(lObject.getM_sUserName())); 
           link.append("\"), preFunction:FreezeScreen(), postFunction: CloseFreezeScreen(), id: \"users\" })):(false)'>");
           link.append(oMessage.getString("Usun"));
           link.append("</a>");

           return link.toString();
       }
        
    }
        
     /**
      * Delete anchor for a MapInfo row; DeleteMap.do receives package, process definition,
      * participant and user ids, with the result loaded into "tabContent1".
      */
     public String getMapLink()
         throws Exception{
       MapInfo lObject=(MapInfo) this.getCurrentRowObject();
       log.debug("Ok1");
       String sUserName=lObject.getM_sUserName();
       // Only spaces are replaced, e.g. "John Smith" becomes "John%20Smith"; other characters are
       // left for escapeJsStringInAttribute.
       sUserName=sUserName.replaceAll("[ ]", "%20");
       log.debug("sUserName:"+sUserName);
       // Only the user id is escaped; the package, process definition and participant ids are
       // inserted as stored.
       return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
       "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteMap.do?pkgId="+lObject.getM_sPkgId()+"&procDefId="+lObject.getM_sProcDefId()+"&partId="+
       lObject.getM_sParticipantId()+"&userId="+escapeJsStringInAttribute(sUserName)+"\",\tid: \"tabContent1\" })):(false)'>"
       +oMessage.getString("Usun")+"</a>";
    }
	
    /**
     * Info icon whose mouseover shows a tooltip table with name, description, initiator, start and
     * finish time of the process; each value is HTML-escaped and a null value prints as "null"
     * through String.valueOf.
     */
    public String getProcessInfoLink()
    throws Exception
    {
	SearchProcessVariable searchProcessVar=(SearchProcessVariable)this.getCurrentRowObject();
	searchProcessVar.getProcessName();
	// The table is built as HTML first, then escaped again as a whole below, because it is passed
	// as a JavaScript string inside a double-quoted attribute.
	String sToolTipText="<table><TR><TD>"+oMessage.getString("Nazwa_procesu")+":</TD><TD>"+StringEscapeUtils.escapeHtml4(String.valueOf(searchProcessVar.getProcessName()))+"</TD></TR>"+
	"<TR><TD>"+oMessage.getString("Opis_procesu")+":</TD><TD>"+StringEscapeUtils.escapeHtml4(String.valueOf(searchProcessVar.getProcessDescription()))+"</TD></TR>"+
	"<TR><TD>"+oMessage.getString("Inicjator")+":</TD><TD>"+StringEscapeUtils.escapeHtml4(String.valueOf(searchProcessVar.getProcessInitiator()))+"</TD></TR>"+
	"<TR><TD>"+oMessage.getString("Data_rozpoczecia")+":</TD><TD>"+StringEscapeUtils.escapeHtml4(String.valueOf(searchProcessVar.getProcessStartTime()))+"</TD></TR>"+
        "<TR><TD>"+oMessage.getString("Data_zakonczenia")+":</TD><TD>"+StringEscapeUtils.escapeHtml4(String.valueOf(searchProcessVar.getProcessFinishTime()))+"</TD></TR>"+
	"</TABLE>";
        // The Tip call keeps the tooltip sticky with a close button; the title text is the
        // "Informacje_o_procesie" message.
        String sRet="<a href=\"#\" onmouseover=\"Tip('"+escapeJsStringInAttribute(sToolTipText)+"',CLOSEBTN, true,CLOSEBTNCOLORS, ['', '#28529C', '', '#E85C00'], STICKY, true,"+
                   "TITLE, '"+oMessage.getString("Informacje_o_procesie")+"')\"><img src=\"pages/images/inf.gif\" /></a>";

       return sRet;
    }
	
	
	/**
	 * Plain link to ShowDetailRights.do with module, sub-module and element id from a
	 * MainRightsTable row, not URL-encoded.
	 */
	public String getRightsActionLink()
	throws Exception
	{
	    MainRightsTable lObject=(MainRightsTable) this.getCurrentRowObject();
	    return "<a href=\"ShowDetailRights.do?moduleName="+lObject.getM_sModuleName()+"&subModuleName="+
	    	lObject.getM_sSubModuleName()+"&elementId="+lObject.getM_sElementId()+"\">"+oMessage.getString("Pokaz_uprawnienia")+"</a>";
	}

	/**
	 * Edit anchor for an ActivityVariable row; the variable name is sent as activityId and the
	 * process id as procTypeId, with the result loaded into "tabContent1".
	 */
	public String getEditActivityLink() throws Exception {
	    ActivityVariable lObject=(ActivityVariable) this.getCurrentRowObject();
	    StringBuilder link = new StringBuilder();
	    link.append("<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditActivity.do?activityId=");
	    link.append(lObject.getM_sVariableName());
	    link.append("&procTypeId=");
	    link.append(lObject.getSProcessId());
	    link.append("\",\tid: \"tabContent1\" }); return false;'>");
	    link.append(oMessage.getString("Edytuj"));
	    link.append("</a>");
	    
	    return link.toString();
	}
	
	/**
	 * Returns an empty string for every row, so the column renders blank.
	 */
	public String getDetailRightsActionLink()
	throws Exception
	{
        String sLink="";
	    return sLink;
	}
	
	/**
	 * Delete anchor for a SubstitutionDto row, or an empty string when the row is not deletable;
	 * the labels come from MessageHelper rather than the request bundle.
	 */
	public String getDelegationLink()
	throws Exception
	{
	    SubstitutionDto delegation = (SubstitutionDto)this.getCurrentRowObject();

	    // isDeletable decides between the anchor and an empty cell.
	    if (delegation.isDeletable()) {	    	
	    	return 
		    "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+MessageHelper.getMessage("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
			    "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDelegation.do?delegationId="+delegation.getId()+"\",  id: \"userDelegation\" })):(false)'>"+
			    MessageHelper.getMessage("Usun")+"</a>";
	    }
	    else{
	    	return "";
	    }
	}
	
	
	/**
	 * Confirmed delete of a Device by id, reloading the "devices" div.
	 */
	public String getDeviceLink()
	throws Exception
	{
	    Device lObject=(Device) this.getCurrentRowObject();
	    
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
	    "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDevice.do?deviceId="+lObject.getId()+"\",\tid: \"devices\" })):(false)'>"
	    +oMessage.getString("Usun")+"</a>";
	}
	
	/**
	 * Confirmed delete of a Directory by id, reloading the "directories" div.
	 */
	public String getDirectoryLink()
	throws Exception
	{
	    Directory lObject=(Directory) this.getCurrentRowObject();
	    
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
	    "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDirectory.do?directoryId="+lObject.getId()+"\",\tid: \"directories\" })):(false)'>"
	    +oMessage.getString("Usun")+"</a>";
	}
	
	/**
	 * For a DocumentClass row: confirmed delete, edit in "tabContent1" and a move-up anchor shown
	 * as "^", in that order.
	 */
	public String getDocClassLink()
	throws Exception
	{
	    DocumentClass lObject=(DocumentClass) this.getCurrentRowObject();
	    
		String link = "";
	    link += "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
			    "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocClass.do?docClassId="+lObject.getId()+"\", "+
			    		"preFunction:FreezeScreen(), postFunction: CloseFreezeScreen(), id: \"docclasses\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	    link += " | ";
	    link += "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditDocClass.do?docClassId="+lObject.getId()+"\",\tpostFunction: CloseFreezeScreen(), id: \"tabContent1\" }); return false;'>"
		+oMessage.getString("Edytuj")+"</a> | ";
	    // MoveUpDocClass.do reloads the "docclasses" list so the new order is shown.
	    link += "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"MoveUpDocClass.do?docClassId="+lObject.getId()+"\",\tpostFunction: CloseFreezeScreen(), id: \"docclasses\" }); return false;'>^</a>";
	    
	    return link;
	}
	
	/**
	 * For an IndexTable row: confirmed delete, edit in a modal window and move-up, each sending
	 * both the index id and its document class id.
	 */
	public String getIndexLink()
	throws Exception
	{
	    IndexTable lObject=(IndexTable) this.getCurrentRowObject();
	    
	    String link = "";
	    link += "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
			    "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteIndex.do?indexId="+lObject.getId()+"&docclassId="+lObject.getDocclassId()+"\", "+
			    		"preFunction:FreezeScreen(), postFunction: CloseFreezeScreen(),id: \"indecies-table\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	    link += " | ";
	    // The modal title is the "Zmiana_indeksu" message and its content is loaded from
	    // EditIndex.do.
	    link += "<a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \""+oMessage.getString("Zmiana_indeksu")+"\",\"EditIndex.do?indexId="+lObject.getId()+"&docclassId="+lObject.getDocclassId()+"\"); return false;'>"+oMessage.getString("Edytuj")+"</a> | ";
	    link += " ";
	    link += "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"MoveUpIndex.do?indexId="+lObject.getId()+"&docclassId="+lObject.getDocclassId()+"\", postFunction: CloseFreezeScreen(), id: \"indecies-table\" }); return false;'>^</a>";
	    
	    return link;
	}
	
	/**
	 * For an ActionTable row: confirmed delete reloading "actions", then edit in a modal window.
	 */
	public String getActionLink()
	throws Exception
	{
	    ActionTable lObject=(ActionTable) this.getCurrentRowObject();
	    
	    String link = "";
	    link += "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
			"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteAction.do?actionId="+lObject.getId()+"&docclassId="+lObject.getDocclassId()+"\",\tid: \"actions\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	    link += " | ";
	    link += "<a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show( \""+oMessage.getString("Zmiana_akcji")+"\",\"EditAction.do?actionId="+lObject.getId()+"&docclassId="+lObject.getDocclassId()+"\"); return false;'>"+oMessage.getString("Zmien")+"</a>";
	    
	    return link;
	}
	
	/**
	 * For a LinkTable row: confirmed delete reloading "links", then edit loaded into
	 * "tabContent1".
	 */
	public String getLinkLink()
	throws Exception
	{
	    LinkTable lObject=(LinkTable) this.getCurrentRowObject();
	    
	    String link = "";
	    link += "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
			"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLink.do?linkId="+lObject.getId()+"\",\tid: \"links\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	    link += " | ";
	    link += "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditLink.do?linkId="+lObject.getId()+"\",\tid: \"tabContent1\" }); return false;'>"+oMessage.getString("Edytuj")+"</a>";
	    
	    return link;
	}
	
	/**
	 * For a LinkIndexTable row: confirmed delete, edit and move-up, all targeting the "indecies"
	 * div.
	 */
	public String getIndexLinksLink()
	throws Exception
	{
	    LinkIndexTable lObject=(LinkIndexTable) this.getCurrentRowObject();
	    
	    String link = "";
	    link += "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
    		"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLinkIndex.do?indexId="+lObject.getId()+"&linkId="+lObject.getLinkId()+"\",\tid: \"indecies\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	    link += " | ";
	    link += "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditLinkIndex.do?indexId="+lObject.getId()+"\",\tid: \"indecies\" }); return false;'>"+oMessage.getString("Edytuj")+"</a> | ";
	    link += " ";
	    link += "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"MoveUpLinkIndex.do?indexId="+lObject.getId()+"&linkId="+lObject.getLinkId()+"\", postFunction: CloseFreezeScreen1(), id: \"indecies\" }); return false;'>^</a>";
	    
	    return link;
	}
	
	/**
	 * Confirmed delete of a LinkConnectionTable row, sending the connection and link ids and
	 * reloading "connections".
	 */
	public String getLinkConnectionLink()
	throws Exception
	{
	    LinkConnectionTable lObject=(LinkConnectionTable) this.getCurrentRowObject();
	    
	    String link = "";
	    link += "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
			"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLinkConnection.do?connectionId="+lObject.getId()+"&linkId="+lObject.getLinkId()+"\",\tid: \"connections\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	    
	    return link;
	}
	
	/**
	 * Hidden link for a LinkTable row carrying only linkId.
	 */
	public String gethiddenArchiveLinkLink()
	throws Exception
	{
	    LinkTable lObject=(LinkTable) this.getCurrentRowObject();
	    return "linkId="+lObject.getId();
	}	    
	
	/**
	 * Edit anchor for a ProcesType row; the type id and package id are joined into the query
	 * before being placed in the Ajax href.
	 */
	public String getEditProcessLink()
	throws Exception
	{
	    ProcesType lObject=(ProcesType) this.getCurrentRowObject();
	    String params = "procTypeId="+lObject.getSProcTypeId()+"&processPackageId="+lObject.getSPackageId();
	    return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditProcess.do?"+params+"\",\tid: \"tabContent1\" }); return false;'>"+oMessage.getString("Edytuj")+"</a>";
	}
	
	/**
	 * Confirmed delete of a process-level e-mail notification; the process type name is sent as
	 * procTypeId.
	 */
	public String getEmailNotificationLink()
	throws Exception
	{
	    EmailNotificationTable lObject=(EmailNotificationTable)this.getCurrentRowObject();
	    
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
		"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteEmailNotification.do?emailNotifId="+lObject.getId()+"&procTypeId="+lObject.getSProcessTypeName()+"\",\tid: \"processEmailNotifications\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	}
	
	/**
	 * Same as getEmailNotificationLink with the task name added as activityId, so the task-level
	 * notification is addressed.
	 */
	public String getEmailTaskNotificationLink()
	throws Exception
	{
	    EmailNotificationTable lObject=(EmailNotificationTable)this.getCurrentRowObject();
	    
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
		"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteEmailNotification.do?emailNotifId="+lObject.getId()+"&procTypeId="+lObject.getSProcessTypeName()+"&activityId="+lObject.getSTaskName()+"\", id: \"processEmailNotifications\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	}
	
	/**
	 * Confirmed delete of a DocumentTemplateTable row, sending its id and process id and reloading
	 * "documenttemplates".
	 */
	public String getDocumentTemplateLink()
	throws Exception
	{
	    DocumentTemplateTable lObject=(DocumentTemplateTable)this.getCurrentRowObject();
	    
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
		"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentTemplate.do?docTemplateId="+lObject.getId()+"&processId="+lObject.getProcessId()+"\",\tid: \"documenttemplates\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	}
	
	/**
	 * Builds the document column of a task's document list: viewer link, an optional unlink link,
	 * then check-out or check-in/undo links chosen from the file's version state.
	 */
	public String getShowDocumentLink()
	throws Exception
	{
		HttpServletRequest request = (HttpServletRequest) this.getPageContext().getRequest();
		// Request attribute; when absent the value is null and the simple unlink path is used.
		Boolean refresh = (Boolean)request.getAttribute("bRewriteIdxFromDocToProcess");
		// Comma-separated file ids set as a request attribute; when null or empty the list stays
		// empty and no id matches.
		String rewriteIdxDocIds = (String)request.getAttribute("rewriteIdxDocIds");
		List<String> rewriteIdxDocIdsList = new ArrayList<String>();
		// split keeps items exactly as written, so a space after a comma stays part of the next id
		// and prevents a match.
		if(!Tools.isNullOrEmpty(rewriteIdxDocIds)){
			rewriteIdxDocIdsList = Arrays.asList(rewriteIdxDocIds.split(","));
		}
		
		// The row must be an ActivityVariable with document data attached; a null document throws
		// on the next line.
		ActivityVariable lObject=(ActivityVariable) this.getCurrentRowObject();
		
		// The id is kept both as decimal text, for the list lookup and the deletedDocumentId
		// variable, and encoded for ShowFile.do.
		String newestFileId = Long.toString(lObject.getExtendedDocumentData().getLFileId());
		String encodedFileId = Tools.encodeStringBase64(newestFileId);
		
		// processId is added to the viewer URL; the href uses javascript: directly instead of
		// onclick.
		String sRet= "<a href=\"javascript:Viewer('ShowFile.do?fileName="+encodedFileId+"&processId="+lObject.getSProcessId()+"',"+bLeft+")\">"+oMessage.getString("Pokaz_dokument")+"</a>";
		
		/**
		 * jesli przpisanie do uzytkownika jest takie samo jak zalogowany uzytkownik 
		 * to umozliwiamy operacje usuwania dokumentu z procesu
		 */
		if(lObject.m_sOwner!=null && lObject.getSPerformer()!=null && lObject.m_sOwner.compareTo(lObject.getSPerformer())==0){
			// Unlinking is offered only when the row's owner equals its performer by exact
			// comparison; a null on either side hides it.
			sRet += " | <a href=\"javascript://nop/\" onclick='javascript:deletedDocumentId="+newestFileId+"; ";
			// Example: with bRewriteIdxFromDocToProcess true and rewriteIdxDocIds "12,15", row
			// file id 15 takes this branch; after DeleteDocumentFromProcess.do it masks the page
			// and after 2000 ms reloads ProcesActivity.do under the context path.
			if(refresh != null && refresh && rewriteIdxDocIdsList.contains(newestFileId))
			{
				/**
				 * usun dokument i wykonaj odswiezenie 2s pozniej
				 */
				sRet += "var answer = confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_odlaczyc")+"?\"); if(answer) { new AjaxJspTag.PreFunctionUpdateInvoke(" +
				"{href: \"DeleteDocumentFromProcess.do?fileId="+lObject.getIID()+"&processId="+lObject.getSProcessId()+"&activityId="+lObject.getSActivityId()+"\", "+
				"preFunction:FreezeScreen, postFunction: deleteDocFromProcessPostFunction, id: \"documents\" });" +
				"var maskDiv = Ext.DomHelper.append( Ext.getBody(), {tag: \"div\",id: \"archive_loading_mask\"}, true );" +
				"maskDiv.setStyle( {\"position\":\"fixed\",\"left\": 0,\"top\": 0,\"width\": \"100%\",\"height\":\"100%\",\"z-index\": 20000} );"+
				"var mask = new Ext.LoadMask( maskDiv, { msg: \""+oMessage.getString("Trwa_synchronizacja")+"\"} );mask.show(); "+
				"window.setTimeout(function(){" +
				"window.location=\""+request.getContextPath()+"/ProcesActivity.do?activityId="+lObject.getSActivityId()+"&processKey="+lObject.getSProcessId()+"\";}, 2000);}'>";
			}
			else
			{
				// Without the rewrite flag or a listed id, unlinking is a plain confirm and Ajax
				// call reloading "documents".
				sRet += "return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_odlaczyc")+"?\"))?"+
				"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentFromProcess.do?fileId="+lObject.getIID()+"&processId="+lObject.getSProcessId()+"&activityId="+lObject.getSActivityId()+"\", " +
				"preFunction:FreezeScreen, postFunction: deleteDocFromProcessPostFunction, id: \"documents\" })):(false)'>";
			}
			// The label closes the anchor opened by whichever branch ran above.
			sRet +=	oMessage.getString("Odlacz")+"</a>";
		}
		
		//link do pobrania pliku do lokalnego dysku
		ExtendedDocumentData document = lObject.getExtendedDocumentData();
		
		// Version state is read from the same document data used for the viewer; no file versions
		// means the file is treated as not checked out.
		FileVersions fileVersions=document.getFileVersions();
		String state=fileVersions==null ? null : fileVersions.getState(),
		checkout_user=fileVersions==null ? null : fileVersions.getCheckout_user();
		//jesli nie wysylam to edytuj
		boolean STATE_EDIT=state!=null && state.equals(FileVersions.State.STATE_EDIT.toString());
		// Unlike the document list getters, no rights check is made here: check-out depends only
		// on the edit state.
		if(!STATE_EDIT){
			String newWindow="window.open(\"ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(document.getLFileId()))+"&applet=true\");";
			// forward, processId and activityId send the check-out response back to the task's
			// document list.
			String path="CheckOutFile.do?forward=showDocuments&processId="+document.getSProcessId()+"&activityId="+document.getSActivityId()+"&fileId="+document.getLFileId();
			String onclick="new AjaxJspTag.PreFunctionUpdateInvoke({href: \""
				+ path + "\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });" + newWindow;
			sRet += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Pobierz_do_zmiany")+"</a>", onclick);
		}
		// Check-in uses forward=task and targets "tabContentClose", while undo reloads the
		// "documents" list like check-out.
		if(STATE_EDIT && checkout_user!=null && checkout_user.compareToIgnoreCase(document.getCurrentUser())==0){
			String onclick="new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckInFile.do?documentId="+document.getLDocumentId()+"&classId="+document.getLDocClassId()
					+"&forward=task\",  id: \"tabContentClose\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() });";
			String onclick2="new AjaxJspTag.PreFunctionUpdateInvoke({href: \"CheckOutFileUndo.do?forward=showDocuments&processId="+document.getSProcessId()+"&activityId="+document.getSActivityId()+"&fileId="+document.getLFileId()+"\",  id: \"documents\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose() })";
			sRet += String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Wyslij_zmiany")+"</a>", onclick)
				+ String.format(" | <a href=\"javascript://nop/\" onclick='%s'>"+oMessage.getString("Anuluj_zmiany")+"</a>", onclick2);
		}
		
		// The toggle happens after all links are built, so the viewer and any later getter on the
		// next row see opposite values.
		if (bLeft)
		    bLeft=false;
		else
		    bLeft=true;
		
		return sRet;
	}
	
	/**
	 * For a DocumentData row found while searching documents for a task: a viewer link plus an
	 * attach anchor that adds the file to the process and activity.
	 */
	public String getDocumentForTaskLink()
	throws Exception
	{
		HttpServletRequest request = (HttpServletRequest) this.getPageContext().getRequest();
		DocumentData lObject=(DocumentData) this.getCurrentRowObject();
		Boolean refresh = true;
		// Viewer anchor uses href "#" and returns false; it reads bLeft before the toggle at the
		// end.
		String sLink="<a href=\"#\" onclick=\"Viewer('ShowFile.do?fileName="+Tools.encodeStringBase64(String.valueOf(lObject.getLFileId()))+"',"+bLeft+"); return false;\"> "+oMessage.getString("Pokaz_obraz")+"</a>";
		// AddDocumentToProcess.do gets file, class, process and activity ids; its response updates
		// "documents".
		sLink += " | <a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddDocumentToProcess.do?fileId="+lObject.getLFileId()+
		"&docclassId="+lObject.getLDocClassId()+"&processId="+lObject.getSProcessId()+"&activityId="+lObject.getSActivityId()+"\", "+
			  "  id: \"documents\" }); ";
		// refresh is set to true just above, so the onclick continues with the masking and reload
		// script.
		if(refresh != null && refresh)
		{
			sLink += "var maskDiv = Ext.DomHelper.append( Ext.getBody(), {tag: \"div\",id: \"archive_loading_mask\"}, true );" +
				"maskDiv.setStyle( {\"position\":\"fixed\",\"left\": 0,\"top\": 0,\"width\": \"100%\",\"height\":\"100%\",\"z-index\": 20000} );"+
				"var mask = new Ext.LoadMask( maskDiv, { msg: \""+oMessage.getString("Trwa_synchronizacja")+"\"} );mask.show(); "+
				"window.setTimeout(function(){" +
				"var url = [ document.location.protocol, \"//\", document.location.host, document.location.pathname ].join( \"\" );"+
				"var lastSymbol = url.lastIndexOf( \"/\" );"+
				"if ( lastSymbol != 0 && lastSymbol != -1 ) {"+
					"url = url.substring( 0, lastSymbol );"+
				"}" +
				"document.location.href=url+\"/ProcesActivity.do?activityId="+lObject.getSActivityId()+"&processKey="+lObject.getSProcessId()+"\";}, 2000);'>"+
				oMessage.getString("Dolacz")+"</a>";
		}
		else
		{
			sLink += "new AjaxJspTag.PreFunctionUpdateInvoke({href: \"SearchDocClasses.do?docclassId="+lObject.getLDocClassId()+
			"&processId="+lObject.getSProcessId()+"&activityId="+lObject.getSActivityId()+"&source=task\" , "+
				  "id: \"searchedDocuments\" });   return false;'>"+
				oMessage.getString("Dolacz")+"</a>";
		}
		 
		if (bLeft)
		    bLeft=false;
		else
		    bLeft=true;
		return sLink;
	}
	
	/**
	 * Chooses links for a DocClassProtection row from four CheckRight results and the list of
	 * conditional protections for the same user or group and class.
	 */
	public String getDocClassProtectionLink()
	throws Exception
	{
	    DocClassProtection lObject=(DocClassProtection) this.getCurrentRowObject();
	    // URLEncoder throws NullPointerException for a null user name; the encoded form is used in
	    // every URL below.
	    String groupUserName=lObject.getUserName();
		groupUserName = java.net.URLEncoder.encode(groupUserName, "UTF-8");
	    String link;
	    
	    int nReadRight;
	    int nModifyRight;
	    int nDeleteRight;
	    int nReleaseRight;
		new DBManagement();
		List<DocumentProtection> conditionRights;
	    
	    // isGroupVar is parsed as a boolean and passed once as is and once negated, so exactly one
	    // of the last two arguments is true; any text other than "true" counts as false.
	    nReadRight = Authorization.CheckRight("System.Archive.DocClasses.read",lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
		nModifyRight = Authorization.CheckRight("System.Archive.DocClasses.modify",lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
		nDeleteRight = Authorization.CheckRight("System.Archive.DocClasses.delete",lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
		
		nReleaseRight = Authorization.CheckRight("System.Archive.DocClasses.release",lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));

		
		// Boolean.valueOf and Long.valueOf need the class id to be numeric text, or
		// NumberFormatException is thrown.
		conditionRights =  CoreServiceFactory.getDocumentProtectionService().getDocumentProtectionForUser(lObject.getUserName(), Boolean.valueOf(lObject.getIsGroupVar()), Long.valueOf(lObject.getDocclassId()));

		StringBuilder link2 = new StringBuilder();
		// Parameters for generateAjaxActionLink; HashMap order is not fixed, so the order of
		// userId, isGroup and docclassId in the URL can vary.
		Map<String, String> parametersMap = new HashMap<String, String>(1);
		parametersMap.put("userId", groupUserName);
		parametersMap.put("isGroup", lObject.getIsGroupVar());
		parametersMap.put("docclassId", lObject.getDocclassId());
		// When every CheckRight result is non-zero, the row gets a delete link and a full edit
		// modal window.
		if(nReadRight!=0 && nModifyRight!=0 && nDeleteRight!=0 && nDeleteRight!=0 && nReleaseRight!=0){
			link2.append(generateAjaxActionLink(DeleteDocClassProtectionAction.class, parametersMap, "protections-table", oMessage.getString("Usun"), oMessage.getString("Czy_na_pewno_chcesz_usunac")));
			link2.append(" | ");
			link2.append("<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('");
			link2.append(oMessage.getString("Zmiana_uprawnienia"));
			link2.append("', 'EditDocClassProtection.do?docclassId=");
			link2.append(lObject.getDocclassId());
			link2.append("&userId=");
			link2.append(groupUserName);
			link2.append("&isGroup=");
			link2.append(lObject.getIsGroupVar());
			link2.append("', {width: 700}); return false;\">");
			link2.append(oMessage.getString("Zmien"));
			link2.append("</a>");
	    	return link2.toString();
		} else if(false == conditionRights.isEmpty()){
			// When a right check returned 0 but conditional protections exist, only an edit link
			// is given, with conditionalEditOnly=true.
			link = "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"+oMessage.getString("Zmiana_uprawnienia")+"', "+
					"'EditDocClassProtection.do?docclassId="+lObject.getDocclassId()+"&userId="+groupUserName
						+"&isGroup="+lObject.getIsGroupVar()+"&conditionalEditOnly=true', {width: 700}); return false;\">"+oMessage.getString("Zmien")+"</a>";
	    } else {
	    	// Otherwise the cell shows plain text built from two message keys joined by "->", with
	    	// no link.
	    	link = oMessage.getString("Administracja")+"->"+oMessage.getString("Uprawnienia");
	    }

		return link;
	}
	
	/**
	 * For a LinkProtection row, a delete link appears only when all three CheckRight results are
	 * non-zero; otherwise the same "->" text as the other protection getters.
	 */
	public String getLinkProtectionLink()
	throws Exception
	{
	    LinkProtection lObject=(LinkProtection) this.getCurrentRowObject();
	    String groupUserName=lObject.getUserName();
		// Encoded with Tools.encodeJavaUTF8String instead of URLEncoder as in
		// getDocClassProtectionLink.
		groupUserName=Tools.encodeJavaUTF8String(groupUserName);

	    String link;
	    
	    int nReadRight;
	    int nModifyRight;
	    int nDeleteRight;
	   
	    // Same argument pattern as the document class checks: isGroupVar drives the third argument
	    // and its negation the fourth.
	    nReadRight = Authorization.CheckRight("System.Archive.Links.read",lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
		nModifyRight = Authorization.CheckRight("System.Archive.Links.modify",lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
		nDeleteRight = Authorization.CheckRight("System.Archive.Links.delete",lObject.getUserName(),Boolean.parseBoolean(lObject.getIsGroupVar()),!Boolean.parseBoolean(lObject.getIsGroupVar()));
		// jesli uprawnienie = 0 na ktoryms wypadku wywolaj ekran uprawnien w przeciwnym wypadku dalej
		if(nReadRight!=0 && nModifyRight!=0 && nDeleteRight!=0 && nDeleteRight!=0)
	    {
	    	// DeleteLinkProtection.do receives the encoded user or group, the group flag and the
	    	// link id, reloading "protections".
	    	link = 	"<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
	    			"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteLinkProtection.do?userId="+groupUserName+"&isGroup="+lObject.getIsGroupVar()+
	    			"&linkId="+lObject.getLinkId()+"\", id: \"protections\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	    } else {
	    	// Shown whenever any of the three checks returned 0.
	    	link = oMessage.getString("Administracja")+"->"+oMessage.getString("Uprawnienia");
	    }

		return link;
	}
	
	/**
	 * For a ProcessProtection row, only non-global entries get a delete link; global ones show the
	 * "->" text.
	 */
	public String getProcessProtectionLink()
	throws Exception
	{
	    ProcessProtection lObject=(ProcessProtection) this.getCurrentRowObject();
	    String groupUserName=lObject.getUserName();
		groupUserName=Tools.encodeJavaUTF8String(groupUserName);
	    String link;
	    
		// isGlobal alone decides; no right check is made here.
		if(!lObject.isGlobal()){
			link = "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
			    "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteProcessProtection.do?userId="+groupUserName+"&isGroup="+lObject.getIsGroupVar()+
			    "&procTypeId="+lObject.getProcTypeId()+"\",\tid: \"protections\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
		} else {
			link = oMessage.getString("Administracja")+"->"+oMessage.getString("Uprawnienia");
	    }
		
		return link;
	}
	
	/**
	 * Confirmed delete of a SystemProtection row by user or group, group flag and module name,
	 * reloading "protections".
	 */
	public String getSystemProtectionLink()
	throws Exception
	{
	    SystemProtection lObject=(SystemProtection) this.getCurrentRowObject();
	    String groupUserName=lObject.getUserName();
		groupUserName=Tools.encodeJavaUTF8String(groupUserName);

	    
	    return 	"<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
		    	"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteSystemProtection.do?userId="+groupUserName+"&isGroup="+lObject.getIsGroupVar()+
		    	"&moduleId="+lObject.getModuleName()+"\",\tpreFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"protections\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	}

	/**
	 * Calls the client function onFlatRightDeleteBtnClick with the encoded name and the group
	 * flag, which is written unquoted so it reads as a JavaScript value such as true or false.
	 */
	public String getFlatSystemProtectionLink()
	throws Exception
	{
	    SystemProtectionFlat lObject=(SystemProtectionFlat) this.getCurrentRowObject();
	    String groupUserName=lObject.getUserName();
		groupUserName=Tools.encodeJavaUTF8String(groupUserName);

	    
	    // No confirm dialog is built here; any confirmation is left to the client function.
	    return 	"<a href=\"javascript://nop/\" onclick='onFlatRightDeleteBtnClick(\""+groupUserName+"\","+lObject.getIsGroupVar()+")'>"+oMessage.getString("Usun")+"</a>";
	}

	/**
	 * Select anchor for a UserInfo row, calling SetUser with field "userName", type "user" and the
	 * name.
	 */
	public String getShortUserLink()
	throws Exception
	{
	    UserInfo lObject=(UserInfo) this.getCurrentRowObject();
	    String sUserName=lObject.getM_sUserName();
	    // Spaces become %20 before escaping, so SetUser receives "A%20B" for "A B".
	    sUserName=sUserName.replaceAll("[ ]", "%20");
	    return "<a href=\"javascript://nop/\" onclick='SetUser(\"userName\",\"user\",\""+escapeJsStringInAttribute(sUserName)+"\"); return false;'>"+oMessage.getString("Wybierz")+"</a>";
	}
	

	/**
	 * Select anchor that writes into the field whose name is the row's special value, unlike
	 * getShortUserLink which always targets "userName".
	 */
	public String getShortTaskUserLink()
	throws Exception
	{
	    UserInfo lObject=(UserInfo) this.getCurrentRowObject();
	    String sDest=lObject.getM_sSpecialValue();
	    String sUserName=lObject.getM_sUserName();
	    return "<a href=\"javascript://nop/\" onclick='SetUser(\""+escapeJsStringInAttribute(sDest)+"\",\"user\",\""+escapeJsStringInAttribute(sUserName)+"\"); return false;'>"+oMessage.getString("Wybierz")+"</a>";
	}	
	
	/**
	 * Join anchor adding a user to a group through AddUserToGroup.do; both names go through
	 * Tools.encodeJavaUTF8String and the result reloads "groupusers".
	 */
	public String getShortTaskGroupUserLink()
	throws Exception
	{
	    UserInfo lObject=(UserInfo) this.getCurrentRowObject();
	    String groupName=lObject.getM_sSpecialValue();
	    groupName=Tools.encodeJavaUTF8String(groupName);
	    String sUserName=lObject.getM_sUserName();
	    sUserName=Tools.encodeJavaUTF8String(sUserName);
	    return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddUserToGroup.do?groupId="+
       		groupName+"&userId="+sUserName+"\", id: \"groupusers\" }); return false;'>"+oMessage.getString("Dolacz")+"</a>";
	}
	
	/**
	 * Select anchor for a GroupInfo row, calling SetUser with field "userName", type "group" and
	 * the escaped group name.
	 */
	public String getShortGroupLink()
	throws Exception
	{
	    GroupInfo lObject=(GroupInfo) this.getCurrentRowObject();
	    String sUserName=lObject.getM_sGroupName();
	    return "<a href=\"javascript://nop/\" onclick='SetUser(\"userName\",\"group\",\""+escapeJsStringInAttribute(sUserName)+"\"); return false;'>"+oMessage.getString("Wybierz")+"</a>";
	}
    
    /**
     * Picks the target field from the request attribute userType: "ldapUserGroupName" when it
     * equals that text, "userGroupName" in every other case including null.
     */
    public String getShortGroupsLink()
	throws Exception {
	GroupInfo lObject = (GroupInfo) this.getCurrentRowObject();
	String sGroupName = escapeJsStringInAttribute(lObject.getM_sGroupName());
	// Wyciaganie atrybutu aby poznac czym przypisac grupe
	String sUserType = (String)this.getPageContext().getRequest().getAttribute("userType");

	// compareTo is exact and case-sensitive; any other value, case or null falls to the else
	// branch.
	if (sUserType!=null && sUserType.compareTo("ldapUserGroupName")==0) {
	    return "<a href=\"javascript://nop/\" onclick='SetUser(\"ldapUserGroupName\",\"\",\""
		    + sGroupName + "\"); return false;'>"
		    + oMessage.getString("Wybierz") + "</a>";
	} else {
	    return "<a href=\"javascript://nop/\" onclick='SetUser(\"userGroupName\",\"\",\""
		    + sGroupName + "\"); return false;'>"
		    + oMessage.getString("Wybierz") + "</a>";
	}
    }

    
    /**
     * Same output as getShortTaskGroupUserLink except that the Ajax options are separated by a
     * tab.
     */
    public String getShortGroupUsersLink()
	throws Exception
	{
	    UserInfo lObject=(UserInfo) this.getCurrentRowObject();
	    String groupName=lObject.getM_sSpecialValue();
	    groupName=Tools.encodeJavaUTF8String(groupName);
	    String sUserName=lObject.getM_sUserName();
	    sUserName=Tools.encodeJavaUTF8String(sUserName);
	    return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddUserToGroup.do?groupId="+
       		groupName+"&userId="+sUserName+"\",\tid: \"groupusers\" }); return false;'>"+oMessage.getString("Dolacz")+"</a>";
	}
	
	/**
	 * Join anchor adding the row's user to the row's group through AddGroupToUser.do, reloading
	 * "usergroups".
	 */
	public String getShortAddGroupLink()
	throws Exception
	{
	    GroupInfo lObject=(GroupInfo) this.getCurrentRowObject();
	    // The group name is URL-encoded and then passed through Tools.encodeJavaUTF8String, while
	    // the user name below goes through URLEncoder only.
	    String groupName=java.net.URLEncoder.encode(lObject.getM_sGroupName(), "UTF-8");
	    groupName=Tools.encodeJavaUTF8String(groupName);
	    String userName=java.net.URLEncoder.encode(lObject.getM_sSpecialValue(), "UTF-8");
	    return "<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AddGroupToUser.do?groupId="+
       		groupName+"&userId="+userName+"\",  id: \"usergroups\" }); return false;'>"+oMessage.getString("Dolacz")+"</a>";
	}
	
	/**
	 * For a CommentsTable row, a confirmed call to the client deleteComment with the comment id,
	 * or only the "Usun" text when isBCanDelete is false.
	 */
	public String getShowCommentLink()
	throws Exception
	{
	    CommentsTable lObject=(CommentsTable) this.getCurrentRowObject();
	    if(lObject.isBCanDelete())
	    {
	        return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+
                       "?\"))?(deleteComment("+lObject.getId()+")):(false)'>"+oMessage.getString("Usun")+"</a>";
        }
	    else
	    {
	       // The text keeps the column width and content the same for rows the user cannot delete.
	       return oMessage.getString("Usun") ;
	    }
	}

	
	/**
	 * Two plain links for a UserSearchViewTable row: use the view's variables, or run a search
	 * from the view.
	 */
	public String getShortUserViewsLink()
	throws Exception
	{
	    UserSearchViewTable lObject=(UserSearchViewTable) this.getCurrentRowObject();
	    return "<a href=\"UseUserSearchViewVariables.do?viewId="+lObject.getId()+"\">"+oMessage.getString("Uzyj")+"</a>"+" | "
	    +"<a href=\"SearchViewFromUserView.do?viewId="+lObject.getId()+"\">"+oMessage.getString("Wyszukaj")+"</a>";
	}
	
	
	
	/**
	 * An Ajax anchor loading the report's variables into "addreports" and a plain link to
	 * CreateSavedReport.do, both by report id.
	 */
	public String getShortReportLink()
	throws Exception
	{
	    ReportsTable lObject=(ReportsTable) this.getCurrentRowObject();
	   
	    StringBuilder link = new StringBuilder();
	    link.append("<a href=\"javascript://nop/\" onclick='new AjaxJspTag.PreFunctionUpdateInvoke({href: \"UseReportVariables.do?reportId=");
	    link.append(lObject.getId());
	    link.append("\",\tid: \"addreports\" }); return false;'>");
	    link.append(oMessage.getString("Wyswietl"));
	    link.append("</a> |");
	    link.append("<a href=\"CreateSavedReport.do?reportId=");
	    link.append(lObject.getId());
	    link.append("\">");
	    link.append(oMessage.getString("Utworz_raport"));
	    link.append("</a>");
	    
	    return link.toString();
	}
	
	/**
	 * Configuration and confirmed delete anchors for a UserSearchViewTable row, both reloading
	 * "userViews".
	 */
	public String getUserViewsLink()
	throws Exception
	{
	    UserSearchViewTable lObject=(UserSearchViewTable) this.getCurrentRowObject();
	    String sLink="";
	    // InitPageControls runs 2500 ms after the click, giving the Ajax response time to arrive
	    // before the new controls are set up.
	    sLink= "<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ProtectionUserViews.do?viewId="+lObject.getId()+"\","+
		"\tpostFunction: FreezeScreenAndClose(), id: \"userViews\" }); setTimeout(\"InitPageControls()\",2500); return false;'>"+oMessage.getString("Konfiguracja")+"</a>"+" | ";   
	    
	    return sLink+"<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+
			 "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUserViews.do?viewId="+lObject.getId()+"\","+
			 "\tpreFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"userViews\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
		     
	}
	
	/**
	 * Four anchors for a ReportsTable row: view, edit, share and confirmed delete, the last three
	 * reloading "reports".
	 */
	public String getReportsLink()
	throws Exception
	{
	    ReportsTable lObject=(ReportsTable) this.getCurrentRowObject();
	    String reportid=lObject.getId().toString();
	    String sLink="";
 	    // The view link has no reportType parameter, unlike the html link in getReportLink.
 	    sLink=sLink+"<a href=\"CreateSavedReport.do?reportId="+lObject.getId()+"\">"+oMessage.getString("Wyswietl")+"</a>"+" | ";
	    sLink=sLink+"<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"EditionReports.do?reportId="+reportid+"\","+
		"  postFunction: FreezeScreenAndClose(), id: \"reports\" }); setTimeout(\"InitPageControls()\",2500); return false;'>"+oMessage.getString("Edytuj")+"</a>"+" | ";
	    sLink=sLink+"<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ProtectionReports.do?reportId="+reportid+"\","+
	    	"  postFunction: FreezeScreenAndClose(), id: \"reports\" }); setTimeout(\"InitPageControls()\",2500); return false;'>"+oMessage.getString("Udostepnij")+"</a>"+" | ";
	
	    sLink=sLink+"<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+
			 "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteReports.do?reportId="+reportid+"\","+
			 "\tpreFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"reports\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	 return sLink;
	}
         
    
    /**
     * Edit in a modal window and confirmed delete for a DomainTable row, the delete reloading
     * "domains".
     */
    public String getDomainLink()
    throws Exception
    {
    	DomainTable lObject=(DomainTable) this.getCurrentRowObject();
    	
    	return "<a href=\"javascript://nop/\" onclick='PW.ui.ModalWindow.show(\""+oMessage.getString("Zmiana_serwera_domeny")+"\", \"EditDomain.do?domainId="+lObject.getId()+"\"); return false;'>"+oMessage.getString("Edytuj")+"</a> | "+
    		"<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
    		"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDomain.do?domainId="+lObject.getId()+"\", "+
    		"preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"domains\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
    }

	/**
	 * Confirmed delete of a CalendarShareTable row by id, reloading "userCalendarShare".
	 */
	public String getUserCalendarShareLink()
	throws Exception
	{
	    CalendarShareTable lObject=(CalendarShareTable) this.getCurrentRowObject();
	    
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+
	    "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUserCalendarShare.do?userCalendarShareId="+lObject.getId()+
		"\", preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(),  id: \"userCalendarShare\" })):(false)'>"+
		oMessage.getString("Usun")+"</a>";

	}
	
	/**
	 * Confirmed delete of a view share; both the view id and the share id are sent.
	 */
	public String getUserViewsShareLink()
	throws Exception
	{
	    UserSearchViewProtectionTable lObject=(UserSearchViewProtectionTable) this.getCurrentRowObject();
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+
	    "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteUserViewsShare.do?viewId="+lObject.getViewId()+"&userViewsShareId="+lObject.getId()+
		"\",\tpreFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(),  id: \"userViewsShare\" })):(false)'>"+
		oMessage.getString("Usun")+"</a>";

	}
	
	/**
	 * Confirmed delete of a report share; both the report id and the share id are sent.
	 */
	public String getReportsShareLink()
	throws Exception
	{
	    ReportsProtectionTable lObject=(ReportsProtectionTable) this.getCurrentRowObject();
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+
	    "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteReportsShare.do?reportId="+lObject.getReportId()+"&reportShareId="+lObject.getId()+
		"\",\tpreFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(),  id: \"reportsShare\" })):(false)'>"+
		oMessage.getString("Usun")+"</a>";

	}
	
	/**
	 * Confirmed delete of an ApplicationInfo mapping, sending appId and pakageId as spelled,
	 * reloading "applications".
	 */
	public String getApplicationLink()
	throws Exception
	{
	    ApplicationInfo lObject=(ApplicationInfo) this.getCurrentRowObject();
	    
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+
	    "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteApplicationMap.do?appId="+lObject.getApplicationId()+"&pakageId="+lObject.getPakageId()+
		"\",\tpreFunction:FreezeScreen(), postFunction:CloseFreezeScreen1(), id: \"applications\" })):(false)'>"+
		oMessage.getString("Usun")+"</a>";

	}
	
	/**
	 * Select anchor passing the unit id, "symbol - name" and the name alone to SetOrgUnitIdName,
	 * each escaped for the quoted JavaScript arguments.
	 */
	public String getShortOrgUnitLink()
	throws Exception
	{
	    OrganizationalUnit lObject=(OrganizationalUnit) this.getCurrentRowObject();
	    String orgUnitId=String.valueOf(lObject.getId());
	    // A null symbol or name is joined as "null" by string concatenation before escaping.
	    String orgUnitName=orgUnitQuoteEscape(lObject.getSymbol()+" - "+lObject.getName());
	    String orgUnitNameNoSymbol=orgUnitQuoteEscape(lObject.getName());
	    return "<a href=\"javascript://nop/\" onclick='SetOrgUnitIdName(\""+orgUnitId+"\", \""+orgUnitName+"\", \""+orgUnitNameNoSymbol+"\"); return false;'>"+oMessage.getString("Wybierz")+"</a>";
	}
	
	/**
	 * Delegates to escapeJsStringInAttribute, so org unit names get the same three-step escaping
	 * as all other values.
	 */
	private String orgUnitQuoteEscape(String input) {
		return escapeJsStringInAttribute(input);
	}
	
	/**
	 * Makes text safe to put inside a double-quoted JavaScript string that itself sits in a
	 * single-quoted HTML attribute. Example: O'Neil becomes O\'Neil, stays so through HTML
	 * escaping, then O\&#39;Neil; the browser decodes the attribute back to O\'Neil, which
	 * JavaScript reads as O'Neil.
	 */
	private String escapeJsStringInAttribute(String input)
	{
	    // A null input returns null, which callers then concatenate as the text "null".
	    if (input == null) {
		return null;
	    }
	    // Order matters: JavaScript escaping first adds backslashes, HTML escaping then turns "
	    // into &quot;, so the attribute decodes to \" and the string is still closed correctly.
	    return escapeHtmlSingleQuote(StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(input)));
	}
	
	/**
	 * escapeHtml4 leaves single quotes as they are, so this step keeps them from ending the
	 * single-quoted onclick attribute.
	 */
	private String escapeHtmlSingleQuote(String input)
	{
	    return input.replace("'", "&#39;");
	}
	
	/**
	 * URL-encodes as UTF-8 and passes null through unchanged; used for the user id in the
	 * conditional protection parameters.
	 */
	private static String urlEncodeUtf8(String input)
	{
	    try {
		return input == null ? null : URLEncoder.encode(input, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
		// The encoding name is fixed, so this wrap only changes the checked exception into an
		// unchecked one.
		throw new IllegalStateException(e);
	    }
	}
	
	private String escapeJsDoubleQuote(String input)
	{
	    return input.replace("\"", "\\\"");
	}

	/**
	 * Select anchor like getShortOrgUnitLink, after removing "<br>" tags from the position name.
	 */
	public String getShortPositionLink()
	throws Exception
	{
	    Position lObject=(Position) this.getCurrentRowObject();
	    
	    String realPositionName = lObject.getName();
	    if(realPositionName != null)
	    {
		// Only the exact lowercase text "<br>" is removed, e.g. "Head<br>Office" becomes
		// "HeadOffice".
		realPositionName = realPositionName.replaceAll("<br>", "");
	    }
	    
	    String positionId=String.valueOf(lObject.getId());
	    String positionName=escapeJsStringInAttribute(lObject.getSymbol()+" - "+realPositionName);
	    String positionNameNoSymbol=escapeJsStringInAttribute(realPositionName);
	    return "<a href=\"javascript://nop/\" onclick='SetPositionIdName(\""+positionId+"\", \""+positionName+"\", \""+positionNameNoSymbol+"\"); return false;'>"+oMessage.getString("Wybierz")+"</a>";
	}

	/**
	 * Select anchor passing only the position id; shadeClickedEl(this) marks the clicked anchor.
	 */
	public String getShortPositionTabLink()
	throws Exception
	{
	    Position lObject=(Position) this.getCurrentRowObject();
	    String positionId=String.valueOf(lObject.getId());
	    return "<a href=\"javascript://nop/\" onclick='SetPositionIdNameTab(\""+positionId+"\"); shadeClickedEl(this); return false;'>"+oMessage.getString("Wybierz")+"</a>";
	}

	/**
	 * Like getShortPositionLink but passes two arguments and keeps any "<br>" in the name.
	 */
	public String getShortPositionAvailableLink()
	throws Exception
	{
	    Position lObject=(Position) this.getCurrentRowObject();
	    String positionId=String.valueOf(lObject.getId());
	    String positionName=escapeJsStringInAttribute(lObject.getSymbol()+" - "+lObject.getName());
	    return "<a href=\"javascript://nop/\" onclick='SetPositionIdName(\""+positionId+"\", \""+positionName+"\"); return false;'>"+oMessage.getString("Wybierz")+"</a>";
	}
	
	/**
	 * Edit in a modal window and confirmed delete for a PositionInfo row; the delete passes
	 * function references and evalScripts: true so scripts in the response run.
	 */
	public String getPositionLink()
	throws Exception
	{
	    PositionInfo lObject=(PositionInfo) this.getCurrentRowObject();
	    String positionId=lObject.getM_sPositionId();

	    return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"+oMessage.getString("Zmiana_stanowiska")+"','EditPosition.do?positionId="+positionId+"'); return false;\">"+oMessage.getString("Zmien")+"</a>"+" | "+
		    "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
		    "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeletePosition.do?positionId="+positionId+
		    			"\",\tpreFunction:FreezeScreen, postFunction: CloseFreezeScreen, id: \"positions\", evalScripts: true })):(false)'>"+oMessage.getString("Usun")+"</a>";
	   
	}
	
	/**
	 * Confirmed call to the client deletePositionRole with the role id as a quoted string; no
	 * request is built here.
	 */
	public String getRoleLink()
	throws Exception
	{

	    RoleIdNameList lObject=(RoleIdNameList) this.getCurrentRowObject();
	    Long roleId = lObject.getId();
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"
	    		+ "(deletePositionRole(\"" + roleId + "\")):(false)'>"+oMessage.getString("Usun")+"</a>";

	   
	}
	
	/**
	 * Edit in a modal window and confirmed delete for an OrgUnitInfo row, the delete reloading
	 * "orgUnits".
	 */
	public String getOrgUnitLink()
	throws Exception
	{
	    
	    OrgUnitInfo lObject=(OrgUnitInfo) this.getCurrentRowObject();
	    String orgUnitId=lObject.getM_sOrgUnitId();
	    
	    return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"+oMessage.getString("Zmiana_jednostki_organizacyjnej")+"', 'EditOrgUnit.do?orgUnitId="+orgUnitId+"'); return false;\">"+oMessage.getString("Zmien")+"</a>"+" | "+
		    "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
		    "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteOrgUnit.do?orgUnitId="+orgUnitId+
		    		"\",\tpreFunction:FreezeScreen(), postFunction: CloseFreezeScreen(), id: \"orgUnits\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	}
	
	/**
	 * Confirmed call to the client deleteUserPosition with the position id; the request itself is
	 * left to that function.
	 */
	public String getUserPositionLink()
	throws Exception
	{
	   PositionInfo lObject=(PositionInfo) this.getCurrentRowObject();

	    String positionId=lObject.getM_sPositionId();

	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
		    "(deleteUserPosition(\"" + positionId + "\")):(false)'>"+oMessage.getString("Usun")+"</a>";

	   
	}
    
    /**
     * Edit in an 800-pixel-wide modal window and confirmed delete for a notification definition,
     * the delete reloading "tabContent3".
     */
    public String getNotificationLink()
	throws Exception
	{

	    NotificationInfo lObject=(NotificationInfo) this.getCurrentRowObject();
	    String notificationDefId=lObject.getM_sNotificationDefId();
	    
	    return "<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('"+oMessage.getString("Zmiana_powiadomienia_mail")+"', 'EditNotification.do?notificationDefId="+notificationDefId+
			    "', {width: 800}); return false;\">"+oMessage.getString("Zmien")+"</a>"+" | "+
		    "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
		    "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteNotification.do?notificationDefId="+notificationDefId+
		    		"\",\tpreFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"tabContent3\" })):(false)'>"+oMessage.getString("Usun")+"</a>";

	   
	}
    
    /**
     * Confirmed delete of one recipient; both the definition id and the recipient id are sent.
     */
    public  String getNotificationRecipientLink()
	throws Exception
	{

	    NotificationRecipientInfo lObject=(NotificationRecipientInfo) this.getCurrentRowObject();
	    String notificationDefId=lObject.getM_sNotificationDefId();
	    String notificationRecipientId=lObject.getM_sNotificationRecipientId();
	    
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
		    "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteNotificationRecipient.do?notificationDefId="+notificationDefId+
		    		"&notificationRecipientId="+notificationRecipientId+"\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"notificationRecipients\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	   
	}
	
	/**
	 * Confirmed delete of one activity from a notification definition; both ids are sent.
	 */
	public  String getNotificationActivityLink()
	throws Exception
	{

	    NotificationActivityInfo lObject=(NotificationActivityInfo) this.getCurrentRowObject();
	    String notificationDefId=lObject.getM_sNotificationDefId();
	    String notificationProcActDefId=lObject.getM_sNotificationProcActDefId();
	    
	    return "<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\""+oMessage.getString("Czy_na_pewno_chcesz_usunac")+"?\"))?"+
		   "(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteNotificationActivity.do?notificationDefId="+notificationDefId+
		   		"&notificationProcActDefId="+notificationProcActDefId+"\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"notificationActivities\" })):(false)'>"+oMessage.getString("Usun")+"</a>";
	   
	}
	
	/**
	 * Returns the text between the first and second double quote of the row's search link, e.g.
	 * parent.disp("Show.do?id=5") gives Show.do?id=5; a link with no double quote makes the index
	 * below throw ArrayIndexOutOfBoundsException.
	 */
	public String getAdvanceRowLink()
	throws Exception
	{
		AdvanceSearchResult lObject = (AdvanceSearchResult) this.getCurrentRowObject();
		String sSearchLink = lObject.getSearchLink();
		// usuwamy dodatkowe polecenia js jak parent.disp, parent,display
		String[] asTemp = sSearchLink.split("\"");
		// Index 1 is the first quoted part because index 0 is whatever comes before the first
		// quote.
		sSearchLink = asTemp[1];
		return sSearchLink;
	}
	
	/**
	 * Methoda zwracająca przy zadaniach checkboxa do grupowego przyjecia/zakonczenia zadan z listy
	 * @return Obiekt check box przypisany do zadania
	 * @throws Exception
	 */
	public String getCheckBoxForAcceptManyTasks()
	throws Exception
	{
		// The checkbox value and the argument of updateSelectedTasks share the form
		// processId;activityId, so client code can split on the semicolon.
		AdvanceSearchResult lObject = (AdvanceSearchResult) this.getCurrentRowObject();
		String activityId = lObject.getActivityId();
		String processId = lObject.getProcessId();
		// Both ids are inserted as they are; a semicolon inside an id would change how the pair
		// splits.
		String sCheckBox = "<input type=\"checkbox\" onclick=\"updateSelectedTasks('"+processId+";"+activityId+"');\" name=\"acceptManyTasksCheckBox\" value=\""+processId+";"+activityId+"\"/>";
		return sCheckBox;
	}
	
	/**
	* Methoda zwracająca linki do zmiany, wykonania i usuniecia zadania zaplanowanego
	* @return linki dla zadania zaplanowanego
	* @throws Exception
	*/
    public String getScheduledTasksLink()
	throws Exception
	{
	    // Three anchors for a scheduled task: edit into "scheduledTasksTabContentDiv" with
	    // source=EditScheduledTask, run now and confirmed delete, the last two reloading
	    // "scheduledTasksTableTag".
	    ScheduledTasksTable rowObject_ScheduledTasksTable=(ScheduledTasksTable) this.getCurrentRowObject();
	    
	    StringBuilder link = new StringBuilder();
	    link.append("<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ShowScheduledTaskForm.do?scheduledTaskId=");
	    link.append(String.valueOf(rowObject_ScheduledTasksTable.getId()));
	    link.append("&source=EditScheduledTask\", postFunction: CloseFreezeScreen1(),\tid: \"scheduledTasksTabContentDiv\" }); return false;'>");
	    link.append(oMessage.getString("Zmien"));
	    link.append("</a> | ");
	    link.append("<a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: \"RunScheduledTask.do?scheduledTaskId=");
	    link.append(String.valueOf(rowObject_ScheduledTasksTable.getId()));
	    link.append("\",\tpostFunction: CloseFreezeScreen1(), id: \"scheduledTasksTableTag\" }); return false;'>");
	    link.append(oMessage.getString("Wykonaj"));
	    link.append("</a> | ");
	    link.append("<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"");
	    link.append(oMessage.getString("Czy_na_pewno_chcesz_usunac"));
	    link.append("?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteScheduledTask.do?scheduledTaskId=");
	    link.append(String.valueOf(rowObject_ScheduledTasksTable.getId()));
	    link.append("\",\tpreFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"scheduledTasksTableTag\" })):(false)'>");   
	    link.append(oMessage.getString("Usun"));
	    link.append("</a>");
	    
	    return link.toString();
	}
        
        
   /**
	* Methoda zwracająca linki do zmiany i usuniecia widoku dokumentow
	* @return linki dla widoku dokumentow
	* @throws Exception
	*/
    public String getDocumentViewsLink()
	throws Exception
	{
	    // The edit modal sends source=EditDocumentView, and delete sends the view id and process
	    // definition id, reloading "documentViewsDiv".
	    DocumentViewsTable rowObject_DocumentViewsTable=(DocumentViewsTable) this.getCurrentRowObject();
	    
	    StringBuilder link = new StringBuilder();
	    link.append("<a href=\"javascript://nop/\" onclick='javascript:PW.ui.ModalWindow.show(\"");
	    link.append(oMessage.getString("Zmiana_widoku_dokumentow"));
	    link.append("\", ");
        link.append("\"ChangeDocumentView.do?documentViewId=");
	    link.append(String.valueOf(rowObject_DocumentViewsTable.getId()));
	    link.append("&source=EditDocumentView&procDefId=");
	    link.append(rowObject_DocumentViewsTable.getProc_def_id());
	    link.append("\"); return false;'>");
	    link.append(oMessage.getString("Zmien"));
	    link.append("</a> | ");
	    link.append("<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"");
	    link.append(oMessage.getString("Czy_na_pewno_chcesz_usunac"));
	    link.append("?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentView.do?documentViewId=");
	    link.append(String.valueOf(rowObject_DocumentViewsTable.getId()));
	    link.append("&procDefId=");
	    link.append(rowObject_DocumentViewsTable.getProc_def_id());
	    link.append("\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"documentViewsDiv\" })):(false)'>");
	    link.append(oMessage.getString("Usun"));
	    link.append("</a>");
	    
	    return link.toString();
	}
        
        /**
	* Methoda zwracająca linki do zmiany i usuniecia widoku dokumentow uzytkownika
	* @return linki dla widoku dokumentow uzytkownika
	* @throws Exception
	*/
    public String getUserDocumentViewsLink()
	throws Exception
	{
	    // Same layout as getDocumentViewsLink, but edit sends source=EditUserDocumentView and
	    // delete adds source=userSettings so the actions can tell user views from admin views.
	    DocumentViewsTable rowObject_DocumentViewsTable=(DocumentViewsTable) this.getCurrentRowObject();
	    
	    StringBuilder link = new StringBuilder();
	    link.append("<a href=\"javascript://nop/\" onclick=\"PW.ui.ModalWindow.show('");
	    link.append(oMessage.getString("Zmiana_widoku_dokumentow"));
	    link.append("', 'ChangeDocumentView.do?documentViewId=");
	    link.append(String.valueOf(rowObject_DocumentViewsTable.getId()));
	    link.append("&source=EditUserDocumentView&procDefId=");
	    link.append(rowObject_DocumentViewsTable.getProc_def_id());
	    link.append("'); return false;\">");
	    link.append(oMessage.getString("Zmien"));
	    link.append("</a> | ");
	    link.append("<a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"");
	    link.append(oMessage.getString("Czy_na_pewno_chcesz_usunac"));
	    link.append("?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteDocumentView.do?documentViewId=");
	    link.append(String.valueOf(rowObject_DocumentViewsTable.getId()));
	    link.append("&source=userSettings&procDefId=");
	    link.append(rowObject_DocumentViewsTable.getProc_def_id());
	    link.append("\", preFunction:FreezeScreen(), postFunction: CloseFreezeScreen1(), id: \"documentViewsDiv\" })):(false)'>");
	    link.append(oMessage.getString("Usun"));
	    link.append("</a>");
	    
	    return link.toString();
	}
    
    /**
     * Builds a confirmed delete link for one conditional DocumentProtection through
     * generateAjaxActionLink, reloading "conditionalProtections-table".
     */
    public String getDocClassConditionalProtectionLink(){
    	DocumentProtection dp=(DocumentProtection) this.getCurrentRowObject();
    	Map<String, String> parametersMap = new HashMap<String, String>(1);
    	
    	parametersMap.put("protectionId", String.valueOf(dp.getId()));
    	parametersMap.put("docclassId", String.valueOf(dp.getDocumentClass().getId()));
    	// Only the user id is URL-encoded; the other values are numeric or boolean text.
    	parametersMap.put("userId", urlEncodeUtf8(dp.getUserId()));
    	parametersMap.put("isGroup", String.valueOf(dp.getIsGroup()));
    	
    	return "" + generateAjaxActionLink(DeleteDocClassConditionalProtectionAction.class, parametersMap, "conditionalProtections-table", oMessage.getString("Usun"), oMessage.getString("Czy_na_pewno_chcesz_usunac")); 
    }
    
    /**
     * Links for a task status row chosen by its type: FAILED gets run and status history,
     * SUCCESSFUL gets details, status history and process assignments, and any other type gets an
     * empty cell.
     */
    public String getActivityStatusesLink() throws RootException{
    	ActivityStatusExtended activityStatusExtended = (ActivityStatusExtended) this.getCurrentRowObject();
    	
    	// compareTo on the enum is 0 only for the same constant; getTypeAsEnum returning null
    	// would throw here.
    	if(activityStatusExtended.getTypeAsEnum().compareTo(ActivityStatusType.FAILED) == 0){
    		return  "<a href=\"ProcesActivity.do?processKey=" + activityStatusExtended.getProcessId()
		    	+ "&activityId=" + activityStatusExtended.getActivityId() + "&redirect=ShowUserViews.do \">"
		    	+ oMessage.getString("Wykonaj")  + "</a>"
				+ " | <a href=\"javascript://nop/\" onclick=\"showStatusHistoryWindow('"+activityStatusExtended.getProcessId()+"', '"+activityStatusExtended.getActivityId()+"');\">"
				+ oMessage.getString("Statusy") + "</a>";
    	} else if(activityStatusExtended.getTypeAsEnum().compareTo(ActivityStatusType.SUCCESSFUL) == 0){
    		// The details link is signed with key.get of the activity id, as in the other
    		// ShowDetailHistory links.
    		return "<a href=\"ShowDetailHistory.do?ProcessId=" + activityStatusExtended.getProcessId()
			    + "&histActivityId=" + activityStatusExtended.getActivityId() + "&key="+key.get(activityStatusExtended.getActivityId())+"\">"
			    + oMessage.getString("Szczegoly") + "</a>" + " | "
				+ "<a href=\"javascript://nop/\" onclick=\"showStatusHistoryWindow('"+activityStatusExtended.getProcessId()+"', '"+activityStatusExtended.getActivityId()+"');\">"
				+ oMessage.getString("Statusy") + "</a>"
      	    	+ " | <a href=\"javascript://nop/\" onclick=\"showProcessAssignmentsWindow('"+activityStatusExtended.getProcessId()+"');\">"+oMessage.getString("Przypisania") + "</a>";
    	} else {
    		// Statuses other than FAILED and SUCCESSFUL show nothing.
    		return "";
    	}
    }
        
    
    /**
     * Two links from one parameter map: a confirmed uninstall into "plugins-table" and a
     * configuration link into "plugins" with no confirm, because its confirm text is null.
     */
    public String getPluginsLink(){
    	PluginConfiguration pluginConfiguration = (PluginConfiguration)getCurrentRowObject(); 
    	// Capacity 1 with load factor 1.0 fits the single pluginId entry without resizing.
    	Map<String, String> parametersMap = new HashMap<String, String>(1, 1.0f);
    	
    	parametersMap.put("pluginId", String.valueOf(pluginConfiguration.getId()));
    	
    	StringBuilder link = new StringBuilder();
    	link.append(generateAjaxActionLink(UninstallPluginAction.class, parametersMap, "plugins-table", oMessage.getString("Usun"), oMessage.getString("Czy_na_pewno_chcesz_usunac")));
    	link.append("|");
    	// The null confirm text makes generateAjaxActionLink call the Ajax update directly.
    	link.append(generateAjaxActionLink(PluginConfigurationAction.class, parametersMap, "plugins", oMessage.getString("Konfiguracja"), null));
    	
    	return link.toString();
    }
    
    /**
     * Hidden link for a plugin row, carrying only plugin_id.
     */
    public String getPluginLink(){
    	PluginConfiguration pluginConfiguration = (PluginConfiguration)getCurrentRowObject();
    	
    	return "plugin_id=" + String.valueOf(pluginConfiguration.getId());
    }

    /**
     * Delete link for a plugin right when checkRight on "system.plugins" returns non-zero for the
     * resource; otherwise the "->" text; an SQLException is logged and gives an empty cell.
     */
    public String getPluginRightsLink(){
    	PluginConfigurationAction.PluginRight pluginRight = (PluginConfigurationAction.PluginRight)getCurrentRowObject();
    	
    	try {
			// The fourth argument is always false here, unlike the CheckRight calls above which
			// pass the negated group flag.
			if(0 != Authorization.checkRight("system.plugins", pluginRight.getResource(), pluginRight.isGroup(), false) ){
	        	Map<String, String> parametersMap = new HashMap<String, String>(3, 3.0f);
				
				parametersMap.put("pluginId", pluginRight.getPluginId());
				parametersMap.put("resource", pluginRight.getResource());
				parametersMap.put("group", String.valueOf(pluginRight.isGroup()));
				
				return generateAjaxActionLink(DeletePluginRightAction.class, parametersMap, "plugin-rights-table", oMessage.getString("Usun"), oMessage.getString("Czy_na_pewno_chcesz_usunac"));
			} else {
				// Same text as the other protection getters use when a check returns 0.
				return oMessage.getString("Administracja")+"->"+oMessage.getString("Uprawnienia");
			}
		} catch (SQLException e) {
			// The error is logged with its stack trace and the method falls through to the empty
			// string.
			log.error(e.getMessage(), e);
		}
    	
    	return "";
    }
    
    
    /**
     * Turns a Struts Action class into an Ajax anchor: DeletePluginRightAction becomes
     * DeletePluginRight.do, the map entries become the query, and sTargetDivId names the div to
     * update. A non-null confirm text wraps the call in a confirm whose message gets a "?"
     * appended; null calls the update directly.
     */
    private static String generateAjaxActionLink(Class<? extends Action> cAction, Map<String,String> parametersMap, String sTargetDivId, String sLinkText, String sConfirmDialogText){
    	StringBuilder sbResult = new StringBuilder();
    	
    	sbResult.append("<a href=\"javascript://nop/\" onclick='javascript:return ");
   		// With a confirm text the onclick reads return (confirm("text?"))?( update ):(false), so
   		// cancelling returns false and no request is sent.
   		if(sConfirmDialogText != null){
   			sbResult.append("(confirm(\"");
   			sbResult.append(sConfirmDialogText);
   			sbResult.append("?\"))?(");
   		}
		sbResult.append("new AjaxJspTag.PreFunctionUpdateInvoke({href: \"");
		// Only a trailing "Action" is replaced, through the $ anchor; a name without that suffix
		// just gets ".do" added.
		if (cAction.getSimpleName().endsWith("Action")){
			sbResult.append(cAction.getSimpleName().replaceAll("Action$", ".do"));
		} else {
			sbResult.append(cAction.getSimpleName());
			sbResult.append(".do");
		}
		// An empty map adds no question mark, so the href is just the .do name.
		if(!parametersMap.isEmpty()){
			sbResult.append('?');
			for(String sParameterName:parametersMap.keySet()){
				sbResult.append(sParameterName);
				sbResult.append('=');
				sbResult.append(parametersMap.get(sParameterName));
				sbResult.append('&');
			}
			// Each pair is followed by &, so the last one is removed; values are inserted as
			// given, so callers must encode them first.
			sbResult.deleteCharAt(sbResult.length() - 1);
		}
		sbResult.append("\", id: \"");
		sbResult.append(sTargetDivId);
		sbResult.append("\"})");
		// Closes the conditional opened above, keeping the parentheses balanced only when a
		// confirm text was given.
		if(sConfirmDialogText != null){
			sbResult.append("):(false)");
		}
		sbResult.append("'>");
		sbResult.append(sLinkText);
		sbResult.append("</a>");
    	
    	return sbResult.toString();
    }
	
}
