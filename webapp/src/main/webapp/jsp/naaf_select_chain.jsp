<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication chain page: the user picks one of the chains ("nfchs", name to name),
     posted as "nfchn" with the AA fields (naaf.jspf) to "url". --%>
<%
    Object chains = request.getAttribute("nfchs");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Choose how to log in</title></head>
<body>
<h1>Choose how to log in</h1>
<%@ include file="/jsp/jspf/msg.jspf" %>
<form method="post" action="<%= h(request.getAttribute("url")) %>">
<%= naafFields(request) %>
<% if (chains instanceof java.util.Map) { %>
<%     for (java.util.Map.Entry<?, ?> chain : ((java.util.Map<?, ?>) chains).entrySet()) { %>
  <p><button type="submit" name="nfchn" value="<%= h(chain.getKey()) %>"><%= h(chain.getValue()) %></button></p>
<%     } %>
<% } %>
  <p><button type="submit" name="nfcn" value="true">Cancel</button></p>
</form>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
