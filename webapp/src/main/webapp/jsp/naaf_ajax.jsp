<%@ page contentType="application/json; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="internal.osp.oidp.aa.auth.NaafMethod" %>
<%-- Answer to the AJAX requests (X-Requested-With: XMLHttpRequest) of a local service method: the
     AA fields that the next post carries back (naaf.jspf) and the challenge "nfed" as JSON. --%>
<%!
    private static String js(Object value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
%>
<%
    Object nfmt = request.getAttribute("nfmt");
    Object nfed = request.getAttribute("nfed");
%>
{"url":<%= js(request.getAttribute("url")) %>,"cexid":<%= js(request.getAttribute("cexid")) %>,"nfpr":<%= js(request.getAttribute("nfpr")) %>,"nfst":<%= js(request.getAttribute("nfst")) %>,"nfch":<%= js(request.getAttribute("nfch")) %>,"nfmt":<%= js(nfmt instanceof NaafMethod ? ((NaafMethod) nfmt).getId().getMethodIdentifier() : nfmt) %>,"nfmsg":<%= js(request.getAttribute("nfmsg")) %>,"nfed":<%= nfed == null ? "null" : nfed %>}
