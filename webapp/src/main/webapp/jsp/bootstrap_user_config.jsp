<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Bootstrap user page, shown while the bootstrap users file holds no user: the first user's name
     (Ecom_User_ID), password (Ecom_Password) and its confirmation (confirm-password) are posted
     to "url", filled again with "PreviousUserName" and "PreviousPassword" after a refused try,
     with the message for the user (msg.jspf). --%>
<%
    Object maxName = request.getAttribute("MaximumUserNameLength");
    Object maxPassword = request.getAttribute("MaximumPasswordLength");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Create the first user</title></head>
<body>
<h1>Create the first user</h1>
<%@ include file="/jsp/jspf/msg.jspf" %>
<form method="post" action="<%= h(request.getAttribute("url")) %>">
  <p><label>User name <input type="text" name="Ecom_User_ID" autocomplete="username"
      value="<%= h(request.getAttribute("PreviousUserName")) %>"
      <% if (maxName != null) { %>maxlength="<%= h(maxName) %>"<% } %>></label></p>
  <p><label>Password <input type="password" name="Ecom_Password" autocomplete="new-password"
      value="<%= h(request.getAttribute("PreviousPassword")) %>"
      <% if (maxPassword != null) { %>maxlength="<%= h(maxPassword) %>"<% } %>></label></p>
  <p><label>Confirm password <input type="password" name="confirm-password" autocomplete="new-password"
      <% if (maxPassword != null) { %>maxlength="<%= h(maxPassword) %>"<% } %>></label></p>
  <p><input type="submit" value="Create"></p>
</form>
</body>
</html>
