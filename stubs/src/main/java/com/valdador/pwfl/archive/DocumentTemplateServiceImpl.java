/* Stand-in for the workflow platform (see README): reads the document templates from pm_doctemplates. */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentTemplateServiceImpl implements DocumentTemplateService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public DocumentTemplateTable getByName(String name) {
        return (DocumentTemplateTable) sessionFactory.getCurrentSession().createCriteria(DocumentTemplateTable.class)
                .add(Restrictions.eq("name", name)).setMaxResults(1).uniqueResult();
    }
}
