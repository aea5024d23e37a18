/* Stand-in for the workflow platform (see README): queries on roles. */
package com.valdador.pwfl.administration.structure;

import java.util.List;

public interface RoleFinder {

    /** @return the roles of the positions the user holds */
    List<Role> findByUserName(String userName);
}
