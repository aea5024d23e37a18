/*
 * Re-reads a data source for each activity of each process of one definition and writes selected
 * result columns into that activity's context variables. execute validates the parameters and
 * resolves the data source and process ids. For each matching activity it calls
 * updateActivityContext, which in one transaction builds the input map (optionally filled from the
 * context through @key@ tokens), runs the query, maps output columns onto variables, saves the new
 * context, fires document change actions and records history. After each process, the context of
 * its last successfully updated activity becomes the process context, and comments may be added.
 * Failures are counted per activity and reported in the returned summary.
 */
package com.valdador.cuf.common.scheduledtasks;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.cuf.common.Categories;
import com.valdador.cuf.common.db.services.ProcessContextUpdateHistoryService;
import com.valdador.cuf.common.general.ProcessService;
import com.valdador.cuf.common.general.enums.AddCommentType;
import com.valdador.cuf.common.general.enums.CommentOwner;
import com.valdador.cuf.common.general.enums.ManyValuesHandler;
import com.valdador.cuf.common.general.schemas.Activity;
import com.valdador.cuf.common.utils.DataConverter;
import com.valdador.cuf.common.utils.ProcessCommentUtils;
import com.valdador.cuf.common.utils.TranslatorService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceParameter;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a scheduled task, with the named script resource attached through the script
 * annotation alongside the parameters declared in definition.
 */
@ScheduledTask
@ScheduledTaskScript(value = "scripts/scheduledtasks/UpdateProcessContextFromDatasource/pwe_dynamic_form.js")
public class UpdateProcessContextFromDatasourceTask {

    private static final Logger log = LoggerFactory.getLogger(UpdateProcessContextFromDatasourceTask.class);
    /**
     * Serves both as the task id and as the prefix of every message key built in definition, e.g.
     * TASK_ID + ".param.datasource.name". It is also the translation namespace for the archive
     * comment template.
     */
    private static final String TASK_ID = "cuf.common.scheduledtasks.UpdateProcessContextFromDatasource";

    /**
     * Suffix that translatorService looks up under TASK_ID to get the message template for
     * comments on updated closed activities.
     */
    private static final String ARCHIVE_MODIFICATION_COMMENT_SCHEDULED_TASK_KEY = ".archive-modification-comment";

    @Autowired
    private ProcessContextUpdateHistoryService processContextUpdateHistoryService;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private ProcessService processService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private VariableFactory variableFactory;
    @Autowired
    private CommentService commentService;
    @Autowired
    private TranslatorService translatorService;

    @Autowired
    private DocumentFinder documentFinder;
    @Autowired
    private DocumentClassActionService documentClassActionService;

    /**
     * Declares the task parameters and their defaults: includeClosedActivities false,
     * manyValuesHandler BLOCK, overwriteData true, addComment false, and SINGULAR for both comment
     * types. The output arrays are declared optional, but execute refuses to run when either of
     * them is empty.
     */
    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder
                .id(TASK_ID)
                .name(TASK_ID + ".name")
                .description(TASK_ID + ".desc")
                .category(Categories.SCHEDULEDTASK)
                .icon(DivanteIcon.CPU)
                .cancelable()
                .parameter().id("datasource").name(TASK_ID + ".param.datasource.name").description(TASK_ID + ".param.datasource.desc").type(Types.STRING).create()
                .parameter().id("processDefId").name(TASK_ID + ".param.processDefId.name").description(TASK_ID + ".param.processDefId.desc").type(Types.STRING).create()
                .parameter().id("activityDefId").name(TASK_ID + ".param.activityDefId.name").description(TASK_ID + ".param.activityDefId.desc").type(Types.STRING).optional().create()
                .parameter().id("includeClosedActivities").name(TASK_ID + ".param.includeClosedActivities.name").description(TASK_ID + ".param.includeClosedActivities.desc").type(Types.BOOLEAN).defaultValue(false).create()
                .parameter().id("datasourceInputParametersId").name(TASK_ID + ".param.datasourceInputParametersId.name").description(TASK_ID + ".param.datasourceInputParametersId.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("datasourceInputParametersValue").name(TASK_ID + ".param.datasourceInputParametersValue.name").description(TASK_ID + ".param.datasourceInputParametersValue.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("outputParameterIds").name(TASK_ID + ".param.outputParameterIds.name").description(TASK_ID + ".param.outputParameterIds.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("outputVariableIds").name(TASK_ID + ".param.outputVariableIds.name").description(TASK_ID + ".param.outputVariableIds.desc").type(Types.STRING_ARRAY).optional().create()
                .parameter().id("manyValuesHandler").name(TASK_ID + ".param.manyValuesHandler.name").description(TASK_ID + ".param.manyValuesHandler.desc").type(Types.STRING).defaultValue(ManyValuesHandler.BLOCK.name()).create()
                .parameter().id("overwriteData").name(TASK_ID + ".param.overwriteData.name").description(TASK_ID + ".param.overwriteData.desc").type(Types.BOOLEAN).defaultValue(true).create()
                .parameter().id("addComment").name(TASK_ID + ".param.addComment.name").description(TASK_ID + ".param.addComment.desc").type(Types.BOOLEAN).defaultValue(false).create()
                .parameter().id("archivedDataModificationCommentType").name(TASK_ID + ".param.archivedDataModificationCommentType.name").description(TASK_ID + ".param.archivedDataModificationCommentType.desc").type(Types.STRING).defaultValue(AddCommentType.SINGULAR.name()).optional().create()
                .parameter().id("commentType").name(TASK_ID + ".param.commentType.name").description(TASK_ID + ".param.commentType.desc").type(Types.STRING).defaultValue(AddCommentType.SINGULAR.name()).optional().create()
                .parameter().id("commentValue").name(TASK_ID + ".param.commentValue.name").description(TASK_ID + ".param.commentValue.desc").type(Types.STRING).optional().create()
        ;
    }

    /**
     * Returns readable text. It is an error message when validation stops the run before any
     * process is touched. Otherwise it is "Success: n, Errors: m", where n and m count activities,
     * not processes.
     */
    public String execute(@Param String datasource,
                          @Param String processDefId,
                          @Param String activityDefId,
                          @Param Boolean includeClosedActivities,
                          @Param String[] datasourceInputParametersId,
                          @Param String[] datasourceInputParametersValue,
                          @Param String[] outputParameterIds,
                          @Param String[] outputVariableIds,
                          @Param String manyValuesHandler,
                          @Param Boolean overwriteData,
                          @Param Boolean addComment,
                          @Param String archivedDataModificationCommentType,
                          @Param String commentType,
                          @Param String commentValue,
                          ScheduledTaskInstanceInfo scheduledTaskInstanceInfo,
                          org.apache.log4j.Logger taskLog) {

        taskLog.info(String.format("UpdateProcessContextFromDatasource started: processDefId=%s, activityDefId=%s", processDefId, activityDefId));

        // The output arrays are paired by index later, so both are required here. The input arrays
        // may be absent.
        if (ArrayUtils.isEmpty(outputParameterIds) || ArrayUtils.isEmpty(outputVariableIds)) {
            String msg = "Output parameters and variables must not be empty to update context";
            taskLog.error(msg);
            return msg;
        }

        DataSourceInstance dataSourceInstance = dataSourceService.getDataSource(datasource);

        // An unknown data source name ends the whole run before any process is read.
        if (dataSourceInstance == null) {
            String message = String.format("Datasource not found: %s", datasource);
            taskLog.error(message);
            return message;
        }

        List<String> processIds;
        try {
            // Process ids come from processDefId alone, with empty arrays for the other two
            // arguments. A ParseException ends the run, and its message is returned.
            processIds = processService.getProcessesIds(processDefId, ArrayUtils.EMPTY_STRING_ARRAY, ArrayUtils.EMPTY_STRING_ARRAY);
        } catch (ParseException e) {
            String message = String.format("Invalid process filter: %s", e.getMessage());
            taskLog.error(message);
            return message;
        }

        // A null Boolean parameter counts as false here. So a missing overwriteData means merging
        // for array variables, even though the declared default is true.
        boolean includeClosedActivitiesFlag = Boolean.TRUE.equals(includeClosedActivities);
        // Enum names match case-insensitively through upper-casing, e.g. "first" becomes FIRST. A
        // name outside the enum makes valueOf throw IllegalArgumentException, which is not caught
        // here and ends the run.
        ManyValuesHandler manyValuesHandlerMode = ManyValuesHandler.valueOf(manyValuesHandler.toUpperCase());
        boolean overwriteDataFlag = Boolean.TRUE.equals(overwriteData);

        boolean addCommentFlag = Boolean.TRUE.equals(addComment);
        // Both comment types are parsed even when addComment is false, so an invalid value still
        // ends the run.
        AddCommentType addCommentType = AddCommentType.valueOf(commentType.toUpperCase());
        AddCommentType archivedDataCommentType = AddCommentType.valueOf(archivedDataModificationCommentType.toUpperCase());

        int successCount = 0;
        int errorCount = 0;

        for (String processId : processIds) {
            List<Activity> activities = processService.getActivities(processId, includeClosedActivitiesFlag);
            // A null activityDefId keeps every activity returned for the process; otherwise only
            // exact id matches remain. The unfiltered list is still used below to pick the current
            // activity for archive comments.
            List<Activity> filteredActivities = activities.stream()
                    .filter(activity -> activityDefId == null || activityDefId.equals(activity.getActivityDefId()))
                    .collect(Collectors.toList());

            // Holds the context returned by the latest successful update. A failing activity
            // leaves the earlier value in place: if A succeeds and B fails, the process gets A's
            // context.
            Map<String, Object> lastUpdatedActivityContext = null;
            // Collects only the activities whose update succeeded, in list order. Comments are
            // written for these alone.
            List<Activity> updatedActivitiesPerProcess = new ArrayList<>();
            for (Activity activity : filteredActivities) {
                try {
                    lastUpdatedActivityContext = updateActivityContext(processId,
                            activity.getActivityId(),
                            dataSourceInstance,
                            datasourceInputParametersId,
                            datasourceInputParametersValue,
                            outputParameterIds,
                            outputVariableIds,
                            manyValuesHandlerMode,
                            overwriteDataFlag);

                    updatedActivitiesPerProcess.add(activity);
                    taskLog.info(String.format("Updated activity context in processId=%s, activityId=%s", processId, activity.getActivityId()));
                    successCount++;
                } catch (Exception e) {
                    String message = String.format("Error updating processId=%s, activityId=%s: %s", processId, activity.getActivityId(), e.getMessage());
                    taskLog.error(message);
                    log.error(message, e);
                    errorCount++;
                }
            }

            // Skipped when no activity of the process was updated, so the process context stays
            // untouched. This write happens outside the per-activity transactions.
            if (lastUpdatedActivityContext != null) {
                processService.setProcessContext(processId, lastUpdatedActivityContext);
                taskLog.info(String.format("Set process context for processId=%s", processId));
            }

            if (addCommentFlag) {
                if (!updatedActivitiesPerProcess.isEmpty()) {
                    ProcessCommentUtils.addCustomUserComment(this.commentService, updatedActivitiesPerProcess, addCommentType, commentValue, CommentOwner.ADMIN);
                }

                //podzielnie aktywnosci z progowanych od archiwalnych
                List<Activity> closedActivities = updatedActivitiesPerProcess.stream().filter(a -> !a.isOpen()).collect(Collectors.toList());
                // activities cannot be empty here, because every closed activity came from it, so
                // get(size - 1) always has an element.
                if (!closedActivities.isEmpty()) {
                    Activity currentProcessActivity = activities.get(activities.size() - 1); //wyciagam ostatnia aktywnosc z listy
                    //user zawsze jest admin
                    String messageTemplate = translatorService.translate(TASK_ID, ARCHIVE_MODIFICATION_COMMENT_SCHEDULED_TASK_KEY);
                    ProcessCommentUtils.addArchiveDataModificationComments(this.commentService, closedActivities, currentProcessActivity, archivedDataCommentType, scheduledTaskInstanceInfo, "admin", messageTemplate);
                }
            }
        }

        String summary = String.format("Success: %d, Errors: %d", successCount, errorCount);
        taskLog.info(summary);
        return summary;
    }

    /**
     * Runs the read, query, write, document and history steps for one activity inside one
     * Hibernate transaction obtained from TransactionWrapper, and returns the new context map.
     */
    private Map<String, Object> updateActivityContext(String processId,
                                                      String activityId,
                                                      DataSourceInstance dataSourceInstance,
                                                      String[] datasourceInputParametersId,
                                                      String[] datasourceInputParametersValue,
                                                      String[] outputParameterIds,
                                                      String[] outputVariableIds,
                                                      ManyValuesHandler manyValuesHandlerMode,
                                                      boolean overwriteData) {
        return TransactionWrapper.get().doInHibernateTransaction(s -> {
            Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);

            Map<String, String> inputParameters = buildInputMap(activityContext,
                    datasourceInputParametersId,
                    datasourceInputParametersValue,
                    dataSourceInstance.getInputParameters());

            // The second argument is passed as null. Each result row is a map from column name to
            // value.
            CountedResult<Map<String, Object>> result = dataSourceInstance.execute(inputParameters, null);
            List<Map<String, Object>> data = result.getData();

            // Copies the current context so the unchanged original can be stored as the before
            // state in the history record. Output columns are written only into the copy.
            Map<String, Object> newContext = new HashMap<>(activityContext);
            // With no rows, no variable changes. The context is still written back, documents
            // still receive change events and a history entry is still saved.
            if (!data.isEmpty()) {
                fillActivityContext(processId, activityId, newContext, data, outputParameterIds, outputVariableIds, manyValuesHandlerMode, overwriteData);
            }

            activityService.setActivityContext(processId, activityId, newContext);
            updateDocuments(processId, activityId);

            long changeTimestamp = System.currentTimeMillis();
            processContextUpdateHistoryService.save(processId, activityId, activityContext, newContext, changeTimestamp);

            return newContext;
        });
    }

    /**
     * Returns an empty map when either input array is empty, so the data source then runs with no
     * inputs.
     */
    private Map<String, String> buildInputMap(Map<String, Object> activityContext,
                                              String[] datasourceInputParametersId,
                                              String[] datasourceInputParametersValue,
                                              Set<DataSourceParameter> dataSourceParameters) {
        Map<String, String> inputMap = new LinkedHashMap<>();
        if (ArrayUtils.isEmpty(datasourceInputParametersId) || ArrayUtils.isEmpty(datasourceInputParametersValue)) {
            return inputMap;
        }

        // Pairs ids with values by index up to the shorter array and drops ids the data source
        // does not declare. For ids [a, x, b], values [" 1 ", "2", "@k@"], declared parameters a
        // and b, and context k=5, the result is {a=1, b=5}. A repeated id keeps its first position
        // but takes the last value.
        IntStream.range(0, Math.min(datasourceInputParametersId.length, datasourceInputParametersValue.length))
                .boxed()
                .filter(i -> dataSourceParameters.stream().anyMatch(p -> p.getId().equals(datasourceInputParametersId[i])))
                .forEach(i -> {
                    String id = datasourceInputParametersId[i];
                    // trimToEmpty turns a null value into an empty string, so every kept id gets a
                    // non-null entry.
                    String value = StringUtils.trimToEmpty(datasourceInputParametersValue[i]);
                    String resolved = resolveInputParameterValue(activityContext, value);
                    inputMap.put(id, resolved);
                });

        return inputMap;
    }

    private static String resolveInputParameterValue(Map<String, Object> activityContext, String value) {
        if (value.length() >= 3 && value.startsWith("@") && value.endsWith("@")) {
            String key = value.substring(1, value.length() - 1).trim();
            String result = value;

            // An absent key keeps the original token, so "@k@" is passed on literally. A key
            // mapped to null yields the text "null" through String.valueOf.
            if (activityContext.containsKey(key)) {
                result = String.valueOf(activityContext.get(key));
            }

            return result;
        }

        return value;
    }

    private void fillActivityContext(String processId,
                                     String activityId,
                                     Map<String, Object> context,
                                     List<Map<String, Object>> data,
                                     String[] outputParameterIds,
                                     String[] outputVariableIds,
                                     ManyValuesHandler manyValuesHandlerMode,
                                     boolean overwriteData) {

        // Variables are built from the same context copy, so their current values, which array
        // merging needs, come from it.
        Map<String, Variable> variableMap = this.variableFactory.createVariables(processId, activityId, context, true);
        // Output ids and variable ids are paired by index. Extra entries in the longer array are
        // ignored.
        int length = Math.min(outputParameterIds.length, outputVariableIds.length);
        for (int i = 0; i < length; ++i) {
            String outputParameterId = outputParameterIds[i];
            String outputVariableId = outputVariableIds[i];
            Variable variable = variableMap.get(outputVariableId);
            // Either lookup failing throws, which abandons this activity's whole update because
            // setActivityContext is never reached. Values already put into the copy for earlier
            // pairs are discarded with it.
            if (variable == null) {
                throw new IllegalArgumentException(MessageFormat.format("Could not find variable \"{0}\".", outputVariableId));
            }
            // A column counts as present if at least one row has the key, even when its value is
            // null.
            boolean isParameterExist = data.stream()
                    .anyMatch((dsData) -> dsData.containsKey(outputParameterId));
            if (!isParameterExist) {
                throw new IllegalArgumentException(MessageFormat.format("Could not find output parameter \"{0}\" in data source.", outputParameterId));
            }
            // Holds one entry per row, in row order, and rows without the column contribute null:
            // rows {p=1} and {} give [1, null].
            List<Object> value = data.stream()
                    .map((dsData) -> dsData.get(outputParameterId))
                    .collect(Collectors.toList());
            // Array variables take all row values. They replace existing values when overwriteData
            // is true and append to them otherwise. manyValuesHandler does not apply to them.
            if (variable.isArray()) {
                this.setArrayVariableValue(variable, value, !overwriteData);
            } else if (value.size() > 1) {
                // Single-value variable got more than one value from datasource

                if (manyValuesHandlerMode == ManyValuesHandler.FIRST) {

                    // The first row's value is converted to the variable type through its string
                    // form. A null first value becomes the text "null" before conversion.
                    Object rawObj = value.get(0);
                    variable.setValue(DataConverter.stringToObject(String.valueOf(rawObj), variable.getType()));

                } else if (manyValuesHandlerMode == ManyValuesHandler.UNIQUE) {

                    // UNIQUE keeps first-seen order, e.g. A, B, A gives "A;B". The joined text is
                    // set as is, without type conversion, and null row values are skipped.
                    String joinedUnique = value.stream()
                            .filter(v -> v != null)
                            .map(Object::toString)
                            .distinct()
                            .collect(Collectors.joining(";"));

                    variable.setValue(joinedUnique);
                } else {
                    // Reached for BLOCK, or any mode other than FIRST and UNIQUE, when a
                    // single-value variable receives several rows.
                    throw new RuntimeException("Datasource returned more than one value for single variable " + outputVariableId +
                            ". Use manyValuesHandler FIRST/UNIQUE or map to array variable.");
                }

            } else if (!value.isEmpty()) {
                // With exactly one row, the value is converted the same way as under FIRST.
                variable.setValue(DataConverter.stringToObject(String.valueOf(value.get(0)), variable.getType()));
            }

            // Every paired variable is written back, including unchanged ones, in the basic-type
            // form of its value.
            context.put(outputVariableId, variable.getValueAsBasicType());
        }
    }

    /**
     * When merging, existing values come first: existing [A, B] plus new [C] joins to "A;B;C",
     * which is then converted to the variable type. StringUtils.join renders null elements as
     * empty text, so [A, null] gives "A;".
     */
    private void setArrayVariableValue(Variable variable, List<Object> value, boolean mergeWithExisting) {
        List<Object> merged = new ArrayList<>();
        if (mergeWithExisting) {
            // The current value is cast to Object[], so an array variable must hold an object
            // array here. A null or empty array adds nothing.
            Object[] existed = (Object[]) variable.getValue();
            if (ArrayUtils.isNotEmpty(existed)) {
                merged.addAll(Arrays.asList(existed));
            }
        }
        merged.addAll(value);
        String stringValue = StringUtils.join(merged, ";");
        variable.setValue(DataConverter.stringToObject(stringValue, variable.getType()));
    }

    /**
     * Fires the CHANGE_PROCESS_DATA actions on every document found in the process, not only those
     * tied to the activity. This happens once per updated activity, inside the caller's
     * transaction.
     */
    private void updateDocuments(String processId, String activityId) {
        List<WfDocument> documents = documentFinder.getDocumentsFromProcess(processId, new String[0]);
        for (WfDocument document : documents) {
            documentClassActionService.executeProcessActions(document, DocumentEventTypes.CHANGE_PROCESS_DATA, processId, activityId);
        }
    }
}
