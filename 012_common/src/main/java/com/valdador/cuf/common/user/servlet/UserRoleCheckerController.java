/*
 * Exposes UserRoleChecker over HTTP as a GET at /user/hasRole and writes the boolean result
 * directly as the response body.
 */
package com.valdador.cuf.common.user.servlet;

import com.valdador.cuf.common.user.UserRoleChecker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/user")
public class UserRoleCheckerController {

	@Autowired
	private UserRoleChecker checker;
	
	@RequestMapping(value = "hasRole", method = RequestMethod.GET)
	@ResponseBody
	public Boolean hasRole(
			@RequestParam String userName,
			@RequestParam String roleId,
			@RequestParam Boolean searchInPackage,
			@RequestParam String processId) {
		// The checker takes processId before searchInPackage, which is the reverse of the
		// parameter order here.
		return checker.doesUserHaveRole(userName, roleId, processId, searchInPackage);
	}
	
}
