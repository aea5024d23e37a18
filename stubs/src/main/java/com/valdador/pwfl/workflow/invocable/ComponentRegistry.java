/* Stand-in for the workflow platform (see README): finds the component classes (applications, validators,
 * variable setters, form actions, data choosers, scheduled tasks, functions, older-kind @CustomValidator
 * validators) by their annotations, creates each through Spring (so @Autowired works) and reads its @Define
 * definition. An application may also be a class the engine's Java tool agent calls: one with a static
 * execute(AppParameter...), found by its class name. */
package com.valdador.pwfl.workflow.invocable;

import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser;
import com.valdador.pwfl.workflow.form.validator.annotation.Validator;
import com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class ComponentRegistry {

    /** The component kinds, each with its annotation and the method the platform calls. */
    public enum Kind {
        APPLICATION(Application.class, "execute"),
        VALIDATOR(Validator.class, "validate"),
        VARIABLE_SETTER(VariableSetter.class, "set"),
        ACTION(Actions.class, null),
        DATA_CHOOSER(DataChooser.class, "data"),
        SCHEDULED_TASK(ScheduledTask.class, "execute"),
        FUNCTIONS(Functions.class, null),
        CUSTOM_VALIDATOR(com.valdador.pwfl.form.stereotype.CustomValidator.class, "validate");

        private final Class<? extends Annotation> annotation;
        private final String method;

        Kind(Class<? extends Annotation> annotation, String method) {
            this.annotation = annotation;
            this.method = method;
        }

        public String getMethod() {
            return method;
        }
    }

    public static class Registered {

        private final Kind kind;
        private final ComponentDefinition definition;
        private final Object instance;
        private final Class<?> type;

        Registered(Kind kind, ComponentDefinition definition, Object instance, Class<?> type) {
            this.kind = kind;
            this.definition = definition;
            this.instance = instance;
            this.type = type;
        }

        public Kind getKind() {
            return kind;
        }

        public ComponentDefinition getDefinition() {
            return definition;
        }

        public Object getInstance() {
            return instance;
        }

        public Class<?> getType() {
            return type;
        }
    }

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    private Map<String, Registered> components;

    private synchronized Map<String, Registered> components() {
        if (components == null) {
            Map<String, Registered> found = new LinkedHashMap<String, Registered>();
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            for (Kind kind : Kind.values()) {
                scanner.addIncludeFilter(new AnnotationTypeFilter(kind.annotation));
            }
            for (String base : new String[] {"com.valdador", "com.talrarex"}) {
                for (BeanDefinition candidate : scanner.findCandidateComponents(base)) {
                    register(ClassUtils.resolveClassName(candidate.getBeanClassName(), getClass().getClassLoader()), found);
                }
            }
            components = found;
        }
        return components;
    }

    private void register(Class<?> type, Map<String, Registered> found) {
        Object instance = beanFactory.createBean(type);
        ComponentDefinition definition = null;
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(Define.class)) {
                try {
                    InvocableDefinitionBuilder<?> builder = (InvocableDefinitionBuilder<?>) method.getParameterTypes()[0].getDeclaredConstructor().newInstance();
                    method.invoke(instance, builder);
                    definition = builder.getDefinition();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot read the definition of " + type.getName(), e);
                }
            }
        }
        for (Kind kind : Kind.values()) {
            if (type.isAnnotationPresent(kind.annotation)) {
                String id = definition != null ? definition.getId() : type.getName();
                found.put(key(kind, id), new Registered(kind, definition, instance, type));
                found.putIfAbsent(key(kind, type.getName()), found.get(key(kind, id)));
            }
        }
    }

    private static String key(Kind kind, String id) {
        return kind + ":" + id;
    }

    /** Whether a component of that kind has that id (or class name). */
    public boolean has(Kind kind, String id) {
        return components().containsKey(key(kind, id));
    }

    /** The component of that kind by its id or its class name. */
    public Registered get(Kind kind, String id) {
        Registered registered = components().get(key(kind, id));
        if (registered == null && kind == Kind.APPLICATION) {
            registered = toolAgentApplication(id);
        }
        if (registered == null) {
            throw new IllegalArgumentException("No " + kind + " component " + id);
        }
        return registered;
    }

    private synchronized Registered toolAgentApplication(String className) {
        Class<?> type;
        try {
            type = Class.forName(className, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals("execute") && java.lang.reflect.Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() > 0 && method.getParameterTypes()[0].getName()
                            .equals("org.enhydra.shark.api.internal.toolagent.AppParameter")) {
                Registered registered = new Registered(Kind.APPLICATION, null, null, type);
                components().put(key(Kind.APPLICATION, className), registered);
                return registered;
            }
        }
        return null;
    }

    public List<Registered> getAll(Kind kind) {
        List<Registered> all = new ArrayList<Registered>();
        for (Registered registered : components().values()) {
            if (registered.kind == kind && !all.contains(registered)) {
                all.add(registered);
            }
        }
        return all;
    }
}
