<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.updateTask"/>: <c:out value="${updateTask.title}"/></h2>
<%@ include file="_form.jspf" %>
