/* Stand-in for the workflow platform (see README): system parameters by key, as Shark.conf sets them. */
package com.valdador.pwfl.administration.configuration;

import org.springframework.stereotype.Service;

@Service
public class SystemParameterService {

    /** @return the parameter, or null when it is not set */
    public SystemParameter getParameter(String key) {
        String value = SystemProperties.getString(key);
        return value == null ? null : new SystemParameter(key, value);
    }
}
