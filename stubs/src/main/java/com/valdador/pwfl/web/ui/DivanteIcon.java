/* Stand-in for the workflow platform (see README): the icons the components name. */
package com.valdador.pwfl.web.ui;

public enum DivanteIcon implements Icon {
    CHECK_CIRCLE, CPU
}
