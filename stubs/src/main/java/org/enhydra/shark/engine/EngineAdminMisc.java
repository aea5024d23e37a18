/* Stand-in for the workflow platform (see README): extended attributes of the stand-in engine's
 * activity definitions (an XPDL activity's ExtendedAttribute Name/Value pairs) and its times. */
package org.enhydra.shark.engine;

import com.valdador.pwfl.workflow.activity.ActivityEntity;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.AdminMisc;

public class EngineAdminMisc implements AdminMisc {

    @Override
    public String[][] getActivitiesExtendedAttributeNameValuePairs(SharkTransaction st, String processId, String activityId)
            throws BaseException {
        Map<String, String> attributes = Engine.call(() -> Engine.get().getActivityDefinition(activityId).getParameters());
        String[][] pairs = new String[attributes.size()][];
        int i = 0;
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            pairs[i++] = new String[] {attribute.getKey(), attribute.getValue()};
        }
        return pairs;
    }

    @Override
    public String getActivitiesExtendedAttributeValue(SharkTransaction st, String processId, String activityId, String name)
            throws BaseException {
        Map<String, String> attributes = Engine.call(() -> Engine.get().getActivityDefinition(activityId).getParameters());
        if (!attributes.containsKey(name)) {
            throw new BaseException("The activity " + activityId + " has no extended attribute " + name);
        }
        return attributes.get(name);
    }

    @Override
    public long getActivityStartedTime(SharkTransaction st, String processId, String activityId) throws BaseException {
        return Engine.call(() -> Engine.get().getActivity(activityId).getActivated());
    }

    @Override
    public long getActivityFinishTime(SharkTransaction st, String processId, String activityId) throws BaseException {
        ActivityEntity activity = Engine.call(() -> Engine.get().getActivity(activityId));
        if (activity.getAccepted() == null) {
            throw new BaseException("The activity " + activityId + " has not finished");
        }
        return activity.getAccepted();
    }

    @Override
    public long getProcessStartedTime(SharkTransaction st, String processId) throws BaseException {
        return Engine.call(() -> Engine.get().getProcess(processId).getStarted());
    }

    @Override
    public long getProcessFinishTime(SharkTransaction st, String processId) throws BaseException {
        Long finished = Engine.call(() -> Engine.get().getProcessFinished(processId));
        if (finished == null) {
            throw new BaseException("The process " + processId + " has not finished");
        }
        return finished;
    }
}
