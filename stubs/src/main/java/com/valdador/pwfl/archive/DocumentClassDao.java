/* Stand-in for the workflow platform (see README): data access for document classes. */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.util.BaseDao;

import org.springframework.stereotype.Repository;

@Repository
public class DocumentClassDao extends BaseDao<DocumentClass, Long> {
}
