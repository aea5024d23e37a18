package com.talrarex.CUF.util.DataChoosers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrarex.CUF.util.DataChoosers.defs.ExecuteQueryDataChooserDef;
import com.talrarex.web.Platform;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The older data choosers, run by class name as the forms run them (/CUF.GetDataChooserResults.customServlet). */
class LegacyDataChoosersTest {

    @BeforeAll
    static void data() throws Exception {
        Platform.harness();
        clean();
        Platform.db().execute("CREATE TABLE cuf_dc_items (code VARCHAR(10), name VARCHAR(20), price NUMERIC(8, 2))");
        Platform.db().update("INSERT INTO cuf_dc_items VALUES ('A1', 'Pen', 1.5), ('A1', 'Pen', 1.5), ('A2', 'Pencil', 0.5),"
                + " ('B1', 'Ink', 2), ('B2', 'Paper', 3)");
        Platform.db().update("INSERT INTO pm_querydatachooser (name, query, countquery, parameters) VALUES "
                + "('cuf_q_items', 'select code, name, price from cuf_dc_items where upper(name) like upper(''%'' || ? || ''%'') "
                + "and code <> ? order by code, name', "
                + "'select count(*) from cuf_dc_items where upper(name) like upper(''%'' || ? || ''%'') and code <> ?', "
                + "'DCKEY,A2'), "
                + "('cuf_q_cheap', 'select code, name from cuf_dc_items where price < ?', "
                + "'select count(*) from cuf_dc_items where price < ?', 'max:double'), "
                + "('cuf_q_broken', 'select code from cuf_dc_items where code = ?', 'select count(*) from cuf_dc_items where code = ?', NULL)");
        Platform.db().update("INSERT INTO usertable (userid, firstname, lastname, email, active) VALUES "
                + "('cuf_ula', 'Ula', 'CUFzeta', 'ula@cuf.test', 1), ('cuf_adam', 'Adam', 'CUFalfa', 'adam@cuf.test', 1), "
                + "('cuf_ewa', 'Ewa', 'CUFbeta', NULL, 0) ON CONFLICT (userid) DO NOTHING");
        Platform.db().update("INSERT INTO grouptable (groupid) VALUES ('cuf_team') ON CONFLICT (groupid) DO NOTHING");
        Platform.db().update("INSERT INTO groupuser (groupid, userid) SELECT g.objectid, u.objectid FROM grouptable g, usertable u "
                + "WHERE g.groupid = 'cuf_team' AND u.userid IN ('cuf_ula', 'cuf_ewa') ON CONFLICT DO NOTHING");
    }

    @AfterAll
    static void clean() {
        Platform.db().execute("DROP TABLE IF EXISTS cuf_dc_items");
        Platform.db().update("DELETE FROM pm_querydatachooser WHERE name LIKE 'cuf_%'");
        Platform.db().update("DELETE FROM groupuser WHERE groupid IN (SELECT objectid FROM grouptable WHERE groupid = 'cuf_team')");
        Platform.db().update("DELETE FROM grouptable WHERE groupid = 'cuf_team'");
        Platform.db().update("DELETE FROM usertable WHERE userid IN ('cuf_ula', 'cuf_adam', 'cuf_ewa')");
    }

    private static JsonNode run(String className, String criteria, String customKeys, String... paging) throws Exception {
        List<String> parameters = new ArrayList<String>(List.of("className=com.talrarex.CUF.util.DataChoosers." + className,
                "criteria=" + criteria.replace('\'', '"'), "customKeys=" + customKeys.replace('\'', '"')));
        parameters.addAll(List.of(paging));
        return Platform.reply(Platform.http("GET", "/CUF.GetDataChooserResults.customServlet", parameters.toArray(new String[0])));
    }

    private static List<String> column(JsonNode reply, String key) {
        List<String> values = new ArrayList<String>();
        for (JsonNode row : reply.has("results") ? reply.get("results") : com.fasterxml.jackson.databind.node.NullNode.getInstance()) {
            values.add(row.get(key).asText());
        }
        return values;
    }

    @Test
    void executeQueryRunsTheStoredQueriesWithTheSearchTextAndPage() throws Exception {
        JsonNode reply = run("ExecuteQueryDataChooser", "{'GetDataChooserContentServlet_parameter_query':'pen'}",
                "{'NameForQuery':'cuf_q_items'}", "start=0", "limit=10");
        assertEquals(List.of("A1", "A1"), column(reply, "code"));
        assertEquals(List.of("1.50", "1.50"), column(reply, "price"));
        assertEquals(2, reply.get("total").asInt());

        JsonNode page = run("ExecuteQueryDataChooser", "{'GetDataChooserContentServlet_parameter_query':''}",
                "{'NameForQuery':'cuf_q_items'}", "start=2", "limit=2");
        assertEquals(List.of("B1", "B2"), column(page, "code"));
        assertEquals(4, page.get("total").asInt());
    }

    @Test
    void executeQueryTakesAPageTheQueryCutsItselfWithTheSearchTextAfterThePagingParameters() throws Exception {
        Platform.db().update("INSERT INTO pm_querydatachooser (name, query, countquery, parameters) VALUES ('cuf_q_paged', "
                + "'select code from (select code, name from cuf_dc_items order by code, name offset ? limit ?) r "
                + "where upper(name) like upper(''%'' || ? || ''%'')', "
                + "'select count(*) from cuf_dc_items where upper(name) like upper(''%'' || ? || ''%'')', 'startItem,limit,DCKEY')");
        JsonNode page = run("ExecuteQueryDataChooser", "{'GetDataChooserContentServlet_parameter_query':''}",
                "{'NameForQuery':'cuf_q_paged'}", "start=2", "limit=2");
        assertEquals(List.of("A2", "B1"), column(page, "code"));
        assertEquals(5, page.get("total").asInt());
    }

    @Test
    void executeQueryJoinsSeveralNamedQueriesAndTypesTheirParameters() throws Exception {
        JsonNode reply = run("ExecuteQueryDataChooser", "{'GetDataChooserContentServlet_parameter_query':'pap','max':'1'}",
                "{'NameForQuery':'cuf_q_items;cuf_q_cheap'}");
        assertEquals(List.of("B2", "A2"), column(reply, "code"));
        assertEquals(2, reply.get("total").asInt());
    }

    @Test
    void executeQueryGivesNoRowsWithoutQueryNameOrWithQueryParametersMissing() throws Exception {
        JsonNode none = run("ExecuteQueryDataChooser", "{}", "{}");
        assertEquals(List.of(), column(none, "code"));
        assertEquals(0, none.get("total").asInt());

        JsonNode broken = run("ExecuteQueryDataChooser", "{}", "{'NameForQuery':'cuf_q_broken'}");
        assertEquals(List.of(), column(broken, "code"));
    }

    @Test
    void getDataFromIDBListsDistinctColumnsOfTheTableAndCountsThem() throws Exception {
        JsonNode reply = run("GetDataFromIDB", "{}", "{'nrOfMappings':'2','query1':'code','query2':'name','tableName':'cuf_dc_items',"
                + "'condition':'where code like \\u0027A%\\u0027 order by code'}");
        assertEquals(List.of("A1", "A2"), column(reply, "code"));
        assertEquals(List.of("Pen", "Pencil"), column(reply, "name"));
        assertEquals(2, reply.get("total").asInt());

        JsonNode page = run("GetDataFromIDB", "{}", "{'nrOfMappings':'1.0','query1':'code','tableName':'cuf_dc_items',"
                + "'condition':'order by code'}", "start=1", "limit=2");
        assertEquals(List.of("A2", "B1"), column(page, "code"));
        assertEquals(4, page.get("total").asInt());
    }

    @Test
    void selectedUserListFiltersByNameAndCanLeadWithAllLogins() throws Exception {
        JsonNode found = run("SelectedUserList", "{'GetDataChooserContentServlet_parameter_query':'*cuf'}", "{'showAllLogins':'true'}");
        assertEquals(List.of("cuf_adam", "cuf_ula"), column(found, "Login"));
        assertEquals(List.of("CUFalfa Adam", "CUFzeta Ula"), column(found, "NazwiskoImie"));
        assertEquals(2, found.get("total").asInt());

        JsonNode all = run("SelectedUserList", "{}", "{'showAllLogins':'true'}");
        JsonNode first = all.get("results").get(0);
        assertEquals("*", first.get("NazwiskoImie").asText());
        assertTrue(List.of(first.get("Login").asText().split(";")).containsAll(List.of("cuf_adam", "cuf_ula")));
        assertTrue(!List.of(first.get("Login").asText().split(";")).contains("cuf_ewa"));
    }

    @Test
    void getUsersWithConditionsFiltersByTextGroupAndActivityAndSorts() throws Exception {
        JsonNode byText = run("GetUsersWithConditions", "{'GetDataChooserContentServlet_parameter_query':'cuf'}", "{}",
                "sortBy=lastname", "sortDir=DESC");
        assertEquals(List.of("cuf_ula", "cuf_ewa", "cuf_adam"), column(byText, "userid"));
        assertEquals(3, byText.get("total").asInt());

        JsonNode activeInGroup = run("GetUsersWithConditions", "{}", "{'groups':'cuf_team','onlyActive':'true'}");
        assertEquals(List.of("cuf_ula"), column(activeInGroup, "userid"));
        assertEquals("ula@cuf.test", activeInGroup.get("results").get(0).get("email").asText());
        assertEquals(1, activeInGroup.get("total").asInt());
    }

    @Test
    void executeQueryDefinitionOffersTheQueryNameKeyInEachLanguage() {
        ExecuteQueryDataChooserDef definition = new ExecuteQueryDataChooserDef();
        assertEquals("com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser",
                definition.getDef("ExecuteQueryDataChooser", "en").getClasspath());
        assertEquals("Execute query", definition.getDef("ExecuteQueryDataChooser", "en").getName());
        assertEquals("Wykonanie zapytania", definition.getDef("ExecuteQueryDataChooser", "de").getName());
        assertEquals("NameForQuery", definition.getCustomKeys("ExecuteQueryDataChooser", "pl").get(0).getId());
    }
}
