<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List, com.talrarex.util.UserInfo" %>
<%! static String html(Object value) { return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(value)); } %>
<!DOCTYPE html>
<html>
<head><title>Users</title></head>
<body>
<h1>Users</h1>
<% if (request.getAttribute("message") != null) { %>
<p class="<%= html(request.getAttribute("messageType")) %>"><%= html(request.getAttribute("message")) %></p>
<% } %>
<table>
    <tr><th>Login</th><th>First name</th><th>Last name</th><th>Active</th></tr>
<% List<UserInfo> users = (List<UserInfo>) request.getAttribute("usersInfo");
   for (UserInfo user : users) { %>
    <tr><td><%= html(user.getM_sUserName()) %></td><td><%= html(user.getM_sFirstName()) %></td>
        <td><%= html(user.getM_sLastName()) %></td><td><%= user.getActive() %></td></tr>
<% } %>
</table>
<p><%= html(request.getAttribute("iMaxPageSize")) %> users, <%= html(request.getAttribute("iPageSize")) %> a page.</p>
</body>
</html>
