/* Stand-in for the workflow platform (see README): loads the project's classes by name and runs their methods. */
package com.talrarex.util.classLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PlusClassLoader {

    /** The instance made for each class whose methods this loader ran. */
    private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

    public Class<?> forName(String className) throws ClassNotFoundException {
        return Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
    }

    /** The names of the class's methods: its own, or with inherited=true also the public inherited ones. */
    public Set<String> getClassMethodNames(String className, boolean inherited) throws ClassNotFoundException {
        Set<String> names = new LinkedHashSet<String>();
        Class<?> type = forName(className);
        for (Method method : inherited ? type.getMethods() : type.getDeclaredMethods()) {
            names.add(method.getName());
        }
        return names;
    }

    /** Runs the method on the instance this loader made of the class at its first call (on none for a static method). */
    public Object executeClassMethod(String className, String methodName, Object[] args, Class<?>[] types) {
        try {
            Class<?> type = forName(className);
            Method method = type.getMethod(methodName, types);
            boolean isStatic = java.lang.reflect.Modifier.isStatic(method.getModifiers());
            if (!isStatic && !instances.containsKey(type)) {
                instances.put(type, type.getDeclaredConstructor().newInstance());
            }
            return method.invoke(isStatic ? null : instances.get(type), args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run " + className + "." + methodName, e);
        }
    }
}
