package com.valdador.cuf.common.general.enums;

/**
 * What to do when a single-value variable gets more than one value: refuse, take the first, or
 * take the value when all are the same.
 */
public enum ManyValuesHandler {
    BLOCK, FIRST, UNIQUE
}
