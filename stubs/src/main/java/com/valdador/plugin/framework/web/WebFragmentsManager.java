/* Stand-in for the workflow platform (see README): the web fragments plugins add: the menu entries (MenuEntry beans
 * of the root context) of a menu section. */
package com.valdador.plugin.framework.web;

import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class WebFragmentsManager {

    public List<MenuEntry> getMenuEntries(String section) {
        List<MenuEntry> entries = new ArrayList<MenuEntry>();
        for (MenuEntry entry : SpringContext.getInstance().getBeansOfType(MenuEntry.class).values()) {
            if (entry.getSection().equals(section)) {
                entries.add(entry);
            }
        }
        return entries;
    }
}
