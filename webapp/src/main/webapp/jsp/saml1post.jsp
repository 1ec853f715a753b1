<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- saml1post: posts the SAML 1.1 response ("SAMLResponse", base64) and, if any, "TARGET" to the
     service provider's assertion consumer service ("url") (browser/POST profile). --%>
<%@ include file="/jsp/jspf/esc.jspf" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Continue</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= h(request.getAttribute("url")) %>">
  <input type="hidden" name="SAMLResponse" value="<%= h(request.getAttribute("SAMLResponse")) %>">
<% if (request.getAttribute("TARGET") != null) { %>
  <input type="hidden" name="TARGET" value="<%= h(request.getAttribute("TARGET")) %>">
<% } %>
  <noscript><input type="submit" value="Continue"></noscript>
</form>
</body>
</html>
