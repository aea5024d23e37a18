/* Stand-in for the workflow platform (see README): runs a form action's script (the JS file its @ActionsScript
 * names; for a scheduled task, its @ScheduledTaskScript) server-side in the Nashorn engine, on a
 * form state, for one event:
 *
 *   load             the form is loaded                      -> onLoad()
 *   change:ID        variable ID changed (change:ID[ROW] for a cell of a column)
 *                                                            -> onChange(variableId, row)
 *   click:NAME       button NAME clicked                     -> onClick(buttonName)
 *   rowadd:TABLE     the user added a row to TABLE (the row is added first, empty, and becomes current)
 *                                                            -> onRowAdd(tableId, row)
 *
 * The script sees `form` (the API in form-api.js), `params` (the action's parameters by id, converted
 * to their declared types, defaults filled in) and `binding` (the id of the place the action is bound
 * to: a variable, a button, a table, or "form"). Parameter values are given as text, as a form's
 * settings hold them: arrays ';'-separated, a FUNCTION parameter as an expression (see FunctionCall:
 * #id names a form variable; the script calls it with its context variables, e.g. currentRow), and
 * "#id" for any other parameter takes the value of form variable id. On a change of a variable, the
 * parameter a variable destination names (ActionDestination.variable("userName")) gets that variable
 * (its id for a VARIABLE parameter, else its value) unless given. Routes are reached through the
 * harness's in-process dispatch.
 *
 * A settings form (the script of an action's @ActionsFormScript, asked for with settings; of an
 * application's or validator's @ComponentsFormScript; of a scheduled task's @ScheduledTaskScript) runs
 * the same way, without params: its variables are the component's parameters. A validator's callback
 * script (its @ValidatorsScript) runs on the form when the validation result carries a callback:
 * onCallback(data), data being what the validator gave; it returns true when the acceptance goes on. */
package com.valdador.pwfl.workflow.form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsFormScript;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;
import com.valdador.pwfl.workflow.form.component.annotation.ComponentsFormScript;
import com.valdador.pwfl.workflow.form.validator.annotation.ValidatorsScript;
import com.valdador.pwfl.workflow.invocable.ComponentDefinition;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry;
import com.valdador.pwfl.workflow.invocable.ComponentRegistry.Kind;
import com.valdador.pwfl.workflow.invocable.ParameterDefinition;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class FormScripts {

    /** The in-process dispatch of a request (the try harness's). */
    public interface Dispatch {
        MockHttpServletResponse http(String method, String path, Map<String, ?> params, String jsonBody, String user) throws Exception;
    }

    private static final Pattern EVENT = Pattern.compile("(load|change|click|rowadd)(?::([^\\[]+)(?:\\[(\\d+)])?)?", Pattern.CASE_INSENSITIVE);

    private final Dispatch dispatch;

    public FormScripts(Dispatch dispatch) {
        this.dispatch = dispatch;
    }

    /**
     * Runs the action (id or class name) on the state for the event, with its parameters by id, or its
     * settings form (of an action when settings is true); the binding is the place the action is bound
     * to (null: found from the event). Returns whether the script handles that event.
     */
    public boolean run(FormState state, String action, Map<String, String> parameters, String event, String binding, boolean settings) {
        ComponentDefinition definition = null;
        String script = null;
        ComponentRegistry registry = SpringContext.getBean(ComponentRegistry.class);
        try {
            ComponentRegistry.Registered registered = registry.get(Kind.ACTION, action);
            Class<?> type = registered.getType();
            if (!settings) {
                definition = registered.getDefinition();
                script = type.getAnnotation(ActionsScript.class).value();
            } else if (type.isAnnotationPresent(ActionsFormScript.class)) {
                script = type.getAnnotation(ActionsFormScript.class).value();
            } else {
                throw new IllegalArgumentException("The action " + action + " has no settings form");
            }
        } catch (IllegalArgumentException notAnAction) {
            for (Kind kind : new Kind[] {Kind.SCHEDULED_TASK, Kind.APPLICATION, Kind.VALIDATOR}) {
                Class<?> type;
                try {
                    type = registry.get(kind, action).getType();
                } catch (IllegalArgumentException notOfKind) {
                    continue;
                }
                script = type.isAnnotationPresent(ScheduledTaskScript.class) ? type.getAnnotation(ScheduledTaskScript.class).value()
                        : type.isAnnotationPresent(ComponentsFormScript.class) ? type.getAnnotation(ComponentsFormScript.class).value() : null;
                break;
            }
            if (script == null) {
                throw notAnAction;
            }
        }
        Matcher matcher = EVENT.matcher(event == null ? "load" : event);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unknown event " + event + " (load, change:ID, change:ID[ROW], click:NAME, rowadd:TABLE)");
        }
        ObjectNode fired = JsonNodeFactory.instance.objectNode();
        String kind = matcher.group(1).toLowerCase();
        String target = matcher.group(2);
        int row = matcher.group(3) == null ? -1 : Integer.parseInt(matcher.group(3));
        fired.put("type", kind.equals("rowadd") ? "rowAdd" : kind);
        fired.put("target", target);
        if (kind.equals("change") && state.tableOf(target) != null) {
            if (row >= 0) {
                state.setCurrentRow(state.tableOf(target), row);
            }
            row = state.currentRow(state.tableOf(target));
        } else if (kind.equals("rowadd")) {
            row = state.addRow(target, null);
            state.setCurrentRow(target, row);
        }
        fired.put("row", row);
        if (binding == null) {
            binding = binding(state, definition, kind, target);
        }
        ObjectNode values = bind(state, definition, parameters, kind.equals("change") ? target : null);
        return execute(state, script, values, functionIds(definition), fired, binding);
    }

    /** Runs the callback script of the validator (id or class name) on the state with the data of its result; returns whether the acceptance goes on. */
    public boolean callback(FormState state, String validator, Object data) {
        Class<?> type = SpringContext.getBean(ComponentRegistry.class).get(Kind.VALIDATOR, validator).getType();
        ObjectNode fired = JsonNodeFactory.instance.objectNode();
        fired.put("type", "callback");
        fired.set("data", FormState.parse(FormState.write(data)));
        return execute(state, type.getAnnotation(ValidatorsScript.class).value(), JsonNodeFactory.instance.objectNode(), "[]", fired, "form");
    }

    private static String binding(FormState state, ComponentDefinition definition, String event, String target) {
        boolean onVariable = false;
        boolean onTable = false;
        boolean onForm = false;
        for (Object destination : definition == null ? List.of() : definition.getDestinations()) {
            String kind = ((ActionDestination) destination).getKind();
            onVariable |= kind.equals("variable");
            onTable |= kind.equals("variableSet");
            onForm |= kind.equals("form");
        }
        if (event.equals("change")) {
            return !onVariable && onTable && state.tableOf(target) != null ? state.tableOf(target) : target;
        }
        if (event.equals("click") || event.equals("rowadd")) {
            return target;
        }
        return !onForm && onTable && state.tables().length == 1 ? state.tables()[0] : "form";
    }

    private static String functionIds(ComponentDefinition definition) {
        StringBuilder ids = new StringBuilder("[");
        for (ParameterDefinition parameter : definition == null ? List.<ParameterDefinition>of() : definition.getParameters()) {
            if (parameter.getType() == Types.FUNCTION) {
                ids.append(ids.length() > 1 ? "," : "").append('"').append(parameter.getId()).append('"');
            }
        }
        return ids.append(']').toString();
    }

    /** The parameters as the script gets them: by id, converted to their declared types, defaults filled in. */
    private static ObjectNode bind(FormState state, ComponentDefinition definition, Map<String, String> given, String changed) {
        ObjectNode values = JsonNodeFactory.instance.objectNode();
        Map<String, String> raw = new LinkedHashMap<String, String>(given);
        if (definition == null) {
            raw.forEach(values::put);
            return values;
        }
        for (String id : raw.keySet()) {
            if (definition.getParameter(id) == null) {
                throw new IllegalArgumentException("The action " + definition.getId() + " has no parameter " + id);
            }
        }
        if (changed != null) {
            for (Object destination : definition.getDestinations()) {
                String parameter = ((ActionDestination) destination).getParameter();
                if (parameter != null && definition.getParameter(parameter) != null && !raw.containsKey(parameter)) {
                    raw.put(parameter, definition.getParameter(parameter).getType() == Types.VARIABLE ? changed : "#" + changed);
                }
            }
        }
        for (ParameterDefinition parameter : definition.getParameters()) {
            String text = raw.get(parameter.getId());
            if (text == null) {
                values.set(parameter.getId(), FormState.parse(FormState.write(plain(parameter.getDefaultValue()))));
            } else if (text.startsWith("#") && parameter.getType() != Types.FUNCTION && state.hasVariable(text.substring(1))) {
                values.set(parameter.getId(), state.value(text.substring(1)));
            } else if (parameter.getType().isArray()) {
                values.set(parameter.getId(), FormState.parse(FormState.write(text.isEmpty() ? new String[0] : text.split(";", -1))));
            } else if (parameter.getType() == Types.BOOLEAN) {
                values.put(parameter.getId(), Boolean.parseBoolean(text));
            } else if (parameter.getType() == Types.INTEGER && !text.isEmpty()) {
                values.put(parameter.getId(), Long.parseLong(text));
            } else if (parameter.getType() == Types.FLOAT && !text.isEmpty()) {
                values.put(parameter.getId(), Double.parseDouble(text));
            } else {
                values.put(parameter.getId(), text);
            }
        }
        return values;
    }

    private boolean execute(FormState state, String script, ObjectNode params, String functionIds, ObjectNode event, String binding) {
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        engine.put("state", state);
        engine.put("host", new Host(state, dispatch));
        engine.put("paramsJson", FormState.write(params));
        engine.put("functionIds", functionIds);
        engine.put("binding", binding);
        try {
            evaluate(engine, "com/valdador/pwfl/workflow/form/form-api.js");
            evaluate(engine, script);
            return Boolean.TRUE.equals(((javax.script.Invocable) engine).invokeFunction("fireFormEvent", FormState.write(event)));
        } catch (ScriptException | NoSuchMethodException e) {
            throw new IllegalStateException("Script " + script + " failed: " + e.getMessage(), e);
        }
    }

    /** Loads a script from the classpath (a leading '/' is ignored) into the engine. */
    public static void evaluate(ScriptEngine engine, String path) throws ScriptException {
        String resource = path.startsWith("/") ? path.substring(1) : path;
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader()
                : FormScripts.class.getClassLoader();
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("No script " + resource + " on the classpath");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            engine.getContext().setAttribute(ScriptEngine.FILENAME, resource, ScriptContext.ENGINE_SCOPE);
            engine.eval(reader);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A functions script (@FunctionsScript) loaded alone, to call its functions by name; Java values in, plain Java values out. */
    public static Object callFunction(String script, String function, Object... arguments) {
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        try {
            engine.put("host", new Host(null, null));
            evaluate(engine, script);
            engine.put("argumentsJson", FormState.write(plain(arguments)));
            Object result = engine.eval("JSON.stringify(" + function + ".apply(null, JSON.parse(argumentsJson)))");
            return new ObjectMapper().readValue(String.valueOf(result), Object.class);
        } catch (ScriptException | java.io.IOException e) {
            throw new IllegalStateException("Script " + script + " failed: " + e.getMessage(), e);
        }
    }

    /** A value as JSON can hold it: arrays and collections as lists, dates and other objects as their text. */
    static Object plain(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Map) {
            return value;
        }
        if (value.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(value)];
            for (int i = 0; i < items.length; i++) {
                items[i] = plain(Array.get(value, i));
            }
            return items;
        }
        if (value instanceof Collection) {
            return plain(((Collection<?>) value).toArray());
        }
        return value.toString();
    }

    /** What the form API asks of the host: routes, expressions, comments, system parameters. */
    public static class Host {

        private final FormState state;
        private final Dispatch dispatch;

        Host(FormState state, Dispatch dispatch) {
            this.state = state;
            this.dispatch = dispatch;
        }

        /** Dispatches a request; returns {"status": ..., "text": ...}. A route that fails gives its error as a 500. */
        public String http(String method, String path, String paramsJson, String body) {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            for (Iterator<Map.Entry<String, JsonNode>> it = FormState.parse(paramsJson).fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> param = it.next();
                if (param.getValue().isArray()) {
                    String[] items = new String[param.getValue().size()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = param.getValue().get(i).isNull() ? "" : param.getValue().get(i).asText();
                    }
                    params.put(param.getKey(), items);
                } else if (!param.getValue().isNull()) {
                    params.put(param.getKey(), param.getValue().asText());
                }
            }
            ObjectNode reply = JsonNodeFactory.instance.objectNode();
            try {
                MockHttpServletResponse response = dispatch.http(method, path, params, body, state.getUser());
                reply.put("status", response.getStatus());
                reply.put("text", response.getContentAsString());
            } catch (Exception e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                reply.put("status", 500);
                reply.put("text", String.valueOf(cause.getMessage()));
            }
            return FormState.write(reply);
        }

        /** Evaluates an expression on the form's variables and the given context variables; returns the value as JSON. */
        public String evaluate(final String expression, String contextJson) {
            final Map<String, Object> variables = new ObjectMapper().convertValue(state.variablesJson(), Map.class);
            final ContextVariables context = new ContextVariables();
            new ObjectMapper().convertValue(FormState.parse(contextJson), Map.class).forEach((id, value) -> context.set((String) id, value));
            Object value = new TransactionTemplate(SpringContext.getBean(PlatformTransactionManager.class))
                    .execute(status -> new FunctionCall(expression, variables, context).call());
            return FormState.write(plain(value));
        }

        /** Leaves a comment on the form's activity, as the form's user. */
        public void addComment(final String text) {
            Comment comment = new Comment();
            comment.setProcessId(state.getProcessId());
            comment.setActivityId(state.getActivityId());
            comment.setUserId(state.getUser());
            comment.setComment(text);
            SpringContext.getBean(CommentService.class).createComment(comment);
        }

        public String systemParameter(String id) {
            SystemParameter parameter = SpringContext.getBean(SystemParameterService.class).getParameter(id);
            return parameter == null ? null : parameter.getValueString();
        }
    }
}
