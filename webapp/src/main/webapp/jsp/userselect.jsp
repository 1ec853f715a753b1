<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Principal selection page (the user's name only, no password): posts Ecom_User_ID back to the
     request's URL ("url") with the method's id ("cexid") and option=credential, so that a failed
     try shows the form again with its message ("usermessage", "correlation", "systemids"). The
     name is filled with "FixedUserName" or "PreviousUserName"; "jspCustomData" is posted again;
     "oidp.show-cancel" adds a cancel button (ccancelid). After failed tries the form carries the
     CAPTCHA widget (captcha.jspf). --%>
<%
    Object url = request.getAttribute("url");
    if (url == null) {
        url = request.getAttribute("originalRequestUrl");
    }
    Object maxName = request.getAttribute("MaximumUserNameLength");
    Object name = request.getAttribute("FixedUserName");
    if (name == null) {
        name = request.getAttribute("PreviousUserName");
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Login</title></head>
<body>
<h1>Login</h1>
<%@ include file="/jsp/jspf/msg.jspf" %>
<% if (request.getAttribute("correlation") != null) { %>
<p>Correlation: <%= h(request.getAttribute("correlation")) %></p>
<% } %>
<% if (request.getAttribute("systemids") != null) { %>
<p>System: <%= h(request.getAttribute("systemids")) %></p>
<% } %>
<form method="post" action="<%= h(url) %>">
  <input type="hidden" name="cexid" value="<%= h(request.getAttribute("cexid")) %>">
  <input type="hidden" name="option" value="credential">
<% if (request.getAttribute("target") != null) { %>
  <input type="hidden" name="target" value="<%= h(request.getAttribute("target")) %>">
<% } %>
<% if (request.getAttribute("jspCustomData") != null) { %>
  <input type="hidden" name="jspCustomData" value="<%= h(request.getAttribute("jspCustomData")) %>">
<% } %>
  <p><label>User name <input type="text" name="Ecom_User_ID" autocomplete="username" value="<%= h(name) %>"
      <% if (maxName != null) { %>maxlength="<%= h(maxName) %>"<% } %>></label></p>
<%@ include file="/jsp/jspf/captcha.jspf" %>
  <p><input type="submit" value="Continue">
<% if (Boolean.TRUE.equals(request.getAttribute("oidp.show-cancel"))) { %>
    <button type="submit" name="ccancelid" value="true">Cancel</button>
<% } %>
  </p>
</form>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
