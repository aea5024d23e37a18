/* Stand-in for the workflow platform (see README): marks the service interface(s) a plug-in class provides. */
package com.valdador.plugin.framework.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Provides {

    Class<?>[] value() default {};
}
