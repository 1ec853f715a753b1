<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- saml2post: posts on to the party named by "url" (see /WEB-INF/jspf/post.jspf). --%>
<%@ include file="/WEB-INF/jspf/post.jspf" %>
