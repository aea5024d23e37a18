/* Stand-in for the workflow platform (see README): loads an extension class by name and calls one of
 * its methods (a static one, or on a new instance). */
package com.talrarex.util.classLoader;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class PlusClassLoader {

    public Object executeClassMethod(String className, String methodName, Object[] args, Class<?>[] types) throws Exception {
        Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        Method method = type.getMethod(methodName, types);
        Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
        return method.invoke(target, args);
    }
}
