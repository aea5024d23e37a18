/* Stand-in for the workflow platform (see README): a condition right on a document class: who
 * (user or group) sees the documents whose index (type "index:<id>") meets the value (pm_docclassconditions). */
package com.talrarex.database;

public class DocClassConditionProtectionTable {

    private final String docClassId;
    private final String resourceId;
    private final String isGroup;
    private final String type;
    private final String value;

    public DocClassConditionProtectionTable(String docClassId, String resourceId, String isGroup, String type, String value) {
        this.docClassId = docClassId;
        this.resourceId = resourceId;
        this.isGroup = isGroup;
        this.type = type;
        this.value = value;
    }

    public String getDocClassId() {
        return docClassId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getIsGroup() {
        return isGroup;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
