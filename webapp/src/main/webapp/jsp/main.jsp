<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.framework.OSPRequestContext, internal.osp.oidp.service.ui.UIHandler" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Main page of the identity service (shown at .../app once logged in): the authentication cards
     ("AuthCardCount", "CaptionText<n>", or the link when a card has no caption, "ImageHRef<n>"),
     the message for the user (msg.jspf) and the links to the service's login and logout. --%>
<%
    OSPRequestContext mainOsp = OSPRequestContext.getThreadLocal();
    UIHandler mainUi = new UIHandler(mainOsp.getRequest(), mainOsp.getResponse());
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
<p><a href="<%= h(mainUi.getServicePath().appendPathComponent("app").appendPathComponent("login")) %>">Login</a>
  | <a href="<%= h(mainUi.getServicePath().appendPathComponent("app").appendPathComponent("logout")) %>">Logout</a></p>
</body>
</html>
