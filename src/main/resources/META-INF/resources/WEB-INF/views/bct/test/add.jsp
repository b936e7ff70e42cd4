<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.test.add"/></h2>
<form method="post" action="${ctx}/bct/test/add">
  <label><spring:message code="bct.test.title"/></label> <input type="text" name="title" value="${fn:escapeXml(test.title)}">
  <button type="submit" name="save"><spring:message code="bct.save"/></button>
</form>
</body></html>
