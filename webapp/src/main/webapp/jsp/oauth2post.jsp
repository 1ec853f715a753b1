<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- oauth2post: posts on to the party named by "url" (see /jsp/jspf/post.jspf). --%>
<%@ include file="/jsp/jspf/post.jspf" %>
