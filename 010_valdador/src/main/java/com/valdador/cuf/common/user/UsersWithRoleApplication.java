/*
 * Workflow application that collects the login names of users holding a given process role and
 * stores them, joined by ';', in a variable. Execute first optionally stops when the variable
 * already has a value. It then picks candidate users, either all users or those of one
 * organizational unit, and resolves the role from the package, process definition and role ids. It
 * keeps each user for whom RoleService confirms that role. When nobody qualifies, the noLogin
 * value, which defaults to "administrator", is stored instead.
 */
package com.valdador.cuf.common.user;

import com.valdador.cuf.common.Categories;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.web.ui.SilkIconPack;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Application
public class UsersWithRoleApplication {

    private static Logger log = Logger.getLogger(UsersWithRoleApplication.class);

    /**
     * Both services are field-injected by Spring and have no setters, so an instance created with
     * a plain new has them null.
     */
    @Autowired
    private UserFinder userFinder;
    @Autowired
    private RoleService roleService;

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        // Ou, marked optional, selects the user source in getUsers. NoLogin and
        // executeOnlyWhenEmpty have defaults; the other parameters carry neither a default nor
        // optional().
        builder.id("users-with-role-intersnack")
                .name("application.users-with-role.name")
                .description("application.users-with-role.desc")
                .category(Categories.USER)
                .icon(SilkIconPack.USER)
                .parameter()
                .id("packageId")
                .name("application.users-with-role.package-id.name")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("processDefId")
                .name("application.users-with-role.process-def-id.name")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("roleId")
                .name("application.users-with-role.role-id.name")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("ou")
                .name("application.users-with-role.ou.name")
                .description("application.users-with-role.ou.desc")
                .type(Types.STRING)
                .optional()
                .create()
                .parameter()
                .id("variableToSave")
                .name("application.users-with-role.variableToSave.name")
                .description("application.users-with-role.variableToSave.desc")
                .type(Types.VARIABLE)
                .create()
                .parameter()
                .id("noLogin")
                .name("application.users-with-role.noLogin.name")
                .description("application.users-with-role.noLogin.desc")
                .type(Types.STRING)
                .defaultValue("administrator")
                .create()
                .parameter()
                .id("executeOnlyWhenEmpty")
                .name("application.users-with-role.executeOnlyWhenEmpty.name")
                .description("application.users-with-role.executeOnlyWhenEmpty.desc")
                .type(Types.BOOLEAN)
                .defaultValue(Boolean.FALSE)
                .create();
    }

    /**
     * ExecuteOnlyWhenEmpty is unboxed in the first check, so a null value throws; its declared
     * default is false.
     */
    public void execute(ApplicationContext context,
            @Param String packageId,
            @Param String processDefId,
            @Param String roleId,
            @Param String ou,
            @Param Variable variableToSave,
            @Param String noLogin,
            @Param Boolean executeOnlyWhenEmpty,
            Translator translator) throws Exception {

        log.trace("*** UsersWithRole application ***");
        // Only a null value or a value exactly equal to "" lets the run continue. Any other current
        // value leaves the variable untouched.
        if (executeOnlyWhenEmpty) {
            if (variableToSave.getValue() != null && !variableToSave.getValue().equals("")) {
                log.debug("Zmienna do zapisu nie jest pusta!(wykonywanie tylko gdy jest pusta aktywne)");
                log.debug("Konczenie aplikacji.");
                return;
            }
        }

        List<User> users = getUsers(ou);
        log.debug("Wyszukuję użytkowników o id roli: " + roleId);
        // The role is looked up once, before filtering, so every candidate is checked against the
        // same role id. A null role would fail at role.getId() on the first user.
        Role role = roleService.getRole(packageId, processDefId, roleId);
        String userNames = getUserNames(users, role, noLogin);
        variableToSave.setValue(userNames);
    }

    private String getUserNames(List<User> users, Role role, String noLogin) {
        String result = "";
        for (User user : users) {
            // Each candidate costs one doesUserHasRole call, so an unfiltered user list means one
            // role check per user in the system.
            if (roleService.doesUserHasRole(user.getUserName(), role.getId())) {
                result += ";" + user.getUserName();
            }
        }
        // Every match is prefixed with ';', so substring(1) drops only the leading separator. For
        // example, matches u1 and u2 build ";u1;u2", which becomes "u1;u2".
        return result.equals("") ? noLogin : result.substring(1);
    }

    private List<User> getUsers(String ou) {
        // Both null and "" mean no unit filter, so an unset optional ou falls back to every user.
        if (ou == null || ou.equals("")) {
            return userFinder.getAll();
        } else {
            log.debug("Wyszukuję użytkowników o jednostce organizacyjnej: " + ou);
            return userFinder.findByOU(ou);
        }

    }
}
