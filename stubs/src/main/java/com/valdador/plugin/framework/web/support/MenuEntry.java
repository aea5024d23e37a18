/* Stand-in for the workflow platform (see README): a menu entry a plugin adds to a section of the platform's menus
 * (a bean); it is shown when its condition holds. */
package com.valdador.plugin.framework.web.support;

import java.util.function.BooleanSupplier;

public class MenuEntry {

    private final String section;
    private final String key;
    private final String label;
    private final String linkPath;
    private final int order;
    private final BooleanSupplier condition;

    public MenuEntry(String section, String key, String label, String linkPath, int order, BooleanSupplier condition) {
        this.section = section;
        this.key = key;
        this.label = label;
        this.linkPath = linkPath;
        this.order = order;
        this.condition = condition;
    }

    public String getSection() {
        return section;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getLinkPath() {
        return linkPath;
    }

    public int getOrder() {
        return order;
    }

    public boolean meetsCondition() {
        return condition == null || condition.getAsBoolean();
    }
}
