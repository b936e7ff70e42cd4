<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.master.change"/></h2>
<p><spring:message code="bct.master.unlocked"/></p>
<form method="post" action="${ctx}/bct/master/edit">
  <label><spring:message code="bct.master.newpassword"/></label> <input type="password" name="skey" value="${fn:escapeXml(skey)}">
  <button type="submit" name="save"><spring:message code="bct.save"/></button>
</form>
<form method="post" action="${ctx}/bct/master/edit">
  <button type="submit" name="logout"><spring:message code="bct.master.lock"/></button>
</form>
</body></html>
