package com.valdador.cuf.common.user;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserRoleChecker {
	
	private RoleService roleService;
	private RoleFinder roleFinder;
	private ProcessService processService;
	
	@Autowired
	public UserRoleChecker(RoleService roleService, RoleFinder roleFinder, ProcessService processService) {
		super();
		this.roleService = roleService;
		this.roleFinder = roleFinder;
		this.processService = processService;
	}

	/**
	 * Checks if user has specific role defined within certain process or package.
	 * 
	 * @param userName - username
	 * @param roleId - role ID
	 * @param processId - process id
	 * @param searchInPackage - defines if checking should be done within only package where process exists
	 * @return true if user has assigned this role on process or package; otherwise - false 
	 */
	public boolean doesUserHaveRole(String userName, String roleId, String processId, Boolean searchInPackage) {
		// Throws if no process has this id, since the result is dereferenced without a check.
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, "processDefinition");
		ProcessDefinition processDef = process.getProcessDefinition();
		String packageId = processDef.getPackageId();
		
		// Unboxed here, so a null searchInPackage throws.
		if (searchInPackage) {
			return hasRoleWithinPackage(userName, packageId, roleId);
		} else {			
			// Process-level lookup needs an exact role definition for this package and process; no
			// match gives false.
			Role role = roleService.getRole(packageId, processDef.getProcessDefinitionId(), roleId);
			if (role != null) {
				return roleService.doesUserHasRole(userName, role.getId());
			}
			
			return false;				
		}
	}

	/**
	 * Matches any role of the user in the package, regardless of which process defines it.
	 */
	private boolean hasRoleWithinPackage(String userName, String packageId, String roleId) {
		List<Role> userRoles = roleFinder.findByUserName(userName);
		for (Role role : userRoles) {
			// Package id must match exactly, while the role id is compared ignoring case.
			if (role.getPackageId().equals(packageId) && role.getRoleId().equalsIgnoreCase(roleId)) {
				return true;
			}
		}
		return false;
	}

}
