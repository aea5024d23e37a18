<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Archive</title></head>
<body>
<h1>Archive</h1>
<p class="${messageType}">${message}</p>
<p>Tab: ${defaultTab}</p><ul><% for (Object o : (java.util.List<?>) request.getAttribute("alDocClasses")) { com.talrarex.database.DocClassTable c = (com.talrarex.database.DocClassTable) o; %>
<li><%= c.getId() %>: <%= c.getDocClassName() %></li><% } %></ul>
</body>
</html>
