<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.oidp.aa.auth.methods.NaafOOB" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication page of the methods that wait for the user's approval elsewhere
     (voice call, out-of-band, ...): posts an empty "nffc" with the AA fields (naaf.jspf) to "url"
     when the user continues, and every "nfpf" seconds on its own when that is above 0; an
     out-of-band method's link is shown. --%>
<%
    NaafMethod method = naafMethod(request);
    Object poll = request.getAttribute("nfpf");
    int seconds = poll instanceof Integer ? ((Integer) poll).intValue() : 0;
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Waiting for approval</title></head>
<body<% if (seconds > 0) { %> onload="setTimeout(function () { document.forms[0].submit(); }, <%= seconds * 1000 %>)"<% } %>>
<%= naafHeading(request, "Waiting for approval") %>
<%@ include file="/jsp/jspf/msg.jspf" %>
<% if (method instanceof NaafOOB && ((NaafOOB<?>) method).getUrl() != null) { %>
<p><a href="<%= h(((NaafOOB<?>) method).getUrl()) %>" target="_blank">Open</a></p>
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
