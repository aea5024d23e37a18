/* Stand-in for the workflow platform (see README): per-user settings kept in pm_usersettings. */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.database.DataSourceFactory;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class UserSettingsServiceImpl implements UserSettingsService {

    private JdbcTemplate jdbc() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    @Override
    public String getSetting(String userName, UserSetting setting) {
        List<String> values = jdbc().queryForList("SELECT value FROM pm_usersettings WHERE userid = ? AND setting = ?",
                String.class, userName, setting.name());
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public void setUserSetting(String userName, UserSetting setting, String value) {
        if (jdbc().update("UPDATE pm_usersettings SET value = ? WHERE userid = ? AND setting = ?", value, userName,
                setting.name()) == 0) {
            jdbc().update("INSERT INTO pm_usersettings (userid, setting, value) VALUES (?, ?, ?)", userName,
                    setting.name(), value);
        }
    }

    @Override
    public java.util.Locale getUserLocale(String userName) {
        String language = getSetting(userName, UserSetting.LANGUAGE);
        return language == null ? null : new java.util.Locale(language);
    }
}
