/* Stand-in for the workflow platform (see README): a field of a highlighting condition: its kind, id, shown
 * name and the value chosen. */
package com.valdador.pwfl.web.support.distinction;

public class Field {

    private String type;
    private String id;
    private String name;
    private String value;

    public Field() {
    }

    public Field(String type, String id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
