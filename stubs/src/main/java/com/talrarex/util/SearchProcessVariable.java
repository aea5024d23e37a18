/* Stand-in for the workflow platform (see README): a row of a process search result. */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SearchProcessVariable {

    private String fileId;
    private String processKey;
    private String activityKey;
    private boolean bCanUserExecute;
    private String processName;
    private String processDescription;
    private String processInitiator;
    private String processStartTime;
    private String processFinishTime;
}
