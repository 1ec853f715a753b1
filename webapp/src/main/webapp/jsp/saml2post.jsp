<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- saml2post: posts the SAML message ("parmName" = "parmValue") and the "RelayState" on to the
     party named by "url" (see /jsp/jspf/post.jspf). --%>
<%
    java.util.Map<Object, Object> samlFields = new java.util.LinkedHashMap<>();
    if (request.getAttribute("parmName") != null) {
        samlFields.put(request.getAttribute("parmName"), request.getAttribute("parmValue"));
    }
    if (request.getAttribute("RelayState") != null) {
        samlFields.put("RelayState", request.getAttribute("RelayState"));
    }
    request.setAttribute("parameters", samlFields);
%>
<%@ include file="/jsp/jspf/post.jspf" %>
