<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Step-up notice: the contract tells the user ("msg") that more authentication is needed; the
     continue button posts back to the page's own URL, where the contract goes on. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>More authentication needed</title></head>
<body>
<h1>More authentication needed</h1>
<p><%= h(request.getAttribute("msg")) %></p>
<form method="post">
  <p><input type="submit" value="Continue"></p>
</form>
</body>
</html>
