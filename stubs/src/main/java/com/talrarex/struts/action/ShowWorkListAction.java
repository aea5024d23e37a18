/* Stand-in for the workflow platform (see README): the session user's work list: his open activities (request
 * attribute "tasks"), forward "showWorkList". */
package com.talrarex.struts.action;

import com.talrarex.util.ActivityAssignment;
import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.jdbc.core.JdbcTemplate;

public class ShowWorkListAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        request.setAttribute("tasks", tasks((String) request.getSession().getAttribute("username")));
        return mapping.findForward("showWorkList");
    }

    static List<ActivityAssignment> tasks(String userName) {
        return new JdbcTemplate(DataSourceFactory.getDataSource()).query("SELECT a.id, a.processid FROM activities a "
                + "JOIN assignmentstable s ON s.activityid = a.id WHERE s.resourceid = ? AND a.state LIKE 'open%' ORDER BY a.activated",
                (rs, i) -> new ActivityAssignment(rs.getString(1), rs.getString(2), ""), userName);
    }
}
