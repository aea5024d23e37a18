/* Stand-in for the workflow platform (see README): a declared data source (pm_datasources): its id, type and definition. */
package com.valdador.pwfl.datasource.dao;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_datasources")
public class DataSourceDeclaration {

    @Id
    private String id;
    private String type;
    private String definition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
