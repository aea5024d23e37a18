/* Stand-in for the workflow platform (see README): a share of a user calendar. */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CalendarShareTable {

    private Long id;
}
