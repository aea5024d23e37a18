/* Stand-in for the workflow platform (see README): one mail: recipients, copies, subject, content, attachments.
 * The content may instead come from a template file whose params keys are replaced by their values. */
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
    private final java.io.File template;
    private final java.util.Map<String, String> params;
    @Setter
    @Builder.Default
    private List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();
}
