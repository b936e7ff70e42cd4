<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.menu.instances"/></h2>
<form method="get" action="${ctx}/bct/instance/list">
  <spring:message code="bct.instance.title"/> <input type="text" name="title" value="${fn:escapeXml(bct_InstanceFilter.title)}">
  <spring:message code="bct.instance.url"/> <input type="text" name="url" value="${fn:escapeXml(bct_InstanceFilter.url)}">
  <spring:message code="bct.instance.code"/> <input type="text" name="code" value="${fn:escapeXml(bct_InstanceFilter.code)}">
  <spring:message code="bct.instance.active"/>
  <select name="active">
    <option value=""></option>
    <option value="true" ${bct_InstanceFilter.active == true ? 'selected' : ''}><spring:message code="bct.yes"/></option>
    <option value="false" ${bct_InstanceFilter.active == false ? 'selected' : ''}><spring:message code="bct.no"/></option>
  </select>
  <button type="submit"><spring:message code="bct.filter"/></button>
  <button type="submit" name="reset"><spring:message code="bct.reset"/></button>
</form>
<p>
  <a href="${ctx}/bct/instance/add"><spring:message code="bct.add"/></a> |
  <a href="${ctx}/bct/instance/print?type=XLSX"><spring:message code="bct.print"/></a> |
  <a href="${ctx}/bct/external/instances.json">instances.json</a>
</p>
<table>
  <tr><th>Id</th><th><spring:message code="bct.instance.title"/></th><th><spring:message code="bct.instance.url"/></th>
    <th><spring:message code="bct.instance.code"/></th><th><spring:message code="bct.instance.type"/></th>
    <th><spring:message code="bct.instance.active"/></th><th><spring:message code="bct.instance.status"/></th>
    <th><spring:message code="bct.instance.lastCheck"/></th><th></th></tr>
  <c:forEach items="${table.items}" var="i">
    <tr>
      <td>${i.id}</td>
      <td><a href="${ctx}/bct/instance/edit/${i.id}"><c:out value="${i.title}"/></a></td>
      <td><c:out value="${i.url}"/></td>
      <td><c:out value="${i.code}"/></td>
      <td>${i.instanceType}</td>
      <td>${i.active}</td>
      <td class="${i.status == 'OK' ? 'ok' : 'error'}">${i.status}</td>
      <td><fmt:formatDate value="${i.lastCheckTimestamp}" pattern="yyyy-MM-dd HH:mm:ss"/></td>
      <td><form method="post" action="${ctx}/bct/instance/delete/${i.id}"><button type="submit"><spring:message code="bct.delete"/></button></form></td>
    </tr>
  </c:forEach>
</table>
<p><spring:message code="bct.total"/>: ${table.total}</p>
</body></html>
