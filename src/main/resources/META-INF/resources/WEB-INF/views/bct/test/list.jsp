<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.menu.tests"/></h2>
<form method="get" action="${ctx}/bct/test/list">
  <spring:message code="bct.test.title"/> <input type="text" name="title" value="${fn:escapeXml(bct_TestFilter.title)}">
  <button type="submit"><spring:message code="bct.filter"/></button>
  <button type="submit" name="reset"><spring:message code="bct.reset"/></button>
</form>
<p><a href="${ctx}/bct/test/add"><spring:message code="bct.add"/></a>
  <c:if test="${toXML}"> | <a href="${ctx}/bct/test/toxml"><spring:message code="bct.test.toxml"/></a></c:if></p>
<form method="post" action="${ctx}/bct/test/fromxml" enctype="multipart/form-data">
  <spring:message code="bct.test.fromxml"/> <input type="file" name="file" accept=".xml,text/xml">
  <button type="submit"><spring:message code="bct.test.import"/></button>
</form>
<table>
  <tr><th>Id</th><th><spring:message code="bct.test.title"/></th><th><spring:message code="bct.test.checks"/></th><th></th></tr>
  <c:forEach items="${table.items}" var="t">
    <tr>
      <td>${t.id}</td>
      <td><a href="${ctx}/bct/test/edit/${t.id}"><c:out value="${t.title}"/></a></td>
      <td>${fn:length(t.checks)}</td>
      <td><form method="post" action="${ctx}/bct/test/delete/${t.id}"><button type="submit"><spring:message code="bct.delete"/></button></form></td>
    </tr>
  </c:forEach>
</table>
<p><spring:message code="bct.total"/>: ${table.total}</p>
</body></html>
