/* Stand-in for the workflow platform (see README): the engine's administration entry point. */
package org.enhydra.shark.api.client.wfservice;

public class AdminInterface {

    public UserGroupAdministration getUserGroupAdministration() {
        return new UserGroupAdministration();
    }
}
