/* Stand-in for the workflow platform (see README): the user administration page: the users with a message
 * (type success or error) set by the action that forwards here; forward showUsersAdm. */
package com.talrarex.struts.action;

import com.valdador.pwfl.database.DataSourceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.jdbc.core.JdbcTemplate;

public class UsersAdminAction extends Action {

    private String sMessage;
    private String sMessageType;
    private boolean bExternal;

    public String getSMessage() {
        return sMessage;
    }

    public void setSMessage(String sMessage) {
        this.sMessage = sMessage;
    }

    public void setSMessageType(String sMessageType) {
        this.sMessageType = sMessageType;
    }

    public void setBExternal(boolean bExternal) {
        this.bExternal = bExternal;
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        request.setAttribute("usersList", new JdbcTemplate(DataSourceFactory.getDataSource())
                .queryForList("SELECT userid, firstname, lastname, email FROM usertable WHERE active = 1 ORDER BY userid"));
        if (bExternal) {
            request.setAttribute("message", sMessage);
            request.setAttribute("messageType", sMessageType);
        }
        return mapping.findForward("showUsersAdm");
    }
}
