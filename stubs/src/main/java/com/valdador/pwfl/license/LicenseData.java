/* Stand-in for the workflow platform (see README): the installed licence. The stand-in can install none, so
 * everything the licence unlocks stays blocked. */
package com.valdador.pwfl.license;

public class LicenseData {

    public boolean isAllBlocked() {
        return true;
    }

    /** How many active users the licence allows (setting MaxUsers of Shark.conf; unlimited without it). */
    public int getMaxUsers() {
        return Integer.parseInt(org.enhydra.shark.Shark.getInstance().getProperties().getProperty("MaxUsers", String.valueOf(Integer.MAX_VALUE)));
    }
}
