/*
 * Lists every search view of the logged-in user, fetched with type "all", for the views page.
 * Names and descriptions are translated through the custom dictionary and the source label through
 * the standard one. Without a session or username it forwards to disconnect.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.UsersManagement;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UserViewsAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		HttpSession session = request.getSession(false);

		if (session != null && session.getAttribute("username") != null) {
			String sUserName = (String) session.getAttribute("username");
			I18NCustom customi18n = new I18NCustom(request);
			I18N i18n = new I18N(request);

			DBManagement dbm = new DBManagement();
			ArrayList<UserSearchViewTable> alUserViews = dbm.GetAllUserSearchViewsForUserWithType(sUserName, "all");

			// Translations are written into the fetched view objects themselves before the list
			// goes into the request.
			for (UserSearchViewTable userView : alUserViews) {
				userView.setViewName(customi18n.getString(userView.getViewName()));
				userView.setViewDescr(customi18n.getString(userView.getViewDescr()));
				userView.setSource(i18n.getString(userView.getSource()));
			}

			// The page size is the one defined for this user.
			request.setAttribute("pageSize",
					UsersManagement.getUserDefinedPageSize(sUserName));
			request.setAttribute("alUserViews", alUserViews);

			return mapping.findForward("showUserViews");
		}
		else {
			return mapping.findForward("disconnect");
		}

	}
}
