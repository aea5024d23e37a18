/* Stand-in for the workflow platform (see README): a recipient row of a mail notification. */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NotificationRecipientInfo {

    private String m_sNotificationDefId;
    private String m_sNotificationRecipientId;
}
