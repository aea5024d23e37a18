/* Stand-in for the workflow platform (see README): a search view a user saved (pm_usersearchviews). */
package com.talrarex.database;

public class UserSearchViewTable {

    private final Long id;
    private final String userId;
    private String viewName;
    private String viewDescr;
    private String source;

    public UserSearchViewTable(Long id, String userId, String viewName, String viewDescr, String source) {
        this.id = id;
        this.userId = userId;
        this.viewName = viewName;
        this.viewDescr = viewDescr;
        this.source = source;
    }

    public Long getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getViewDescr() {
        return viewDescr;
    }

    public void setViewDescr(String viewDescr) {
        this.viewDescr = viewDescr;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
