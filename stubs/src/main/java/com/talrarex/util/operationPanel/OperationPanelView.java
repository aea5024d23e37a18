/* Stand-in for the workflow platform (see README): an element of an operation panel as the panel page shows
 * it (a document-class element's view name is its class's name). */
package com.talrarex.util.operationPanel;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class OperationPanelView {

    private final Long id;
    private String name;
    private final String elementType;
    private final String params;
    private final Boolean isCounted;
    private final Integer position;
    private String elementViewName;
    private String elementCount;

    public OperationPanelView(OperationPanelParametersTable element) {
        id = element.getId();
        name = element.getName();
        elementType = element.getType();
        params = element.getParams();
        isCounted = Boolean.TRUE.equals(element.getIs_count());
        position = element.getPosition();
        DocClassTable docClass = "docclass".equalsIgnoreCase(elementType) ? DBManagement.getDocClass(params) : null;
        elementViewName = docClass == null ? "" : docClass.getDocClassName();
    }

    /** The elements of the panel (none for an empty id). */
    public static ArrayList<OperationPanelView> GetAllOperationPanelView(HttpServletRequest request, String panelId) {
        ArrayList<OperationPanelView> views = new ArrayList<OperationPanelView>();
        if (panelId != null && panelId.matches("\\d+")) {
            for (OperationPanelParametersTable element : OperationPanelMethods.getOperationPanelElements(Long.valueOf(panelId))) {
                views.add(new OperationPanelView(element));
            }
        }
        return views;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getElementType() {
        return elementType;
    }

    public String getParams() {
        return params;
    }

    public Boolean getIsCounted() {
        return isCounted;
    }

    public Integer getPosition() {
        return position;
    }

    public String getElementViewName() {
        return elementViewName;
    }

    public void setElementViewName(String elementViewName) {
        this.elementViewName = elementViewName;
    }

    public String getElementCount() {
        return elementCount;
    }

    public void setElementCount(String elementCount) {
        this.elementCount = elementCount;
    }
}
