/* Stand-in for the workflow platform (see README): a deployed XPDL package row. */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PackageInfo {

    private String id;
}
