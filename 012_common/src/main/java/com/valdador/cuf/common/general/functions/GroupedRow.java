/*
 * Holds one group: the hash of its key and the column lists of each member row.
 */
package com.valdador.cuf.common.general.functions;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
class GroupedRow {

    private int hash;
    private List<List<Column>> listOfColumns;
}
