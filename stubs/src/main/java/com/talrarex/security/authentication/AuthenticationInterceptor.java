/* Stand-in for the workflow platform (see README): the ways a user can sign in. */
package com.talrarex.security.authentication;

public class AuthenticationInterceptor {

    public enum LoginType {
        PLUSWORKFLOW, LDAP
    }
}
