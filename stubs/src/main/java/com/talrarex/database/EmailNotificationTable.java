/* Stand-in for the workflow platform (see README): a process or task mail notification row. */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class EmailNotificationTable {

    private Long id;
    private String sProcessTypeName;
    private String sTaskName;
}
