/*
 * Builds a TableDecoratorWrapper on mock servlet objects and checks the HTML link strings it
 * renders for user rows and for process history rows. The accounting user fixture is created once
 * before all tests and deleted after them. The first test reads the user list through
 * UsersAdminAction and keeps only the fixture users. The second starts a process, reads its
 * history once as admin and once as acc_ala, and compares the task link each row produces.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.struts.action.UsersAdminAction;
import com.talrarex.web.Platform;
import com.talrarex.web.AccountingFixture;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;

import java.util.Arrays;
import java.util.List;

import org.displaytag.model.TableModel;
import org.displaytag.properties.TableProperties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/** The decorator's links, rendered for rows of a table as displaytag does. */
class TableDecoratorWrapperTest {

    @BeforeAll
    static void data() throws Exception {
        AccountingFixture.users();
    }

    @AfterAll
    static void drop() {
        AccountingFixture.deleteUsers();
    }

    /**
     * Each call builds a fresh request and page context; init must run before initRow, which the
     * tests then call once per row with the row object and its index.
     */
    private static TableDecoratorWrapper decorator(List<?> rows) {
        MockHttpServletRequest request = new MockHttpServletRequest(new MockServletContext(), "GET", "/list.do");
        MockPageContext page = new MockPageContext(request.getServletContext(), request);
        TableDecoratorWrapper decorator = new TableDecoratorWrapper();
        decorator.init(page, rows, new TableModel(TableProperties.getInstance(request), "UTF-8", page));
        return decorator;
    }

    @Test
    void linksOfTheUsersTableForActiveAndInactiveUsers() throws Exception {
        List<UserInfo> users = new UsersAdminAction().GetUserListFromDB(new MockHttpServletRequest(), "admin");
        // Keeping only the acc_ users makes the indexes below depend on the fixture alone; index 0
        // is expected to be acc_ala and index 2 acc_ola, so these asserts also rely on the order
        // GetUserListFromDB returns.
        users.removeIf(user -> !user.getM_sUserName().startsWith("acc_"));
        TableDecoratorWrapper decorator = decorator(users);
        decorator.initRow(users.get(0), 0, 0);
        assertEquals("acc_ala", users.get(0).getM_sUserName());
        String active = decorator.getUserLink();
        // The user name is passed through encodeURIComponent inside the generated JavaScript, and
        // an active user gets the deactivate call with false as its second argument.
        assertTrue(active.contains("EditUser.do?userId=\"+encodeURIComponent(\"acc_ala\")"), active);
        assertTrue(active.contains("initDeactivatePanel(encodeURIComponent(\"acc_ala\"), false)"), active);
        decorator.initRow(users.get(2), 2, 2);
        assertEquals("acc_ola", users.get(2).getM_sUserName());
        // The row at index 2 gets the activation panel call in place of the deactivate one.
        assertTrue(decorator.getUserLink().contains("initActivationPanel(encodeURIComponent(\"acc_ola\"))"));
    }

    @Test
    void aTaskOfTheHistoryIsExecutedByItsUserAndOnlyShownToOthers() throws Exception {
        String process = Platform.startProcessOf(AccountingFixture.XPDL, "acc_invoices");
        String activity = Platform.openActivity(process);
        // Each history read gets its own activated user, and the deactivate in finally ensures the
        // next read, and later tests, do not run with this user still active.
        UserContext.activate(UserInfoCache.get().get("admin"));
        HistoryVariable[] mine;
        try {
            mine = HistoryVariable.getProcessHistory(process);
        } finally {
            UserContext.deactivate();
        }
        UserContext.activate(UserInfoCache.get().get("acc_ala"));
        HistoryVariable[] hers;
        try {
            hers = HistoryVariable.getProcessHistory(process);
        } finally {
            UserContext.deactivate();
        }
        TableDecoratorWrapper decorator = decorator(Arrays.asList(mine));
        decorator.initRow(mine[0], 0, 0);
        // For the admin's own history row the link leads to executing the activity.
        assertEquals("<a href=\"ProcesActivity.do?activityId=" + activity + "&processKey=" + process + "\">Wykonaj</a>", decorator.getTaskLink());
        decorator.initRow(hers[0], 0, 0);
        // For acc_ala's row the link shows the details instead, and it carries a key that the
        // ShaKey bean computes from the activity id; the expected string uses the same bean, so
        // the key value itself is not fixed here.
        assertEquals("<a href=\"ShowDetailHistory.do?histActivityId=" + activity + "&ProcessId=" + process + "&key="
                + SpringContext.getBean(ShaKey.class).get(activity) + "\">Szczegoly</a>", decorator.getTaskLink());
    }
}
