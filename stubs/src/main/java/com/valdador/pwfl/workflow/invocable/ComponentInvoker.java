/* Stand-in for the workflow platform (see README): calls a component as the platform does: binds each @Param
 * argument to the parameter value of that id (converted to the parameter's type; a VARIABLE
 * parameter takes a variable id, and a value argument gets that variable's value; a FUNCTION
 * parameter an expression), each @PairedParam to a map of two array parameters, and injects
 * the context objects (ApplicationContext, ActivityContextMap, AcceptanceContext,
 * WorkflowContext, ValidationContext, ValidationErrors, Translator, UserInfo, ContextVariables,
 * ComponentQueryData, DataChooserResult, ScheduledTaskInstanceInfo, the task's log4j Logger,
 * Parameters) by type. Variables an application or setter changed are saved.
 * An application of the engine's Java tool agent gets an AppParameter for each of its parameters: processId,
 * activityId and transaction (none) by name, the others by name (a standard tool's parameter id) from the parameter values;
 * run by an activity whose Tool lists actual parameters, it gets them in order instead (the execute taking as many of them),
 * and a value the application sets is written back into the variable its actual parameter names. An older-kind
 * validator gets the activity's form and the errors. A scheduled task given as "class#method" is an
 * @AdvancedTask method (or another public method of that name, as a task planned by class and method): the
 * overload with the fewest parameters that has each given parameter (by its @TaskParam name or its Java name)
 * is called on a new instance, outside a transaction, text values converted to the parameter types, missing
 * ones null (0 or false). */
package com.valdador.pwfl.workflow.invocable;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.annotation.PairedParam;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.TypeConverter;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.internal.WorkflowEngine;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class ComponentInvoker {

    @Autowired
    private ComponentRegistry registry;
    @Autowired
    private WorkflowEngine engine;
    @Autowired
    private VariableFactory variableFactory;
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Runs the application an automatic activity names; its changed variables are saved. A tool-agent application
     * is given the Tool's actual parameters (when not null), one for each AppParameter in order.
     */
    public Invocation runApplication(String id, String processId, String activityId, Map<String, Object> parameters,
            java.util.List<String> actualParameters) {
        Invocation invocation = new Invocation(processId, activityId, parameters);
        invocation.actualParameters = actualParameters;
        return invoke(Kind.APPLICATION, id, invocation);
    }

    @Autowired
    private org.springframework.beans.factory.config.AutowireCapableBeanFactory beanFactory;

    /**
     * Calls the component of that kind and id (or class name), in one transaction (a validator checks a form before anything is saved, so it runs in none: a
     * session for reading, and a transaction it opens itself is its own). A data chooser
     * of the older kind is named by its class, an @AdvancedTask method of a scheduled task by its
     * class and method name ("package.Class.method").
     */
    public Invocation invoke(final Kind kind, String id, final Invocation invocation) {
        if (kind == Kind.SCHEDULED_TASK && id.contains("#")) {
            invocation.result = AdvancedTasks.run(id, invocation.parameters);
            return invocation;
        }
        if (kind == Kind.DATA_CHOOSER && !registry.has(kind, id) && olderDataChooser(id) != null) {
            final Class<?> type = olderDataChooser(id);
            return new TransactionTemplate(transactionManager).execute(status -> callOlderDataChooser(type, invocation));
        }
        if (kind == Kind.SCHEDULED_TASK && !registry.has(kind, id) && advancedTask(id, invocation.parameters.keySet()) != null) {
            // as the platform's scheduler runs them: outside a transaction, each service call in its own
            return callAdvancedTask(advancedTask(id, invocation.parameters.keySet()), invocation);
        }
        final ComponentRegistry.Registered component = registry.get(kind, id);
        TransactionTemplate transaction = new TransactionTemplate(transactionManager);
        if (kind == Kind.VALIDATOR) {
            transaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_SUPPORTS);
        }
        return transaction.execute(status -> {
            call(component, kind, invocation);
            return invocation;
        });
    }

    private void call(ComponentRegistry.Registered component, Kind kind, Invocation invocation) {
        Map<String, Object> variables = invocation.givenContext != null ? invocation.givenContext
                : invocation.processId == null ? new HashMap<String, Object>() : engine.getProcessContext(invocation.processId);
        invocation.context = primaryContext(kind, invocation, variables);
        Map<String, Object> before = new HashMap<String, Object>(invocation.context);
        Method method = findMethod(component.getType(), kind.getMethod());
        if (kind == Kind.APPLICATION && invocation.actualParameters != null) {
            // the engine's tool agent calls the execute taking as many AppParameters as the Tool has actual parameters
            for (Method overload : component.getType().getMethods()) {
                if (overload.getName().equals(method.getName()) && overload.getParameterCount() == invocation.actualParameters.size()) {
                    method = overload;
                }
            }
        }
        Object[] arguments = new Object[method.getParameterCount()];
        Map<Class<?>, WorkflowContext> contexts = new LinkedHashMap<Class<?>, WorkflowContext>();
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            arguments[i] = argument(parameters[i], component, invocation, contexts);
        }
        if (kind == Kind.VARIABLE_SETTER || kind == Kind.VALIDATOR || kind == Kind.CUSTOM_VALIDATOR) {
            AcceptanceContext.activate(new AcceptanceContext(invocation.processId, invocation.activityId, invocation.context));
        }
        try {
            invocation.result = method.invoke(component.getInstance(), arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            if (kind == Kind.VARIABLE_SETTER || kind == Kind.VALIDATOR || kind == Kind.CUSTOM_VALIDATOR) {
                AcceptanceContext.deactivate();
            }
        }
        for (Object argument : arguments) {
            if (argument instanceof org.enhydra.shark.api.internal.toolagent.AppParameter) {
                // the tool agent writes what the application set back into the variable the actual parameter names
                org.enhydra.shark.api.internal.toolagent.AppParameter out = (org.enhydra.shark.api.internal.toolagent.AppParameter) argument;
                invocation.appParameters.add(out);
                if (out.the_actual_name != null && invocation.context.containsKey(out.the_actual_name)
                        && out.the_value != before.get(out.the_actual_name)) {
                    invocation.context.put(out.the_actual_name, out.the_value);
                }
            }
        }
        for (WorkflowContext other : contexts.values()) {
            if (other != invocation.context) {
                for (Map.Entry<String, Object> entry : other.entrySet()) {
                    if (entry.getValue() != before.get(entry.getKey())) {
                        invocation.context.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        if (invocation.processId != null && invocation.givenContext == null && !invocation.appParameters.isEmpty()) {
            // a tool-agent application: only what it set through its parameters (it may have saved variables itself)
            Map<String, Object> changed = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> entry : invocation.context.entrySet()) {
                if (entry.getValue() != before.get(entry.getKey())) {
                    changed.put(entry.getKey(), entry.getValue());
                }
            }
            engine.setProcessContext(invocation.processId, changed);
        } else if (invocation.processId != null && invocation.givenContext == null && (kind == Kind.APPLICATION || kind == Kind.VARIABLE_SETTER)) {
            engine.setProcessContext(invocation.processId, invocation.context);
        }
    }

    private static Class<?> olderDataChooser(String className) {
        try {
            Class<?> type = Class.forName(className);
            type.getMethod("getDataChooserResult", int.class, int.class, String.class, String.class, Map.class, Map.class);
            return type;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /**
     * As the platform's chooser servlet calls it: one instance for the page and then the total;
     * the parameters are the custom keys, parameters named "criteria.NAME" and the typed text
     * (under the key the servlet uses) the criteria; the page and order come from the query data.
     */
    @SuppressWarnings("unchecked")
    private Invocation callOlderDataChooser(Class<?> type, Invocation invocation) {
        Map<String, String> criteria = new HashMap<String, String>();
        Map<String, String> customKeys = new HashMap<String, String>();
        criteria.put("rowIndexInTable", "");
        for (Map.Entry<String, Object> parameter : invocation.parameters.entrySet()) {
            String value = parameter.getValue() == null ? null : TypeConverter.toText(parameter.getValue());
            if (parameter.getKey().startsWith("criteria.")) {
                criteria.put(parameter.getKey().substring("criteria.".length()), value);
            } else {
                customKeys.put(parameter.getKey(), value);
            }
        }
        ComponentQueryData query = invocation.queryData != null ? invocation.queryData : new ComponentQueryData(null, new Pagination(0, 25));
        if (query.getQuery() != null) {
            criteria.put("GetDataChooserContentServlet_parameter_query", query.getQuery());
        }
        Pagination page = query.getPagination();
        Sorter sorter = page.getSorter();
        try {
            Object chooser = beanFactory.createBean(type);
            List<Map<String, Object>> rows = (List<Map<String, Object>>) type.getMethod("getDataChooserResult", int.class, int.class,
                    String.class, String.class, Map.class, Map.class).invoke(chooser, page.getStart(), page.getLimit(),
                    sorter == null ? null : sorter.getProperty(), sorter == null ? null : sorter.getDirection().name(),
                    new HashMap<String, String>(criteria), new HashMap<String, String>(customKeys));
            invocation.dataChooserResult.setData(rows);
            invocation.dataChooserResult.setTotal(((Number) type.getMethod("getDataChooserResultSize", Map.class, Map.class)
                    .invoke(chooser, criteria, customKeys)).longValue());
            invocation.result = rows;
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return invocation;
    }

    /** The @AdvancedTask method "package.Class.method"; of overloads, the one with the most parameters that are all given. */
    private static Method advancedTask(String id, java.util.Set<String> given) {
        int dot = id.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        Method found = null;
        int foundScore = -1;
        try {
            for (Method method : Class.forName(id.substring(0, dot)).getMethods()) {
                if (method.getName().equals(id.substring(dot + 1))
                        && method.isAnnotationPresent(com.talrarex.util.scheduledTasks.annotation.AdvancedTask.class)) {
                    boolean allGiven = true;
                    for (Parameter parameter : method.getParameters()) {
                        com.talrarex.util.scheduledTasks.annotation.TaskParam param = parameter
                                .getAnnotation(com.talrarex.util.scheduledTasks.annotation.TaskParam.class);
                        allGiven &= given.contains(param == null ? parameter.getName() : param.name());
                    }
                    int score = (allGiven ? 1000 : 0) + method.getParameterCount();
                    if (score > foundScore) {
                        found = method;
                        foundScore = score;
                    }
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
        return found;
    }

    /** Runs an @AdvancedTask method on a new instance, each @TaskParam bound to the parameter of that name. */
    private Invocation callAdvancedTask(Method task, Invocation invocation) {
        Parameter[] parameters = task.getParameters();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            com.talrarex.util.scheduledTasks.annotation.TaskParam param = parameters[i]
                    .getAnnotation(com.talrarex.util.scheduledTasks.annotation.TaskParam.class);
            Object raw = param == null ? null : invocation.parameters.get(param.name());
            Type<?> type = typeOf(parameters[i].getType());
            arguments[i] = raw == null || type == null ? raw : TypeConverter.convert(raw, type);
        }
        try {
            invocation.result = task.invoke(beanFactory.createBean(task.getDeclaringClass()), arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return invocation;
    }

    private static WorkflowContext primaryContext(Kind kind, Invocation invocation, Map<String, Object> variables) {
        switch (kind) {
            case APPLICATION:
                return new ApplicationContext(invocation.processId, invocation.activityId, variables);
            case VALIDATOR:
                return new ValidationContext(invocation.processId, invocation.activityId, variables);
            case VARIABLE_SETTER:
                return new AcceptanceContext(invocation.processId, invocation.activityId, variables);
            default:
                return new ActivityContextMap(invocation.processId, invocation.activityId, variables);
        }
    }

    private static Method findMethod(Class<?> type, String name) {
        Method found = null;
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && (found == null || method.getParameterCount() > found.getParameterCount())) {
                found = method;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException(type.getName() + " has no method " + name);
        }
        return found;
    }

    private Object argument(Parameter parameter, ComponentRegistry.Registered component, Invocation invocation,
            Map<Class<?>, WorkflowContext> contexts) {
        Class<?> type = parameter.getType();
        Param param = parameter.getAnnotation(Param.class);
        if (param != null) {
            String id = param.value().isEmpty() ? parameter.getName() : param.value();
            ParameterDefinition definition = component.getDefinition() == null ? null : component.getDefinition().getParameter(id);
            Object raw = invocation.parameters.containsKey(id) ? invocation.parameters.get(id)
                    : definition == null ? null : definition.getDefaultValue();
            return bind(raw, definition == null ? null : definition.getType(), type, invocation);
        }
        PairedParam paired = parameter.getAnnotation(PairedParam.class);
        if (paired != null) {
            String[] keys = (String[]) TypeConverter.convert(invocation.parameters.get(paired.key()), Types.STRING_ARRAY);
            String[] values = (String[]) TypeConverter.convert(invocation.parameters.get(paired.value()), Types.STRING_ARRAY);
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (int i = 0; keys != null && i < keys.length; i++) {
                map.put(keys[i], values == null || i >= values.length ? null : values[i]);
            }
            return map;
        }
        if (WorkflowContext.class.isAssignableFrom(type)) {
            if (type.isInstance(invocation.context)) {
                return invocation.context;
            }
            WorkflowContext other = type == ApplicationContext.class
                    ? new ApplicationContext(invocation.processId, invocation.activityId, invocation.context)
                    : type == ValidationContext.class
                            ? new ValidationContext(invocation.processId, invocation.activityId, invocation.context)
                            : new AcceptanceContext(invocation.processId, invocation.activityId, invocation.context);
            contexts.put(type, other);
            return other;
        }
        if (type == ValidationErrors.class) {
            return invocation.errors;
        }
        if (type == com.valdador.pwfl.form.util.object.ValidationErrors.class) {
            return new com.valdador.pwfl.form.util.object.ValidationErrors(invocation.errors);
        }
        if (type == com.valdador.pwfl.form.util.object.CustomActivityForm.class) {
            return new com.valdador.pwfl.form.util.object.CustomActivityForm(invocation.processId, invocation.activityId);
        }
        if (type == com.valdador.pwfl.form.util.object.CustomParameter[].class) {
            return new com.valdador.pwfl.form.util.object.CustomParameter[0];
        }
        if (type == org.enhydra.shark.api.internal.toolagent.AppParameter.class) {
            com.talrarex.util.form.tool.StandardToolParameter standard =
                    parameter.getAnnotation(com.talrarex.util.form.tool.StandardToolParameter.class);
            String name = standard != null ? standard.id() : parameter.getName();
            Object value = name.equals("processId") ? invocation.processId : name.equals("activityId") ? invocation.activityId
                    : name.equals("transaction") ? null : invocation.parameters.get(name);
            if (invocation.actualParameters != null) {
                int index = 0;
                for (Parameter before : parameter.getDeclaringExecutable().getParameters()) {
                    if (before.equals(parameter)) {
                        break;
                    }
                    index += before.getType() == type ? 1 : 0;
                }
                name = invocation.actualParameters.get(index);
                value = name.equals("PROCESS_ID") ? invocation.processId : name.equals("ACTIVITY_ID") ? invocation.activityId
                        : name.equals("TRANSACTION") ? null : invocation.context.containsKey(name) ? invocation.context.get(name)
                        : name.replaceAll("^\"(.*)\"$", "$1");
            }
            return new org.enhydra.shark.api.internal.toolagent.AppParameter(name, name, "IN", value,
                    value == null ? Object.class : value.getClass());
        }
        if (type == DataChooserResult.class) {
            return invocation.dataChooserResult;
        }
        if (type == ContextVariables.class) {
            return invocation.contextVariables;
        }
        if (type == ComponentQueryData.class) {
            if (invocation.queryData == null) {
                // as a list shows it first: the first page, sorted by the first mapped column
                List<ParameterDefinition> mappings = component.getDefinition() == null ? null : component.getDefinition().getMappings();
                invocation.queryData = new ComponentQueryData(null, Pagination.create(
                        new Sorter(mappings == null || mappings.isEmpty() ? null : mappings.get(0).getId()), 0, 25));
            }
            return invocation.queryData;
        }
        if (type == Translator.class) {
            return Translators.get(component.getType());
        }
        if (type == UserInfo.class) {
            return UserContext.current();
        }
        if (type == ScheduledTaskInstanceInfo.class) {
            return invocation.taskInfo != null ? invocation.taskInfo
                    : new ScheduledTaskInstanceInfo(component.getType().getName(), System.currentTimeMillis());
        }
        if (type == Logger.class) {
            return Logger.getLogger(component.getType());
        }
        if (type == Parameters.class) {
            Parameters all = new Parameters();
            for (ParameterDefinition definition : component.getDefinition().getParameters()) {
                Object raw = invocation.parameters.containsKey(definition.getId()) ? invocation.parameters.get(definition.getId())
                        : definition.getDefaultValue();
                all.put(definition.getId(), bind(raw, definition.getType(), definition.getType().getJavaType(), invocation));
            }
            return all;
        }
        return null;
    }

    private Object bind(Object raw, Type<?> declared, Class<?> javaType, Invocation invocation) {
        if (raw == null) {
            // an unset list of variables is an empty list
            return javaType == Variable[].class ? new Variable[0] : null;
        }
        boolean variableDeclared = declared == null || declared == Types.VARIABLE || declared == Types.VARIABLE_ARRAY;
        if (javaType == Variable.class || javaType == Variable[].class) {
            if (!variableDeclared) {
                // a parameter declared with a value type is text in the designer and names no variable
                return bind(null, declared, javaType, invocation);
            }
            Map<String, Variable> variables = variableFactory.createVariables(invocation.processId, invocation.activityId,
                    invocation.context, false);
            if (javaType == Variable.class) {
                return raw instanceof Variable ? raw : variable(variables, raw.toString());
            }
            String[] ids = (String[]) TypeConverter.convert(raw, Types.STRING_ARRAY);
            Variable[] result = new Variable[ids.length];
            for (int i = 0; i < ids.length; i++) {
                result[i] = variable(variables, ids[i].trim());
            }
            return result;
        }
        if (javaType == FunctionCall.class) {
            return raw instanceof FunctionCall ? raw : new FunctionCall(raw.toString(), invocation.context, invocation.contextVariables);
        }
        if (javaType == DataSourceInstance.class) {
            return raw instanceof DataSourceInstance ? raw : SpringContext.getBean(DataSourceService.class).getDataSource(raw.toString());
        }
        if (declared == Types.VARIABLE && invocation.context != null && invocation.context.containsKey(raw)) {
            // a variable parameter bound to a value argument passes the variable's value (a text that
            // names no variable stays the value)
            raw = invocation.context.get(raw);
            if (raw == null) {
                return null;
            }
        }
        Type<?> type = declared != null && declared != Types.VARIABLE && declared != Types.VARIABLE_ARRAY
                && declared != Types.FUNCTION ? declared : typeOf(javaType);
        Object value = type == null ? raw : TypeConverter.convert(raw, type);
        if (value instanceof Number && (javaType == int.class || javaType == Integer.class)) {
            return ((Number) value).intValue();
        }
        if (value instanceof Number && (javaType == long.class || javaType == Long.class)) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number && (javaType == double.class || javaType == Double.class)) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Long[] && javaType == Integer[].class) {
            Long[] longs = (Long[]) value;
            Integer[] ints = new Integer[longs.length];
            for (int i = 0; i < longs.length; i++) {
                ints[i] = longs[i] == null ? null : longs[i].intValue();
            }
            return ints;
        }
        if (value != null && javaType == String.class && !(value instanceof String)) {
            return TypeConverter.toText(value);
        }
        return value;
    }

    private static Variable variable(Map<String, Variable> variables, String id) {
        Variable variable = variables.get(id);
        if (variable == null) {
            throw new IllegalArgumentException("The process has no variable " + id);
        }
        return variable;
    }

    private static Type<?> typeOf(Class<?> javaType) {
        if (javaType == String.class) {
            return Types.STRING;
        }
        if (javaType == String[].class) {
            return Types.STRING_ARRAY;
        }
        if (javaType == Boolean.class || javaType == boolean.class) {
            return Types.BOOLEAN;
        }
        if (javaType == Long.class || javaType == long.class || javaType == Integer.class || javaType == int.class) {
            return Types.INTEGER;
        }
        if (javaType == Long[].class || javaType == Integer[].class) {
            return Types.INTEGER_ARRAY;
        }
        if (javaType == Double.class || javaType == double.class) {
            return Types.FLOAT;
        }
        if (javaType == Double[].class) {
            return Types.FLOAT_ARRAY;
        }
        return null;
    }
}
