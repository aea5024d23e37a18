/*
 * Holds process, activity and variable filter settings, with Lombok generating accessors and a
 * builder.
 */
package com.valdador.cuf.common.general;

import lombok.Builder;
import lombok.Data;

/**
 * Activity filter configuration.
 */
@Data
@Builder
public class ActivitiesFilterCfg {

    private String processDefId;
    private String activityDefId;
    private String[] variablesToFilter;
    private String[] valuesToFilter;
    /**
     * Boxed Boolean, so it stays null unless set.
     */
    private Boolean allowManyProcesses;
}
