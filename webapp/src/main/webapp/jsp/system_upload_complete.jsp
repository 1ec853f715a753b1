<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Shown when a configuration upload of the bootstrap user interface is complete: goes on to the
     new configuration's identity service ("reload.redirect-url") after the reload's delay
     ("reload.delay-seconds", when the framework reloads). --%>
<%
    Object url = request.getAttribute("reload.redirect-url");
    Object delay = request.getAttribute("reload.delay-seconds");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Configuration uploaded</title>
<% if (url != null && delay != null) { %>
<meta http-equiv="refresh" content="<%= h(delay) %>;url=<%= h(url) %>">
<% } %>
</head>
<body>
<h1>Configuration uploaded</h1>
<% if (url != null) { %>
<p><a href="<%= h(url) %>">Continue</a></p>
<% } %>
</body>
</html>
