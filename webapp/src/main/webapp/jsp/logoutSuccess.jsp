<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.framework.util.NameValuePair, internal.osp.oidp.service.ui.DisplayLink" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Logout landing page: the logout notice (msg.jspf), the parties the user was logged out of
     ("LogoutSuccessProviderList") and the landing page's links ("pdlinks"). --%>
<%
    Object providers = request.getAttribute("LogoutSuccessProviderList");
    Object links = request.getAttribute("pdlinks");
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
<% if (links instanceof java.util.Collection) { %>
<%     for (Object item : (java.util.Collection<?>) links) { %>
<%         DisplayLink link = (DisplayLink) item; %>
<p><a href="<%= h(link.getUrl()) %>"<% if (link.getTarget() != null) { %> target="<%= h(link.getTarget()) %>"<% } %>><%= h(link.getUrl()) %></a></p>
<%     } %>
<% } %>
<p><a href="login">Login</a></p>
</body>
</html>
