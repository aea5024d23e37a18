/* Stand-in for the workflow platform (see README): an application mapping row. */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationInfo {

    private String applicationId;
    private String pakageId;
}
