<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication page of the methods that a device or local service on the user's
     machine answers (FIDO, PKI, card, fingerprint, Bluetooth, Windows Hello, face, ...): the
     challenge for it ("nfed", JSON) is shown, and its answer is posted as "nffc" with the AA
     fields (naaf.jspf) to "url". --%>
<%
    NaafMethod method = naafMethod(request);
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Login</title></head>
<body>
<%= naafHeading(request, "Login") %>
<%@ include file="/jsp/jspf/msg.jspf" %>
<% if (request.getAttribute("nfed") != null) { %>
<pre id="nfed"><%= h(request.getAttribute("nfed")) %></pre>
<% } %>
<form method="post" action="<%= h(request.getAttribute("url")) %>">
<%= naafFields(request) %>
  <p><label>Answer of the device <input type="text" name="nffc" autocomplete="off"></label></p>
<% if (method != null && !"".equals(naafText(method.getDeviceNotConnectedResourceKey()))) { %>
  <p><%= h(naafText(method.getDeviceNotConnectedResourceKey())) %></p>
<% } %>
<%= naafChoices(request) %>
</form>
<%= naafChainForm(request) %>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
