<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<html><body><pre>
appId=${appId}
timeStamp=${timeStamp}
nonceStr=${nonceStr}
signType=${signType}
addrSign=${addrSign}
</pre></body></html>
