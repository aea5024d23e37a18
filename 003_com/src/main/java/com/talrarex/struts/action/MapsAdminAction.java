/*
 * Serves an admin page that lists active users with their positions, organizational units and
 * workflow roles, paged and sorted through displaytag request parameters. execute first checks for
 * a logged-in session. setPaging then reads the page size, page number and sort column into
 * instance fields, countResults counts the matching users, and getMappings builds the rows.
 * Filtering happens in two steps: getUsers picks one page of distinct user ids using the session's
 * criteria map, and createQuery fetches the position and role rows of just those ids. getMappings
 * folds those rows into one row per user, and setRoleNames adds role display names from the Shark
 * participant mappings. Paging and sort state live in fields, so setPaging must run before
 * countResults and getMappings.
 */
package com.talrarex.struts.action;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;

public class MapsAdminAction extends Action {

    public static final Logger log = Logger.getLogger(MapsAdminAction.class);
    public String sMessage = "";
    public boolean bExternal = false;

    /**
     * Paging and sort state that setPaging fills on each request and that getSortKey, getUsers and
     * getMappings read. Struts reuses one action instance across requests, so this state is
     * shared, which is why execute is synchronized.
     */
    int iPageNr = 0;
    int iPageSize = 20;
    int iOffset = 0;
    String sOrderVal;
    String sSortColumnNrVal;
    String sortKey;
    boolean bAsc;
    /**
     * Total of matching users across all pages, set by countResults and exposed to the view as
     * iMaxPageSize.
     */
    int iResultSize = 0;

    /**
     * Replaced in execute by a bundle built from the current request, which getAllRoles then uses
     * to translate participant names.
     */
    I18Nxpdl xpdl=new I18Nxpdl();

    public MapsAdminAction() {

    }

    /**
     * Synchronized so that concurrent requests run one at a time and cannot overwrite each other's
     * paging and sort fields between setPaging and getMappings.
     */
    @Override
    public synchronized ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws BaseException {

        log.trace("******************** MapsAdminAction ********************");
        xpdl=new I18Nxpdl(request);
        HttpSession session = request.getSession(false);
        // No query runs unless the session exists and holds a username. setPaging depends on this,
        // because it fetches the session with getSession(false) and reads the username from it.
        if ((session == null) || (session.getAttribute("username") == null)) {
            return mapping.findForward("welcome");
        }


        String action = request.getParameter("action");


        setPaging(request);

        // Filter criteria come from the session attribute hmBeanMappingData. A request with no
        // action parameter discards them, so opening the page fresh lists all active users.
        HashMap<String, String> hm = (HashMap<String, String>) session.getAttribute("hmBeanMappingData");
        if (hm == null) {
            hm = new HashMap<String, String>();
        }
        if (action == null) {
            hm = new HashMap<String, String>();
            session.setAttribute("hmBeanMappingData", null);
        }

        // Uses the same criteria as getUsers, so iMaxPageSize counts every matching user, not just
        // those on this page.
        countResults(hm);


        List<Map<String, Object>> listToView = getMappings(hm, session);
        request.setAttribute("usersList", listToView);

        request.setAttribute("iMaxPageSize", iResultSize);
        request.setAttribute("iPageSize", iPageSize);

        // The paging action renders only the table fragment; any other action, or none, renders
        // the full page.
        if (action != null && action.equals("paging")) {
            return mapping.findForward("showMapAdmTable");
        }
        return mapping.findForward("showMapAdm");
    }

    /**
     * Runs the detail query and merges its rows, one per position and role, into one row per user,
     * then sorts the result by the chosen column.
     */
    public List<Map<String, Object>> getMappings(HashMap<String, String> hm, HttpSession session) {
        I18NCustom i18nCustom = new I18NCustom(LocaleContextHolder.getLocale());
        log.debug("getMappings");

        String query = this.createQuery(hm);


        // All eight columns are read as strings, so roleid arrives as the text of a numeric id and
        // is parsed with Long.valueOf below.
        Map<String, Type> scalars = new HashMap<String, Type>();
        scalars.put("userid", StandardBasicTypes.STRING);
        scalars.put("firstname", StandardBasicTypes.STRING);
        scalars.put("lastname", StandardBasicTypes.STRING);
        scalars.put("positionname", StandardBasicTypes.STRING);
        scalars.put("positionsymbol", StandardBasicTypes.STRING);
        scalars.put("organizationalunitname", StandardBasicTypes.STRING);
        scalars.put("organizationalunitsymbol", StandardBasicTypes.STRING);
        scalars.put("roleid", StandardBasicTypes.STRING);

        SimpleQuery sQuery = new SimpleQuery(query, scalars);

        // The page restriction is already built into the IN list from createQuery, so this reads
        // only the detail rows of the current page's users.
        List<Map<String, Object>> result = sQuery.list(0, 0);

        // Final copies, so that the anonymous comparators can capture the sort key and direction
        // that setPaging chose through getSortKey.
        final String finalSortKey = new String(sortKey);
        final boolean bFinalAsc = new Boolean(bAsc);
        // Final ordering of the merged rows. A null value or the literal text null compares as
        // empty, case is ignored by lowercasing, and the order flips when descending. Example:
        // ascending on lastname puts a user with no last name before Adams.
        Comparator<Map<String, Object>> c = new Comparator<Map<String, Object>>() {

            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                String s1 = (String) o1.get(finalSortKey);
                String s2 = (String) o2.get(finalSortKey);

                if (s1 == null || s1.compareToIgnoreCase("null") == 0) {
                    s1 = "";
                }
                if (s2 == null || s2.compareToIgnoreCase("null") == 0) {
                    s2 = "";
                }

                s1 = s1.toLowerCase();
                s2 = s2.toLowerCase();

                if (bFinalAsc == true) {
                    return s1.compareTo(s2);
                } else {
                    return s2.compareTo(s1);
                }
            }
        };
        // Orders by userid alone, in the same direction for both the sort and the binary search.
        // That shared direction is what lets the binary search find a user's existing row.
        Comparator<Map<String, Object>> userIdC = new Comparator<Map<String, Object>>() {

            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                String s1, s2;
                s1 = (String) o1.get("userid");
                s2 = (String) o2.get("userid");
                if (bFinalAsc == true) {
                    return s1.compareTo(s2);
                } else {
                    return s2.compareTo(s1);
                }
            }
        };
        RoleService rs = ServiceFactory.getRoleService();


        List<Map<String, Object>> listToView = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : result) {
            String userId, sRoleId, positionName, orgUnitName;
            Role role;
            userId = (String) row.get("userid");

            // The list is re-sorted for every row because the add and remove calls below break the
            // order that binarySearch needs. A negative index means this user has no row yet.
            Collections.sort(listToView, userIdC);
            int index = Collections.binarySearch(listToView, row, userIdC);
            // Non-empty position and unit names are translated for the current locale before
            // merging, so the merged text holds translated names; empty values are kept as they
            // are.
            positionName = (String) row.get("positionname");
            if (StringUtils.isNotEmpty(positionName)) {
                positionName = i18nCustom.getString(positionName);
            }
            row.put("positionname", positionName);

            orgUnitName = (String) row.get("organizationalunitname");
            if (StringUtils.isNotEmpty(orgUnitName)) {
                orgUnitName = i18nCustom.getString(orgUnitName);
            }
            row.put("organizationalunitname", orgUnitName);

            // First row for a user: the numeric roleid is replaced by the role id from
            // RoleService, or by an empty string when the row has no role. This keeps roleid a
            // string that later merges can split.
            if (index < 0) {
                //dodajemy obiekt do listy
                if (row.get("roleid") != null) {

                    Long roleId = Long.valueOf((row.get("roleid")).toString());
                    role = rs.getRole(roleId);
                    row.put("roleid", role.getRoleId());
                } else {
                    row.put("roleid", "");
                }
                listToView.add(row);
            } else {
                // merge this row into the user's row already in the list
                Map<String, Object> rowInList = listToView.get(index);
                // The old row is removed and a rebuilt map is added back, which is why the list is
                // sorted again at the top of the loop.
                listToView.remove(index);


                // Position, unit and symbol columns merge the same way. An empty accumulated value
                // takes the new one; otherwise the new value is appended after a comma, unless it
                // already occurs as a substring. Example: Manager then Clerk gives Manager, Clerk,
                // and a second Manager row adds nothing.
                String position = (String) rowInList.get("positionname");
                if (position == null) {
                    position = (String) row.get("positionname");
                } else {
                    if (!position.contains((String) row.get("positionname"))) {
                        position = position.concat(", ").concat((String) row.get("positionname"));
                    }
                }


                // Roles are compared as whole ids by splitting on comma and space, so role 12 is
                // still added when 1 is present. A blank list gets no leading comma. Example: mgr
                // plus a row whose role resolves to clerk gives mgr, clerk.
                String roles = (String) rowInList.get("roleid");

                sRoleId = (String) row.get("roleid");
                if (sRoleId != null) {
                    Long roleId = Long.valueOf(sRoleId);
                    role = rs.getRole(roleId);
                    if (!Arrays.asList(roles.split(", ")).contains(role.getRoleId())) {
                        if (!StringUtils.isBlank(roles)) {
                            roles = roles.concat(", ");
                        }
                        roles = roles.concat(role.getRoleId());
                    }
                }

                String organizationalUnitName = (String) rowInList.get("organizationalunitname");
                String tryOrg = (String) row.get("organizationalunitname");
                if (organizationalUnitName == null || organizationalUnitName.equals("")) {
                    organizationalUnitName = (String) row.get("organizationalunitname");
                } else if (tryOrg != null && !organizationalUnitName.contains(tryOrg)) {
                    organizationalUnitName = organizationalUnitName.concat(", ").concat(tryOrg);
                }

                String organizationalUnitSymbol = (String) rowInList.get("organizationalunitsymbol");
                String tryOrgSym = (String) row.get("organizationalunitsymbol");
                if (organizationalUnitSymbol == null || organizationalUnitSymbol.equals("")) {
                    organizationalUnitSymbol = (String) row.get("organizationalunitsymbol");
                } else if (tryOrgSym != null && !organizationalUnitSymbol.contains(tryOrgSym)) {
                    organizationalUnitSymbol = organizationalUnitSymbol.concat(", ").concat((String) row.get("organizationalunitsymbol"));
                }


                String positionSymbol = (String) rowInList.get("positionsymbol");
                if (positionSymbol == null) {
                    positionSymbol = (String) row.get("positionsymbol");
                } else if (row.get("positionsymbol") != null && !positionSymbol.contains((String) row.get("positionsymbol"))) {
                    positionSymbol = positionSymbol.concat(", ").concat((String) row.get("positionsymbol"));
                }

                // First and last names are taken from the row already in the list.
                String firstname = (String) rowInList.get("firstname");
                String lastname = (String) rowInList.get("lastname");

                // The rebuilt row has the same eight keys as a query row; setRoleNames adds
                // rolename later.
                Map<String, Object> newRowToView = new HashMap<String, Object>();
                newRowToView.put("userid", userId);
                newRowToView.put("positionname", position);
                newRowToView.put("roleid", roles);
                newRowToView.put("firstname", firstname);
                newRowToView.put("positionsymbol", positionSymbol);
                newRowToView.put("organizationalunitname", organizationalUnitName);
                newRowToView.put("organizationalunitsymbol", organizationalUnitSymbol);
                newRowToView.put("lastname", lastname);
                listToView.add(newRowToView);
            }
        }

        // Role names are attached before the final sort, which reorders the users from userid
        // order to the column the user chose.
        setRoleNames(listToView, session);
        
        Collections.sort(listToView, c);

        return listToView;

    }

    /**
     * Maps the displaytag sort column number to a column name and sets bAsc as a side effect; an
     * order value of 1 means descending. With no sort column the key is userid and bAsc stays true
     * even if an order is sent. Example: s=2 with o=1 gives lastname, descending. getUsers
     * concatenates the result into its ORDER BY.
     */
    public String getSortKey() {
        int iSortColumnNrVal;
        bAsc = true;
        if (!StringUtils.isEmpty(sSortColumnNrVal)) {
            iSortColumnNrVal = (Integer.valueOf(sSortColumnNrVal)).intValue();
        } else {
            return "userid";
        }
        if ((sOrderVal != null) && (sOrderVal.compareTo("1") == 0)) {
            bAsc = false;
        }

        switch (iSortColumnNrVal) {
            case 0:
                return "userid";
            case 1:
                return "firstname";
            case 2:
                return "lastname";
            default:
                return "userid";
        }
    }

    /**
     * Fills the paging and sort fields from the request. Parameter names are encoded for the
     * displaytag table id group, so only a table with that id drives paging here.
     */
    public void setPaging(HttpServletRequest request) {

        log.debug("setPaging");
        //get page size
        HttpSession session = request.getSession(false);
        String username = (String) session.getAttribute("username");
        // Page size is a per-user setting rather than the field's initial 20.
        iPageSize = UsersManagement.getUserDefinedPageSize(username);

        String pageParameter = new ParamEncoder("group").encodeParameterName("p");
        String pageNr = request.getParameter(pageParameter);

        String orderParameter = new ParamEncoder("group").encodeParameterName("o");
        String sortParamater = new ParamEncoder("group").encodeParameterName("s");
        log.debug("sOrder:" + orderParameter);

        sOrderVal = request.getParameter(orderParameter);
        sSortColumnNrVal = request.getParameter(sortParamater);
        sortKey = getSortKey();
        log.debug("sOrderVal:" + sOrderVal);
        log.debug("sSortColumnNrVal:" + sSortColumnNrVal);

        if (pageNr != null && !pageNr.equals("")) {
            iPageNr = Integer.parseInt(pageNr);
        } else {
            iPageNr = 0;
        }

        // Pages count from 1; a missing number gives page 0, which clamps to offset 0 like page 1.
        // Example: page 3 with size 20 gives offset 40.
        iOffset = (iPageNr - 1) * iPageSize;
        if (iOffset < 0) {
            iOffset = 0;
        }
    }

    /**
     * Builds the detail query that returns one row for each position and role combination, limited
     * to the current page of user ids. When the filtered page is empty, no rows are returned.
     */
    private String createQuery(HashMap criteria) {
        log.debug("CreateQuery");

        // Only this user selection applies the filter criteria. The detail query below fetches
        // every position and role of the chosen users, including ones that did not themselves
        // match the filter.
        List<Map<String, Object>> users = getUsers(criteria);
        // Left joins keep active users who have no position or role. pm_positions links to
        // usertable through the Shark id column rather than userid, and the active flag uses the
        // database's own boolean literal.
        String query = "SELECT usertable.userid, usertable.firstname, usertable.lastname, pm_positions.positionname, pm_organizationalunits.organizationalunitsymbol, pm_positions.positionsymbol,"
                + "pm_organizationalunits.organizationalunitname, pm_position_role.roleid from usertable     "
                + "LEFT JOIN pm_positions on pm_positions.userid = usertable." + SharkUtils.getSharkIdColumn() + " "
                
                + " LEFT  JOIN pm_position_role on pm_position_role.positionid = pm_positions.id "
                + " "
                + "LEFT JOIN pm_organizationalunits on pm_organizationalunits.id "
                + " = pm_positions.organizationalunitid where usertable.active = " + NativeDatabase.getImplementation().getBooleanValue(true);
        if (users.size() > 0) {
            query = query.concat(" and usertable.userid IN( ");
            for (Map<String, Object> user : users) {
                String userId = (String) user.get("userid");
                if (userId != null) {
                    // Single quotes are doubled so each id stays inside its SQL string literal.
                    userId = userId.replace("'", "''");
                }
                query = query.concat("'").concat(userId).concat("', ");
            }
            // Cuts the trailing comma and space. Example: ids a and b give IN( 'a', 'b' ).
            query = query.substring(0, query.lastIndexOf(','));
            query = query.concat(" )");
        } else {
            query = query.concat(" and 1 = 0");
        }
        return query;

    }

    /**
     * Maps a criterion key to the table that holds that column. Any other key returns null, and
     * createQueryCriteria drops it, so only these eight column names reach the SQL.
     */
    private String getTable(String crit) {
        log.debug("getTable");
        if (crit.equals("userid") || crit.equals("firstname") || crit.equals("lastname")) {
            return "usertable";
        }
        if (crit.equals("positionname") || crit.equals("positionsymbol")) {
            return "pm_positions";
        }
        if (crit.equals("organizationalunitname") || crit.equals("organizationalunitsymbol")) {
            return "pm_organizationalunits";
        }
        if (crit.equals("roleid")) {
            return "pm_position_role";
        }

        return null;
    }

    /**
     * Turns the criteria map into an and-joined condition that compares in upper case, so matching
     * ignores case. Empty values and unknown keys are skipped. If nothing remains the result is an
     * empty string, which callers test before appending. Conditions follow the map's iteration
     * order.
     */
    public String createQueryCriteria(HashMap<String, Object> criteria) {
        log.debug("createQueryCriteria");
        String whereQuery = "";

        for (Map.Entry<String, Object> criterium : criteria.entrySet()) {

            String key = criterium.getKey();
            String value = (String) criterium.getValue();

            if (value == null || value.equals("")) {
                continue;
            }

            String tableName = getTable(key);
            if (tableName == null) {
                continue;
            }

            whereQuery = whereQuery.concat("UPPER(" + tableName.concat(".").concat(key) + ")");

            value = value.replace("'", "''");
            // An asterisk is a wildcard: for key lastname, Ko* becomes UPPER(usertable.lastname)
            // LIKE UPPER('Ko%'). Without an asterisk the match is exact.
            if (value.contains("*")) {
                value = value.replace("*", "%");
                whereQuery = whereQuery.concat(" LIKE UPPER('").concat(value).concat("')");
            } else {
                whereQuery = whereQuery.concat(" = UPPER('").concat(value).concat("')");
            }
            whereQuery = whereQuery.concat(" and ");
        }

        if (!whereQuery.equals("")) {

            // Removes the separator left after the last condition.
            whereQuery = whereQuery.substring(0, whereQuery.lastIndexOf(" and "));
        }

        return whereQuery;
    }

    /**
     * Selects one page of distinct active users that match the criteria, in the displayed sort
     * order, so paging counts users rather than their position rows. Only userid is declared as a
     * scalar, and createQuery reads only that column.
     */
    public List<Map<String, Object>> getUsers(HashMap criteria) {
        log.debug("getUsers");
        String sOrder = "";
        String asc = sOrderVal;

        String sQuery = "select distinct usertable.userid, usertable.firstname, usertable.lastname from usertable    "
                + "LEFT JOIN pm_positions on pm_positions.userid = usertable." + SharkUtils.getSharkIdColumn() + " "
                
                + " LEFT  JOIN pm_position_role on pm_position_role.positionid = pm_positions.id "
                + "LEFT JOIN pm_organizationalunits on pm_organizationalunits.id "
                + " = pm_positions.organizationalunitid where usertable.active = " + NativeDatabase.getImplementation().getBooleanValue(true);

        String criteriaClauzule = createQueryCriteria(criteria);
        if (!criteriaClauzule.equals("")) {
            sQuery = sQuery.concat(" and ").concat(criteriaClauzule);
        }

        // Order value 1 means DESC, matching the rule getSortKey uses for bAsc.
        if (asc != null && asc.equals("1")) {
            sOrder = " DESC ";
        } else {
            sOrder = " ASC ";
        }

        sQuery = sQuery.concat(" order by ").concat(sortKey).concat(" ").concat(sOrder);

        HashMap<String, Type> scalars = new HashMap<String, Type>();
        scalars.put("userid", StandardBasicTypes.STRING);
        SimpleQuery simpleQuery = new SimpleQuery(sQuery, scalars);

        // Offset and page size come from setPaging, which must run first.
        List<Map<String, Object>> results = simpleQuery.list(iOffset, iPageSize);


        return results;
    }

    /**
     * Counts all active users with no filter.
     */
    public void countResults() {
        this.countResults(new HashMap());
    }

    /**
     * Counts distinct active users over the same joins and criteria as getUsers, so the total
     * matches the users that paging walks through. The count query yields one row, whose cnt
     * becomes iResultSize.
     */
    public void countResults(HashMap criteria) {
        log.debug("countUser");

        String sQuery = "select count(distinct(usertable.userid)) as cnt from usertable   "
                + "LEFT JOIN pm_positions on pm_positions.userid = usertable." + SharkUtils.getSharkIdColumn() + " "
                
                + " LEFT  JOIN pm_position_role on pm_position_role.positionid = pm_positions.id "
                + "LEFT JOIN pm_organizationalunits on pm_organizationalunits.id "
                + " = pm_positions.organizationalunitid where usertable.active = " + NativeDatabase.getImplementation().getBooleanValue(true);

        String criteriaClauzule = createQueryCriteria(criteria);
        if (!criteriaClauzule.equals("")) {
            sQuery = sQuery.concat(" and ").concat(criteriaClauzule);
        }

        HashMap<String,Type> scalars = new HashMap<String,Type>();
        scalars.put("cnt", StandardBasicTypes.INTEGER);
        SimpleQuery simpleQuery = new SimpleQuery( sQuery, scalars);

        List<Map<String, Object>> results = simpleQuery.list(0, 0);

        iResultSize = (Integer) results.get(0).get("cnt");

    }

    /**
     * Gets role id as key and name as value
     */
    public Map<String, String> getAllRoles(HttpSession session) throws BaseException {
        // Reads every participant mapping from the Shark engine and resolves each display name
        // through the request-bound xpdl bundle. It uses the package-level key alone when the
        // mapping has no process definition, and both the package and the process key otherwise.
        ParticipantMappingAdministration pma;
        pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();

        ParticipantMap[] aParticipantMap = pma.getAllParticipants();
        HashMap<String, String> roleIdName = new HashMap<String, String>();
        String sParticipantId, sParticipantDefId, sParticipantName,packageId;

        for (int i = 0; i < aParticipantMap.length; i++) {

            sParticipantId = aParticipantMap[i].getParticipantId();
            sParticipantDefId = aParticipantMap[i].getProcessDefinitionId();
            packageId = aParticipantMap[i].getPackageId();
            if (sParticipantDefId == null) {
                sParticipantName = xpdl.getString(XpdlKey.forPackage(packageId).forParticipant(sParticipantId).getKey());
            } else {
                sParticipantName = xpdl.getString(XpdlKey.forPackage(packageId).forParticipant(sParticipantId).getKey(),
                        XpdlKey.forPackage(packageId).forProcess(sParticipantDefId).forParticipant(sParticipantId).getKey());
            }

            // One participant id can appear in several packages or processes. Different names are
            // joined with a space, and a name already contained in the text is not repeated.
            if (roleIdName.containsKey(sParticipantId)) {
                String temp = roleIdName.get(sParticipantId);
                if (!temp.contains(sParticipantName)) {
                    temp = temp.concat(" ").concat(sParticipantName);
                    roleIdName.put(sParticipantId, temp);
                }
            } else {
                roleIdName.put(sParticipantId, sParticipantName);
            }
        }

        return roleIdName;
    }

    /**
     * Adds a rolename entry to each row from the ids in roleid. If the participants cannot be
     * read, the error is logged and no row gets rolename. Rows whose roleid is empty are skipped
     * and also get no rolename.
     */
    public void setRoleNames(List<Map<String, Object>> mappingData, HttpSession session){
        Map<String, String> allRoles;
        try {
            allRoles = this.getAllRoles(session);
        } catch (BaseException e) {
            log.error("Błąd przy zdobywaniu ról: " + e.getLocalizedMessage(), e);
            return;
        }
        for (Map<String, Object> map : mappingData) {
            String roleIds = (String) map.get("roleid");
            if (roleIds == null || roleIds.equals("")) {
                continue;
            }

            // Splits on commas and trims each id, which parses the comma-and-space list built by
            // getMappings. Ids with no known name are left out. Example: mgr, clerk with only mgr
            // known gives just mgr's name.
            String[] splittedRoleIds = roleIds.trim().split(",");
            String roleNames = "";
            for (String roleId : splittedRoleIds) {
                roleId = roleId.trim();
                if(Tools.isNullOrEmpty(roleId)||allRoles.get(roleId.trim()) == null) {
                    continue;
                }
                roleNames = roleNames.concat(allRoles.get(roleId.trim())).concat(", ");
            }
            // Removes the trailing separator; if no id matched, rolename is stored as an empty
            // string.
            if (roleNames.endsWith(", ")) {
                roleNames = roleNames.substring(0, roleNames.length() - 2);
            }
            log.debug("Nazwy rol: " + roleNames);
            map.put("rolename", roleNames);
        }
    }

}
