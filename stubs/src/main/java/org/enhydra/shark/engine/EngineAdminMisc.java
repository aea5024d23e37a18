/* Stand-in for the workflow platform (see README): the definition ids of the stand-in engine's processes and
 * activities, their activity definitions' extended attributes (an XPDL activity's ExtendedAttribute Name/Value
 * pairs, in order, a name that stands twice twice) and its times. */
package org.enhydra.shark.engine;

import com.valdador.pwfl.workflow.activity.ActivityEntity;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.AdminMisc;

public class EngineAdminMisc implements AdminMisc {

    /**
     * processId is ignored here and in the other activity lookups of this class. The activity is
     * found by its id alone, whereas Shark's calls take both ids to locate it.
     */
    @Override
    public String getActivityDefinitionId(SharkTransaction st, String processId, String activityId) throws BaseException {
        return Engine.call(() -> {
            ActivityEntity activity = Engine.get().getActivity(activityId);
            return activity == null ? null : activity.getActivityDefinitionId();
        });
    }

    @Override
    public String getProcessDefinitionId(String processId) throws BaseException {
        return Engine.call(() -> Engine.get().getDefinitionOfProcess(processId).getId());
    }

    @Override
    public String getProcessMgrProcDefId(SharkTransaction st, String processMgrName) throws BaseException {
        java.util.List<String> ids = Engine.jdbc().queryForList("SELECT processdefinitionid FROM processdefinitions WHERE name = ?",
                String.class, processMgrName);
        if (ids.isEmpty()) {
            throw new BaseException("No process manager " + processMgrName);
        }
        return ids.get(0);
    }

    @Override
    public String[][] getActivitiesExtendedAttributeNameValuePairs(String processId, String activityId) throws BaseException {
        return getActivitiesExtendedAttributeNameValuePairs(null, processId, activityId);
    }

    @Override
    public String getProcessDefinitionId(SharkTransaction st, String processId) throws BaseException {
        return getProcessDefinitionId(processId);
    }

    /**
     * The transaction argument is passed on but never used, and processId is unused. The process
     * and its definition come from the activity's own record before its XPDL is searched.
     */
    @Override
    public String[][] getActivitiesExtendedAttributeNameValuePairs(SharkTransaction st, String processId, String activityId)
            throws BaseException {
        String activityDefId = getActivityDefinitionId(st, processId, activityId);
        ActivityEntity activity = Engine.call(() -> Engine.get().getActivity(activityId));
        String processDefId = getProcessDefinitionId(activity.getProcessId());
        java.util.List<String> xpdl = Engine.jdbc().queryForList("SELECT d.xpdl FROM processdefinitions d JOIN processes p "
                + "ON p.processdefinition = d.name WHERE p.id = ?", String.class, activity.getProcessId());
        java.util.List<String[]> pairs = new java.util.ArrayList<String[]>();
        try {
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            org.w3c.dom.Document document = factory.newDocumentBuilder()
                    .parse(new org.xml.sax.InputSource(new java.io.StringReader(xpdl.get(0))));
            org.w3c.dom.NodeList processes = document.getElementsByTagNameNS("*", "WorkflowProcess");
            for (int p = 0; p < processes.getLength(); p++) {
                org.w3c.dom.Element process = (org.w3c.dom.Element) processes.item(p);
                org.w3c.dom.NodeList activities = process.getElementsByTagNameNS("*", "Activity");
                for (int a = 0; processDefId.equals(process.getAttribute("Id")) && a < activities.getLength(); a++) {
                    org.w3c.dom.Element definition = (org.w3c.dom.Element) activities.item(a);
                    org.w3c.dom.NodeList attributes = definition.getElementsByTagNameNS("*", "ExtendedAttribute");
                    for (int e = 0; activityDefId.equals(definition.getAttribute("Id")) && e < attributes.getLength(); e++) {
                        org.w3c.dom.Element attribute = (org.w3c.dom.Element) attributes.item(e);
                        pairs.add(new String[] {attribute.getAttribute("Name"),
                                attribute.hasAttribute("Value") ? attribute.getAttribute("Value") : attribute.getTextContent()});
                    }
                }
            }
        } catch (Exception e) {
            throw new BaseException("Cannot read the definition of activity " + activityId + ": " + e.getMessage());
        }
        return pairs.toArray(new String[0][]);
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

    @Override
    public String getActivityResourceUsername(SharkTransaction st, String processId, String activityId) throws BaseException {
        org.springframework.jdbc.core.JdbcTemplate jdbc = new org.springframework.jdbc.core.JdbcTemplate(
                com.valdador.pwfl.database.DataSourceFactory.getDataSource());
        java.util.List<String> users = jdbc.queryForList("SELECT resourceid FROM activities WHERE id = ? AND resourceid IS NOT NULL",
                String.class, activityId);
        if (users.isEmpty()) {
            users = jdbc.queryForList("SELECT resourceid FROM assignmentstable WHERE activityid = ? ORDER BY resourceid", String.class,
                    activityId);
        }
        return users.isEmpty() ? null : users.get(0);
    }
}
