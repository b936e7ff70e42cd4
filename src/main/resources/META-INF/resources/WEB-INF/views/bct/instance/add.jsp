<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.instance.add"/></h2>
<form method="post" action="${ctx}/bct/instance/add">
<%@ include file="_form.jspf" %>
  <button type="submit" name="save"><spring:message code="bct.save"/></button>
</form>
</body></html>
