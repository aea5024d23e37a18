/* Stand-in for the workflow platform (see README): system parameters in the shape the pages use:
 * the supported languages (SupportedLanguages, ";"-separated) and the system's address for links (HttpLink). */
package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SystemPropertiesHelper {

    public List<String> getSupportedLanguagesParameter() {
        List<String> languages = new ArrayList<String>();
        for (String language : SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES).split(";")) {
            if (!language.trim().isEmpty()) {
                languages.add(language.trim());
            }
        }
        return languages;
    }

    public String prepareHttpLinkParameter() {
        return SystemProperties.getString(DefinedSystemParameter.HTTP_LINK);
    }
}
