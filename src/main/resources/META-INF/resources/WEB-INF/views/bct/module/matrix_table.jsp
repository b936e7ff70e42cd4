<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.module"/></h2>
<%@ include file="_filter.jspf" %>
<p><a href="${ctx}/bct/module/refresh/false"><spring:message code="bct.module.refresh"/></a> |
  <a href="${ctx}/bct/module/excel"><spring:message code="bct.module.excel"/></a> |
  <a href="${ctx}/bct/module/listview"><spring:message code="bct.module.listview"/></a></p>
<table>
  <tr><th><spring:message code="bct.module.name"/></th>
    <c:forEach items="${exsistInstances}" var="inst"><th><c:out value="${inst.title}"/> (${inst.instanceType})</th></c:forEach></tr>
  <c:forEach items="${table.items}" var="im">
    <tr>
      <td><c:out value="${im.title}"/> (<c:out value="${im.name}"/>)</td>
      <c:forEach items="${exsistInstances}" var="inst">
        <c:set var="cell" value="${null}"/>
        <c:forEach items="${im.modules}" var="md"><c:if test="${empty cell and md.instances.id == inst.id}"><c:set var="cell" value="${md}"/></c:if></c:forEach>
        <c:set var="latest" value="${false}"/>
        <c:forEach items="${largeBuildTimes}" var="l"><c:if test="${not empty cell and l.id == cell.id}"><c:set var="latest" value="${true}"/></c:if></c:forEach>
        <td class="${latest ? 'latest' : ''}"><c:out value="${cell.buildTime}"/></td>
      </c:forEach>
    </tr>
  </c:forEach>
</table>
</body></html>
