<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>History of ${procName}</title></head>
<body>
<h1>History of ${procName}</h1>
<p class="${messageType}">${message}</p>
<p>Process ${processId}, by ${viewtasks}</p>
<table><tr><th>Activity</th><th>State</th><th>User</th></tr>
<% com.talrarex.util.HistoryVariable[] h = (com.talrarex.util.HistoryVariable[]) session.getAttribute("activitiesHistory"); for (int i = 0; h != null && i < h.length; i++) { %>
<tr><td><%= h[i].getActivityName() %></td><td><%= h[i].getState() %></td><td><%= h[i].getUserName() %></td></tr><% } %></table>
</body>
</html>
