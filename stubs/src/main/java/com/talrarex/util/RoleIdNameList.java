/* Stand-in for the workflow platform (see README): a role row (id and name). */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RoleIdNameList {

    private Long id;
    private String name;
}
