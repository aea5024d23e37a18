/* Stand-in for the workflow platform (see README): a mail notification definition row. */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NotificationInfo {

    private String m_sNotificationDefId;
}
