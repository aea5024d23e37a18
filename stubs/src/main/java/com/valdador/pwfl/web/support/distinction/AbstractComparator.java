/* Stand-in for the workflow platform (see README): a comparator of the value highlighting of lists: its name,
 * the fields a condition is defined with, the test of a row's variables and the condition as text. */
package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult;

import java.util.List;

public abstract class AbstractComparator {

    public abstract String getName();

    public abstract boolean compare(List<AdvanceSearchResult.AdvanceVariable> values, List<Field> fields);

    public abstract String getConditionToDisplay(List<Field> fields);

    public abstract List<Field> getFieldsDefinition(String viewId);
}
