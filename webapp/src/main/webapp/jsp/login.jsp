<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Name/password login page of the password method: posts Ecom_User_ID and Ecom_Password back to
     the request's URL ("url"), with the method's id ("cexid") and option=credential, so that a
     failed try shows the form again with its message ("usermessage"); after failed tries the form
     carries the CAPTCHA widget (captcha.jspf). --%>
<%
    Object url = request.getAttribute("url");
    if (url == null) {
        url = request.getAttribute("originalRequestUrl");
    }
    Object maxName = request.getAttribute("MaximumUserNameLength");
    Object maxPassword = request.getAttribute("MaximumPasswordLength");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Login</title></head>
<body>
<h1>Login</h1>
<%@ include file="/jsp/jspf/msg.jspf" %>
<form method="post" action="<%= h(url) %>">
  <input type="hidden" name="cexid" value="<%= h(request.getAttribute("cexid")) %>">
  <input type="hidden" name="option" value="credential">
<% if (request.getAttribute("target") != null) { %>
  <input type="hidden" name="target" value="<%= h(request.getAttribute("target")) %>">
<% } %>
  <p><label>User name <input type="text" name="Ecom_User_ID" autocomplete="username"
      <% if (maxName != null) { %>maxlength="<%= h(maxName) %>"<% } %>></label></p>
  <p><label>Password <input type="password" name="Ecom_Password" autocomplete="current-password"
      <% if (maxPassword != null) { %>maxlength="<%= h(maxPassword) %>"<% } %>></label></p>
<%@ include file="/jsp/jspf/captcha.jspf" %>
  <p><input type="submit" value="Login"></p>
</form>
</body>
</html>
