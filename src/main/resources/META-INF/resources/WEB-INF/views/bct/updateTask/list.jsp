<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.updateTask"/></h2>
<p><a href="${ctx}/bct/updateTask/add"><spring:message code="bct.add"/></a></p>
<table>
  <tr><th>Id</th><th><spring:message code="bct.updateTask.title"/></th><th><spring:message code="bct.updateTask.status"/></th>
    <th><spring:message code="bct.updateTask.dateToStart"/></th><th><spring:message code="bct.updateTask.started"/></th>
    <th><spring:message code="bct.updateTask.finished"/></th><th><spring:message code="bct.updateTask.author"/></th><th></th></tr>
  <c:forEach items="${table.items}" var="t">
    <tr>
      <td>${t.id}</td>
      <td><a href="${ctx}/bct/updateTask/edit/${t.id}"><c:out value="${t.title}"/></a></td>
      <td><c:if test="${not empty t.status}"><spring:message code="bct.updateTask.status.${t.status}"/></c:if></td>
      <td><fmt:formatDate value="${t.dateToStartUpdate}" pattern="yyyy-MM-dd HH:mm"/></td>
      <td><fmt:formatDate value="${t.dateStartedUpdate}" pattern="yyyy-MM-dd HH:mm:ss"/></td>
      <td><fmt:formatDate value="${t.dateFinishedUpdate}" pattern="yyyy-MM-dd HH:mm:ss"/></td>
      <td><c:out value="${t.user.nameLF}"/></td>
      <td><form method="post" action="${ctx}/bct/updateTask/delete/${t.id}"><button type="submit"><spring:message code="bct.delete"/></button></form></td>
    </tr>
  </c:forEach>
</table>
<p><spring:message code="bct.total"/>: ${table.total}</p>
</body></html>
