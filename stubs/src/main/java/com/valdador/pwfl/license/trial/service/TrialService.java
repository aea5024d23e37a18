/* Stand-in for the workflow platform (see README): reads the trial licence. */
package com.valdador.pwfl.license.trial.service;

import com.valdador.pwfl.license.trial.TrialLicense;

import org.springframework.stereotype.Service;

@Service
public class TrialService {

    public TrialLicense readLicense() {
        return new TrialLicense();
    }
}
