<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>The process could not be created</title></head>
<body>
<h1>The process could not be created</h1>
<p class="${messageType}">${message}</p>

</body>
</html>
