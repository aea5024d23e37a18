/*
 * Answers an AJAX request with the categories configured for a plant, as ajaxtags XML items.
 * doPost delegates to doGet, which runs a named-parameter query through CreateQuery for the plant
 * given in "param" and adds each row's kategoria as both label and value. A blank parameter yields
 * an empty item list. An exception is answered with HTTP 500 if the response is not yet committed.
 */
package com.talrarex.servlet.extension;

import com.talrarex.util.extension.P0010.CreateQuery;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Servlet implementation class UzupelnijKategorie
 */
public class UzupelnijKategorie extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(UzupelnijKategorie.class);

	/**
	 * @see Servlet#destroy()
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String sAjaxResponse = null;
		PrintWriter printWriter = null;
		try {
			AjaxXmlBuilder ajaxXmlBuilder=new AjaxXmlBuilder();
			
			String sZaklad = request.getParameter("param");
			// The insertion order of this LinkedHashMap gives the column positions that the loop
			// below pairs with row indexes, so the keys must stay in the same order as the SELECT
			// list.
			LinkedHashMap<String,Type> hmQueryIds = new LinkedHashMap<String,Type>();
			HashMap<String,String> hmWhereCondition = new HashMap<String,String>();
			hmQueryIds.put("zaklad", StandardBasicTypes.STRING);
			hmQueryIds.put("kategoria", StandardBasicTypes.STRING);
			hmWhereCondition.put("zaklad",sZaklad);
			String sQuery = "SELECT zaklad, kategoria FROM pm_cust_swd_kategoriezaklad WHERE zaklad=(:zaklad)";
			
			CreateQuery queryCreator = new CreateQuery();
			// The query runs only for a non-blank plant; otherwise the builder stays empty and an
			// XML list without items is still written.
			if (StringUtils.isNotBlank(sZaklad)) {
				List<Object[]> result = queryCreator.createHibrenateQuery(sQuery, 0, 0, hmQueryIds, hmWhereCondition);
                Object colVal = null;
				for (Object[] row : result) {
					int i=0;
					for (String sQueryIdsKeyIterator : hmQueryIds.keySet()) {
						colVal = row[i];
						i=i+1;
						// zaklad equals the requested plant on every row, so only the kategoria
						// column produces an item.
						if (sQueryIdsKeyIterator.compareToIgnoreCase("zaklad") == 0) {
							//colValue Equal - nie trzeba wypełniać
						} else if (sQueryIdsKeyIterator.compareToIgnoreCase("kategoria") == 0) {
							ajaxXmlBuilder.addItem((String)colVal, (String)colVal);
						}
					}
				}
			}
			
			response.setContentType("text/xml");	
			response.setCharacterEncoding("UTF-8");
			printWriter = response.getWriter();
			sAjaxResponse = ajaxXmlBuilder.toString();
			printWriter.print(sAjaxResponse);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		finally {
			// printWriter is non-null only once getWriter has returned, so an exception thrown
			// earlier leaves nothing here to close.
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request,response);
	}

	/**
	 * @see Servlet#init(ServletConfig)
	 */
	public void init() throws ServletException {
	}

}
