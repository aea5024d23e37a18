/* Stand-in for the workflow platform (see README): a data chooser of the older kind: the platform
 * calls getDataChooserResult for a page of rows, then getDataChooserResultSize for the total. */
package com.talrarex.util.form.datachooser;

import java.util.List;
import java.util.Map;

public interface DataChooser {

    List<Map<String, String>> getDataChooserResult(int start, int limit, String orderProperty, String order,
            Map<String, String> criteria, Map<String, String> customKeys);

    int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys);
}
