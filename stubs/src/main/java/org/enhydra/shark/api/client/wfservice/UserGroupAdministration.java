/* Stand-in for the workflow platform (see README): the engine's view of users: their e-mail addresses (usertable). */
package org.enhydra.shark.api.client.wfservice;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.springframework.jdbc.core.JdbcTemplate;

public class UserGroupAdministration {

    public String getUserEMailAddress(String userName) throws BaseException {
        List<String> emails = new JdbcTemplate(DataSourceFactory.getDataSource())
                .queryForList("SELECT email FROM usertable WHERE userid = ?", String.class, userName);
        if (emails.isEmpty()) {
            throw new BaseException("No user " + userName);
        }
        return emails.get(0);
    }
}
