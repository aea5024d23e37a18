/* Stand-in for the workflow platform (see README): an activity assigned to a user, as the work list shows it. */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ActivityAssignment {

    private String activityId;
    private String processId;
    private String redirect;
}
