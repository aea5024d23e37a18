/* Stand-in for the workflow platform (see README): the platform's plugin configuration action; the project names
 * its class (for its .do link) and lists its rights rows. */
package com.talrarex.struts.action.plugins;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.struts.action.Action;

public class PluginConfigurationAction extends Action {

    /** A right of a user or group (the resource) on a plugin. */
    @Getter
    @AllArgsConstructor
    public static class PluginRight {

        private final String pluginId;
        private final String resource;
        private final boolean group;
    }
}
