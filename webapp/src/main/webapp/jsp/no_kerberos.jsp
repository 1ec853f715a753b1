<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- no_kerberos: the page sent with the Negotiate challenge (401) of the SPNEGO method, its default
     redirect page: a browser that does not negotiate shows it and goes on after
     "kerberos.delay-seconds" to "kerberos.redirect-url", the fallback contract. --%>
<%
    Object url = request.getAttribute("kerberos.redirect-url");
    Object delay = request.getAttribute("kerberos.delay-seconds");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Login</title>
<% if (url != null) { %>
<meta http-equiv="refresh" content="<%= h(delay == null ? 0 : delay) %>;url=<%= h(url) %>">
<% } %>
</head>
<body>
<h1>Login</h1>
<% if (url != null) { %>
<p><a href="<%= h(url) %>">Continue</a></p>
<% } %>
</body>
</html>
