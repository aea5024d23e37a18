/* Stand-in for the workflow platform (see README): roles and their assignment to positions. */
package com.valdador.pwfl.administration.structure;

public interface RoleService {

    /** @return the role, or null */
    Role getRole(Long id);

    /** @return the role with this id in the package and process definition (null processDefId: a package role), or null */
    Role getRole(String packageId, String processDefId, String roleId);

    /** @return whether one of the positions the user holds has the role */
    boolean doesUserHasRole(String userName, Long roleId);

    void addRole(Long positionId, Long roleId);

    void detachRole(Long positionId, Long roleId);

    void detachAllRoles(Long positionId);
}
