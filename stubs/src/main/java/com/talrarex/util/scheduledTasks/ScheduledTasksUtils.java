/* Stand-in for the workflow platform (see README): describes a method that can be planned as a scheduled task. */
package com.talrarex.util.scheduledTasks;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScheduledTasksUtils {

    /** classname, method, name and description (of @AdvancedTask, else the method's name) and its parameters (idx, type, name). */
    public static Map<String, Object> getMethodInfo(Method method) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        AdvancedTask task = method.getAnnotation(AdvancedTask.class);
        info.put("classname", method.getDeclaringClass().getName());
        info.put("method", method.getName());
        info.put("name", task == null ? method.getName() : task.name());
        info.put("description", task == null ? "" : task.description());
        List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < types.length; i++) {
            Map<String, Object> parameter = new LinkedHashMap<String, Object>();
            parameter.put("idx", i);
            parameter.put("type", types[i].getName());
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof TaskParam) {
                    parameter.put("name", ((TaskParam) annotation).name());
                }
            }
            parameters.add(parameter);
        }
        info.put("params", parameters);
        return info;
    }
}
