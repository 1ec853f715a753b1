<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.oidp.aa.auth.methods.NaafVerification" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication verification page: the verification form that the AA server sent
     (NaafVerification.KEY_FORM_JSON, JSON) is shown, and the user's answer to it is posted as
     "nffc" with the AA fields (naaf.jspf) to "url". --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Verification</title></head>
<body>
<%= naafHeading(request, "Verification") %>
<%@ include file="/jsp/jspf/msg.jspf" %>
<% if (request.getAttribute(NaafVerification.KEY_FORM_JSON) != null) { %>
<pre><%= h(request.getAttribute(NaafVerification.KEY_FORM_JSON)) %></pre>
<% } %>
<form method="post" action="<%= h(request.getAttribute("url")) %>">
<%= naafFields(request) %>
  <p><label>Answer <input type="text" name="nffc" autocomplete="off"></label></p>
<%= naafChoices(request) %>
</form>
<%= naafChainForm(request) %>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
