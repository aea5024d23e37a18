/* Stand-in for the workflow platform (see README): per-user settings. */
package com.valdador.pwfl.administration.user;

public interface UserSettingsService {

    enum UserSetting {
        LANGUAGE
    }

    String getSetting(String userName, UserSetting setting);

    void setUserSetting(String userName, UserSetting setting, String value);

    /** The user's language setting as a locale; null when the user has none. */
    java.util.Locale getUserLocale(String userName);
}
