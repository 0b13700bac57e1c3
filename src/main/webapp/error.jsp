<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<html><body>
<p>出错了：${msg}${param.msg}</p>
</body></html>
