<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<html><body><pre>
user=${user.name}
appId=${appId}
timeStamp=${timeStamp}
nonceStr=${nonceStr}
packageStr=${packageStr}
signType=${signType}
paySign=${paySign}
nativeUrl=${nativeUrl}
addrSign=${addrSign}
</pre></body></html>
