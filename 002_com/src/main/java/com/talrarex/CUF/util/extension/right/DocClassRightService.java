package com.talrarex.CUF.util.extension.right;

/**
 * Grants users and groups rights to document classes, also on condition of an index value.
 */
public interface DocClassRightService
{
    void addRight(String resourceId, boolean isGroup, Long documentClassId, String level);

    void addRight(String resourceId, boolean isGroup, String documentClassName, String level, boolean adding, boolean printing);

    void addConditionRight(String resourceId, boolean isGroup, String documentClassName, String type, String indexName,
            String operator, String value);

    void importDocumentClassRights(String path) throws Exception;

    void importDocumentClassConditionRightsFromExcel(String path) throws Exception;
}
