/* Stand-in for the workflow platform (see README): the administration services over the stand-in engine. */
package org.enhydra.shark.engine;

import org.enhydra.shark.api.client.wfbase.BaseException;

import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class EngineAdminInterface implements AdminInterface {

    @Override
    public ExecutionAdministration getExecutionAdministration() {
        return new EngineExecutionAdministration();
    }

    @Override
    public AdminMisc getAdminMisc() {
        return new EngineAdminMisc();
    }

    @Override
    public ParticipantMappingAdministration getParticipantMappingAdministration() {
        return new EngineParticipantMappings();
    }

    @Override
    public UserGroupAdministration getUserGroupAdministration() {
        return new UserGroupAdministration() {
            @Override
            public void setPassword(String userName, String password) {
                Engine.jdbc().update("UPDATE usertable SET password = ? WHERE userid = ?", password, userName);
            }

            @Override
            public String getUserEMailAddress(String userName) throws BaseException {
                java.util.List<String> emails = Engine.jdbc().queryForList("SELECT email FROM usertable WHERE userid = ?", String.class, userName);
                if (emails.isEmpty()) {
                    throw new BaseException("No user " + userName);
                }
                return emails.get(0);
            }

            @Override
            public boolean doesUserExist(String userName) {
                return !Engine.jdbc().queryForList("SELECT 1 FROM usertable WHERE userid = ?", userName).isEmpty();
            }

            @Override
            public String getUserRealName(String userName) throws BaseException {
                java.util.List<String> names = Engine.jdbc().queryForList(
                        "SELECT trim(concat_ws(' ', firstname, lastname)) FROM usertable WHERE userid = ?", String.class, userName);
                if (names.isEmpty()) {
                    throw new BaseException("No user " + userName);
                }
                return names.get(0);
            }

            @Override
            public boolean doesGroupExist(String groupName) {
                return !Engine.jdbc().queryForList("SELECT 1 FROM grouptable WHERE groupid = ?", groupName).isEmpty();
            }
        };
    }
}
