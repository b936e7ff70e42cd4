<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.check.add"/></h2>
<%@ include file="_check_form.jspf" %>
