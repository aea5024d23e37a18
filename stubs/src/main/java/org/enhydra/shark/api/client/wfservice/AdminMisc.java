/* Stand-in for the workflow platform (see README): the engine's look-ups of definitions: the
 * definition ids of a process and an activity, and an activity's extended attributes (name, value) as its
 * XPDL definition declares them. */
package org.enhydra.shark.api.client.wfservice;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AdminMisc {

    private static <T> T inTransaction(org.springframework.transaction.support.TransactionCallback<T> callback) {
        return new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class)).execute(callback);
    }

    public String getProcessDefinitionId(String processId) throws BaseException {
        return inTransaction(status -> SpringContext.getBean(WorkflowEngine.class).getDefinitionOfProcess(processId).getId());
    }

    public String getActivityDefinitionId(SharkTransaction transaction, String processId, String activityId) throws BaseException {
        return inTransaction(status -> {
            ActivityEntity activity = SpringContext.getBean(WorkflowEngine.class).getActivity(activityId);
            return activity == null ? null : activity.getActivityDefinitionId();
        });
    }

    public String[][] getActivitiesExtendedAttributeNameValuePairs(String processId, String activityId) throws BaseException {
        String activityDefId = getActivityDefinitionId(null, processId, activityId);
        String processDefId = getProcessDefinitionId(processId);
        List<String> xpdl = new JdbcTemplate(SpringContext.getBean(javax.sql.DataSource.class)).queryForList(
                "SELECT d.xpdl FROM processdefinitions d JOIN processes p ON p.processdefinition = d.name WHERE p.id = ?", String.class,
                processId);
        List<String[]> pairs = new ArrayList<String[]>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            org.w3c.dom.Document document = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xpdl.get(0))));
            NodeList processes = document.getElementsByTagNameNS("*", "WorkflowProcess");
            for (int p = 0; p < processes.getLength(); p++) {
                Element process = (Element) processes.item(p);
                if (!processDefId.equals(process.getAttribute("Id"))) {
                    continue;
                }
                NodeList activities = process.getElementsByTagNameNS("*", "Activity");
                for (int a = 0; a < activities.getLength(); a++) {
                    Element activity = (Element) activities.item(a);
                    if (!activityDefId.equals(activity.getAttribute("Id"))) {
                        continue;
                    }
                    NodeList attributes = activity.getElementsByTagNameNS("*", "ExtendedAttribute");
                    for (int e = 0; e < attributes.getLength(); e++) {
                        Element attribute = (Element) attributes.item(e);
                        String value = attribute.hasAttribute("Value") ? attribute.getAttribute("Value") : attribute.getTextContent();
                        pairs.add(new String[] {attribute.getAttribute("Name"), value});
                    }
                }
            }
        } catch (Exception e) {
            throw new BaseException("Cannot read the definition of activity " + activityId + ": " + e.getMessage());
        }
        return pairs.toArray(new String[0][]);
    }
}
