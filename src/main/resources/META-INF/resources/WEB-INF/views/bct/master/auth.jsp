<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.master.auth"/></h2>
<form method="post" action="${ctx}/bct/master/auth">
  <label><spring:message code="bct.master.password"/></label> <input type="password" name="skey" value="${fn:escapeXml(skey)}">
  <button type="submit" name="auth"><spring:message code="bct.master.unlock"/></button>
</form>
</body></html>
