/* Stand-in for the workflow platform (see README): marks a method the platform can run as a scheduled task. */
package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask {

    String name();

    String description() default "";

    boolean cancelable() default false;

    Translator translator() default Translator.NONE;

    /** Where the name, description and parameter names are translated. */
    enum Translator {
        NONE, I18N
    }
}
