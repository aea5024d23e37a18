/*
 * Runs a full-text search for a logged-in session user and turns each hit into a Results row for
 * the view. It takes the submitted search form, or the one saved in the session when no field is
 * set, and maps the chosen document classes to index directories. It then passes those directories
 * to SearchFiles. For each hit it cuts an excerpt around the first match and puts the match in
 * bold. It also builds an HTML tooltip from the document's metadata and adds edit and delete links
 * that depend on the user's rights. Hits without a document record are removed from the index
 * instead, and an empty phrase or no usable index falls back to ShowArchiveViewsAction with an
 * error.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.FullTextSearchForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.Dokumenty;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.FullTextSearch.Results;
import com.talrarex.util.FullTextSearch.SearchFiles;
import com.talrarex.util.IndexData;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.ResponseUtils;

public class FullTextSearchResultAction extends Action {


    public static Logger log = Logger.getLogger(FullTextSearchResultAction.class);

    /**
     * Gives the localized labels and messages, looked up by the key strings passed to getString.
     */
    private I18N oMessage =
            new I18N();
    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
}

    // tekst do dymka: HTML wewnatrz napisu JavaScript wewnatrz atrybutu
    private static String tipText(Object value) {
        // The value is first HTML-escaped because it lands inside the tooltip's HTML table.
        // Backslashes and single quotes are then escaped because that HTML sits inside a
        // single-quoted JavaScript string passed to Tip(). The result is escaped again because the
        // script sits inside a double-quoted onmouseover attribute, whose entities the browser
        // decodes before the script runs. A null value becomes the text "null".
        String html = ResponseUtils.filter(String.valueOf(value));
        // Backslashes must be doubled before quotes are escaped, or the backslash added for a
        // quote would be doubled as well; for example a'b becomes a\'b.
        String js = html.replace("\\", "\\\\").replace("'", "\\'");
        return ResponseUtils.filter(js);
    }

    // dzieli fraze na pojedyncze slowa rozdzielone spacjami
    private ArrayList<String> podzielPoSpacjach(String fraza) {
        // Returns the space-separated words of the phrase, with runs of spaces collapsed. For
        // example "ala  ma kota" gives [ala, ma, kota], and a single word gives a one-element
        // list. Only the space character splits, so tabs stay inside words.
        ArrayList<String> frazy = new ArrayList();        
        String tmp2 = new String(fraza);
        Boolean cieto = true;
        // Each outer pass trims the rest of the phrase and cuts off the text up to its first
        // space. The pass ends the loop only if no space was found.
        while(cieto){
        cieto = false;
        tmp2 = tmp2.trim();
        for(int i=0; i<tmp2.length();i++){
            if( tmp2.charAt(i) == ' ')          
            {
                frazy.add(tmp2.substring(0, i+1).trim());
                tmp2 = tmp2.substring(i+1);
                cieto = true;
                break;
            }
        // This check runs on the first character of each pass, so once the remainder has no spaces
        // it is added as the last word and the inner loop stops, which also ends the outer loop.
        if(!tmp2.contains(" "))
        {
            frazy.add(new String(tmp2));
            break;
        }
        }
        }
        return frazy;
    }



    @Override
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        log.debug("******************************FullTextSearchResultAction start********************");        
        ArrayList<Dokumenty> wyniki_szukania = null;

        // Passing false means no new session is created. Without a session or a "username"
        // attribute, control drops to the "disconnect" forward at the end.
        HttpSession session = request.getSession(false);
        if (session != null) {
            if (session.getAttribute("username") != null) {
                String sUserName = (String) session.getAttribute("username");


                FullTextSearchForm ftsf = (FullTextSearchForm) form;
                String zrodlo = null;
                
                // A request with no phrase, exactness flag or class selection reuses the form
                // saved by an earlier search. It is marked with zrodlo "fts", which later picks
                // the body-only forward. A filled form is saved for such requests.
                if( ftsf.getWybrane_klasy() == null && ftsf.getDokladnie() == null &&
                     ftsf.getFraza() == null )
                {
                    ftsf = (FullTextSearchForm) session.getAttribute("fullTextSearchForm");
                    zrodlo = "fts";
                }
                else
                {
                    session.setAttribute("fullTextSearchForm", ftsf);  
                }

                String fraza = null;
                String fraza_oryginalna = null;
                // A null phrase, or a null saved form, throws inside this block. The error is
                // logged and fraza stays null, so the empty-phrase branch below handles it.
                // fraza_oryginalna keeps the trimmed phrase, because fraza is overwritten per hit
                // later.
                try {
                    fraza = ftsf.getFraza();
                    fraza = fraza.trim();
                    fraza_oryginalna = new String(fraza);
                } catch (Exception e) {
                    log.error(e,e);
                }
                if ( fraza == null || fraza.compareTo("") == 0)
                {                    
                    // The archive views action is set to open its search tab with an error
                    // message, and its forward is returned instead of a result page.
                    ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
                    showArchiveViewsAction.m_bDefaultTab = true;
                    showArchiveViewsAction.m_sDefaultTab = "search";
                    showArchiveViewsAction.m_sMessage = oMessage.getString("Nie_wprowadzono_szukanej_frazy") +" "+
                            oMessage.getString("Prosze_wprowadzic_zapytanie");
                    showArchiveViewsAction.m_sMessageType = "error";
                    log.debug("******************************FullTextSearchResultAction end: nothing to search********************");

                    return showArchiveViewsAction.execute(mapping, form, request, response);
                }

                int trafienia = 0;

                Boolean dokladnie;
                // Exact matching is on only for the values "true" or "on". The negated flag is
                // what SearchFiles.Search receives.
                if(ftsf.getDokladnie()!= null)
                {
                    if(ftsf.getDokladnie().compareTo("true") == 0 || ftsf.getDokladnie().compareTo("on") == 0)
                        dokladnie = true;
                    else dokladnie = false;
                }
                else dokladnie = false;
                String[] wybrane_klasy = ftsf.getWybrane_klasy();


                ArrayList<String> index_dirs = new ArrayList<String>();
                DBManagement dbManagement = new DBManagement();

                // The user's own page size is handed to the view as a request attribute.
                int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);
                request.setAttribute("iPageSize", iPageSize);
                //ustalanie katalogow z indeksami dla klas wybranych
                if (wybrane_klasy != null) 
                {
                    try {
                        for (int i = 0; i < wybrane_klasy.length; i++) 
                        {
                            // The class array mixes ids with checkbox values. When entry i is "on"
                            // or "true", entry i-1 is used as the document class id. Only index
                            // directories that exist and have at least one entry are searched. An
                            // exception ends the loop but keeps the directories already collected.
                            if (wybrane_klasy[i].compareTo("on") == 0 || wybrane_klasy[i].compareTo("true") == 0 ) 
                            {
                                DocClassTable docClassTable = dbManagement.getDocClass(wybrane_klasy[i - 1]);
                                File f = new File(docClassTable.getDocClassIndexPath());
                                if(f.exists() && f.listFiles().length > 0)
                                    index_dirs.add(docClassTable.getDocClassIndexPath());
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(),e);
                    }
                }

                // index_dirs is created above and never set to null, so in practice only its size
                // decides this branch.
                if (index_dirs != null && index_dirs.size() > 0) 
                {
                    try 
                    {
                        // Searches the "content" field of every selected index. If this throws,
                        // wyniki_szukania stays null and the page shows zero results.
                        wyniki_szukania = SearchFiles.Search(index_dirs,"content",fraza,!dokladnie);
                        trafienia = wyniki_szukania.size();
                    } catch (Exception ex) {
                        log.error(ex.getMessage(),ex);
                    }

                    ArrayList<Results> results = new ArrayList<Results>();

                    // The phrase is split once here and reused as a fallback highlight for every
                    // hit.
                    ArrayList<String> frazy = podzielPoSpacjach(fraza);

                    if( wyniki_szukania != null && wyniki_szukania.size() > 0 )
                    {

                        for (int i = 0; i < wyniki_szukania.size(); i++) 
                        {
                            Results result = new Results();
                            // The phrase is reset for each hit, because the word fallback below
                            // may have replaced it for the previous one.
                            fraza = fraza_oryginalna;

                            DocClassTable docClassTable = dbManagement.getDocClass(wyniki_szukania.get(i).getType_id());

                            result.setClass_name(docClassTable.getDocClassName());

                            // The score is shown as a percentage; for example 0.42 is stored as
                            // 42.0.
                            float tmp = wyniki_szukania.get(i).getScore();
                            tmp = tmp*100;
                            result.setScore(tmp);

                            String ekstrakt = wyniki_szukania.get(i).getContent();
                            // An unescaped copy of the excerpt is stored next to the HTML version.
                            String ekstrakt_oryginal = new String(ekstrakt);

                            // jesli ekstrakt nie zawiera calej frazy, wybiera z listy slow frazy
                            // pierwsze, ktore w nim wystepuje, i to ono zostanie zaznaczone w ekstrakcie
                            if (!ekstrakt.contains(fraza))
                            {
                                for (int k=0; k<frazy.size();k++)
                                {
                                 if(ekstrakt.contains(frazy.get(k)))
                                 {
                                     fraza = frazy.get(k);
                                     break;
                                 }
                                }
                            }

                            // Both sides are lowercased, so the match ignores case even though the
                            // contains checks above do not. If neither the phrase nor any word
                            // occurs, this gives -1 and the plain-excerpt branch is taken.
                            int pozycja = ekstrakt.toLowerCase().indexOf(fraza.toLowerCase());

                            //ilosc liter z bokow wokol najlepszego trafienia
                            int offset = 90;

                            // The window holds up to 90 characters on each side of the match. For
                            // example, with length 500, position 200 and a 5-character phrase, it
                            // is 110..295. A match at position 30 starts the window at 0. A match
                            // near the end extends the window to the end of the text.
                            if (pozycja >= 0 && pozycja < ekstrakt.length()) 
                            { // oznaczamy najlepszy rezultat 
                                //znaczniki poczatek i koniec, bezpiecznik na wypadek poza zasiegiem stringa
                                int offsetBefore = 0;
                                int offsetAfter = 0;
                                if ( pozycja < offset )
                                    offsetBefore = 0;
                                else offsetBefore = pozycja - offset;
                                
                                if(ekstrakt.length() - pozycja - fraza.length() < offset)
                                    offsetAfter = ekstrakt.length();
                                else offsetAfter = pozycja + fraza.length() + offset;
                                
                                //ucinamy ekstrakt wokol trafienia
                                ekstrakt = ekstrakt.substring(offsetBefore,offsetAfter);

                                ekstrakt_oryginal = new String(ekstrakt);
                                // pozycja was the first match in the full text, so the first match
                                // in the window is the same one, now at pozycja minus
                                // offsetBefore.
                                pozycja = ekstrakt.toLowerCase().indexOf(fraza.toLowerCase());


                                // The three parts are escaped separately, so only the inserted
                                // strong tags stay live markup. The bold part keeps the excerpt's
                                // own letter case.
                                ekstrakt = ResponseUtils.filter(ekstrakt.substring(0, pozycja)) +
                                        "<strong>" + ResponseUtils.filter(ekstrakt.substring(pozycja, pozycja + fraza.length())) + "</strong>" +
                                        ResponseUtils.filter(ekstrakt.substring(pozycja + fraza.length()));
                            } else {
                                // Without a match, the excerpt is the first 180 characters, or the
                                // whole text if it is shorter, escaped for HTML.
                                if (offset*2 < ekstrakt.length())
                                {
                                ekstrakt = ekstrakt.substring(0,offset*2);
                                ekstrakt_oryginal = new String(ekstrakt);
                                }
                                ekstrakt = ResponseUtils.filter(ekstrakt);
                            }


                            result.setExtract_original(ekstrakt_oryginal);
                            try {
                                // Encoding to UTF-8 and decoding back gives the same text for
                                // well-formed strings. If it throws, the escaped excerpt is stored
                                // as it is.
                                result.setExtract(new String(ekstrakt.getBytes("UTF-8"), "UTF-8"));
                            } catch (Exception e) {
                                log.error(e, e);
                                result.setExtract(ekstrakt);
                            }



                            /******* Branie informacji o dokumencie ********/
                            DocumentData documentData = dbManagement.GetDocument(wyniki_szukania.get(i).getType_id(), wyniki_szukania.get(i).getDocument_id());
                            // A hit with no document record is not shown, and its entry is deleted
                            // from that class's index by physical id. Such hits never add a row to
                            // the results.
                            if( documentData != null)
                            {
                                List<IndexData> alIndecies = documentData.getAlIndecies();
                                // The class name and the index names and values go through
                                // tipText, because they end up in a JavaScript string inside an
                                // attribute.
                                String sToolTipText = "<TABLE>"+
                                        "<TR><TD>"+oMessage.getString("Id_dokumentu")
                                        +":</TD><TD><B>"+ wyniki_szukania.get(i).getDocument_id()+"</B></TD></TR>"+
                                        "<TR><TD>"+oMessage.getString("Klasa_dokumentow")+":</TD><TD><B>"+
                                        tipText(docClassTable.getDocClassName())+"</B></TD></TR>"+
                                        "<TR><TD>"+oMessage.getString("Data_archiwizacji")+":</TD><TD><B>"+
                                        documentData.getSDocumentDate()+"</B></TD></TR>"+
                                        "<TR><TD>"+oMessage.getString("Data_wygasniecia")+":</TD><TD><B>"+
                                        documentData.getSExpiretionDate()+"</B></TD></TR>";

                                for(int k=0;k<alIndecies.size();k++)
                                {
                                    sToolTipText += "<TR><TD>"+tipText(alIndecies.get(k).getName())+":</TD><TD><B>"+
                                            tipText(alIndecies.get(k).getValue())+"</B></TD></TR>";
                                }
                                sToolTipText += "</TABLE>";


                                // The info icon opens a sticky Tip() popup, 300 wide, with a close
                                // button and a localized title, showing the table built above.
                                String sRet = "<a href=\"#\" onmouseover=\"Tip('"+sToolTipText+"',CLOSEBTN, true,"+
                                        "CLOSEBTNCOLORS, ['', '#28529C', '', '#E85C00'], STICKY, "+
                                        "true,TITLE, '"+oMessage.getString("Informacje_o_dokumencie")+"', WIDTH, 300)\">" +
                                        "<img src=\"pages/images/inf.gif\" /></a>";
                                result.setTool_tip_link(sRet);


                                // The file id is Base64-encoded into the ShowFile.do parameter;
                                // the same encoded value is reused in the hidden link below.
                                String sLink = "<a href=javascript:Viewer('ShowFile.do?fileName="
                                        + Tools.encodeStringBase64(String.valueOf(documentData.getLFileId())) + "')> Poka\u017c</A>";
                                // Right names are built from the class id, for example
                                // System.Archive.DocClasses.7.delete. An edit or delete link is
                                // added only when the check returns 0.
                                long lDeleteRight = Authorization.CheckRight("System.Archive.DocClasses."
                                        + wyniki_szukania.get(i).getType_id()+".delete",sUserName,false);
                                long lModifyRight = Authorization.CheckRight("System.Archive.DocClasses."
                                        + wyniki_szukania.get(i).getType_id()+".modify",sUserName,false);

                                if (lModifyRight == 0) 
                                    {
                                        // The edit link calls EditDocument.do through AjaxJspTag
                                        // with the document id, class id and source=fts, updating
                                        // the element with id "documents".
                                        sLink = sLink +
                                                " | <a href=\"javascript://nop/\" onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "+
                                                "\"EditDocument.do?documentId="+String.valueOf(documentData.getLDocumentId())+
                                                "&docClassId="+wyniki_szukania.get(i).getType_id()+"&source=fts" +
                                                "\",\tid: \"documents\", postFunction: FreezeScreenAndClose() }); return false;'>"
                                                +oMessage.getString("Zmien")+"</a>";
                                    }
                                    if (lDeleteRight == 0) 
                                    {
                                        // The delete link also passes the file id with the
                                        // document and class ids, and uses the same source and
                                        // target element as the edit link.
                                        sLink = sLink + " | <a href=\"javascript://nop/\"" +
                                                " onclick='FreezeScreen(); new AjaxJspTag.PreFunctionUpdateInvoke({href: "+
                                                "\"DeleteDocument.do?documentId="+documentData.getLDocumentId()+
                                                "&docClassId="+wyniki_szukania.get(i).getType_id()+"&source=fts" +
                                                "&fileId="+documentData.getLFileId()+
                                                "\",\tid: \"documents\", postFunction: FreezeScreenAndClose() }); return false;'>"
                                                +oMessage.getString("Usun")+"</a>";
                                    }
                                    result.setAction_link(sLink);


                                    String hidden_document_link = "fileName="+Tools.encodeStringBase64(String.valueOf(documentData.getLFileId()));
                                    result.setHidden_document_link(hidden_document_link);


                                    results.add(result);

                                    }
                                else {
                                    IndexFiles.deleteFile(docClassTable.getDocClassIndexPath(),wyniki_szukania.get(i).getPhysical_id());
                                }



                        }
                    }


                
                    // Counts the rows actually built, so hits whose records were missing are not
                    // counted, unlike trafienia.
                    request.setAttribute("trafienia", new Integer(results.size()));

                    // The view gets the phrase the user typed, not a single word chosen for
                    // highlighting.
                    request.setAttribute("fraza",fraza_oryginalna);


                    request.setAttribute("wyniki_szukania", results);

                    log.debug("******************************FullTextSearchResultAction end********************");
                    // A request answered from the saved form gets the body-only view; a fresh
                    // submission gets the full result page.
                    if( zrodlo != null && zrodlo.compareTo("fts") == 0)
                    {
                        zrodlo = "";
                        return mapping.findForward("showSearchResultBody");
                    }
                    else
                        return mapping.findForward("showSearchResult");

                                    

                } else {                               
                    // Reached when no class was selected or no selected class has a non-empty
                    // index directory.
                    ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
                    showArchiveViewsAction.m_bDefaultTab = true;
                    showArchiveViewsAction.m_sDefaultTab = "search";
                    showArchiveViewsAction.m_sMessage = oMessage.getString("Nie_wybrano_zadnej_klasy_dokumentow_lub_w_wybranych_klasach_nie_ma_indeksow");
                    showArchiveViewsAction.m_sMessageType = "error";
                    log.debug("******************************FullTextSearchResultAction end: nothing to search********************");
                    return showArchiveViewsAction.execute(mapping, form, request, response);
                }
            }
        }
        // Reached only when there is no session or the session has no "username" attribute.
        log.debug("******************************FullTextSearchResultAction end: no user logged on********************");
        return mapping.findForward("disconnect");


        }

}
