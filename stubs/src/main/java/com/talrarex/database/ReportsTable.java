/* Stand-in for the workflow platform (see README): a saved report row; Jasper reports can also be had as pdf and xls. */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ReportsTable {

    public static final String REPORT_TYPE_JASPER = "jasper";

    private Long id;
    private String reportType;
}
