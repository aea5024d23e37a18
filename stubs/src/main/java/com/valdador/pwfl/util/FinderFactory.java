/* Stand-in for the workflow platform (see README): the platform finders, taken from the Spring context. */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;

public class FinderFactory {

    public static UserFinder getUserFinder() {
        return SpringContext.getBean(UserFinder.class);
    }

    public static PositionFinder getPositionFinder() {
        return SpringContext.getBean(PositionFinder.class);
    }

    public static OrganizationalUnitFinder getOrganizationalUnitFinder() {
        return SpringContext.getBean(OrganizationalUnitFinder.class);
    }

    public static RoleFinder getRoleFinder() {
        return SpringContext.getBean(RoleFinder.class);
    }

    public static ProcessFinder getProcessFinder() {
        return SpringContext.getBean(ProcessFinder.class);
    }

    public static ActivityFinder getActivityFinder() {
        return SpringContext.getBean(ActivityFinder.class);
    }

    public static DocumentFinder getDocumentFinder() {
        return SpringContext.getBean(DocumentFinder.class);
    }

    public static DocumentClassIndexFinder getDocumentClassIndexFinder() {
        return SpringContext.getBean(DocumentClassIndexFinder.class);
    }

    public static com.valdador.pwfl.archive.DocumentClassActionFinder getDocumentClassActionFinder() {
        return SpringContext.getBean(com.valdador.pwfl.archive.DocumentClassActionFinder.class);
    }

    public static SQLFinder getSQLFinder() {
        return SpringContext.getBean(SQLFinder.class);
    }

    public static com.valdador.pwfl.archive.FileFinder getFileFinder() {
        return SpringContext.getBean(com.valdador.pwfl.archive.FileFinder.class);
    }
}
