/* Stand-in for the workflow platform (see README): the icons the components name. */
package com.valdador.pwfl.web.ui;

public enum SilkIconPack implements Icon {
    APPLICATION, APPLICATION_EDIT, APPLICATION_FORM, APPLICATION_FORM_EDIT, APPLICATION_GO, BOOK_ADD, BRIEFCASE, CAR,
    CONNECT, DATABASE, EYE, INFORMATION, MONEY, PACKAGE, PAGE_COPY, SCRIPT, TABLE, TABLE_EDIT, TAG_BLUE_ADD, TICK, USER,
    USER_COMMENT, USER_FEMALE, USER_GO, USER_SUIT, WAND
}
