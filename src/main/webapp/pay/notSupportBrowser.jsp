<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<html><body>
<p>请在微信中打开：${param.uri}</p>
</body></html>
