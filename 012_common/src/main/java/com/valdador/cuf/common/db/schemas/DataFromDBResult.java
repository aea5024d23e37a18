/*
 * Holds a counted result of rows plus the set of variable names mapped by data choosers, with
 * Lombok generating the accessors.
 */
package com.valdador.cuf.common.db.schemas;

import com.valdador.pwfl.search.CountedResult;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Map;
import java.util.Set;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class DataFromDBResult extends CountedResult<Map<String, Object>> {

    public DataFromDBResult(CountedResult<Map<String, Object>> data) {
        super.setData(data.getData());
        super.setTotal(data.getTotal());
    }

    /**
     * The constructor does not set this field, so it stays null until its setter is called.
     */
    private Set<String> mappedVariablesByDataChoosers;

}
