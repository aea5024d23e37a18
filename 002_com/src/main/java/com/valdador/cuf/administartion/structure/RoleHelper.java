package com.valdador.cuf.administartion.structure;

import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.pwfl.administration.structure.Role;

/**
 * Resolves a role from a colon-separated id; the number of parts decides whether it is a package
 * role or a process role.
 */
public interface RoleHelper {
	
	/**
	 * Pobierz obiekt roli po jego ID
	 * 
	 * @param roleId
	 *            Role id in format packageId:processDefId:roleId for process role
	 *            or packgeId:roleId for package role
	 * @return Role object
	 */
	public Role getRole(String roleId);

	/**
	 * The role of that id, or null when there is none or the id is malformed; the cell the id was
	 * read from is named in the log.
	 */
	public Role getRole(String roleId, CellValue<String> cell);

}
