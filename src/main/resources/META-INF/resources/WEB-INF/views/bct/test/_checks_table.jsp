<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<table class="bct-checks">
  <tr><th>Id</th><th><spring:message code="bct.check.url"/></th><th><spring:message code="bct.check.mustContain"/></th><th></th></tr>
  <c:forEach items="${table.items}" var="ch">
    <tr>
      <td>${ch.id}</td>
      <td><c:out value="${ch.url}"/></td>
      <td><pre><c:out value="${ch.mustContain}"/></pre></td>
      <td>
        <a href="${ctx}/bct/test/edit/${ch.test.id}/edit/${ch.id}"><spring:message code="bct.edit"/></a>
        <form method="post" action="${ctx}/bct/test/edit/${ch.test.id}/delete/${ch.id}" style="display:inline"><button type="submit"><spring:message code="bct.delete"/></button></form>
        <button type="button" onclick="loadCheck(${ch.id})"><spring:message code="bct.check.load"/></button>
        <button type="button" onclick="deleteCheck(${ch.id})"><spring:message code="bct.check.deleteQuick"/></button>
      </td>
    </tr>
  </c:forEach>
</table>
