/* Stand-in for the workflow platform (see README): the archive's storage devices and directories; a new
 * directory is made on disk as well. */
package com.valdador.pwfl.archive;

import java.io.File;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ArchiveStorageService {

    @Autowired
    private SessionFactory sessionFactory;

    /** @return the directory (with the associations named in fetch loaded), or null */
    public Directory getDirectory(Long id, String[] fetch) {
        Directory directory = (Directory) sessionFactory.getCurrentSession().get(Directory.class, id);
        if (directory != null) {
            Hibernate.initialize(directory.getDevice());
            for (Directory root = directory.getRootDir(); root != null; root = root.getRootDir()) {
                Hibernate.initialize(root);
                Hibernate.initialize(root.getDevice());
            }
        }
        return directory;
    }

    /** @return the device, or null */
    public Device getDeviceById(Long id, String[] fetch) {
        return (Device) sessionFactory.getCurrentSession().get(Device.class, id);
    }

    /** Stores the directory (and its device's new free space) and makes its folder. */
    public void createDirectory(Directory directory) {
        directory.setDevice((Device) sessionFactory.getCurrentSession().merge(directory.getDevice()));
        sessionFactory.getCurrentSession().save(directory);
        new File(getDirectoryPath(directory)).mkdirs();
    }

    @SuppressWarnings("unchecked")
    public List<Directory> findDirectoriesByCriteria(DetachedCriteria criteria) {
        return criteria.getExecutableCriteria(sessionFactory.getCurrentSession()).list();
    }

    /** The directory's folder: under its root directory's, or under its device's. */
    public String getDirectoryPath(Directory directory) {
        if (directory.getRootDir() != null) {
            return getDirectoryPath(directory.getRootDir()) + File.separator + directory.getDirectoryName();
        }
        return directory.getDevice().getDevicePath() + directory.getDirectoryName();
    }
}
