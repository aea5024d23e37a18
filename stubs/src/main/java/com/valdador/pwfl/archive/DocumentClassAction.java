/* Stand-in for the workflow platform (see README): an action run on a document of a class when an archive event happens (pm_docclassactions); value names a DocumentClassActionHandler class. */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pm_docclassactions")
public class DocumentClassAction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "docclassid")
    private DocumentClass documentClass;

    @Enumerated(EnumType.STRING)
    @Column(name = "eventtype")
    private DocumentEventTypes eventType;

    private String value;

    /** What the platform's own document handlers do for the action (none for a handler class in value). */
    @Enumerated(EnumType.STRING)
    @Column(name = "handlertype")
    private com.talrarex.util.documents.handlers.DocumentHandlerTypes handlerType;

    /** The handler's second setting (e.g. a mapping of process variables to indexes). */
    private String value2;

    /** The process definition whose events (CHANGE_PROCESS_DATA) the action is bound to. */
    @Column(name = "processdefid")
    private String processDefId;

    public com.talrarex.util.documents.handlers.DocumentHandlerTypes getHandlerType() {
        return handlerType;
    }

    public String getValue2() {
        return value2;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public Long getId() {
        return id;
    }

    public DocumentClass getDocumentClass() {
        return documentClass;
    }

    public void setDocumentClass(DocumentClass documentClass) {
        this.documentClass = documentClass;
    }

    public DocumentEventTypes getEventType() {
        return eventType;
    }

    public void setEventType(DocumentEventTypes eventType) {
        this.eventType = eventType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
