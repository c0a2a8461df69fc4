<#-- Reference page of a theme: each image with its (scaled) size, each text with its font. -->
<html>
<head><title>${docName?html}</title></head>
<body>
<h1>${docName?html}</h1>
<p>${documentWidth} x ${documentHeight}</p>
<table>
<#list elements?reverse as e>
<#if e.type == "image" || e.type == "border">
<tr><td>${e.name?html}</td><td><img src="images/${e.resourcePath?html}" width="${e.width}" height="${e.height}"/></td><td>${e.resourcePath?html}</td></tr>
<#elseif e.type == "text">
<tr><td>${e.name?html}</td><td>${e.text?html}</td><td>${e.family?html} ${e.style?html} ${e.size?c} #${e.color?html}</td></tr>
</#if>
</#list>
</table>
</body>
</html>
