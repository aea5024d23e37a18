/* Stand-in for the workflow platform (see README): the XPDL packages of the deployed definitions. */
package com.talrarex.util;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.Package;

import org.springframework.jdbc.core.JdbcTemplate;

public class XpdlPackageManager {

    private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

    public static XpdlPackageManager getInstance() {
        return INSTANCE;
    }

    /** The package of the process's definition (holding that definition; the stand-in engine keeps one version, "1"). */
    public Package getPackageByProcessId(SharkTransaction st, String processId) {
        String processDefId = SharkFunctions.getWorkflowProcessById(processId).getId();
        Package pack = new Package(getPackageIdByProcessDefinitionId(processDefId), "1");
        pack.addWorkflowProcess(SharkFunctions.getWorkflowProcessById(processId));
        return pack;
    }

    /** The package of a deployed process definition, or null. */
    public String getPackageIdByProcessDefinitionId(String processDefId) {
        List<String> ids = new JdbcTemplate(DataSourceFactory.getDataSource()).queryForList(
                "SELECT packageid FROM processdefinitions WHERE processdefinitionid = ?", String.class, processDefId);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** The package of a process's definition (here holding just that definition). */
    public org.enhydra.shark.xpdl.elements.Package getPackageByProcessId(String processId) {
        org.enhydra.shark.xpdl.elements.Package pack = new org.enhydra.shark.xpdl.elements.Package();
        pack.addWorkflowProcess(SharkFunctions.getWorkflowProcessById(processId));
        return pack;
    }
}
