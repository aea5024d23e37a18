<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.talrarex.util.HistoryVariable" %>
<%! static String html(Object value) { return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(value)); } %>
<!DOCTYPE html>
<html>
<head><title>History</title></head>
<body>
<h1>Process <%= html(request.getAttribute("processKey")) %></h1>
<table>
    <tr><th>Activity</th><th>State</th></tr>
<% for (HistoryVariable step : (HistoryVariable[]) request.getAttribute("history")) { %>
    <tr<%= step.getActivityKey().equals(request.getAttribute("histActivityId")) ? " class=\"selected\"" : "" %>>
        <td><%= html(step.getActivityName()) %></td><td><%= html(step.getState()) %></td></tr>
<% } %>
</table>
</body>
</html>
