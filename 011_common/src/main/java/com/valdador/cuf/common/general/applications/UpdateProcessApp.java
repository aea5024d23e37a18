/*
 * Bulk-modifies running workflow processes from inside a workflow step. It finds the processes of
 * one definition whose variables match the given filter pairs, then, by update mode, cancels,
 * accepts or only updates matching activities, or updates each process through its open or last
 * activity. Every mode funnels through update, which writes converted values into activity
 * contexts, fires document change actions, adds archive comments for closed activities and pushes
 * a context to each touched process; a custom user comment follows. All of this runs inside one
 * Shark transaction callback opened by execute.
 */
package com.valdador.cuf.common.general.applications;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.general.ProcessService;
import com.valdador.cuf.common.general.enums.AddCommentType;
import com.valdador.cuf.common.general.enums.CommentOwner;
import com.valdador.cuf.common.general.schemas.Activity;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.cuf.common.utils.ProcessCommentUtils;
import com.valdador.cuf.common.utils.TranslatorService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.component.annotation.ComponentsFormScript;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.val;
import org.apache.commons.lang3.ArrayUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Workflow application whose parameters are declared in definition and received by execute; the
 * ids registered there mirror execute's parameter names.
 */
@Application
@ComponentsFormScript("scripts/dynamic-pwe/update-process-app.js")
public class UpdateProcessApp {

    private static final Logger log = LoggerFactory.getLogger(UpdateProcessApp.class);

    /**
     * Prefix for this component's id and for every name and description key built in definition,
     * so changing it changes all those keys.
     */
    private static final String COMPONENT_ID = "cuf.common.general.applications.UpdateProcessApp";
    /**
     * Passed to translatorService together with COMPONENT_ID to fetch the template for archive
     * modification comments.
     */
    private static final String ARCHIVE_MODIFICATION_COMMENT_TRANSLATION_KEY = ".archive-modification-comment";

    @Autowired
    private TranslatorService translatorService;
    @Autowired
    private ProcessService cufProcessService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private VariableFactory variableFactory;
    @Autowired
    private DocumentFinder documentFinder;
    @Autowired
    private DocumentClassActionService documentClassActionService;
    @Autowired
    private CommentService commentService;

    /**
     * Registers the component and its parameters; only activityDefId, acceptButtonId and
     * customUserCommentValue are optional, the two comment types default to SINGULAR and the owner
     * defaults to USER.
     */
    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder
                .id(COMPONENT_ID)
                .name(COMPONENT_ID + ".name")
                .description(COMPONENT_ID + ".desc")
                .category(Categories.GENERAL)
                .icon(DivanteIcon.CPU)

                .parameter()
                .id("updateMode")
                .name(COMPONENT_ID + ".param.updateMode.name")
                .type(Types.STRING)
                .description(COMPONENT_ID + ".param.updateMode.desc")
                .create()

                .parameter()
                .id("processDefId")
                .name(COMPONENT_ID + ".param.processDefId.name")
                .description(COMPONENT_ID + ".param.processDefId.desc")
                .type(Types.STRING)
                .create()

                .parameter()
                .id("activityDefId")
                .name(COMPONENT_ID + ".param.activityDefId.name")
                .description(COMPONENT_ID + ".param.activityDefId.desc")
                .type(Types.STRING)
                .optional()
                .create()

                .parameter()
                .id("allowMultipleProcesses")
                .name(COMPONENT_ID + ".param.allowMultipleProcesses.name")
                .description(COMPONENT_ID + ".param.allowMultipleProcesses.desc")
                .type(Types.BOOLEAN)
                .create()

                .parameter()
                .id("includeClosedActivities")
                .name(COMPONENT_ID + ".param.includeClosedActivities.name")
                .description(COMPONENT_ID + ".param.includeClosedActivities.desc")
                .type(Types.BOOLEAN)
                .create()

                .parameter()
                .id("variablesFilter")
                .name(COMPONENT_ID + ".param.variablesFilter.name")
                .description(COMPONENT_ID + ".param.variablesFilter.desc")
                .type(Types.STRING_ARRAY)
                .create()

                .parameter()
                .id("valuesFilter")
                .name(COMPONENT_ID + ".param.valuesFilter.name")
                .description(COMPONENT_ID + ".param.valuesFilter.desc")
                .type(Types.STRING_ARRAY)
                .create()

                .parameter()
                .id("variablesToSet")
                .name(COMPONENT_ID + ".param.variablesToSet.name")
                .description(COMPONENT_ID + ".param.variablesToSet.desc")
                .type(Types.STRING_ARRAY)
                .create()

                .parameter()
                .id("valuesToSet")
                .name(COMPONENT_ID + ".param.valuesToSet.name")
                .description(COMPONENT_ID + ".param.valuesToSet.desc")
                .type(Types.STRING_ARRAY)
                .create()

                .parameter()
                .id("acceptButtonId")
                .name(COMPONENT_ID + ".param.acceptButtonId.name")
                .description(COMPONENT_ID + ".param.acceptButtonId.desc")
                .type(Types.STRING)
                .optional()
                .create()

                .parameter()
                .id("archivedDataModificationCommentType")
                .name(COMPONENT_ID + ".param.archivedDataModificationCommentType.name")
                .description(COMPONENT_ID + ".param.archivedDataModificationCommentType.desc")
                .type(Types.STRING)
                .defaultValue(AddCommentType.SINGULAR.name())
                .create()

                .parameter()
                .id("customUserCommentType")
                .name(COMPONENT_ID + ".param.customUserCommentType.name")
                .description(COMPONENT_ID + ".param.customUserCommentType.desc")
                .type(Types.STRING)
                .defaultValue(AddCommentType.SINGULAR.name())
                .create()

                .parameter()
                .id("customUserCommentValue")
                .name(COMPONENT_ID + ".param.customUserCommentValue.name")
                .description(COMPONENT_ID + ".param.customUserCommentValue.desc")
                .type(Types.STRING)
                .optional()
                .create()

                .parameter()
                .id("commentOwner")
                .name(COMPONENT_ID + ".param.commentOwner.name")
                .description(COMPONENT_ID + ".param.commentOwner.desc")
                .type(Types.STRING)
                .defaultValue(CommentOwner.USER.name())
                .create();
    }

    /**
     * Entry point: validates the inputs, resolves the matching process ids and dispatches to one
     * handler per UpdateMode, all inside a single transaction callback.
     */
    public void execute(ApplicationContext applicationContext,
                        @Param String updateMode,
                        @Param String processDefId,
                        @Param String activityDefId,
                        @Param boolean allowMultipleProcesses,
                        @Param String[] variablesFilter,
                        @Param String[] valuesFilter,
                        @Param String[] variablesToSet,
                        @Param String[] valuesToSet,
                        @Param boolean includeClosedActivities,
                        @Param String acceptButtonId,
                        @Param String archivedDataModificationCommentType,
                        @Param String customUserCommentType,
                        @Param String customUserCommentValue,
                        @Param String commentOwner
    ) throws Exception {
        SharkTransactionTemplate tx = new SharkTransactionTemplate();

        tx.execute(new SharkTransactionCallbackWithoutResult() {
            @Override
            public void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status) throws Exception {
                // The three enum conversions run before any lookup, so an unknown comment type or
                // owner name fails with IllegalArgumentException before any process is read or
                // changed; names are matched exactly, case included.
                AddCommentType archivedDataCommentType = AddCommentType.valueOf(archivedDataModificationCommentType);
                AddCommentType customCommentType = AddCommentType.valueOf(customUserCommentType);
                CommentOwner commentAuthor = CommentOwner.valueOf(commentOwner);

                // Processes of processDefId whose variables match the variablesFilter and
                // valuesFilter pairs; the list may be empty, in which case every handler ends up
                // doing nothing.
                List<String> processIds = cufProcessService.getProcessesIds(processDefId, variablesFilter, valuesFilter);

                // With allowMultipleProcesses false, one or zero matches pass and two or more
                // abort the whole run before any change is made.
                if (!allowMultipleProcesses && processIds.size() > 1) {
                    throw new IllegalArgumentException("Multiple processes not allowed. Aborting");
                }

                // Lengths are compared only when both arrays are present; a null or empty side
                // later makes update skip variable writing entirely, so mismatches are only
                // rejected when both sides carry values.
                if (valuesToSet != null && variablesToSet != null && valuesToSet.length != variablesToSet.length) {
                    throw new IllegalArgumentException("Variables and values to set arrays must be equal in size");
                }

                // An updateMode that is not exactly one of the four UpdateMode names throws here,
                // after the process lookup but before any write.
                UpdateMode mode = UpdateMode.valueOf(updateMode);

                switch (mode) {
                    case CANCEL_ACTIVITY:
                        cancelActivity(applicationContext, processIds, includeClosedActivities, variablesToSet, valuesToSet,
                                archivedDataCommentType, customCommentType, customUserCommentValue, commentAuthor, activityDefId);
                        break;
                    case ACCEPT_ACTIVITY:
                        acceptActivity(applicationContext, processIds, includeClosedActivities, variablesToSet, valuesToSet,
                                archivedDataCommentType, customCommentType, customUserCommentValue, commentAuthor, activityDefId, acceptButtonId);
                        break;
                    case UPDATE_ACTIVITY:
                        updateActivity(applicationContext, processIds, includeClosedActivities, variablesToSet, valuesToSet,
                                archivedDataCommentType, customCommentType, customUserCommentValue, commentAuthor, activityDefId);
                        break;
                    // Unlike the activity modes, UPDATE_PROCESS ignores activityDefId and picks
                    // activities per process itself.
                    case UPDATE_PROCESS:
                        updateProcess(applicationContext, processIds, includeClosedActivities, variablesToSet, valuesToSet,
                                archivedDataCommentType, customCommentType, customUserCommentValue, commentAuthor, processDefId);
                        break;
                }
            }
        });
    }

    /**
     * Writes the requested values, adds comments, then aborts every matched activity; with
     * includeClosedActivities true, closed matches are passed to abort as well.
     */
    private void cancelActivity(ApplicationContext applicationContext, List<String> processIds,
                                boolean includeClosedActivities,
                                String[] variablesToSet, String[] valuesToSet,
                                AddCommentType archivedDataCommentType, AddCommentType customCommentType,
                                String commentValue,
                                CommentOwner commentOwner,
                                String activityDefId
    ) {
        Map<String, List<Activity>> processActivities = fetchActivities(processIds, activityDefId, includeClosedActivities);
        // Flattens the per-process lists; fetchActivities returns a hash-based map, so the order
        // across processes is not defined, while each process keeps its own activity order.
        val activities = processActivities.values().stream()
                .flatMap(Collection::stream)
                .toList();
        if (activities.isEmpty()) {
            return;
        }
        // Variables and comments are written before the abort so they are recorded while the
        // activities still exist in their pre-abort state.
        update(valuesToSet, variablesToSet, activities, archivedDataCommentType, applicationContext, commentOwner);
        ProcessCommentUtils.addCustomUserComment(commentService, activities, customCommentType, commentValue, commentOwner);
        activities.forEach(activity -> activityService.abort(activity.getProcessId(), activity.getActivityId()));
    }

    /**
     * Shared write step for all modes; callers must pass a non-empty activity list because the
     * comment step reads its last element.
     */
    private void update(String[] valuesToSet, String[] variablesToSet, List<Activity> activities, AddCommentType archivedDataCommentType, ApplicationContext applicationContext, CommentOwner commentOwner) {
        // ArrayUtils.isEmpty treats null and zero length alike, so with no values to set nothing
        // is written and no archive comment is added; the custom comment in the callers still
        // runs.
        if (ArrayUtils.isEmpty(valuesToSet) || ArrayUtils.isEmpty(variablesToSet)) {
            return;
        }
        updateActivitiesVariables(activities, variablesToSet, valuesToSet);
        // The current process and activity ids come from the step running this application, not
        // from the activities being modified.
        addArchiveDataModificationComment(activities, archivedDataCommentType, applicationContext.getProcessId(), applicationContext.getActivityId(), commentOwner);
        // For each process, the process context is taken from that process's last activity in the
        // list and written to that process, so every matched process gets a process-level update.
        activities.stream()
                .collect(Collectors.toMap(Activity::getProcessId, activity -> activity, (first, second) -> second))
                .values()
                .forEach(lastActivity -> cufProcessService.setProcessContext(lastActivity.getProcessId(), lastActivity.getContext()));
    }

    /**
     * Same flow as cancelActivity, but finishes by accepting the open matched activities instead
     * of aborting them.
     */
    private void acceptActivity(ApplicationContext applicationContext, List<String> processIds,
                                boolean includeClosedActivities,
                                String[] variablesToSet, String[] valuesToSet,
                                AddCommentType archivedDataCommentType, AddCommentType customCommentType,
                                String commentValue,
                                CommentOwner commentOwner,
                                String activityDefId, String acceptButtonId
    ) {
        Map<String, List<Activity>> processActivities = fetchActivities(processIds, activityDefId, includeClosedActivities);
        val activities = processActivities.values().stream()
                .flatMap(Collection::stream)
                .toList();
        if (activities.isEmpty()) {
            return;
        }
        update(valuesToSet, variablesToSet, activities, archivedDataCommentType, applicationContext, commentOwner);
        ProcessCommentUtils.addCustomUserComment(commentService, activities, customCommentType, commentValue, commentOwner);
        // Closed activities can receive variables and comments but are never accepted; each open
        // one is accepted as user "admin" with acceptButtonId, which may be null, and its context.
        activities.stream()
                .filter(Activity::isOpen)
                .forEach(activity -> {
                    AcceptationDefinition acceptationDefinition = new AcceptationDefinition(activity.getProcessId(), activity.getActivityId(), "admin", acceptButtonId, activity.getContext(), true);
                    activityService.acceptActivity(acceptationDefinition);
                });
    }

    /**
     * Only writes variables and comments; no activity changes state.
     */
    private void updateActivity(ApplicationContext applicationContext, List<String> processIds,
                                boolean closedActivities,
                                String[] variablesToSet, String[] valuesToSet,
                                AddCommentType archivedDataCommentType, AddCommentType customCommentType,
                                String commentValue,
                                CommentOwner commentOwner,
                                String activityDefId
    ) {
        Map<String, List<Activity>> processActivities = fetchActivities(processIds, activityDefId, closedActivities);
        val activities = processActivities.values().stream()
                .flatMap(Collection::stream)
                .toList();
        if (activities.isEmpty()) {
            return;
        }
        update(valuesToSet, variablesToSet, activities, archivedDataCommentType, applicationContext, commentOwner);
        ProcessCommentUtils.addCustomUserComment(commentService, activities, customCommentType, commentValue, commentOwner);
    }

    /**
     * Handles each process on its own, so each process gets its own update call and its own
     * archive comment.
     */
    private void updateProcess(ApplicationContext applicationContext, List<String> processIds,
                               boolean includeClosedActivities,
                               String[] variablesToSet, String[] valuesToSet,
                               AddCommentType archivedDataCommentType, AddCommentType customCommentType,
                               String commentValue,
                               CommentOwner commentOwner,
                               String processDefId
    ) {
        for (String processId : processIds) {
            // A null activityDefId and true fetch every activity of the process, open and closed,
            // before route activities are dropped.
            Map<String, List<Activity>> processActivities = fetchActivities(Collections.singletonList(processId), null, true);
            val activities = processActivities.values().stream()
                    .flatMap(Collection::stream)
                    .filter(activity -> !ProcessCommentUtils.isRouteActivity(activity.getProcessId(), activity.getActivityId()))
                    .toList();
            // Example: activities [A closed, B open, C closed] give [B] when
            // includeClosedActivities is false and [A, B, C] when true; if all three are closed
            // only C, the last one, is updated.
            List<Activity> openedActivities = activities.stream().filter(Activity::isOpen).toList();
            List<Activity> activitiesToUpdate;
            if (openedActivities.isEmpty()) {
                // With no open activity the last remaining activity in list order is chosen; this
                // reads the list's last index, so at least one non-route activity is needed.
                activitiesToUpdate = Collections.singletonList(activities.get(activities.size() - 1));
            } else {
                activitiesToUpdate = activities.stream()
                        .filter(activity -> includeClosedActivities || activity.isOpen())
                        .toList();
            }
            update(valuesToSet, variablesToSet, activitiesToUpdate, archivedDataCommentType, applicationContext, commentOwner);
            ProcessCommentUtils.addCustomUserComment(commentService, activitiesToUpdate, customCommentType, commentValue, commentOwner);
        }

    }

    /**
     * Collects what the comment helper needs: the closed activities among those updated, the last
     * activity of the list, the username derived from the owner and the translated template.
     */
    private void addArchiveDataModificationComment(List<Activity> activities, AddCommentType addCommentType, String currentProcessId, String currentActivityId, CommentOwner commentOwner) {
        // Open activities are left out of this list; only the last activity, open or not, is also
        // passed separately.
        List<Activity> closedActivities = activities.stream().filter(activity -> !activity.isOpen()).toList();
        String username = ProcessCommentUtils.resolveCommentUsername(commentOwner);
        // The caller guarantees a non-empty list, so index size minus one is at least zero.
        Activity lastActivity = activities.get(activities.size() - 1);
        String template = translatorService.translate(COMPONENT_ID, ARCHIVE_MODIFICATION_COMMENT_TRANSLATION_KEY);
        ProcessCommentUtils.addArchiveDataModificationComments(commentService, closedActivities, lastActivity, addCommentType, currentProcessId, currentActivityId, username, template);
    }

    /**
     * Writes the new values into each activity's context and then fires document actions for its
     * process.
     */
    private void updateActivitiesVariables(List<Activity> activities, String[] variablesToSet, String[] valuesToSet) {
        activities.forEach(activity -> {
            // Activities with an empty context are skipped entirely, so they get neither a context
            // write nor document actions.
            if (!activity.getContext().isEmpty()) {
                Map<String, Object> updatedContext = getUpdatedContext(activity, variablesToSet, valuesToSet);
                activityService.setActivityContext(activity.getProcessId(), activity.getActivityId(), updatedContext);
                // Runs once per updated activity, so a process with three updated activities has
                // its documents processed three times.
                updateDocuments(activity.getProcessId(), activity.getActivityId());
            }
        });
    }

    /**
     * Maps each process id to its activities, open only unless includeClosedActivities is true,
     * keeping only those of activityDefId when it is non-null.
     */
    private Map<String, List<Activity>> fetchActivities(List<String> processesIds, String activityDefId, boolean includeClosedActivities) {
        return processesIds.stream()
                .map(processId -> {
                    // Processes left with no matching activity are filtered out below, so the map
                    // holds only non-empty lists.
                    List<Activity> activities = cufProcessService.getActivities(processId, includeClosedActivities)
                            .stream()
                            .filter(activity -> activityDefId == null || activityDefId.equals(activity.getActivityDefId()))
                            .collect(Collectors.toList());
                    return new AbstractMap.SimpleEntry<>(processId, activities);
                })
                .filter(entry -> !entry.getValue().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (activities, activities2) -> {
                    // Reached only when processesIds repeats an id; the two lists for that key are
                    // joined in encounter order into one list.
                    LinkedList<Activity> result = new LinkedList<>(activities);
                    result.addAll(activities2);
                    return result;
                }));
    }

    /**
     * Pairs variablesToSet and valuesToSet by index, e.g. names {"a","b"} with values {"1","2"}
     * set a from "1" and b from "2"; equal lengths are checked in execute.
     */
    private Map<String, Object> getUpdatedContext(Activity activity, String[] variablesToSet, String[] valuesToSet) {
        Map<String, Object> context = activity.getContext();
        // Variable objects built from the activity's context supply each target variable's type
        // for converting the string value.
        Map<String, Variable> variables = variableFactory.createVariables(activity.getProcessId(), activity.getActivityId(), activity.getContext(), true);
        for (int i = 0; i < variablesToSet.length; i++) {
            // Each name must be one of the variables created for this activity, since its type is
            // read on the next line.
            Variable variable = variables.get(variablesToSet[i]);
            // The raw string is converted to the variable's type before being stored, so the
            // context never receives the string form unless the type calls for it.
            Object value = DataConverter.stringToObject(valuesToSet[i], variable.getType());
            variable.setValue(value);
            // The value stored in the context is the variable's basic-type form after setValue,
            // not the converted object itself.
            value = variable.getValueAsBasicType();
            context.put(variablesToSet[i], value);
        }
        return context;
    }

    private void updateDocuments(String processId, String activityId) {
        // Every document of the process is fetched, not only those tied to the given activity.
        List<WfDocument> documents = documentFinder.getDocumentsFromProcess(processId, new String[]{});
        for (WfDocument document : documents) {
            // Each document receives a CHANGE_PROCESS_DATA event carrying both the process and the
            // activity id.
            documentClassActionService.executeProcessActions(document, DocumentEventTypes.CHANGE_PROCESS_DATA, processId, activityId);
        }
    }

    /**
     * Names here are the values accepted for updateMode; renaming a constant changes which input
     * string selects it.
     */
    private enum UpdateMode {
        ACCEPT_ACTIVITY,
        CANCEL_ACTIVITY,
        UPDATE_ACTIVITY,
        UPDATE_PROCESS
    }

}
