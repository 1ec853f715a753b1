<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication password change page (the AA server asks for a new password, with
     its message in "nfmsg"): posts the current password "ogpwd", the new one "nffc" and its
     confirmation "conpwd" with the AA fields (naaf.jspf) to "url". --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Change password</title></head>
<body>
<%= naafHeading(request, "Change password") %>
<%@ include file="/jsp/jspf/msg.jspf" %>
<form method="post" action="<%= h(request.getAttribute("url")) %>">
<%= naafFields(request) %>
  <p><label>Current password <input type="password" name="ogpwd" autocomplete="current-password"></label></p>
  <p><label>New password <input type="password" name="nffc" autocomplete="new-password"></label></p>
  <p><label>Confirm new password <input type="password" name="conpwd" autocomplete="new-password"></label></p>
<%= naafChoices(request) %>
</form>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
