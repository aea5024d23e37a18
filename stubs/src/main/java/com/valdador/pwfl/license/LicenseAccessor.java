/* Stand-in for the workflow platform (see README): gives the installed licence (here always the empty one). */
package com.valdador.pwfl.license;

public class LicenseAccessor {

    private static final LicenseData NONE = new LicenseData();

    public static LicenseData getInstance() {
        return NONE;
    }
}
