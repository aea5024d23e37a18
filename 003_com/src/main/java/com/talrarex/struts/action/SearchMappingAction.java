/*
 * Turns the submitted mapping search criteria into a map, saves it in the session, and uses one
 * MapsAdminAction to page, count and fetch the matching user mappings for the admin table. Without
 * a logged-in session it forwards to welcome.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.SearchMappingForm;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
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

public class SearchMappingAction extends Action {
	public static Logger log = Logger.getLogger(SearchMappingAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		HttpSession session = request.getSession(false);
		
		if (session != null && session.getAttribute("username") != null) {
			SearchMappingForm smf = (SearchMappingForm) form;
			
			// Keys are fixed names the fetch works with; values come straight from the form and
			// may be null.
			HashMap<String, String> hmMappingData = new HashMap<String, String>();
			hmMappingData.put("userid", smf.getUserid());
			hmMappingData.put("firstname", smf.getFirstname());
			hmMappingData.put("lastname", smf.getLastname());
			hmMappingData.put("positionname", smf.getPosition());
			hmMappingData.put("positionsymbol", smf.getPositionSymbol());
			hmMappingData.put("organizationalunitname", smf.getOrganizationalUnit());
			hmMappingData.put("organizationalunitsymbol", smf.getOrganizationalUnitSymbol());
			hmMappingData.put("roleid", smf.getRole());
						
			// Saved as hmBeanMappingData for later requests.
			session.setAttribute("hmBeanMappingData", hmMappingData);
			//pobranie wynikow na podstawie podanych kryteriow
			MapsAdminAction maa = new MapsAdminAction();
			// The same MapsAdminAction instance receives the request first, then counts and
			// fetches, and its iResultSize field is read below.
			maa.setPaging(request);
			maa.countResults(hmMappingData);

			List<Map<String,Object>> mappings = maa.getMappings(hmMappingData, session);
			
			// With a zero result size, an empty list replaces whatever getMappings returned.
			if(maa.iResultSize == 0){
				mappings = new ArrayList<Map<String, Object>>();
			}
			
			// The page size belongs to the user named by SessionUtils, not to the session username
			// attribute.
			int iPageSize = UsersManagement.getUserDefinedPageSize(SessionUtils.getLoggedUserName());
			request.setAttribute("iPageSize", iPageSize);
			request.setAttribute("iMaxPageSize", maa.iResultSize);
			
			log.debug("Result size " + maa.iResultSize);
			log.debug("Page size " + iPageSize);
			
			request.setAttribute("usersList", mappings);
			return mapping.findForward("showMapAdmTable");
		} 
		else return mapping.findForward("welcome");
	}

}
