/* Stand-in for the workflow platform (see README): a search field saved in a view (pm_advancesearchvariables). */
package com.talrarex.database;

public class AdvanceSearchVariableTable {

    private final String name;
    private final Boolean active;
    private final String value;
    private final String value2;
    private final String sortType;
    private final Integer position;
    private final Boolean uppercase;

    public AdvanceSearchVariableTable(String name, Boolean active, String value, String value2, String sortType, Integer position,
            Boolean uppercase) {
        this.name = name;
        this.active = active;
        this.value = value;
        this.value2 = value2;
        this.sortType = sortType;
        this.position = position;
        this.uppercase = uppercase;
    }

    public String getName() {
        return name;
    }

    public Boolean getActive() {
        return active;
    }

    public String getValue() {
        return value;
    }

    public String getValue2() {
        return value2;
    }

    public String getSortType() {
        return sortType;
    }

    public Integer getPosition() {
        return position;
    }

    public Boolean getUppercase() {
        return uppercase;
    }
}
