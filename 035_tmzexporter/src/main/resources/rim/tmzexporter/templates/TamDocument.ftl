<#-- TAM markup of a theme: colours are "alpha,red,green,blue", images live under resourceLocation. -->
<#macro node e>
<#if e.type == "container">
<group id="${e.id?xml}" name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" opacity="${e.opacity}" visible="${e.visibility?c}"<#if e.controlType?has_content> control="${e.controlType?xml}"</#if>>
<#list e.children as c>
<@node c/>
</#list>
</group>
<#elseif e.type == "text">
<text id="${e.id?xml}" name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" opacity="${e.opacity}" visible="${e.visibility?c}" font="${e.postScriptName?xml}" size="${e.size?c}" color="${e.color}">${e.text?xml}</text>
<#elseif e.type == "border">
<border id="${e.id?xml}" name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" opacity="${e.opacity}" visible="${e.visibility?c}" src="${resourceLocation}${e.resourcePath?xml}" left="${e.a}" top="${e.b}" right="${e.c}" bottom="${e.d}"/>
<#elseif e.type == "imageSet">
<image id="${e.id?xml}" name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" opacity="${e.opacity}" visible="${e.visibility?c}" src="${resourceLocation}${e.selectedImage?xml}"/>
<#else>
<image id="${e.id?xml}" name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" opacity="${e.opacity}" visible="${e.visibility?c}" src="${resourceLocation}${e.resourcePath?xml}"/>
</#if>
</#macro>
<#if standalone>
<?xml version="1.0" encoding="UTF-8"?>
<tam name="${docName?xml}" width="${documentWidth}" height="${documentHeight}">
</#if>
<#list elements?last.children as c>
<@node c/>
</#list>
<#if standalone>
</tam>
</#if>
