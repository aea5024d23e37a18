/* Stand-in for the workflow platform (see README): what sent a mail (for the mail log). */
package com.valdador.pwfl.administration.email;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class EmailInfo {

    private final String scheduledTaskName;
}
