/* Stand-in for the workflow platform (see README): the experimental features the project asks about. */
package com.valdador.pwfl.experimental;

public enum ExperimentalFeature {
    OFFICE_CONVERTER_FIX
}
