<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.framework.OSPRequestContext, internal.osp.oidp.service.ui.UIHandler,
    internal.osp.oidp.service.message.NIDPMessage, internal.osp.oidp.service.message.NIDPConsentMessage" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Federation consent page: the consent the session's message asks for (NIDPConsentMessage, taken
     out of the session as it is shown): the user's answer is posted as consentobtained=true or
     consentdenied=true to the message's URL, where the single sign-on goes on. --%>
<%
    OSPRequestContext consentOsp = OSPRequestContext.getThreadLocal();
    NIDPMessage message = new UIHandler(consentOsp.getRequest(), consentOsp.getResponse()).getMessage(true);
    NIDPConsentMessage consent = message instanceof NIDPConsentMessage ? (NIDPConsentMessage) message : null;
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Consent</title></head>
<body>
<h1>Consent</h1>
<% if (consent != null) { %>
<p>Do you agree to federate your account with <%= h(consent.getName()) %>?</p>
<form method="post" action="<%= h(consent.getUrl()) %>">
  <p><button type="submit" name="consentobtained" value="true">Yes</button>
    <button type="submit" name="consentdenied" value="true">No</button></p>
</form>
<% } %>
</body>
</html>
