<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.module"/></h2>
<%@ include file="_filter.jspf" %>
<p><a href="${ctx}/bct/module/refresh/true"><spring:message code="bct.module.refresh"/></a> |
  <a href="${ctx}/bct/module/listexcel"><spring:message code="bct.module.excel"/></a> |
  <a href="${ctx}/bct/module/list"><spring:message code="bct.module.matrix"/></a></p>
<table>
  <c:set var="current" value="${null}"/>
  <c:forEach items="${table.items}" var="md">
    <c:if test="${empty current or current.id != md.instances.id}">
      <c:set var="current" value="${md.instances}"/>
      <tr><th colspan="2"><c:out value="${current.title}"/> (${current.instanceType}):
        ${instanceCount[current]} <spring:message code="bct.module.count"/></th></tr>
    </c:if>
    <c:set var="latest" value="${false}"/>
    <c:forEach items="${largeBuildTimes}" var="l"><c:if test="${l.id == md.id}"><c:set var="latest" value="${true}"/></c:if></c:forEach>
    <tr><td><c:out value="${md.instanceModule.title}"/> (<c:out value="${md.instanceModule.name}"/>)</td>
      <td class="${latest ? 'latest' : ''}"><c:out value="${md.buildTime}"/></td></tr>
  </c:forEach>
</table>
</body></html>
