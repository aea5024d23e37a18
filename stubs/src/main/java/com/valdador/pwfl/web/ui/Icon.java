/* Stand-in for the workflow platform (see README): an icon shown for a component. */
package com.valdador.pwfl.web.ui;

public interface Icon {
}
