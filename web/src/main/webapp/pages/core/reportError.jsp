<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Report</title></head>
<body>
<h1>Report</h1>
<p class="${messageType}">${message}</p>
<p class="error">${errorMessage}</p>
</body>
</html>
