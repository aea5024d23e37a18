<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Archive directories</title></head>
<body>
<h1>Archive directories</h1>
<p class="${messageType}">${message}</p>
<table><tr><th>Id</th><th>Name</th><th>Size</th><th>Free space</th><th>Threshold</th></tr>
<% for (Object o : (java.util.List<?>) request.getAttribute("alDirectories")) { com.valdador.pwfl.archive.Directory d = (com.valdador.pwfl.archive.Directory) o; %>
<tr><td><%= d.getId() %></td><td><%= org.apache.struts.util.ResponseUtils.filter(d.getDirectoryName()) %></td><td><%= d.getDirectorySize() %></td><td><%= d.getDirectoryFreeSpace() %></td><td><%= d.getDirectoryThreshold() %></td></tr>
<% } %></table>
</body>
</html>
