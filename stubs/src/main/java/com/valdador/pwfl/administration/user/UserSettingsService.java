/* Stand-in for the workflow platform (see README): per-user settings. */
package com.valdador.pwfl.administration.user;

public interface UserSettingsService {

    enum UserSetting {
        LANGUAGE
    }

    String getSetting(String userName, UserSetting setting);

    void setUserSetting(String userName, UserSetting setting, String value);
}
