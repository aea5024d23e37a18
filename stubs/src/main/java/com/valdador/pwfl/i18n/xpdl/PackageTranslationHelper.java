/* Stand-in for the workflow platform (see README): translated names of XPDL elements (the stand-in has no
 * translations: the name in the deployed XPDL). */
package com.valdador.pwfl.i18n.xpdl;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.internal.ProcessDefinitionModel;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

public class PackageTranslationHelper {

    public static String getActivityName(String packageId, String processDefId, String activityDefId) {
        ProcessDefinitionModel.ActivityDef activity = SpringContext.getBean(WorkflowEngine.class).getDefinition(processDefId)
                .getActivities().get(activityDefId);
        return activity == null ? activityDefId : activity.getName();
    }
}
