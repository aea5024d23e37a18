<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List, com.talrarex.util.TabMenuData" %>
<%! static String html(Object value) { return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(value)); } %>
<!DOCTYPE html>
<html>
<head><title>System configuration</title></head>
<body>
<h1>System configuration</h1>
<ul>
<% for (TabMenuData tab : (List<TabMenuData>) request.getAttribute("tabMenuItems")) { %>
    <li id="<%= html(tab.getKey()) %>"><a href="<%= request.getContextPath() + html(tab.getLink()) %>"><%= html(tab.getLabel()) %></a></li>
<% } %>
</ul>
</body>
</html>
