/*
 * Drives the system-configuration action through the platform's HTTP harness and checks the page
 * it forwards to and the tab entries it puts on the request. The first test registers three
 * menu-entry beans straight into the Spring bean factory: a visible one for this section, one
 * whose condition returns false, and one filed under another section. The expected list then shows
 * that only the visible entry of this section is merged among the built-in tabs. The beans are
 * destroyed in a finally block, so later tests see the context without them.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.TabMenuData;
import com.talrarex.web.Platform;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

class SystemConfigActionTest {

    /**
     * Section key the entries are filed under; the expected list shows that an entry registered
     * under any other key, such as other.menu, is not added.
     */
    private static final String SECTION = "system.administration.systemconfig.menu";

    @Test
    @SuppressWarnings("unchecked")
    void showsTheConfigurationTabsWithThePluginsEntriesInOrder() throws Exception {
        Platform.harness();
        // The context is cast down to reach its bean factory, because registerSingleton is only
        // available there.
        DefaultListableBeanFactory beans = (DefaultListableBeanFactory) ((ConfigurableApplicationContext) SpringContext.getInstance()).getBeanFactory();
        // Order 20 puts this entry after externaldb and before scheduledtasks in the expected
        // list, so the assertion checks its position as well as its presence.
        beans.registerSingleton("menu_plugin", new MenuEntry(SECTION, "menu_plugin", "Plugin", "/Plugin.do", 20, () -> true));
        beans.registerSingleton("menu_hidden", new MenuEntry(SECTION, "menu_hidden", "Hidden", "/Hidden.do", 30, () -> false));
        beans.registerSingleton("menu_elsewhere", new MenuEntry("other.menu", "menu_elsewhere", "Elsewhere", "/E.do", 1, null));
        try {
            assertEquals("/pages/administration/systemConfig.jsp", Platform.http("GET", "/SystemConfig.do").getForwardedUrl());
            List<String> keys = new ArrayList<String>();
            for (TabMenuData tab : (List<TabMenuData>) com.valdador.pwfl.tools.Try.lastRequest.getAttribute("tabMenuItems")) {
                keys.add(tab.getKey() + ":" + tab.getLink());
            }
            assertEquals(List.of("ldap:/Domains.do", "externaldb:/ExternalDB.do", "menu_plugin:/Plugin.do", "scheduledtasks:/ScheduledTasks.do",
                    "modules:/PluginsConfiguration.do", "pluginmanager:/PluginManager.do", "usernotifications:/UserNotificationConfiguration.do",
                    "systemparameters:/SystemParametersConfiguration.do", "passwordpolicy:/PasswordPolicy.do",
                    "dataSource:/DataSourceManager.do"), keys);
        } finally {
            // Removing the singletons keeps these extra tabs out of any later test that renders
            // the same menu.
            for (String name : new String[] {"menu_plugin", "menu_hidden", "menu_elsewhere"}) {
                beans.destroySingleton(name);
            }
        }
    }

    @Test
    void withoutASignedInUserTheWelcomePageIsShown() throws Exception {
        // This overload is given an empty map and null instead of the default signed-in request,
        // and the action forwards to the welcome page.
        assertEquals("/pages/welcome.jsp", Platform.harness().http("GET", "/SystemConfig.do", java.util.Map.of(), null).getForwardedUrl());
    }
}
