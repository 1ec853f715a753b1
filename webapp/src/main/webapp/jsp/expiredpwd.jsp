<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Expired or expiring password page: says whether the password has expired ("expired") or how
     many grace logins remain ("graceLogins"), with the message for the user (msg.jspf); with
     "showUI" the password change service ("url") is opened with its parameters ("parmlist", name
     and value pairs), and an expiring password lets the user go on ("authUrl"). --%>
<%
    Object parameters = request.getAttribute("parmlist");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Password</title></head>
<body>
<h1>Password</h1>
<%@ include file="/jsp/jspf/msg.jspf" %>
<% if (Boolean.TRUE.equals(request.getAttribute("expired"))) { %>
<p>Your password has expired.</p>
<% } else if (request.getAttribute("graceLogins") != null) { %>
<p>Your password is expiring: <%= h(request.getAttribute("graceLogins")) %> grace logins remain.</p>
<% } else { %>
<p>Your password is expiring.</p>
<% } %>
<% if (Boolean.TRUE.equals(request.getAttribute("showUI")) && request.getAttribute("url") != null) { %>
<form method="get" action="<%= h(request.getAttribute("url")) %>">
<%     if (parameters instanceof java.util.Collection) { %>
<%         for (Object parameter : (java.util.Collection<?>) parameters) { %>
<%             String[] pair = (String[]) parameter; %>
  <input type="hidden" name="<%= h(pair[0]) %>" value="<%= h(pair[1]) %>">
<%         } %>
<%     } %>
  <p><input type="submit" value="Change password"></p>
</form>
<% } %>
<% if (!Boolean.TRUE.equals(request.getAttribute("expired")) && request.getAttribute("authUrl") != null) { %>
<p><a href="<%= h(request.getAttribute("authUrl")) %>">Continue</a></p>
<% } %>
</body>
</html>
