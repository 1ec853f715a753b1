<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="internal.osp.oidp.service.oauth2.OAuth2Interaction, internal.osp.oidp.service.oauth2.OAuth2GrantUI" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- OAuth 2 authorization (consent) page ("OAuth2GrantInteraction"): each grant that needs the
     user's permission is a check box "AuthGrantRefIdPfx<nid>"; the answer is posted to "uri",
     where the authorization request continues. --%>
<%!
    private static void grants(JspWriter out, java.util.Collection<? extends OAuth2GrantUI> grants, boolean ask)
            throws java.io.IOException {
        if (grants == null) {
            return;
        }
        for (OAuth2GrantUI grant : grants) {
            out.print("<li>");
            if (ask) {
                out.print("<label><input type=\"checkbox\" name=\"AuthGrantRefIdPfx" + grant.getAttrGrantRefId() + "\""
                        + (grant.isGranted() ? " checked" : "") + "> ");
            }
            out.print(h(grant.getName()));
            if (grant.getDescription() != null) {
                out.print(": " + h(grant.getDescription()));
            }
            out.print(ask ? "</label></li>" : "</li>");
        }
    }
%>
<%
    OAuth2Interaction interaction = (OAuth2Interaction) request.getAttribute("OAuth2GrantInteraction");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Authorize</title></head>
<body>
<h1>Authorize <%= interaction == null ? "" : h(interaction.getAppName()) %></h1>
<form method="post" action="<%= h(request.getAttribute("uri")) %>">
<% if (interaction != null) { %>
  <ul>
<%
        grants(out, interaction.getMandatoryOwnerGrants(), true);
        grants(out, interaction.getOptionalOwnerGrants(), true);
        grants(out, interaction.getMandatoryAdminGrants(), false);
        grants(out, interaction.getOptionalAdminGrants(), false);
%>
  </ul>
<% } %>
  <p><input type="submit" value="Allow"></p>
</form>
</body>
</html>
