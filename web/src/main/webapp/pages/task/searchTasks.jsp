<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List, com.talrarex.util.ActivityAssignment" %>
<%! static String html(Object value) { return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(value)); } %>
<!DOCTYPE html>
<html>
<head><title>Found tasks</title></head>
<body>
<h1>Found tasks</h1>
<ul>
<% for (ActivityAssignment task : (List<ActivityAssignment>) request.getAttribute("tasks")) { %>
    <li><a href="ProcesActivity.do?activityId=<%= html(task.getActivityId()) %>&amp;processKey=<%= html(task.getProcessId()) %>"><%= html(task.getActivityId()) %></a></li>
<% } %>
</ul>
</body>
</html>
