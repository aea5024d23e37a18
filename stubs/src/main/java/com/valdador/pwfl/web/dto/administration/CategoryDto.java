/* Stand-in for the workflow platform (see README): a category of system parameters as the screens get it (JSON);
 * categories sort by name, parameters by key. */
package com.valdador.pwfl.web.dto.administration;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import java.util.ArrayList;
import java.util.List;

public class CategoryDto implements Comparable<CategoryDto> {

    private final String name;
    private final List<SystemParameterDto> systemParameters = new ArrayList<SystemParameterDto>();

    private CategoryDto(String name) {
        this.name = name;
    }

    public static CategoryDto create(Category category) {
        CategoryDto dto = new CategoryDto(category.getName());
        for (SystemParameter parameter : category.getSystemParameters()) {
            dto.systemParameters.add(new SystemParameterDto(parameter.getKey(), parameter.getValueString(), false));
        }
        return dto;
    }

    public String getName() {
        return name;
    }

    public List<SystemParameterDto> getSystemParameters() {
        return systemParameters;
    }

    @Override
    public int compareTo(CategoryDto other) {
        return name.compareTo(other.name);
    }

    /** A system parameter: key, value, and whether the screens hide it. */
    public static class SystemParameterDto implements Comparable<SystemParameterDto> {

        private final String key;
        private final String value;
        private final boolean hidden;

        public SystemParameterDto(String key, String value, boolean hidden) {
            this.key = key;
            this.value = value;
            this.hidden = hidden;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public boolean isHidden() {
            return hidden;
        }

        @Override
        public int compareTo(SystemParameterDto other) {
            return key.compareTo(other.key);
        }
    }
}
