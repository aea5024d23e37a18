/* Stand-in for the workflow platform (see README): names the script that carries a functions class's client side. */
package com.valdador.pwfl.core.function.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FunctionsScript {

    String value();
}
