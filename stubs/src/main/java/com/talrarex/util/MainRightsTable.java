/* Stand-in for the workflow platform (see README): a row of the rights overview (module, submodule, element). */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MainRightsTable {

    private String m_sModuleName;
    private String m_sSubModuleName;
    private String m_sElementId;
}
