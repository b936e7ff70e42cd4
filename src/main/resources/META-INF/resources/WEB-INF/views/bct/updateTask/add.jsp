<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.updateTask.add"/></h2>
<%@ include file="_form.jspf" %>
