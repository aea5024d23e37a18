/* Stand-in for the workflow platform (see README): a process's name in each language (the stand-in keeps the name it was created with). */
package com.talrarex.util.locale;

public class ProcessLocale {

    public static void createProcessLocale(String processId, String processName, String processDefId) {
    }
}
