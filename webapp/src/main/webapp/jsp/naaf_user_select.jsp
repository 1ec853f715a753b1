<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- naaf_user_select: the user's name before the Advanced Authentication chain, the same form as
     the principal selection page (see /jsp/userselect.jsp). --%>
<%@ include file="/jsp/userselect.jsp" %>
