/* Stand-in for the workflow platform (see README): a task of a work list row (activity and process keys). */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class StrutsWfAssignment {

    private String activityKey;
    private String processKey;
}
