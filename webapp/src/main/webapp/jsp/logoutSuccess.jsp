<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.framework.util.NameValuePair" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Logout landing page: the logout notice (msg.jspf), the parties the user was logged out of
     ("LogoutSuccessProviderList") and the landing page's links ("pdlinks"). --%>
<%
    Object providers = request.getAttribute("LogoutSuccessProviderList");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Logged out</title></head>
<body>
<h1>Logged out</h1>
<%@ include file="/jsp/jspf/msg.jspf" %>
<% if (providers instanceof java.util.Collection) { %>
<ul>
<%     for (Object provider : (java.util.Collection<?>) providers) { %>
  <li><%= h(((NameValuePair) provider).getName()) %></li>
<%     } %>
</ul>
<% } %>
<%@ include file="/jsp/jspf/links.jspf" %>
<p><a href="login">Login</a></p>
</body>
</html>
