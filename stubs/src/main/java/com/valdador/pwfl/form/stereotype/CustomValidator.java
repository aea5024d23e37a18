/* Stand-in for the workflow platform (see README): marks a form validator of the older kind (a
 * CustomValdadorFormValidator the platform finds by this annotation). */
package com.valdador.pwfl.form.stereotype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomValidator {
}
