<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication smartphone page: waits for the approval on the phone as naaf_accept
     (empty "nffc" posted every "nfpf" seconds) and, unless "oidp.disable-offline", offers the
     offline one-time code, posted as "nffc" = {"totp":"<code>"}. --%>
<%
    NaafMethod method = naafMethod(request);
    Object poll = request.getAttribute("nfpf");
    int seconds = poll instanceof Integer ? ((Integer) poll).intValue() : 0;
    boolean offline = !Boolean.TRUE.equals(request.getAttribute("oidp.disable-offline"));
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Smartphone</title></head>
<body<% if (seconds > 0) { %> onload="setTimeout(function () { document.forms[0].submit(); }, <%= seconds * 1000 %>)"<% } %>>
<%= naafHeading(request, "Smartphone") %>
<%@ include file="/jsp/jspf/msg.jspf" %>
<form method="post" action="<%= h(request.getAttribute("url")) %>">
<%= naafFields(request) %>
  <input type="hidden" name="nffc" value="">
<%= naafChoices(request) %>
</form>
<% if (offline && method != null) { %>
<form method="post" action="<%= h(request.getAttribute("url")) %>"
    onsubmit="this.nffc.value = JSON.stringify({totp: this.otp.value})">
<%= naafFields(request) %>
  <input type="hidden" name="nffc" value="">
  <p><%= h(naafText(method.getFactorLabelKey())) %></p>
  <p><label><%= h(naafText(method.getOfflineOTPLabelKey())) %> <input type="text" name="otp" autocomplete="off"></label></p>
  <p><%= h(naafText(method.getHintResourceKey())) %></p>
  <p><input type="submit" value="Continue"></p>
</form>
<% } %>
<%= naafChainForm(request) %>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
