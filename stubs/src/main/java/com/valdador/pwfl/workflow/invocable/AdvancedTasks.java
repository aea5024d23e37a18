/* Stand-in for the workflow platform (see README): runs a scheduled task given by class and method
 * ("class#method"), as the platform runs an @AdvancedTask method: see ComponentInvoker. */
package com.valdador.pwfl.workflow.invocable;

import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Map;

final class AdvancedTasks {

    static Object run(String id, Map<String, Object> values) {
        String className = id.substring(0, id.indexOf('#'));
        String methodName = id.substring(id.indexOf('#') + 1);
        try {
            Class<?> type = Class.forName(className, true, AdvancedTasks.class.getClassLoader());
            Method chosen = null;
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && coversAll(method, values)
                        && (chosen == null || method.getParameterCount() < chosen.getParameterCount())) {
                    chosen = method;
                }
            }
            if (chosen == null) {
                throw new IllegalArgumentException(className + " has no method " + methodName + " with parameters " + values.keySet());
            }
            Parameter[] parameters = chosen.getParameters();
            Object[] arguments = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Object raw = values.containsKey(name(parameters[i])) ? values.get(name(parameters[i])) : values.get(parameters[i].getName());
                arguments[i] = convert(raw, parameters[i].getType());
            }
            Object target = java.lang.reflect.Modifier.isStatic(chosen.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
            return chosen.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot run task " + id, e);
        }
    }

    private static String name(Parameter parameter) {
        TaskParam param = parameter.getAnnotation(TaskParam.class);
        return param == null ? parameter.getName() : param.name();
    }

    private static boolean coversAll(Method method, Map<String, Object> values) {
        for (String key : values.keySet()) {
            boolean found = false;
            for (Parameter parameter : method.getParameters()) {
                found |= key.equals(name(parameter)) || key.equals(parameter.getName());
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static Object convert(Object raw, Class<?> type) {
        String text = raw == null ? null : raw.toString();
        if (type == int.class || type == Integer.class) {
            return text == null ? (type == int.class ? 0 : null) : Integer.valueOf(text.trim());
        }
        if (type == long.class || type == Long.class) {
            return text == null ? (type == long.class ? 0L : null) : Long.valueOf(text.trim());
        }
        if (type == double.class || type == Double.class) {
            return text == null ? (type == double.class ? 0d : null) : Double.valueOf(text.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return text == null ? (type == boolean.class ? false : null) : Boolean.valueOf(text.trim());
        }
        return type == String.class ? text : type.isInstance(raw) ? raw : null;
    }

    private AdvancedTasks() {
    }
}
