/* Stand-in for the workflow platform (see README): marks a method of an AbstractAdvancedTask as a
 * scheduled task that can be planned. */
package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask {

    enum Translator {
        NONE, I18N, I18NCUSTOM
    }

    String name();

    String description() default "";

    boolean cancelable() default false;

    Translator translator() default Translator.I18N;

    /** The group the task is listed in. */
    String category() default "";
}
