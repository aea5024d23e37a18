<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Full-text search</title></head>
<body>
<h1>Full-text search</h1>
<p class="${messageType}">${message}</p>
<p>${trafienia} found for &quot;${fraza}&quot;, ${iPageSize} a page</p>
<table><tr><th>Class</th><th>Score</th><th>Extract</th><th></th><th></th></tr>
<% for (Object o : (java.util.List<?>) request.getAttribute("wyniki_szukania")) { com.talrarex.util.FullTextSearch.Results r = (com.talrarex.util.FullTextSearch.Results) o; %>
<tr><td><%= r.getClass_name() %></td><td><%= r.getScore() %></td><td><%= r.getExtract() %></td><td><%= r.getTool_tip_link() %></td><td><%= r.getAction_link() %></td></tr><% } %></table>
</body>
</html>
