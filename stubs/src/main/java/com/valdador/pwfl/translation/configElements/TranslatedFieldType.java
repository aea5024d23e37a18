/* Stand-in for the workflow platform (see README): the translated fields of a configuration element. */
package com.valdador.pwfl.translation.configElements;

public enum TranslatedFieldType {
    NAME, DESCRIPTION
}
