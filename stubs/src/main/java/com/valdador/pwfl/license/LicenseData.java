/* Stand-in for the workflow platform (see README): the installed licence. The stand-in can install none, so
 * everything the licence unlocks stays blocked. */
package com.valdador.pwfl.license;

public class LicenseData {

    public boolean isAllBlocked() {
        return true;
    }

    /** How many active users the licence allows: none, as no licence is installed. */
    public int getMaxUsers() {
        return 0;
    }
}
