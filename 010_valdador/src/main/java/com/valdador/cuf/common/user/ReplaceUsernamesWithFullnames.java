/*
 * Turns user names into full names through a UserFinder in one of two ways. Replace converts the
 * semicolon-separated string given at construction. ReplaceArrays works element by element from
 * source variables into target variables, after setSourceAndTargetVariables has been called. A
 * name the finder does not resolve aborts the conversion with an exception naming that user.
 */
package com.valdador.cuf.common.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.workflow.variable.Variable;

public class ReplaceUsernamesWithFullnames {

    private UserFinder userFinder;
    private String source;
    private Variable[] sourceVars;
    private Variable[] targetVars;

    public void setSourceAndTargetVariables(Variable[] sourceVars, Variable[] targetVars) {
        this.sourceVars = sourceVars;
        this.targetVars = targetVars;
    }

    public ReplaceUsernamesWithFullnames(String sourceValue, UserFinder userFinder) {
        super();
        this.source = sourceValue;
        this.userFinder = userFinder;
    }

    public String replace() throws Exception {
        String target = "";
        // A string without ';' is treated as one name. With ';', each piece is converted and the
        // results are rejoined in the same order; for example, "a;b" becomes the full name of a,
        // then ';', then the full name of b. String.split drops trailing empty pieces, so "a;b;"
        // converts only a and b.
        if (source.contains(";")) {
            String[] usernames = source.split(";");
            String[] fullNames = convertUsernamesToFullnames(usernames);
            target = convertArrayToSemicolonString(fullNames);
        } else {
            target = convertUsernameToFullname(source);
        }
        return target;
    }

    public void replaceArrays() throws Exception {
        // TargetVars must be at least as long as sourceVars, and each source value must be a
        // String. Values are not split on ';' here, so each one is looked up as a single name.
        for (int i = 0; i < sourceVars.length; i++) {
            targetVars[i].setValue(convertUsernameToFullname((String) sourceVars[i].getValue()));
        }
    }

    private String[] convertUsernamesToFullnames(String[] usernames) throws Exception {
        String[] fullNames = new String[usernames.length];
        for (int i = 0; i < usernames.length; i++) {
            fullNames[i] = convertUsernameToFullname(usernames[i]);
        }
        return fullNames;
    }

    private String convertUsernameToFullname(String username) throws Exception {
        String fullName = "";
        User user = userFinder.findByUserName(username);
        if (user == null) {
            throw new Exception("Użytkownik nie istnieje w systemie: " + username);
        }
        fullName = user.getFullName();

        return fullName;
    }

    private String convertArrayToSemicolonString(String[] fullNames) {
        StringBuilder sb = new StringBuilder();

        for (String name : fullNames) {
            sb.append(name).append(";");
        }
        // Removes the separator that the loop appends after the last name.
        return sb.substring(0, sb.length() - 1);
    }

}
