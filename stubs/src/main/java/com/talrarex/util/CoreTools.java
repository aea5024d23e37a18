/* Stand-in for the workflow platform (see README): the platform's workflow helpers: users' full names,
 * document-class action mappings, process names. */
package com.talrarex.util;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.database.DataSourceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.jdbc.core.JdbcTemplate;

public class CoreTools {

    /** "First Last" of the user, or the login when there is no such user. */
    public static String GetRealUserName(String userName) {
        List<Map<String, Object>> rows = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT firstname, lastname FROM usertable WHERE userid = ?", userName);
        if (rows.isEmpty()) {
            return userName;
        }
        return (rows.get(0).get("firstname") + " " + rows.get(0).get("lastname")).trim();
    }

    /**
     * A document-class action's mapping of process variables to document indexes, written
     * "variable=indexId" pairs separated by ';' or new lines, reversed: index id to variable.
     */
    public static HashMap<String, String> getReverseMappingForAction(String mapping) {
        HashMap<String, String> reverse = new HashMap<String, String>();
        if (mapping != null) {
            for (String pair : mapping.split("[;\\r\\n]+")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && !parts[0].trim().isEmpty()) {
                    reverse.put(parts[1].trim(), parts[0].trim());
                }
            }
        }
        return reverse;
    }

    public static String getProcessName(I18Nxpdl xpdl, String name, String processDefId) {
        return name;
    }

    /** The stand-in engine keeps process variables in processdata only, so there is no copy to update. */
    public static void SaveVariableValuesToDB(SharkTransaction st, Package pack, WfProcess process, Object activity) {
    }
}
