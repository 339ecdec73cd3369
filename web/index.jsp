<%@ page contentType="text/html; charset=UTF-8" isELIgnored="true" %>
<%@ taglib prefix="d" uri="http://example.com/demo" %>
<html>
    <body><d:hello/> ${not.evaluated}</body>
</html>
