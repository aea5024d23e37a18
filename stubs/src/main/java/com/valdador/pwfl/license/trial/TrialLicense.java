/* Stand-in for the workflow platform (see README): the trial licence; none is installed, so it is never valid. */
package com.valdador.pwfl.license.trial;

public class TrialLicense {

    public boolean isValid() {
        return false;
    }
}
