<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Task</title></head>
<body>
<jsp:include page="taskBody.jsp"/>
<% if (!"".equals(request.getAttribute("redirect"))) { %>
<p><a href="<%= request.getContextPath() %>/<%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("redirect"))) %>">Back</a></p>
<% } %>
</body>
</html>
