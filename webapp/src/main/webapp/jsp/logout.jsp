<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.framework.OSPRequestContext, internal.osp.oidp.service.ui.UIHandler" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Logout page (.../app/jsp/logout): asks the user to confirm, and the logout command of the
     service ends the session. --%>
<%
    OSPRequestContext logoutOsp = OSPRequestContext.getThreadLocal();
    UIHandler logoutUi = new UIHandler(logoutOsp.getRequest(), logoutOsp.getResponse());
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Logout</title></head>
<body>
<h1>Logout</h1>
<p><a href="<%= h(logoutUi.getServicePath().appendPathComponent("app").appendPathComponent("logout")) %>">Log out</a></p>
</body>
</html>
