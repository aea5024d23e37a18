/* Stand-in for the workflow platform (see README): names translated to the user's language; the stand-in has no
 * translations of process names, so a name comes back as it is. */
package com.valdador.pwfl.language;

public class LanguageUtils {

    public static String getProcessName(String processName, String processDefId) {
        return processName;
    }
}
