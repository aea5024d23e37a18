package com.talrarex.CUF.util.extension.right;

import java.util.Map;

/**
 * Grants rights to modules of the system to users and groups.
 */
public interface RightService
{
    /**
     * @param module the right's path (see getLevelNames)
     */
    void addRight(String resourceId, boolean isGroup, String module);

    /**
     * The modules by their names, each with the path of its right.
     */
    Map<String, String> getLevelNames();
}
