/* Stand-in for the workflow platform (see README): how the SMTP server is signed in to. */
package com.valdador.pwfl.administration.email.configuration;

public enum EmailAuthenticationMethod {
    PASSWORD, NONE
}
