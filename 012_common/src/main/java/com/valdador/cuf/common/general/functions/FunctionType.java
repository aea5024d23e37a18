/*
 * Names the aggregate groupBy applies to each column; valueOf matches these names.
 */
package com.valdador.cuf.common.general.functions;

enum FunctionType {
    CONCAT, SUM, MIN, MAX, AVG, COUNT, GROUPINGVAL

}
