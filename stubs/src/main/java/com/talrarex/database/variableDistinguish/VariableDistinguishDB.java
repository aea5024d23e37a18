/* Stand-in for the workflow platform (see README): reading and writing the value highlightings (pm_variabledistinguish). */
package com.talrarex.database.variableDistinguish;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class VariableDistinguishDB {

    private static JdbcTemplate jdbc() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    /** The highlightings of a view (all of them when viewId is null), in the order they were made. */
    public static List<VariableDistinguishTable> getAllVariablesDistinguish(String viewId) {
        return jdbc().query("SELECT id, variableid, variablename, variablevalue, variablevalue2 FROM pm_variabledistinguish"
                + (viewId == null ? "" : " WHERE viewid = ?") + " ORDER BY id",
                (rs, i) -> new VariableDistinguishTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)),
                viewId == null ? new Object[0] : new Object[] {viewId});
    }

    public static void changeVariableDistinguish(VariableDistinguishTable distinction) {
        jdbc().update("UPDATE pm_variabledistinguish SET variablevalue = ?, variablevalue2 = ? WHERE id = ?", distinction.getVariableValue(),
                distinction.getVariableValue2(), distinction.getId());
    }

    public static void deleteVariableDistinguish(VariableDistinguishTable distinction) {
        jdbc().update("DELETE FROM pm_variabledistinguish WHERE id = ?", distinction.getId());
    }
}
