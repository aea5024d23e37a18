/* Stand-in for the workflow platform (see README): a group row (with the user or group it is listed for). */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GroupInfo {

    private String m_sGroupName;
    private String m_sSpecialValue;
}
