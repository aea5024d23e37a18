/* Stand-in for the workflow platform (see README): a field chosen from the variables (columns) of a list view. */
package com.valdador.pwfl.web.support.distinction;

public class ViewListField extends Field {

    private final String viewId;

    public ViewListField(String viewId) {
        super(FieldType.VIEW_LIST.getType(), "viewList", "");
        this.viewId = viewId;
    }

    public String getViewId() {
        return viewId;
    }
}
