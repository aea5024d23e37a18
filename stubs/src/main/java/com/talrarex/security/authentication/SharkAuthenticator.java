/* Stand-in for the workflow platform (see README): sign-in against the active users of usertable. */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.jdbc.core.JdbcTemplate;

public class SharkAuthenticator implements Authenticator {

    private final WorkflowPrincipal principal;
    private final HttpSession session;

    public SharkAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationInterceptor.LoginType type) {
        this.principal = principal;
        this.session = session;
    }

    @Override
    public boolean authenticate() {
        List<String> passwords = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT password FROM usertable WHERE userid = ? AND active = 1", String.class, principal.getUserName());
        if (passwords.isEmpty() || !passwords.get(0).equals(principal.getPassword())) {
            return false;
        }
        session.setAttribute("username", principal.getUserName());
        return true;
    }
}
