<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Name/password login page with a choice of contracts (password with contract select): the
     form of login.jsp (Ecom_User_ID, Ecom_Password, "cexid", option=credential, posted to "url")
     and the contracts the user may pick instead (/jsp/jspf/contracts.jspf); with
     "showContractSelectOnly" only the contracts; after failed tries the form carries the CAPTCHA
     widget (captcha.jspf). --%>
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
<% if (!"true".equals(request.getAttribute("showContractSelectOnly"))) { %>
<form method="post" action="<%= h(url) %>">
  <input type="hidden" name="cexid" value="<%= h(request.getAttribute("cexid")) %>">
  <input type="hidden" name="option" value="credential">
<%     if (request.getAttribute("target") != null) { %>
  <input type="hidden" name="target" value="<%= h(request.getAttribute("target")) %>">
<%     } %>
  <p><label>User name <input type="text" name="Ecom_User_ID" autocomplete="username"
      <% if (maxName != null) { %>maxlength="<%= h(maxName) %>"<% } %>></label></p>
  <p><label>Password <input type="password" name="Ecom_Password" autocomplete="current-password"
      <% if (maxPassword != null) { %>maxlength="<%= h(maxPassword) %>"<% } %>></label></p>
<%@ include file="/jsp/jspf/captcha.jspf" %>
  <p><input type="submit" value="Login"></p>
</form>
<p>Or log in another way:</p>
<% } %>
<%@ include file="/jsp/jspf/contracts.jspf" %>
</body>
</html>
