<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Participant mappings (table)</title></head>
<body>
<h1>Participant mappings (table)</h1>
<p class="${messageType}">${message}</p>
<p>${iMaxPageSize} users, ${iPageSize} a page</p>
<table><tr><th>User</th><th>First name</th><th>Last name</th><th>Positions</th><th>Units</th><th>Roles</th></tr>
<% for (Object o : (java.util.List<?>) request.getAttribute("usersList")) { java.util.Map<?, ?> u = (java.util.Map<?, ?>) o; %>
<tr><td><%= u.get("userid") %></td><td><%= u.get("firstname") %></td><td><%= u.get("lastname") %></td><td><%= u.get("positionname") %></td><td><%= u.get("organizationalunitname") %></td><td><%= u.get("rolename") %></td></tr>
<% } %></table>
</body>
</html>
