<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.oidp.aa.auth.methods.NaafNemId" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication NemID page: the NemID server that the method names
     (getServerUrlPrefix) and the parameters for its client (getParameters) are shown, and the
     client's answer (base64) is posted as "nffc" with the AA fields (naaf.jspf) to "url". --%>
<%
    NaafMethod method = naafMethod(request);
    NaafNemId<?> nemId = method instanceof NaafNemId ? (NaafNemId<?>) method : null;
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NemID</title></head>
<body>
<%= naafHeading(request, "NemID") %>
<%@ include file="/jsp/jspf/msg.jspf" %>
<% if (nemId != null && nemId.getServerUrlPrefix() != null) { %>
<p>NemID: <a href="<%= h(nemId.getServerUrlPrefix()) %>" target="_blank"><%= h(nemId.getServerUrlPrefix()) %></a></p>
<pre id="nemid_parameters"><%= h(nemId.getParameters()) %></pre>
<% } %>
<form method="post" action="<%= h(request.getAttribute("url")) %>">
<%= naafFields(request) %>
  <p><label>Answer of NemID <input type="text" name="nffc" autocomplete="off"></label></p>
<%= naafChoices(request) %>
</form>
<%= naafChainForm(request) %>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
