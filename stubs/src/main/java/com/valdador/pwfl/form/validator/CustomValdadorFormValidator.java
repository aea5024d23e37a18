/* Stand-in for the workflow platform (see README): a form validator of the older kind:
 * called on acceptance with the activity's form; errors it adds stop the acceptance. */
package com.valdador.pwfl.form.validator;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

public interface CustomValdadorFormValidator {

    void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters);
}
