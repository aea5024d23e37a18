/* Stand-in for the workflow platform (see README): a process or package role, mapped on pm_roles (held by positions through pm_position_role). */
package com.valdador.pwfl.administration.structure;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_roles")
public class Role {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "packageid", nullable = false)
    private String packageId;

    /** Null for a package role. */
    @Column(name = "processdefid")
    private String processDefId;

    @Column(name = "roleid", nullable = false)
    private String roleId;

    @Column(name = "rolename")
    private String roleName;

    protected Role() {
    }

    public Long getId() {
        return id;
    }

    public String getPackageId() {
        return packageId;
    }

    /** Null for a package role. */
    public String getProcessDefId() {
        return processDefId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }
}
