/* Stand-in for the workflow platform (see README): checks a principal; on success the session holds the user. */
package com.talrarex.security.authentication;

public interface Authenticator {

    boolean authenticate();
}
