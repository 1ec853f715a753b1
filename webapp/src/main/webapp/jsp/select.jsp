<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%-- Contract select page: the user picks one of the contracts of the contract select method
     (see /jsp/jspf/contracts.jspf). --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Choose how to log in</title></head>
<body>
<h1>Choose how to log in</h1>
<%@ include file="/jsp/jspf/msg.jspf" %>
<%@ include file="/jsp/jspf/contracts.jspf" %>
</body>
</html>
