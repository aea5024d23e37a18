/* Stand-in for the workflow platform (see README): a user row of the users administration (login, the group or destination it is listed for, active). */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo {

    private String m_sUserName;
    private String m_sFirstName;
    private String m_sLastName;
    private String m_sSpecialValue;
    private Boolean active;
}
