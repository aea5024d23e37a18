/* Stand-in for the workflow platform (see README): a document class of the archive (pm_docclasses). */
package com.valdador.pwfl.archive;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

@Entity
@Table(name = "pm_docclasses")
public class DocumentClass {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "docclassname")
    private String name;

    @Column(name = "docclassdescription")
    private String description;

    @com.fasterxml.jackson.annotation.JsonIgnore
    @OneToMany(mappedBy = "documentClass", fetch = FetchType.LAZY)
    @OrderBy("id")
    private Set<DocumentClassIndex> indexes = new LinkedHashSet<DocumentClassIndex>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<DocumentClassIndex> getIndexes() {
        return indexes;
    }

    public void setIndexes(Set<DocumentClassIndex> indexes) {
        this.indexes = indexes;
    }
}
