<%-- Results of SearchDataInDB: one row a found record (attribute userList, DataInfo items) with a link
     that passes its values to the form's CUF_ChooseSearchResult; destination names the form field. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List, com.talrarex.CUF.util.extension.DataInfo" %>
<html>
<body>
<table class="searchedData" data-destination="<%= request.getAttribute("destination") == null ? "" : request.getAttribute("destination") %>">
<%
    List<?> rows = (List<?>) request.getAttribute("userList");
    if (rows != null) {
        for (Object item : rows) {
            DataInfo row = (DataInfo) item;
%>
    <tr>
<%          for (String value : row.getM_params()) { %>
        <td><%= value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;") %></td>
<%          } %>
        <td><%= row.getM_addLink() %></td>
    </tr>
<%
        }
    }
%>
</table>
</body>
</html>
