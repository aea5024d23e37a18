/* Stand-in for the workflow platform (see README): conditional rights on document classes (pm_docclassprotections:
 * user or group, isgroup, document class). */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentProtectionService {

    public List<DocumentProtection> getDocumentProtectionForUser(String userId, Boolean isGroup, Long documentClassId) {
        return new JdbcTemplate(DataSourceFactory.getDataSource()).query(
                "SELECT p.id, p.docclassid, c.docclassname FROM pm_docclassprotections p JOIN pm_docclasses c ON c.id = p.docclassid "
                        + "WHERE p.userid = ? AND p.isgroup = ? AND p.docclassid = ? ORDER BY p.id",
                (rs, i) -> {
                    DocumentClass documentClass = new DocumentClass();
                    documentClass.setId(rs.getLong(2));
                    documentClass.setName(rs.getString(3));
                    return new DocumentProtection(rs.getLong(1), documentClass, userId, isGroup);
                }, userId, Boolean.TRUE.equals(isGroup), documentClassId);
    }
}
