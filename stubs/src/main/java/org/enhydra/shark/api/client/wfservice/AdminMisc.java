/* Stand-in for the workflow platform (see README): the definitions' ids and extended attributes and the start and finish times. */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public interface AdminMisc {

    /** Name/value pairs of the extended attributes of the activity's definition. */
    String[][] getActivitiesExtendedAttributeNameValuePairs(String processId, String activityId) throws BaseException;

    String[][] getActivitiesExtendedAttributeNameValuePairs(SharkTransaction st, String processId, String activityId)
            throws BaseException;

    /** The value of one extended attribute; BaseException when the definition has none of that name. */
    String getActivitiesExtendedAttributeValue(SharkTransaction st, String processId, String activityId, String name)
            throws BaseException;

    String getActivityDefinitionId(SharkTransaction st, String processId, String activityId) throws BaseException;

    String getProcessDefinitionId(String processId) throws BaseException;

    String getProcessDefinitionId(SharkTransaction st, String processId) throws BaseException;

    /** The process definition id of a process manager (a deployed definition, by its name). */
    String getProcessMgrProcDefId(SharkTransaction st, String processMgrName) throws BaseException;

    long getActivityStartedTime(SharkTransaction st, String processId, String activityId) throws BaseException;

    long getActivityFinishTime(SharkTransaction st, String processId, String activityId) throws BaseException;

    long getProcessStartedTime(SharkTransaction st, String processId) throws BaseException;

    long getProcessFinishTime(SharkTransaction st, String processId) throws BaseException;

    /** Who holds the activity: the user who took or completed it, else the first user it is assigned to. */
    String getActivityResourceUsername(SharkTransaction st, String processId, String activityId) throws BaseException;
}
