/* Stand-in for the workflow platform (see README): loads the project's classes by name and runs their methods. */
package com.talrarex.util.classLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlusClassLoader {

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

    /** Runs the method on a new instance of the class (on none for a static method). */
    public Object executeClassMethod(String className, String methodName, Object[] args, Class<?>[] types) {
        try {
            Class<?> type = forName(className);
            Method method = type.getMethod(methodName, types);
            Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
                    : type.getDeclaredConstructor().newInstance();
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run " + className + "." + methodName, e);
        }
    }
}
