/*
 * Applies an administrator's edit of a user from UserDataForm, then forwards to UsersAdminAction
 * with a message describing the result. When a positionId is given, it only assigns that position
 * and shows the user's positions. Otherwise it validates the email, updates name, email and
 * number, and may clear or set the password and queue a login rename. Password changes require the
 * logged-in user to hold System.Admin and to revalidate with the credentials kept in the session.
 * Any exception replaces the message with a generic error before the delegate runs.
 */
package com.talrarex.struts.action;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.UserDataForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.PositionInfo;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.ScheduledTaskService;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.ServletUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.springframework.context.i18n.LocaleContextHolder;

public class ChangeUserAction extends Action {
    // ******************************** Constants ********************************
    public static final Logger log = Logger.getLogger(ChangeUserAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        log.trace("******************** ChangeUserAction ********************");

        UsersAdminAction userAdminAction = new UsersAdminAction();
        try {
            // getSession(false) does not create a session. Its username and password attributes
            // are read only on the password and rename paths.
            HttpSession session = request.getSession(false);
            UserDataForm userData = (UserDataForm) form;
            // Boolean.valueOf is true only for the text true in any case. Anything else, including
            // a missing parameter, is false.
            boolean clearPassword = Boolean.valueOf(request.getParameter("removePassword"));

            UserService us = ServiceFactory.getUserService();

            String username = userData.getUserName();
            username = Tools.decodeJavaUTF8String(username);
            User user = us.getUser(username, new String[0]);

            String newPositionId = request.getParameter("positionId");
            // A null result means no position change was requested.
            Long pId = ServletUtils.readLong(newPositionId);

            String sMessageType = "success";
            String message = MessageHelper.getMessage("Dane_uzytkownika") + " " + username + " "
                    + MessageHelper.getMessage("zostana_zmienione") + ".";
            // The position branch returns its own forward and skips every other edit, so the rest
            // of the form is ignored.
            if (pId != null) {
                StructureService ps = ServiceFactory.getStructureService();
                PositionFinder pf = FinderFactory.getPositionFinder();
                ps.addPositionToUser(username, pId);
                I18NCustom customi18n = new I18NCustom(LocaleContextHolder.getLocale());

                List<Position> positions = pf.findByUserName(username, new String[] { "higherPosition",
                        "organizationalUnit", "roles" });
                List<PositionInfo> positionInfoAList = PositionInfo.convertFromPositions(positions, customi18n);
                request.setAttribute("positionInfo", positionInfoAList);
                return mapping.findForward("showNewUserPositions");
            }
            // Walidacja adresu email
            else if ("".equals(userData.getUserEmail())
                    || (!"".equals(userData.getUserEmail()) && Tools.isValidEmailAddres(userData.getUserEmail()))) {
                // Reached when the email is empty or passes Tools.isValidEmailAddres. An empty
                // email is stored as empty.
                String userNumber = userData.getUserNumber();
                // A blank number keeps the stored one, while first name, last name and email are
                // always overwritten.
                if (StringUtils.isNotBlank(userNumber)) {
                    user.setNumber(userNumber);
                }

                log.debug("username:" + username);
                user.setFirstName(userData.getUserFirstName());
                user.setLastName(userData.getUserLastName());
                user.setEmail(userData.getUserEmail());
                // The profile is saved before any password or rename step, so a later failure in
                // those steps leaves these changes in place.
                us.updateUser(user);

                // Zmiana hasla uzytkownika
                UserGroupAdministration uga = Shark.getInstance().getAdminInterface()
                        .getUserGroupAdministration();

                boolean bDomainUser = false;
                // A username containing a slash splits into more than one part, for example a/b
                // gives two, and counts as a domain user.
                String usernameSplitted[] = username.split("/");
                if (usernameSplitted.length > 1)
                    bDomainUser = true;

                String userNewPassword = userData.getUserPassword();
                String userNewPasswordConfirm = userData.getUserConfPassword();

                // Clearing sets the password to the empty string. It needs checkRight to return 0
                // for System.Admin and the session credentials to validate. The step below may
                // then set a new password in the same request.
                if (clearPassword) {
                    String loggedUserName = (String) session.getAttribute("username");
                    if (Authorization.checkRight("System.Admin", loggedUserName, false, false) == 0
                            && Shark.getInstance().validateUser(loggedUserName,
                                    (String) session.getAttribute("password"))) {
                        uga.setPassword(username, "");
                    } else {
                        message = MessageHelper.getMessage("Nie_posiadasz_uprawnien_do_zmiany_hasla");
                        sMessageType = "error";
                    }
                }

                // A non-blank value in either field starts the change. If only one is filled, the
                // comparison below produces the mismatch message.
                if ((userNewPassword != null && userNewPassword.trim().compareTo("") != 0)
                        || (userNewPasswordConfirm != null && userNewPasswordConfirm.trim().compareTo("") != 0)) {
                    String loggedUserName = (String) session.getAttribute("username");
                    // checkRight returning 0 is treated as holding the right.
                    Integer right = Authorization.checkRight("System.Admin", loggedUserName, false, false);
                    // sprawdzenie czy uzytkownik ma uprawnienia do zmiany hasla
                    if (right == 0) {
                        // sprawdzenie czy uzytkownik nie jest domenowy
                        if (!bDomainUser) {
                            // sprawdzanie czy nowe haslo i jego powtorzenie sa
                            // zgodne
                            if (userNewPassword.compareTo(userNewPasswordConfirm) == 0) {
                                try {
                                    String loggedUserPassword = (String) session.getAttribute("password");
                                    // The logged-in administrator is revalidated with the password
                                    // stored in the session before another user's password is
                                    // changed.
                                    boolean validateSuccess = Shark.getInstance().validateUser(loggedUserName,
                                            loggedUserPassword);

                                    if (validateSuccess) {
                                        log.info("Autoryzacja użytkownika: " + loggedUserName + " powiodła się.");

                                        uga.setPassword(username, userNewPassword);
                                        message = MessageHelper.getMessage("Dane_i_haslo_uzytkownika") + ": "
                                                + username + " " + MessageHelper.getMessage("zostaly_zmienione");
                                        sMessageType = "success";
                                        log.info("" + MessageHelper.getMessage("Dane_i_haslo_uzytkownika") + ": "
                                                + username + " "
                                                + MessageHelper.getMessage("zostaly_zmienione_przez_uzytkownika")
                                                + ": " + loggedUserName);
                                    } else {
                                        log.warn("Autoryzacja użytkownika: " + loggedUserName
                                                + " nie powiodła się.");
                                        // Thrown so that the catch below sets the same failure
                                        // message as an engine error.
                                        throw new Exception(MessageHelper.getMessage("Brak_autoryzacji_uzytkownika"));
                                    }
                                }

                                catch (Exception ex) {
                                    log.error(ex.getMessage(), ex);
                                    message = MessageHelper.getMessage("Nie_udalo_sie_zmienic_hasla_uzytkownika");
                                    sMessageType = "error";
                                }
                            } else {
                                message = MessageHelper
                                        .getMessage("Nowe_haslo_i_potwierdzenie_hasla_musza_byc_takie_same");
                                sMessageType = "error";
                            }
                        } else {
                            message = MessageHelper
                                    .getMessage("Z_tego_poziomu_nie_mozna_zmienic_hasla_uzytkownika_domenowego");
                            sMessageType = "error";
                        }
                    } else {
                        message = MessageHelper.getMessage("Nie_posiadasz_uprawnien_do_zmiany_hasla");
                        sMessageType = "error";
                    }
                }

                // zmiana nazwy uzytkownika
                String userNewName = userData.getUserNewName();
                String userConfNewName = userData.getUserConfNewName();

                // A non-empty value in either name field starts a rename. The rename is not
                // applied here but when the queued task runs.
                if (!Tools.isNullOrEmpty(userNewName) || !Tools.isNullOrEmpty(userConfNewName)) {
                    if (userNewName.compareTo(userConfNewName) == 0) {
                        // The first run is today at hour 23. Minutes and seconds are kept from the
                        // current time.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        ScheduledTaskCategory category = ScheduledTaskCategoryDAO.getByName("System");
                        // 31104000000 ms is 12 * 30 * 86,400,000, that is 360 days.
                        ScheduledTasksTable task = new ScheduledTasksTable(
                                MessageHelper.getMessage("Zmiana_loginu_uzytkownika"),
                                MessageHelper.getMessage("Zaplanowana_zmiana_nazwy_uzytkownika"),
                                true, "com.talrarex.util.UsersManagement", "ChangeUserLogin",
                                calendar.getTime(), null, null, 31104000000L); // Milisekundy
                                                                                      // w
                                                                                      // miesiacu
                                                                                      // *
                                                                                      // 12
                        task.setCategory(category);
                        List<ScheduledTasksParametersTable> params = new ArrayList<>();
                        // The third argument carries the values and the last one sets their order:
                        // 0 is the current login, 1 the new login, 2 the session user who
                        // requested the change. All three are typed as String.
                        params.add(new ScheduledTasksParametersTable(task, String.class.getName(), username, 0));
                        params.add(new ScheduledTasksParametersTable(task, String.class.getName(), userNewName, 1));
                        params.add(new ScheduledTasksParametersTable(task, String.class.getName(),
                                session.getAttribute("username").toString(), 2));
                        task.setScheduled_tasks_parameters(params);
                        ScheduledTaskService.addScheduledTask(task);
                    } else {
                        message = MessageHelper
                                .getMessage("Nowa_nazwa_uzytkownika_i_jej_potwierdzenie_musza_byc_takie_same");
                        sMessageType = "error";
                    }
                }
            } else {
                message = MessageHelper.getMessage("Nieprawidlowy_adres_email") + ".";
                sMessageType = "error";
            }

            // The message type starts as success and is switched to error by any failed step, so
            // audit success is recorded only when none failed.
            if (sMessageType.equalsIgnoreCase("success")) {
                request.setAttribute("auditSuccess", true);
            }

            userAdminAction.setSMessageType(sMessageType);
            userAdminAction.setSMessage(message);
            userAdminAction.setBExternal(true);

            log.debug(userAdminAction.getSMessage());
        } catch (Exception e) {
            // Any exception, including a failed lookup or update, ends here with a generic error.
            // Edits already saved stay saved.
            log.error(e.getMessage(), e);
            userAdminAction.setSMessage(MessageHelper
                    .getMessage("Wystapil_blad_podczas_modyfikacji_danych_uzytkownika"));
            userAdminAction.setSMessageType("error");
            userAdminAction.setBExternal(true);

            log.debug(userAdminAction.getSMessage());
        }

        // Runs after both the normal and the error path. Only the position branch returns before
        // it.
        return userAdminAction.execute(mapping, form, request, response);
    }
}
