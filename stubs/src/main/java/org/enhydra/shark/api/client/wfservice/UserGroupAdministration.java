/* Stand-in for the workflow platform (see README): the engine's view of users and groups: their e-mail addresses
 * and whether they exist (usertable, grouptable). */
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

    public boolean doesUserExist(String userName) throws BaseException {
        return !new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList("SELECT 1 FROM usertable WHERE userid = ?", userName)
                .isEmpty();
    }

    public boolean doesGroupExist(String groupName) throws BaseException {
        return !new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList("SELECT 1 FROM grouptable WHERE groupid = ?", groupName)
                .isEmpty();
    }
}
