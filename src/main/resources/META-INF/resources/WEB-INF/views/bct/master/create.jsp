<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.master.create"/></h2>
<form method="post" action="${ctx}/bct/master/create">
  <label><spring:message code="bct.master.password"/></label> <input type="password" name="skey" value="${fn:escapeXml(skey)}">
  <button type="submit" name="save"><spring:message code="bct.save"/></button>
</form>
</body></html>
