/* Stand-in for the workflow platform (see README): an archive link row. */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LinkTable {

    private Long id;
}
