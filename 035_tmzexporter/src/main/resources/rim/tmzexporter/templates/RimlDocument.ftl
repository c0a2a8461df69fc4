<#-- CAML markup of a theme: groups hold their elements, images live under resourceLocation. -->
<#macro node e>
<#if e.type == "container">
<container id="${e.id?xml}" name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" opacity="${e.opacity}" visible="${e.visibility?c}"<#if e.controlType?has_content> control="${e.controlType?xml}"</#if>>
<#list e.children as c>
<@node c/>
</#list>
</container>
<#elseif e.type == "text">
<label id="${e.id?xml}" name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" opacity="${e.opacity}" visible="${e.visibility?c}" fontFamily="${e.family?xml}" fontStyle="${e.style?xml}" fontSize="${e.size?c}" color="#${e.color?xml}" text="${e.text?xml}"/>
<#elseif e.type == "border">
<image id="${e.id?xml}" name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" opacity="${e.opacity}" visible="${e.visibility?c}" source="${resourceLocation}${e.resourcePath?xml}" border="${e.a} ${e.b} ${e.c} ${e.d}"/>
<#elseif e.type == "imageSet">
<image id="${e.id?xml}" name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" opacity="${e.opacity}" visible="${e.visibility?c}" source="${resourceLocation}${e.selectedImage?xml}" sources="${e.resourcePath?xml}"/>
<#else>
<image id="${e.id?xml}" name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" opacity="${e.opacity}" visible="${e.visibility?c}" source="${resourceLocation}${e.resourcePath?xml}"/>
</#if>
</#macro>
<#if standalone>
<?xml version="1.0" encoding="UTF-8"?>
<document name="${docName?xml}" width="${documentWidth}" height="${documentHeight}">
</#if>
<#list elements?last.children as c>
<@node c/>
</#list>
<#if standalone>
</document>
</#if>
