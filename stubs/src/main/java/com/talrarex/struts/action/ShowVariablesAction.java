/* Stand-in for the workflow platform (see README): the variables of a process definition. */
package com.talrarex.struts.action;

import com.talrarex.util.ActivityVariable;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;

import org.apache.struts.action.Action;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ShowVariablesAction extends Action {

    /** The definition's variables (none for an unknown definition). */
    public ArrayList<ActivityVariable> GetVarablesForProcess(String processDefId) {
        ArrayList<ActivityVariable> variables = new ArrayList<ActivityVariable>();
        WorkflowProcess process = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        if (process != null) {
            for (DataField field : process.getDataFields()) {
                variables.add(new ActivityVariable(field.getId()));
            }
        }
        return variables;
    }
}
