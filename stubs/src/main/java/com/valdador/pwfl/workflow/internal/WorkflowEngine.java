/* Stand-in for the workflow platform (see README): the workflow engine. Process definitions come from the XPDL files
 * in the folder Shark.conf names (XPDLRepository); processes, activities and assignments are kept
 * in the tables processes, activities and assignmentstable, process variables in processdata.
 * Accepting an activity saves its variables and moves the process on along the transitions; an
 * automatic activity runs its application at once. */
package com.valdador.pwfl.workflow.internal;

import com.google.gson.Gson;
import com.valdador.pwfl.core.type.TypeConverter;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.invocable.ComponentInvoker;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class WorkflowEngine {

    private final Map<String, ProcessDefinitionModel> definitions = new LinkedHashMap<String, ProcessDefinitionModel>();
    private boolean repositoryRead;

    @Autowired
    private SessionFactory sessionFactory;

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    private JdbcTemplate jdbc() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    /** Reads the process definitions of an XPDL file and deploys them; the XPDL is kept with them. */
    public synchronized void loadPackage(File xpdl) {
        try {
            String text = new String(Files.readAllBytes(xpdl.toPath()), StandardCharsets.UTF_8);
            for (ProcessDefinitionModel model : ProcessDefinitionModel.read(text)) {
                definitions.put(model.getId(), model);
                if (session().get(ProcessDefinition.class, model.getDefinitionName()) == null) {
                    session().save(new ProcessDefinition(model.getDefinitionName(), model.getId(), model.getPackageId(), model.getName()));
                }
                session().flush();
                jdbc().update("UPDATE processdefinitions SET xpdl = ? WHERE name = ?", text, model.getDefinitionName());
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + xpdl, e);
        }
    }

    public synchronized ProcessDefinitionModel getDefinition(String processDefId) {
        if (!repositoryRead) {
            repositoryRead = true;
            File folder = Shark.getInstance().getPathProperty("XPDLRepository");
            File[] files = folder == null ? null : folder.listFiles((dir, name) -> name.endsWith(".xpdl"));
            for (File file : files == null ? new File[0] : files) {
                loadPackage(file);
            }
        }
        ProcessDefinitionModel model = definitions.get(processDefId);
        if (model == null) {
            for (String text : jdbc().queryForList("SELECT xpdl FROM processdefinitions WHERE processdefinitionid = ? AND xpdl IS NOT NULL",
                    String.class, processDefId)) {
                try {
                    for (ProcessDefinitionModel deployed : ProcessDefinitionModel.read(text)) {
                        definitions.putIfAbsent(deployed.getId(), deployed);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read the deployed definition " + processDefId, e);
                }
            }
            model = definitions.get(processDefId);
        }
        if (model == null) {
            throw new IllegalArgumentException("No process definition " + processDefId);
        }
        return model;
    }

    public ProcessDefinitionModel getDefinitionOfProcess(String processId) {
        return getDefinition(getProcess(processId).getProcessDefinition().getProcessDefinitionId());
    }

    public ProcessEntity getProcess(String processId) {
        ProcessEntity process = (ProcessEntity) session().get(ProcessEntity.class, processId);
        if (process == null) {
            throw new IllegalArgumentException("No process " + processId);
        }
        return process;
    }

    public ActivityEntity getActivity(String activityId) {
        ActivityEntity activity = (ActivityEntity) session().get(ActivityEntity.class, activityId);
        if (activity == null) {
            throw new IllegalArgumentException("No activity " + activityId);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    public List<ActivityEntity> getActivities(String processId) {
        return session().createQuery("from ActivityEntity where processId = :pid order by activated, id")
                .setParameter("pid", processId).list();
    }

    /** Starts a process: its variables get their initial values, then the given ones. */
    public String createProcess(String processDefId, String creator, Map<String, Object> variables) {
        ProcessDefinitionModel model = getDefinition(processDefId);
        String processId = nextId() + "_" + model.getPackageId() + "_" + model.getId();
        ProcessDefinition definition = (ProcessDefinition) session().get(ProcessDefinition.class, model.getDefinitionName());
        session().save(new ProcessEntity(processId, model.getName(), definition, creator, System.currentTimeMillis()));
        Map<String, Object> context = new HashMap<String, Object>();
        for (ProcessDefinitionModel.DataField field : model.getDataFields().values()) {
            context.put(field.getId(), TypeConverter.convert(field.getInitialValue(), field.getType()));
        }
        context.putAll(variables);
        setProcessContext(processId, context);
        startActivity(model, processId, model.getStartActivity(), creator);
        return processId;
    }

    public Map<String, Object> getProcessContext(String processId) {
        ProcessDefinitionModel model = getDefinitionOfProcess(processId);
        Map<String, Object> context = new LinkedHashMap<String, Object>();
        for (ProcessDefinitionModel.DataField field : model.getDataFields().values()) {
            context.put(field.getId(), null);
        }
        for (Map<String, Object> row : jdbc().queryForList("SELECT variableid, value FROM processdata WHERE processid = ?", processId)) {
            ProcessDefinitionModel.DataField field = model.getDataFields().get(row.get("variableid"));
            if (field != null) {
                context.put(field.getId(), fromText((String) row.get("value"), field));
            }
        }
        return context;
    }

    /** Saves the given variables of the process; keys that are no variable of it are left out. */
    public void setProcessContext(String processId, Map<String, Object> context) {
        ProcessDefinitionModel model = getDefinitionOfProcess(processId);
        session().flush();
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            ProcessDefinitionModel.DataField field = model.getDataFields().get(entry.getKey());
            if (field == null) {
                continue;
            }
            String value = toText(TypeConverter.convert(entry.getValue(), field.getType()));
            if (jdbc().update("UPDATE processdata SET value = ? WHERE processid = ? AND variableid = ?", value, processId, field.getId()) == 0) {
                jdbc().update("INSERT INTO processdata (processid, variableid, value) VALUES (?, ?, ?)", processId, field.getId(), value);
            }
        }
    }

    /** Completes an open activity as the user, with the given variables, and moves the process on. */
    public void acceptActivity(String processId, String activityId, String user, Map<String, Object> context) {
        ActivityEntity activity = getActivity(activityId);
        if (!ProcessState.isOpen(activity.getState())) {
            throw new IllegalStateException("Activity " + activityId + " is not open");
        }
        if (context != null) {
            setProcessContext(processId, context);
        }
        complete(activity, user);
    }

    public void abort(String processId, String activityId) {
        ActivityEntity activity = getActivity(activityId);
        activity.setState(ProcessState.CLOSED_ABORTED);
        session().flush();
        if (openActivities(processId) == 0) {
            getProcess(processId).setState(ProcessState.CLOSED_ABORTED);
        }
    }

    /** The definition of an activity of a process (its extended attributes are its parameters). */
    public ProcessDefinitionModel.ActivityDef getActivityDefinition(String activityId) {
        ActivityEntity activity = getActivity(activityId);
        return getDefinitionOfProcess(activity.getProcessId()).getActivities().get(activity.getActivityDefinitionId());
    }

    public List<ActivityEntity> getActivitiesInState(String processId, String state) {
        List<ActivityEntity> result = new ArrayList<ActivityEntity>();
        for (ActivityEntity activity : getActivities(processId)) {
            if (activity.getState().equals(state)) {
                result.add(activity);
            }
        }
        return result;
    }

    public void setActivityState(String activityId, String state) {
        getActivity(activityId).setState(state);
        session().flush();
    }

    /** Whether the user has taken on the activity assigned to them; null when it is not assigned to them. */
    public Boolean isAssignmentAccepted(String activityId, String user) {
        List<Boolean> accepted = jdbc().queryForList("SELECT isaccepted FROM assignmentstable WHERE activityid = ? AND resourceid = ?",
                Boolean.class, activityId, user);
        return accepted.isEmpty() ? null : accepted.get(0);
    }

    public void setAssignmentAccepted(String activityId, String user, boolean accepted) {
        session().flush();
        jdbc().update("UPDATE assignmentstable SET isaccepted = ? WHERE activityid = ? AND resourceid = ?", accepted, activityId, user);
    }

    /** When the process ended (its last activity's completion), or null while it runs. */
    public Long getProcessFinished(String processId) {
        if (ProcessState.isOpen(getProcess(processId).getState())) {
            return null;
        }
        Long finished = null;
        for (ActivityEntity activity : getActivities(processId)) {
            if (activity.getAccepted() != null && (finished == null || activity.getAccepted() > finished)) {
                finished = activity.getAccepted();
            }
        }
        return finished;
    }

    public List<String> getAssignments(String activityId) {
        return jdbc().queryForList("SELECT resourceid FROM assignmentstable WHERE activityid = ?", String.class, activityId);
    }

    private void complete(ActivityEntity activity, String user) {
        activity.setState(ProcessState.CLOSED_COMPLETED);
        activity.setAccepted(System.currentTimeMillis());
        activity.setResourceId(user);
        session().flush();
        ProcessDefinitionModel model = getDefinitionOfProcess(activity.getProcessId());
        List<ProcessDefinitionModel.ActivityDef> next = model.getNext(activity.getActivityDefinitionId());
        for (ProcessDefinitionModel.ActivityDef definition : next) {
            startActivity(model, activity.getProcessId(), definition, user);
        }
        // only now: an automatic activity that follows may still ask who held this one (delegation)
        jdbc().update("DELETE FROM assignmentstable WHERE activityid = ?", activity.getActivityId());
        if (openActivities(activity.getProcessId()) == 0) {
            getProcess(activity.getProcessId()).setState(ProcessState.CLOSED_COMPLETED);
        }
    }

    private void startActivity(ProcessDefinitionModel model, String processId, ProcessDefinitionModel.ActivityDef definition, String user) {
        ActivityEntity activity = new ActivityEntity(nextId() + "_" + processId + "_" + definition.getId(), processId,
                definition.getId(), definition.getName(), System.currentTimeMillis());
        session().save(activity);
        session().flush();
        if (definition.isAutomatic()) {
            if (definition.getApplication() != null) {
                SpringContext.getBean(ComponentInvoker.class).runApplication(definition.getApplication(), processId,
                        activity.getActivityId(), new LinkedHashMap<String, Object>(definition.getParameters()),
                        definition.getActualParameters());
            }
            complete(activity, user);
            return;
        }
        String performer = definition.getPerformer();
        boolean isUser = performer != null && !jdbc().queryForList("SELECT 1 FROM usertable WHERE userid = ?", performer).isEmpty();
        ProcessEntity process = getProcess(processId);
        jdbc().update("INSERT INTO assignmentstable (activity, activityid, activityprocessid, activityprocessdefname, resourceid) VALUES (?, ?, ?, ?, ?)",
                activity.getActivityId(), activity.getActivityId(), processId, model.getDefinitionName(),
                isUser ? performer : process.getCreator());
    }

    private long openActivities(String processId) {
        return ((Number) session().createQuery("select count(*) from ActivityEntity where processId = :pid and state like 'open%'")
                .setParameter("pid", processId).uniqueResult()).longValue();
    }

    private long nextId() {
        return jdbc().queryForObject("SELECT nextval('workflow_ids')", Long.class);
    }

    private static String toText(Object value) {
        if (value != null && value.getClass().isArray()) {
            List<String> items = new ArrayList<String>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(TypeConverter.toText(Array.get(value, i)));
            }
            return new Gson().toJson(items);
        }
        return TypeConverter.toText(value);
    }

    private static Object fromText(String text, ProcessDefinitionModel.DataField field) {
        if (text != null && field.getType().isArray()) {
            return TypeConverter.convert(new Gson().fromJson(text, String[].class), field.getType());
        }
        return TypeConverter.convert(text, field.getType());
    }
}
