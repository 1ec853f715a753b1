<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Error page: the message for the user ("usermessage"; "correlation" and "systemids" when
     known) and, when given, the URL to go on to ("url"). --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Error</title></head>
<body>
<h1>Error</h1>
<%@ include file="/jsp/jspf/msg.jspf" %>
<% if (request.getAttribute("correlation") != null) { %>
<p>Correlation: <%= h(request.getAttribute("correlation")) %></p>
<% } %>
<% if (request.getAttribute("systemids") != null) { %>
<p>System: <%= h(request.getAttribute("systemids")) %></p>
<% } %>
<% if (request.getAttribute("url") != null) { %>
<p><a href="<%= h(request.getAttribute("url")) %>">Continue</a></p>
<% } %>
</body>
</html>
