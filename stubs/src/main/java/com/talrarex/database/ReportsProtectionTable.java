/* Stand-in for the workflow platform (see README): a share of a report. */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ReportsProtectionTable {

    private Long id;
    private Long reportId;
}
