/* Stand-in for the workflow platform (see README): an organisational-unit row. */
package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class OrgUnitInfo {

    private String m_sOrgUnitId;
}
