/* Stand-in for the workflow platform (see README): the system parameters (those the project reads, with their
 * values from Shark.conf) in categories: the part of the key before the first '.', or "general". */
package com.valdador.pwfl.administration.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SystemParameterFinder {

    /** @param type the kind of parameters (the stand-in has only system parameters) */
    public List<Category> getAllCategories(String type) {
        Map<String, Category> categories = new LinkedHashMap<String, Category>();
        for (DefinedSystemParameter parameter : DefinedSystemParameter.values()) {
            String key = parameter.getKey();
            String name = key.contains(".") ? key.substring(0, key.indexOf('.')) : "general";
            categories.computeIfAbsent(name, Category::new).getSystemParameters()
                    .add(new SystemParameter(key, SystemProperties.getString(parameter)));
        }
        return new ArrayList<Category>(categories.values());
    }
}
