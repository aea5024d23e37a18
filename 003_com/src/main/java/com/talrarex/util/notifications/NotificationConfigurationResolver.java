/*
 * Turns a stored notification template into final text for one process activity by replacing its
 * ${name} placeholders. getConfiguration picks the template row for a process definition and
 * language through Hibernate, falling back to a shared default row. getString must run first,
 * because it loads the activity, process, process context and configuration into fields that
 * resolve, getMetaVariable and getAssigments then read. Placeholders prefixed "meta_" are computed
 * from the Shark engine (times, names, HTML links, pending assignees). All others come from the
 * process variables, and any null value becomes the "n_a" message.
 */
package com.talrarex.util.notifications;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.notifications.NotificationConfiguration;
import com.talrarex.database.notifications.NotificationConfigurationDAO;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.GlobalParams;
import com.valdador.pwfl.util.constants.DateConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.HistoryNotAvailable;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;

public class NotificationConfigurationResolver {

    private static Logger log = Logger.getLogger(NotificationConfigurationResolver.class);
    /**
     * Set by getString and read there to pick the activityEnd, processEnd or activityDeliver
     * template.
     */
    private NotificationConfiguration notifConf;
    /**
     * Process variables keyed by variable id, loaded in getString. Plain placeholders are looked
     * up here.
     */
    private Map<String, Object> processContext;
    /**
     * Only stored and returned through getUserNames and setUserNames; template resolution does not
     * read it.
     */
    private Map<String, Object> userNames;
    private StringBuffer builder;
    private String processId;
    private String activityId;
    /**
     * Must be "activityEnd", "processEnd" or "activityDelivered"; any other value makes getString
     * throw.
     */
    private String typeOfNotification;
    private MessageSourceAccessor messageSource;
    private I18Nxpdl xpdl;
    /**
     * wfProcess and wfActivity are fetched in getString and reused by getMetaVariable and
     * getAssigments for state checks, names and open activities.
     */
    private WfProcess wfProcess;
    private WfActivity wfActivity;

    /**
     * Only stores its arguments; no engine or database access happens until getString runs.
     */
    public NotificationConfigurationResolver(String processId, String activityId, String typeOfNotification,
            MessageSourceAccessor messageSource, I18Nxpdl xpdl) throws TransactionException, BaseException,
            ConnectFailed, NotConnected {
        this.processId = processId;
        this.activityId = activityId;
        this.typeOfNotification = typeOfNotification;
        this.messageSource = messageSource;
        this.xpdl = xpdl;
    }

    /**
     * Looks up by example: the probe object carries processDefId and lang, and
     * NotificationConfigurationDAO.get returns the matching rows. If none match, the same probe is
     * retried with processDefId "default_configuration" and the same language, so a process
     * without its own row falls back to the shared one for that language. The first row is
     * returned. If both lookups are empty, list.get(0) throws IndexOutOfBoundsException after the
     * commit. A HibernateException triggers a rollback whose own failure is only logged, and then
     * the original exception is rethrown.
     */
    public static NotificationConfiguration getConfiguration(String processDefId, String lang)
    {
        Transaction transaction = null;
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            List<NotificationConfiguration> list;
            NotificationConfiguration nc = new NotificationConfiguration();
            nc.setProcessDefId(processDefId);
            nc.setLang(lang);
            list = NotificationConfigurationDAO.get(session, nc, 0, 0);
            if (list.size() == 0) {
                nc.setProcessDefId("default_configuration");
                list = NotificationConfigurationDAO.get(session, nc, 0, 0);
            }

            transaction.commit();
            return list.get(0);
            
        } catch(HibernateException he){
            try {
                if (transaction != null) {
                    transaction.rollback();
                }
            } catch(HibernateException he1){
                log.error(he1.getMessage(), he1);
            }
            throw he;
        }
    }

    /**
     * Resolves the activity, process, process context and definition id into fields before any
     * template is touched, because resolve and getMetaVariable read those fields. The
     * configuration language is that of the current thread's Spring locale, e.g. "pl" for a Polish
     * locale. The type string selects one of three templates; an unmatched type ends in a
     * RuntimeException with no message.
     */
    public String getString(WfActivityTransaction tx) throws Throwable {

        wfActivity = SharkFunctions.getWfActivity(tx, processId, activityId);
        wfProcess = SharkFunctions.getWfProcess(tx, processId);
        processContext = SharkFunctions.GetProcessContext(tx, wfProcess);
        String processDefId = SharkFunctions.getProcessDefId(tx, processId);

        notifConf = getConfiguration(processDefId, LocaleContextHolder.getLocale().getLanguage());

        if (typeOfNotification.equals("activityEnd")) {
            return resolve(notifConf.getActivityEnd(), tx);
        } else if (typeOfNotification.equals("processEnd")) {
            return resolve(notifConf.getProcessEnd(), tx);
        } else if (typeOfNotification.equals("activityDelivered")) {
            return resolve(notifConf.getActivityDeliver(), tx);
        }
        throw new RuntimeException();
    }

    /**
     * Returns null for an unknown id, which resolve turns into the "n_a" message. processContext
     * is only set once getString has run.
     */
    private Object getVariableValue(String variableId) {
        return processContext.get(variableId);
    }

    /**
     * Works in two passes. First every ${...} occurrence is resolved into a name-to-value map,
     * then each name is replaced throughout the template. A name used twice is resolved on each
     * occurrence but stored once, so all its occurrences get the value from the last lookup.
     */
    private String resolve(String notif, SharkTransaction tx) throws BaseException, HistoryNotAvailable, InvalidState {
        log.debug("Rozwiązywanie powiadomienia: " + notif);
        Map<String, Object> replacement = new HashMap<String, Object>();

        // [^}]* stops at the first closing brace, so "${a} and ${b}" yields two separate matches
        // rather than one spanning both.
        Pattern pattern = Pattern.compile("\\$\\{[^}]*\\}");
        Matcher matcher = pattern.matcher(notif);
        while (matcher.find()) {
            String group = matcher.group();
            log.debug("Znaleziono zmienną: " + group);

            String variableName = trimVariableName(group);

            Object variableValue;

            // "${meta_link}" trims to "meta_link", and dropping the five-character "meta_" prefix
            // passes "link" to getMetaVariable. Other names are read from the process context.
            if (variableName.startsWith("meta_")) {
                variableValue = getMetaVariable(variableName.substring(5), tx);
            } else {
                variableValue = getVariableValue(variableName);
            }

            if(variableValue == null){
                variableValue = messageSource.getMessage("n_a");
            }
            log.debug("Zamieniono: " + variableName + " na: " + variableValue);
            replacement.put(variableName, variableValue);
        }

        for (Map.Entry<String, Object> replace : replacement.entrySet()) {
            // The value goes through quoteReplacement, so a '$' or '\' inside it is inserted
            // literally instead of being read as a group reference.
            notif = notif.replaceAll("\\$\\{" + replace.getKey() + "\\}",
                    Matcher.quoteReplacement(replace.getValue().toString()));
        }

        return notif;
    }

    /**
     * Dispatches on the name that follows the "meta_" prefix. An unknown name throws a
     * RuntimeException that resolve does not catch, so the whole notification fails. Start and
     * finish timestamps come from Shark's admin interface as milliseconds and are formatted with
     * DateConstants patterns: names ending in "time" use TIME_FORMAT and names ending in "day" use
     * DATE_TIME_FORMAT. End values return the "n_a" message unless the activity or process state
     * starts with "closed", such as "closed.completed".
     */
    private Object getMetaVariable(String variableName, SharkTransaction tx) throws BaseException, HistoryNotAvailable,
            InvalidState {
        if (variableName.equals("processtype")) {
            String procDefId = SharkFunctions.getProcessDefId(tx, processId);
            String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
            return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKey());
        } else if (variableName.equals("processname")) {
            return CoreTools.getProcessName(xpdl, wfProcess.name(tx), SharkFunctions.getProcessDefId(tx, processId));
        } else if (variableName.equals("activitystarttime")) {
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc()
                    .getActivityStartedTime(tx, processId, activityId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat(DateConstants.TIME_FORMAT);
            return df.format(startDate);
        } else if (variableName.equals("activitystartday")) {
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc()
                    .getActivityStartedTime(tx, processId, activityId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat(DateConstants.DATE_TIME_FORMAT);
            return df.format(startDate);
        } else if (variableName.equals("processstarttime")) {
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessStartedTime(tx, processId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat(DateConstants.TIME_FORMAT);
            return df.format(startDate);
        } else if (variableName.equals("processstartday")) {
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessStartedTime(tx, processId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat(DateConstants.DATE_TIME_FORMAT);
            return df.format(startDate);
        } else if (variableName.equals("activityendtime")) {
            if (!wfActivity.state(tx).startsWith("closed")) {
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc()
                    .getActivityFinishTime(tx, processId, activityId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat(DateConstants.TIME_FORMAT);
            return df.format(endDate);
        } else if (variableName.equals("activityendday")) {
            if (!wfActivity.state(tx).startsWith("closed")) {
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc()
                    .getActivityFinishTime(tx, processId, activityId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat(DateConstants.DATE_TIME_FORMAT);
            return df.format(endDate);
        } else if (variableName.equals("processendtime")) {
            if (!wfProcess.state(tx).startsWith("closed")) {
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessFinishTime(tx, processId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat(DateConstants.TIME_FORMAT);
            return df.format(endDate);
        } else if (variableName.equals("processendday")) {
            if (!wfProcess.state(tx).startsWith("closed")) {
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessFinishTime(tx, processId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat(DateConstants.DATE_TIME_FORMAT);
            return df.format(endDate);
        } else if (variableName.equals("activityname")) {
            String procDef = SharkFunctions.getProcessDefId(tx, processId);
            String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDef);
            String actDef = SharkFunctions.getActivityDefId(tx, processId, activityId);
            return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDef).forActivity(actDef).getKey());
        } else if (variableName.equals("historylist")) {
            StringBuffer sb = new StringBuffer();
            // Builds an HTML anchor under the servlet context path. With context "/app", activity
            // "a1" and process "p1" the result is <a
            // href="/app/ShowDetailHistory.do?histActivityId=a1&ProcessId=p1">link</a>.
            sb.append("<a href=\"" + GlobalParams.getServletContext().getContextPath() + "/ShowDetailHistory.do?histActivityId=").append(activityId)
                    .append("&ProcessId=").append(processId).append("\">link</a>");
            return sb.toString();
        } else if (variableName.equals("link")) {
            StringBuffer sb = new StringBuffer();
            sb.append("<a href=\"" + GlobalParams.getServletContext().getContextPath() + "/ShowProcessHistory.do?ProcessId=").append(processId)
                    .append("\">link</a>");
            return sb.toString();
        } else if (variableName.equals("users_delivered")) {
            // Each real name is followed by ", " and the last two characters are cut, so two users
            // give "Name1, Name2". With no assignees the empty string is returned before the cut,
            // which would otherwise get a negative end index.
            StringBuffer buffer = new StringBuffer();
            List<String> usernames = getAssigments(tx);
            for (String string : usernames) {
                buffer.append(CoreTools.GetRealUserName(string) + ", ");
            }
            if (buffer.length() == 0) {
                return "";
            }
            return buffer.substring(0, buffer.length() - 2);
        } else {
            throw new RuntimeException("Nie ma takiego");
        }
    }

    /**
     * Strips the leading "${" and the trailing "}", so "${amount}" becomes "amount". Its only
     * caller passes matches of the placeholder pattern, so the input always has at least three
     * characters.
     */
    private String trimVariableName(String variableWithBraces) {
        return variableWithBraces.substring(2, variableWithBraces.length() - 1);
    }

    public Map<String, Object> getUserNames() {
        return userNames;
    }

    public void setUserNames(Map<String, Object> userNames) {
        this.userNames = userNames;
    }

    /**
     * Collects the resource keys of every assignee on every activity of the process that is still
     * in state "open.not_running.not_started", not only on this resolver's activity. The iterator
     * is advanced exactly how_many times. A user assigned to several such activities appears once
     * per assignment, because nothing removes duplicates.
     */
    private List<String> getAssigments(SharkTransaction tx) throws BaseException, InvalidState {
        WfActivityIterator activityIterator = wfProcess.get_activities_in_state(tx, "open.not_running.not_started");
        List<String> usernames = new ArrayList<String>();
        int count = activityIterator.how_many(tx);
        for (int i = 0; i < count; i++) {
            WfActivity activity = activityIterator.get_next_object(tx);
            WfAssignment[] assigments = activity.get_sequence_assignment(tx, -1);
            for (WfAssignment wfAssignment : assigments) {
                usernames.add(wfAssignment.assignee(tx).resource_key(tx));
            }
        }
        return usernames;
    }
}
