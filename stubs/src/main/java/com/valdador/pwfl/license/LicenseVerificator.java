/* Stand-in for the workflow platform (see README): the licence checks at login. With no licence installed the
 * login check always refuses; no session limit is counted, so the administrator can still sign in. */
package com.valdador.pwfl.license;

import com.valdador.pwfl.i18n.MessageHelper;

public class LicenseVerificator {

    /** @return why the licence refuses the login, or an empty string when it allows it */
    public static String validateOnLogin() {
        return MessageHelper.getMessage("Brak_licencji");
    }

    public static boolean isNextSessionAllowed() {
        return true;
    }
}
