/* Stand-in for the workflow platform (see README): the platform services, taken from the Spring context. */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.user.UserSettingsService;

public class ServiceFactory {

    public static UserSettingsService getUserSettingsService() {
        return SpringContext.getBean(UserSettingsService.class);
    }
}
