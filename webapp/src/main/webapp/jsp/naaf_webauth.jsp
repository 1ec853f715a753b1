<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.oidp.aa.auth.methods.NaafWebAuth" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication web authentication page: sends the user to the AA server's login
     page ("login_url" of NaafWebAuth.createWebAuthLoginParams, from "nfed") with the form that the
     AA server posts back here when done ("final_redirection"); "Continue" posts an empty "nffc"
     with the AA fields (naaf.jspf) to "url". --%>
<%
    java.util.Map<String, String> webAuth = NaafWebAuth.createWebAuthLoginParams(OSPRequestContext.getThreadLocal().getRequest());
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Web authentication</title></head>
<body>
<%= naafHeading(request, "Web authentication") %>
<%@ include file="/jsp/jspf/msg.jspf" %>
<% if (webAuth != null) { %>
<form method="get" action="<%= h(webAuth.get("login_url")) %>">
  <input type="hidden" name="final_redirection" value="<%= h(webAuth.get("final_redirection")) %>">
  <p><input type="submit" value="Log in"></p>
</form>
<% } %>
<form method="post" action="<%= h(request.getAttribute("url")) %>">
<%= naafFields(request) %>
  <input type="hidden" name="nffc" value="">
<%= naafChoices(request) %>
</form>
<%= naafChainForm(request) %>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
