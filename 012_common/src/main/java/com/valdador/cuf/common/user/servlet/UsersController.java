/*
 * Exposes user lookups under /user as GET endpoints. Each one passes its request parameters to
 * UserDataService or SubstitutedDataGetter and returns the result as the response body. Most
 * answers are JSON, but usernames-to-fullnames returns plain text. user-data is the only endpoint
 * that makes several service calls, building a map from each requested data type to its value.
 */
package com.valdador.cuf.common.user.servlet;

import com.valdador.cuf.common.user.UserDataService;
import com.valdador.cuf.common.user.substitutes.SubstitutedDataGetter;
import com.valdador.cuf.common.user.substitutes.model.SubstitutedUsersData;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/user")
public class UsersController {

	private static final Logger log = LoggerFactory.getLogger(UsersController.class);
	
	/**
	 * Serves the full-name, existence and role endpoints; getData uses the userDataService field
	 * of the same type instead.
	 */
	@Autowired
	private UserDataService userService;
	
	@Autowired
	private SubstitutedDataGetter getter;
	
	@Autowired
	private UserDataService userDataService;
	
	/**
	 * Same lookup as /substitute/getData, offered here under the /user path.
	 */
	@RequestMapping(value = "get-substitute", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public SubstitutedUsersData getUserData(@RequestParam String userName) {
		return getter.getData(userName);
	}
	
	@RequestMapping(value = "usernames-to-fullnames", method = RequestMethod.GET, produces = "text/plain; charset=utf-8")
	@ResponseBody
	public String getFullnames(@RequestParam String sourceValue) throws Exception {
		return userService.getFullNames(sourceValue);
	}
	
	@RequestMapping(value = "user-exists", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public Boolean getUser(@RequestParam String userName, @RequestParam Boolean onlyActive) throws Exception {
		return userService.userExists(userName, onlyActive);
	}
	
	/**
	 * The service takes processId before searchInPackage, the reverse of the request parameter
	 * order.
	 */
	@RequestMapping(value = "has-role", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ResponseBody
	public Boolean hasRole(@RequestParam String userName
			, @RequestParam String roleId, @RequestParam Boolean searchInPackage, @RequestParam String processId) {
		
		return userService.doesUserHaveRole(userName, roleId, processId, searchInPackage);
	}
	
	/**
	 * Sent as dataTypes[]=a&dataTypes[]=b, and the bracketed name is the parameter name matched
	 * here. Each type becomes a key holding the string form of its value, so repeating a type
	 * overwrites its entry, and the HashMap gives no fixed key order. All the lookups run in one
	 * transaction.
	 */
	@Transactional
	@RequestMapping(value = "user-data", method = RequestMethod.GET, produces="application/json;charset=UTF-8")
	@ResponseBody
	public Map<String, Object> getData(@RequestParam String username,@RequestParam(value = "dataTypes[]", required=true)String[] dataTypes) throws Exception{
		Map<String,Object> userData = new HashMap<String, Object>();
		try{
			for(int i=0;i<dataTypes.length;i++){
				Object paramValue = userDataService.getUserData(username, dataTypes[i], false).toString();
				userData.put(dataTypes[i], paramValue);
			}
		}catch(IllegalArgumentException e){
			log.error(e.getMessage());
			throw e;
		}
		
		return userData;
	}
}
