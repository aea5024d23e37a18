<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Users</title></head>
<body>
<h1>Users</h1>
<p class="${messageType}">${message}</p>
<table><tr><th>User</th><th>First name</th><th>Last name</th><th>E-mail</th></tr>
<% for (Object o : (java.util.List<?>) request.getAttribute("usersList")) { java.util.Map<?, ?> u = (java.util.Map<?, ?>) o; %>
<tr><td><%= u.get("userid") %></td><td><%= u.get("firstname") %></td><td><%= u.get("lastname") %></td><td><%= u.get("email") %></td></tr><% } %></table>
</body>
</html>
