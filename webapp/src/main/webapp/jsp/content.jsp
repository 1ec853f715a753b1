<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- content: the content of the identity service's main page, as main.jsp (a public page, shown at
     .../app/jsp/content). --%>
<%@ include file="/jsp/main.jsp" %>
