<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.framework.OSPRequestContext, internal.osp.oidp.service.ui.UIHandler" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Top of the identity service's pages (.../app/jsp/top): the organization, the logged-in user and
     the links to the main page and to log out. --%>
<%
    OSPRequestContext topOsp = OSPRequestContext.getThreadLocal();
    UIHandler topUi = new UIHandler(topOsp.getRequest(), topOsp.getResponse());
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Identity Service</title></head>
<body>
<p><%= h(topUi.getOrganizationName()) %> <%= h(topUi.getUserName()) %>
  <a href="<%= h(topUi.getServicePath().appendPathComponent("app")) %>">Home</a>
  <a href="<%= h(topUi.getServicePath().appendPathComponent("app").appendPathComponent("logout")) %>">Logout</a></p>
</body>
</html>
