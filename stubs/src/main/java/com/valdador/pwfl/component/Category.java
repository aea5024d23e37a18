/* Stand-in for the workflow platform (see README): a category components are grouped by. */
package com.valdador.pwfl.component;

public interface Category {

    String getName();
}
