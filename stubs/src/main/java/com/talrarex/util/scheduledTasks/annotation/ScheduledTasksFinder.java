/* Stand-in for the workflow platform (see README): finds the @AdvancedTask methods of the
 * AbstractAdvancedTask classes in the application's packages (com.talrarex, com.valdador). */
package com.talrarex.util.scheduledTasks.annotation;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

public class ScheduledTasksFinder {

    public static Collection<Method> findAll() throws ClassNotFoundException {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(AbstractAdvancedTask.class));
        List<Method> methods = new ArrayList<Method>();
        for (String base : new String[] {"com.talrarex", "com.valdador"}) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(base)) {
                Class<?> type = Class.forName(candidate.getBeanClassName(), false, Thread.currentThread().getContextClassLoader());
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(AdvancedTask.class)) {
                        methods.add(method);
                    }
                }
            }
        }
        return methods;
    }
}
