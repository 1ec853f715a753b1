<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication category page (the AA server needs the category of the method): the
     categories ("nfcats") are offered as "nfcat", posted with an empty "nffc" and the AA fields
     (naaf.jspf) to "url". --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Choose a category</title></head>
<body>
<%= naafHeading(request, "Choose a category") %>
<%@ include file="/jsp/jspf/msg.jspf" %>
<form method="post" action="<%= h(request.getAttribute("url")) %>">
<%= naafFields(request) %>
  <input type="hidden" name="nffc" value="">
<%= naafChoices(request) %>
</form>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
