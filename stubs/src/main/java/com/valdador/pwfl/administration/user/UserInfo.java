/* Stand-in for the workflow platform (see README): a user as the session sees it. */
package com.valdador.pwfl.administration.user;

public class UserInfo {

    private final String userName;
    private final String firstName;
    private final String lastName;

    public UserInfo(String userName, String firstName, String lastName) {
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
