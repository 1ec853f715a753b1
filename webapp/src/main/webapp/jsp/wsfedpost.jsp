<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- wsfedpost: posts the WS-Federation sign-in response to the relying party's "url": wresult is
     the response in "xml" (already escaped for XML), wctx the context in "ctx", if any. --%>
<%@ include file="/jsp/jspf/esc.jspf" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Continue</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= h(request.getAttribute("url")) %>">
  <input type="hidden" name="wa" value="wsignin1.0">
  <input type="hidden" name="wresult" value="<%= request.getAttribute("xml") %>">
<% if (request.getAttribute("ctx") != null) { %>
  <input type="hidden" name="wctx" value="<%= h(request.getAttribute("ctx")) %>">
<% } %>
  <noscript><input type="submit" value="Continue"></noscript>
</form>
</body>
</html>
