/*
 * Workflow tool that sets o_result to "TAK" when the user named in i_username holds a role whose
 * name equals i_role, ignoring case, and to "NIE" otherwise. The roles come from the platform
 * RoleFinder, looked up by user name.
 */
package com.talrarex.util.extension.P0010;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class CheckUserRole
{
	public static Logger log = Logger.getLogger(CheckUserRole.class);

	public static void execute(
			AppParameter i_username,
			AppParameter i_role,
			AppParameter o_result) throws Exception
	{
		log.info("CheckUserRole ivnoked");
		try
		{
			String sUsername = (String) i_username.the_value;
			String sUserRole = (String) i_role.the_value;
			String sResult = "NIE";

			log.info("sUsername:" + sUsername + " sUserRole:" + sUserRole);

			/*
			 * Sprawdz czy uzytkownik ma rolę.
			 */
			RoleFinder roleFinder = FinderFactory.getRoleFinder();
			List<Role> userRoles = roleFinder.findByUserName(sUsername);
			for (Role foundedUserRole : userRoles)
			{
				log.debug("Role:" + foundedUserRole.getRoleName());
				// The loop stops at the first match. A user with no roles leaves the result at
				// "NIE".
				if (foundedUserRole.getRoleName().compareToIgnoreCase(sUserRole) == 0)
				{// uzytkownik ma szukaną role
					sResult = "TAK";
					break;
				}
			}

			log.info("sUsername:" + sUsername + " sUserRole:" + sUserRole + " sResult:" + sResult);
			o_result.the_value = sResult;
		} 
		catch (Exception e)
		{
			log.error("CheckUserRole Finished with error, Exception:" + e.getLocalizedMessage(), e);
			// Any failure is logged and rethrown wrapped, and o_result is not set in that case.
			throw new Exception("CheckUserRole Finished with error:" + e.getMessage(), e);
		}
	}

}
