<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.master.settings"/></h2>
<form id="settings" method="post" action="${ctx}/bct/settings">
  <label><spring:message code="bct.settings.apiKey"/></label> <input type="text" name="apiKey" size="50" value="${fn:escapeXml(settings.apiKey)}">
  <button type="submit" name="save" value="1"><spring:message code="bct.save"/></button>
  <span id="result"></span>
</form>
<script>
document.getElementById('settings').addEventListener('submit', function (e) {
  e.preventDefault();
  var data = new URLSearchParams(new FormData(this)); data.append('save', '1');
  fetch(this.action, {method: 'POST', body: data}).then(function (r) { return r.json(); }).then(function (j) {
    document.getElementById('result').textContent = j.success ? '<spring:message code="bct.msq.successfully" javaScriptEscape="true"/>' : JSON.stringify(j.errors);
  });
});
</script>
</body></html>
