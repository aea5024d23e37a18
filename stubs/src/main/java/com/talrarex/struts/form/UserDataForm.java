/* Stand-in for the workflow platform (see README): the user data form. */
package com.talrarex.struts.form;

public class UserDataForm extends org.apache.struts.action.ActionForm {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String userEmail;
    private String userNumber;
    private String userFirstName;
    private String userLastName;
    private String userPassword;
    private String userConfPassword;
    private String userNewName;
    private String userConfNewName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserConfPassword() {
        return userConfPassword;
    }

    public void setUserConfPassword(String userConfPassword) {
        this.userConfPassword = userConfPassword;
    }

    public String getUserNewName() {
        return userNewName;
    }

    public void setUserNewName(String userNewName) {
        this.userNewName = userNewName;
    }

    public String getUserConfNewName() {
        return userConfNewName;
    }

    public void setUserConfNewName(String userConfNewName) {
        this.userConfNewName = userConfNewName;
    }


}
