/* Stand-in for the workflow platform (see README): names of processes in the user's language. */
package com.valdador.pwfl.language;

public class LanguageUtils {

    /** The stand-in keeps no translations of process names. */
    public static String getProcessName(String name, String processDefId) {
        return name;
    }
}
