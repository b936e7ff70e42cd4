<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.instance.edit"/>: <c:out value="${instance.title}"/></h2>
<form method="post" action="${ctx}/bct/instance/edit/${instance.id}">
<%@ include file="_form.jspf" %>
  <button type="submit" name="save"><spring:message code="bct.save"/></button>
  <button type="submit" name="test"><spring:message code="bct.instance.test"/></button>
</form>
<h3><spring:message code="bct.instance.results"/></h3>
<p><spring:message code="bct.instance.status"/>: <span class="${instance.status == 'OK' ? 'ok' : 'error'}">${instance.status}</span>,
  <spring:message code="bct.instance.lastCheck"/>: <fmt:formatDate value="${instance.lastCheckTimestamp}" pattern="yyyy-MM-dd HH:mm:ss"/>
  (<a href="${ctx}/bct/instance/getjsp/${instance.id}"><spring:message code="bct.instance.checknow"/></a>)</p>
<c:set var="testResults" value="${instance.testResults}"/>
<%@ include file="_results.jspf" %>
</body></html>
