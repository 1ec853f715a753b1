<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Main page of the identity service (shown at .../app once logged in): the authentication cards
     ("AuthCardCount", "CaptionText<n>", or the link when a card has no caption, "ImageHRef<n>"),
     the message for the user (msg.jspf) and a logout link. --%>
<%
    Object count = request.getAttribute("AuthCardCount");
    int cards = count instanceof Integer ? ((Integer) count).intValue() : 0;
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Identity Service</title></head>
<body>
<h1>Identity Service</h1>
<%@ include file="/jsp/jspf/msg.jspf" %>
<% if (cards > 0) { %>
<ul>
<% for (int i = 0; i < cards; i++) { %>
<%
        Object href = request.getAttribute("ImageHRef" + i);
        Object caption = request.getAttribute("CaptionText" + i);
%>
  <li><a href="<%= h(href) %>"><%= h(caption != null && !"".equals(caption) ? caption : href) %></a></li>
<% } %>
</ul>
<% } %>
<p><a href="login">Login</a> | <a href="logout">Logout</a></p>
</body>
</html>
