<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Documents for the task</title></head>
<body>
<h1>Documents for the task</h1>
<p class="${messageType}">${message}</p>
<p>${archiveName}: ${iMaxPageSize} documents, ${iPageSize} a page (delete: ${canDelete}, print: ${canPrint}, rewrite indexes to the process: ${bRewriteIdxFromDocToProcess})</p>
<table><tr><th>Document</th><th>File</th>
<% for (Object o : (java.util.List<?>) request.getAttribute("alIndecies")) { %><th><%= ((com.talrarex.database.IndexTable) o).getIndexName() %></th><% } %></tr>
<% for (Object o : (java.util.List<?>) request.getAttribute("alDocuments")) { com.talrarex.util.DocumentData d = (com.talrarex.util.DocumentData) o; %>
<tr><td><%= d.getLDocumentId() %></td><td><%= d.getLFileId() %></td>
<% for (com.talrarex.util.IndexData i : d.getAlIndecies()) { %><td><%= org.apache.struts.util.ResponseUtils.filter(i.getValue()) %></td><% } %></tr><% } %></table>
</body>
</html>
