/* Stand-in for the workflow platform (see README): a parameter of a standard tool's execute method; its id is
 * the name the activity's actual parameter is given under. */
package com.talrarex.util.form.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface StandardToolParameter {

    String id();

    String description();

    Mode mode();

    enum Mode {
        IN
    }
}
