/* Stand-in for the workflow platform (see README): the user administration page: the users with a message
 * (type success or error) set by the action that forwards here; forward showUsersAdm. The user list (all users,
 * by login) with its size and page size. */
package com.talrarex.struts.action;

import com.talrarex.util.UserInfo;
import com.valdador.pwfl.database.DataSourceFactory;

import java.util.ArrayList;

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

    /** The number of users listed, and the page size of the list (after GetUserListFromDB). */
    public String sMaxSize;
    public String sPageSize = "25";

    public ArrayList<UserInfo> GetUserListFromDB(HttpServletRequest request, String userName) {
        ArrayList<UserInfo> users = new ArrayList<UserInfo>(new JdbcTemplate(DataSourceFactory.getDataSource()).query(
                "SELECT userid, firstname, lastname, active FROM usertable ORDER BY userid",
                (rs, i) -> new UserInfo(rs.getString(1), rs.getString(2), rs.getString(3), null, rs.getInt(4) == 1)));
        sMaxSize = String.valueOf(users.size());
        return users;
    }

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
