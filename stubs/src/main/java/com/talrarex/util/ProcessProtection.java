/* Stand-in for the workflow platform (see README): a process right row of a user or group (global rights are not deleted here). */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProcessProtection {

    private String userName;
    private String isGroupVar;
    private String procTypeId;
    private boolean global;
}
