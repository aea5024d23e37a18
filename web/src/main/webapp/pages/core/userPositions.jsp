<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>User positions</title></head>
<body>
<h1>User positions</h1>
<p class="${messageType}">${message}</p>
<ul><% for (Object o : (java.util.List<?>) request.getAttribute("positionInfo")) { com.talrarex.util.PositionInfo p = (com.talrarex.util.PositionInfo) o; %>
<li><%= p.getSymbol() %>: <%= p.getName() %> (<%= p.getOrganizationalUnit() %>)</li><% } %></ul>
</body>
</html>
