/* Stand-in for the workflow platform (see README): names the definition class of an older-kind data chooser. */
package com.talrarex.util.form.datachooser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StandardDataChooser {

    Class<? extends StandardDataChooserDef> conf();
}
