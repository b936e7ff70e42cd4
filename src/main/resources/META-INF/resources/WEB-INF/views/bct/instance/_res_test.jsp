<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<div class="bct-test-results">
<c:if test="${not empty errorInfo}"><p class="error"><c:out value="${errorInfo}"/></p></c:if>
<c:if test="${empty errorInfo}">
<%@ include file="_results.jspf" %>
</c:if>
</div>
