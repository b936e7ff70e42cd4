<%@ include file="../_header.jspf" %>
<h2><spring:message code="bct.test"/>: <c:out value="${test.title}"/></h2>
<form method="post" action="${ctx}/bct/test/edit/${test.id}">
  <input type="hidden" name="id" value="${test.id}">
  <label><spring:message code="bct.test.title"/></label> <input type="text" name="title" value="${fn:escapeXml(test.title)}">
  <button type="submit" name="save"><spring:message code="bct.save"/></button>
</form>
<h3><spring:message code="bct.test.checks"/></h3>
<p><a href="${ctx}/bct/test/edit/save/${test.id}"><spring:message code="bct.check.add"/></a></p>
<div id="checks"><jsp:include page="_checks_table.jsp"/></div>
<h3><spring:message code="bct.check.quick"/></h3>
<form id="checkForm">
  <input type="hidden" name="id" value="">
  <input type="hidden" name="test.id" value="${test.id}">
  <p><label><spring:message code="bct.check.url"/></label> <input type="text" name="url" size="50"></p>
  <p><label><spring:message code="bct.check.mustContain"/></label> <textarea name="mustContain" rows="4" cols="50"></textarea></p>
  <button type="submit"><spring:message code="bct.save"/></button> <button type="reset"><spring:message code="bct.check.new"/></button>
  <span id="checkResult"></span>
</form>
<script>
var base = '${ctx}/bct/test/', testId = '${test.id}', form = document.getElementById('checkForm');
function refreshChecks() {
  fetch(base + testId + '/checks_table').then(function (r) { return r.text(); })
    .then(function (html) { document.getElementById('checks').innerHTML = html; });
}
function post(url, data) {
  return fetch(url, {method: 'POST', body: new URLSearchParams(data)}).then(function (r) { return r.json(); }).then(function (j) {
    document.getElementById('checkResult').textContent = j.success ? '' : JSON.stringify(j.errors);
    form.reset(); form.elements['id'].value = ''; refreshChecks();
  });
}
function loadCheck(id) {
  fetch(base + testId + '/check/' + id).then(function (r) { return r.json(); }).then(function (c) {
    form.elements['id'].value = c.id; form.elements['url'].value = c.url || ''; form.elements['mustContain'].value = c.mustContain || '';
  });
}
function deleteCheck(id) { post(base + 'delete_check', {id: id, 'test.id': testId}); }
form.addEventListener('submit', function (e) { e.preventDefault(); post(base + 'save_check', new FormData(form)); });
form.addEventListener('reset', function () { form.elements['id'].value = ''; });
</script>
</body></html>
