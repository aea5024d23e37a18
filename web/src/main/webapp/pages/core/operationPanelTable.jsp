<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Operation panel elements</title></head>
<body>
<h1>Operation panel elements</h1>
<p class="${messageType}">${message}</p>
<table><tr><th>Name</th><th>Type</th><th>View</th><th>Count</th></tr>
<% for (Object o : (java.util.List<?>) request.getAttribute("alOperationPanelParams")) { com.talrarex.util.operationPanel.OperationPanelView e = (com.talrarex.util.operationPanel.OperationPanelView) o; %>
<tr><td><%= e.getName() %></td><td><%= e.getElementType() %></td><td><%= e.getElementViewName() %></td><td><%= e.getElementCount() %></td></tr><% } %></table>
</body>
</html>
