package com.valdador.cuf.common.general.enums;

/**
 * Where a comment goes when several activities are changed: nowhere, once on the last activity,
 * or on every activity.
 */
public enum AddCommentType {
    NONE, SINGULAR, MULTIPLE
}
