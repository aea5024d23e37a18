/* Stand-in for the workflow platform (see README): a connection of an archive link. */
package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LinkConnectionTable {

    private Long id;
    private Long linkId;
}
