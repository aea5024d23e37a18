package com.valdador.cuf.common.general.enums;

/**
 * Who is the author of a comment: the user the component runs for, or the administrator.
 */
public enum CommentOwner {
    USER, ADMIN
}
