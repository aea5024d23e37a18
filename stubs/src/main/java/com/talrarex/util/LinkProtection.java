/* Stand-in for the workflow platform (see README): an archive-link right row of a user or group. */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LinkProtection {

    private String userName;
    private String isGroupVar;
    private String linkId;
}
