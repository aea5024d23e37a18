/* Stand-in for the workflow platform (see README): thrown when the licence's session limit is used up. */
package com.valdador.pwfl.license.exceptions;

import com.valdador.pwfl.i18n.MessageHelper;

public class NextSessionNotAllowedException extends RuntimeException {

    public String getMessageTranslated() {
        return MessageHelper.getMessage("Limit_sesji_wykorzystany");
    }
}
