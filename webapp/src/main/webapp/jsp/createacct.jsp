<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.framework.OSPRequestContext, internal.osp.oidp.service.ui.UIHandler,
    internal.osp.oidp.service.message.NIDPMessage, internal.osp.oidp.service.message.NIDPCreateAcctMessage" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Account creation page of principal provisioning: the session's message (NIDPCreateAcctMessage)
     gives the URL to post to (with create.x=1), the error to show and whether the user name
     (Ecom_User_ID) and the password (Ecom_Password, Ecom_Password2) are asked; posted with
     option=provision, ccancelid=true cancels. --%>
<%
    OSPRequestContext acctOsp = OSPRequestContext.getThreadLocal();
    NIDPMessage message = new UIHandler(acctOsp.getRequest(), acctOsp.getResponse()).getMessage(false);
    NIDPCreateAcctMessage account = message instanceof NIDPCreateAcctMessage ? (NIDPCreateAcctMessage) message : null;
    Object url = account != null ? account.getUrl() : request.getAttribute("url");
    Object maxName = request.getAttribute("MaximumUserNameLength");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Create account</title></head>
<body>
<h1>Create account</h1>
<% if (account != null && account.getErrorString() != null && !"".equals(account.getErrorString())) { %>
<p class="message"><%= h(account.getErrorString()) %></p>
<% } %>
<form method="post" action="<%= h(url) %>">
  <input type="hidden" name="option" value="provision">
<% if (request.getAttribute("cexid") != null) { %>
  <input type="hidden" name="cexid" value="<%= h(request.getAttribute("cexid")) %>">
<% } %>
<% if (account == null || account.getPromptUserName()) { %>
  <p><label>User name <input type="text" name="Ecom_User_ID" autocomplete="username"
      <% if (maxName != null) { %>maxlength="<%= h(maxName) %>"<% } %>></label></p>
<% } %>
<% if (account == null || account.getPromptPwd()) { %>
  <p><label>Password <input type="password" name="Ecom_Password" autocomplete="new-password"></label></p>
  <p><label>Confirm password <input type="password" name="Ecom_Password2" autocomplete="new-password"></label></p>
<% } %>
  <p><input type="submit" value="Create"> <button type="submit" name="ccancelid" value="true">Cancel</button></p>
</form>
</body>
</html>
