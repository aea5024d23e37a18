/* Stand-in for the workflow platform (see README): runs the criteria it gets on archive files. */
package com.valdador.pwfl.archive;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class FileFinderImpl implements FileFinder {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    @SuppressWarnings("unchecked")
    public List<WfFile> findByCriteria(DetachedCriteria dc) {
        return dc.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
    }

    @Override
    public List<WfFile> getDocumentsFromProcess(String processId, String... joins) {
        return com.valdador.pwfl.util.SpringContext.getBean(ArchiveStorage.class).filesOfProcess(processId, joins);
    }
}
