/* Stand-in for the workflow platform (see README): one mail: recipients, copies, subject, content, attachments. */
package com.valdador.pwfl.administration.email;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;

@Getter
@Builder
public class EmailMessage {

    @Singular
    private final List<String> recipients;
    private final List<String> copyRecipients;
    private final List<String> hiddenCopyRecipients;
    private final String subject;
    private final String content;
    private final boolean isHtml;
    private final EmailInfo emailInfo;
    @Setter
    @Builder.Default
    private List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();
}
