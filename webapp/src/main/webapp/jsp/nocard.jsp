<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Shown when no authentication card is available to the user, with the message for the user
     (msg.jspf). --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>No card</title></head>
<body>
<h1>No authentication card is available</h1>
<%@ include file="/jsp/jspf/msg.jspf" %>
<p><a href="login">Login</a></p>
</body>
</html>
