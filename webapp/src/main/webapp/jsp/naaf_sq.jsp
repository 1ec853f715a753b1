<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="com.fasterxml.jackson.databind.JsonNode, com.fasterxml.jackson.databind.ObjectMapper" %>
<%@ include file="/jsp/jspf/esc.jspf" %>
<%@ include file="/jsp/jspf/naaf.jspf" %>
<%-- Advanced Authentication security questions page: a field for each question of "nfed" (JSON:
     an object of number to question, or a list of questions, each a text or an object with "id"
     and "question"); the answers are posted as "nffc" = {"answers":{"<number>":"<answer>"}} with
     the AA fields (naaf.jspf) to "url". --%>
<%
    java.util.Map<String, String> questions = new java.util.LinkedHashMap<>();
    if (request.getAttribute("nfed") != null) {
        JsonNode node = new ObjectMapper().readTree(String.valueOf(request.getAttribute("nfed")));
        java.util.Iterator<java.util.Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            java.util.Map.Entry<String, JsonNode> field = fields.next();
            questions.put(field.getKey(), field.getValue().asText());
        }
        for (int i = 0; node.isArray() && i < node.size(); i++) {
            JsonNode question = node.get(i);
            questions.put(question.has("id") ? question.get("id").asText() : Integer.toString(i),
                    question.has("question") ? question.get("question").asText() : question.asText());
        }
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Security questions</title></head>
<body>
<%= naafHeading(request, "Security questions") %>
<%@ include file="/jsp/jspf/msg.jspf" %>
<form method="post" action="<%= h(request.getAttribute("url")) %>" onsubmit="var answers = {};
    for (var i = 0; i &lt; this.elements.length; i++) { var e = this.elements[i];
      if (e.name.indexOf('sq_') == 0) { answers[e.name.substring(3)] = e.value; } }
    this.nffc.value = JSON.stringify({answers: answers});">
<%= naafFields(request) %>
  <input type="hidden" name="nffc" value="">
<% for (java.util.Map.Entry<String, String> question : questions.entrySet()) { %>
  <p><label><%= h(question.getValue()) %> <input type="password" name="sq_<%= h(question.getKey()) %>" autocomplete="off"></label></p>
<% } %>
<%= naafChoices(request) %>
</form>
<%= naafChainForm(request) %>
<%@ include file="/jsp/jspf/links.jspf" %>
</body>
</html>
