<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Saved views</title></head>
<body>
<h1>Saved views</h1>
<p class="${messageType}">${message}</p>
<ul><% for (Object o : (java.util.List<?>) request.getAttribute("alUserViews")) { com.talrarex.database.UserSearchViewTable v = (com.talrarex.database.UserSearchViewTable) o; %>
<li><%= v.getViewName() %>: <%= v.getViewDescr() %> (<%= v.getSource() %>)</li><% } %></ul>
</body>
</html>
