/* Stand-in for the workflow platform (see README): the form of the LDAP user import: the LDAP search filter, the
 * domain (id), and which groups the users are put into. */
package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

@Getter
@Setter
public class ImportUserForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String searchFilter;
    private String domainId;
    private boolean toDefaultGroup;
    private boolean toLDAPGroup;
    private boolean createGroup;
    private String ldapUserGroupName;
}
