/*
 * Exposes a GET endpoint at /substitute/getData that looks up substitution data for the userName
 * query parameter through SubstitutedDataGetter and returns it as UTF-8 JSON.
 */
package com.valdador.cuf.common.user.servlet;

import com.valdador.cuf.common.user.substitutes.SubstitutedDataGetter;
import com.valdador.cuf.common.user.substitutes.model.SubstitutedUsersData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/substitute")
public class SubstitutedDataController {

	@Autowired
	private SubstitutedDataGetter getter;
	
	/**
	 * userName is a required request parameter, and the getter's result is returned unchanged.
	 */
	@RequestMapping(value = "getData", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public SubstitutedUsersData getUserData(@RequestParam String userName) {
		return getter.getData(userName);
	}
}
