/*
 * Resolves a colon-separated role id into a Role by splitting it into a package id, an optional
 * process definition id and a role id, then passing the three values to the injected role service.
 * The cell-aware overload delegates to the plain one and turns a ServiceException into a logged
 * warning and a null result. Spring creates the class and runs each call in a transaction.
 */
package com.valdador.cuf.administartion.structure.internal;

import com.valdador.cuf.administartion.structure.RoleHelper;
import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.util.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RoleHelperImpl implements RoleHelper {

	private static final Logger log = LoggerFactory.getLogger(RoleHelperImpl.class);
	
	@Autowired
	private RoleService roleService;
	
	@Override
	public Role getRole(String roleId) {
		// split drops trailing empty parts, so "pkg:role:" gives two parts and is looked up as a
		// package role, while "pkg::role" gives three parts with an empty process definition id; a
		// null roleId fails here with NullPointerException.
		String[] tab = roleId.split(":");
		if (tab.length != 3 && tab.length != 2) {
			throw new ServiceException("Nieprawidłowy format id roli: " + roleId
					+ ". Format powinien mieć postać: packageId:processDefId:roleId");
		} else {
			// processDefId stays null for a two-part id and is passed to the role service as null.
			String packageId = null;
			String processDefId = null;
			String rId = null;
			if (tab.length == 2) {
				log.debug("Rola pakietowa");
				packageId = tab[0];
				rId = tab[1];
			} else {
				log.debug("Rola procesowa");
				packageId = tab[0];
				processDefId = tab[1];
				rId = tab[2];

			}
			log.debug("PackageId: " + packageId);
			log.debug("ProcessDefId: " + processDefId);
			log.debug("RoleId: " + rId);
			Role role = roleService.getRole(packageId, processDefId, rId);
			return role;
		}

	
	}


	@Override
	public Role getRole(String roleId, CellValue<String> cell) {
		// Only ServiceException is caught, whether from the format check or from the service call;
		// any other exception, such as the NullPointerException for a null id, still reaches the
		// caller.
		try {
			return getRole(roleId);
		} catch (ServiceException e) {
			log.warn("{} (arkusz {}, komórka {})", e.getMessage(), cell.getSheetName(), cell.getAlias());
			return null;
		}
	}
}
