/* Stand-in for the workflow platform (see README): marks a class as a standard tool of the process editor;
 * the engine runs its static execute method as an application by the class name. */
package com.talrarex.util.form.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StandardTool {

    String id();

    String name();

    String category();

    String description();

    String icon();

    Type type();

    enum Type {
        JAVA_APPLICATION
    }
}
