<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Workflow</title></head>
<body>
<h1>Workflow</h1>
<p>Sign in to go on: <a href="<%= request.getContextPath() %>/Login.do">sign in</a>.</p>
</body>
</html>
