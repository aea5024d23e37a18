/* Stand-in for the workflow platform (see README): a document class as the older data layer maps it (pm_docclasses). */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_docclasses")
public class DocClassTable {

    @Id
    private Long id;
    @Column(name = "docclassname")
    private String docClassName;

    public Long getId() {
        return id;
    }

    public String getDocClassName() {
        return docClassName;
    }
}
