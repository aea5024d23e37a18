<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${reportName}</title></head>
<body>
<h1>${reportName}</h1>
<p class="${messageType}">${message}</p>
<p>${iMaxPageSize} rows, ${iPageSize} a page</p>
<table><% for (Object o : (java.util.List<?>) request.getAttribute("alResult")) { com.talrarex.util.ReportResult r = (com.talrarex.util.ReportResult) o; %>
<tr><% for (com.talrarex.util.ReportResult.AdvanceVariable v : r.getAlVariables()) { %><td><%= v.getViewname() %>: <%= v.getValue() %></td><% } %></tr><% } %></table>
</body>
</html>
