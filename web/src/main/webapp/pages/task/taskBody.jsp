<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%! static String html(Object value) { return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(value)); } %>
<div class="task" data-process="<%= html(request.getAttribute("processId")) %>" data-activity="<%= html(request.getAttribute("activityId")) %>">
<h2><%= html(request.getAttribute("processName")) %>: <%= html(request.getAttribute("activityName")) %></h2>
<% if (request.getAttribute("message") != null) { %><p class="message"><%= html(request.getAttribute("message")) %></p><% } %>
<p>Process definition <%= html(request.getAttribute("processDefId")) %>, activity <%= html(request.getAttribute("activityDefId")) %>,
   package <%= html(request.getAttribute("packageId")) %> (version <%= html(request.getAttribute("packageVersion")) %>).</p>
<p>User <%= html(request.getAttribute("realusername")) %> (<%= html(request.getAttribute("taskusername")) %>).</p>
<pre class="form"><%= html(request.getAttribute("valdadorForm")) %></pre>
<script>var systemParameters = JSON.parse("<%= request.getAttribute("systemParameters") %>");</script>
</div>
