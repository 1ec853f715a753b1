<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication method page (password, one-time codes and the other methods that
     take what the user types): the answer is posted as "nffc" to "url" with the AA fields
     (naaf.jspf). --%>
<%
    NaafMethod method = naafMethod(request);
    String label = method == null ? "" : naafText(method.getFactorLabelKey());
    String hint = method == null ? "" : naafText(method.getHintResourceKey());
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Login</title></head>
<body>
<%= naafHeading(request, "Login") %>
<%@ include file="/jsp/jspf/msg.jspf" %>
<form method="post" action="<%= h(request.getAttribute("url")) %>">
<%= naafFields(request) %>
  <p><label><%= h("".equals(label) ? "Answer" : label) %> <input type="password" name="nffc" autocomplete="off"></label></p>
<% if (!"".equals(hint)) { %>
  <p><%= h(hint) %></p>
<% } %>
<%= naafChoices(request) %>
</form>
<%= naafChainForm(request) %>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
