/* Stand-in for the workflow platform (see README): what the form designer shows of an older-kind data chooser. */
package com.talrarex.util.form.datachooser;

import java.util.List;

public interface StandardDataChooserDef {

    List<CustomKeys> getCustomKeys(String id, String lang);

    Definition getDef(String id, String lang);

    List<FormCriteria> getFormCriteria(String id, String lang);

    List<String> getIds();

    List<Mappings> getMappings(String id, String lang);
}
