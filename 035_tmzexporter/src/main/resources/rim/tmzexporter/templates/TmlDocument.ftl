<#-- TML visual of a theme, written to visuals/ beside the images/ folder. -->
<#macro node e>
<#if e.type == "container">
<group name="${e.name?xml}" x="${e.x}" y="${e.y}" opacity="${e.opacity}" visible="${e.visibility?c}">
<#list e.children as c>
<@node c/>
</#list>
</group>
<#elseif e.type == "text">
<text name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" font="${e.family?xml}" style="${e.style?xml}" size="${e.size?c}" color="#${e.color?xml}">${e.text?xml}</text>
<#elseif e.type == "imageSet">
<image name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" src="../images/${e.selectedImage?xml}"/>
<#else>
<image name="${e.name?xml}" x="${e.x}" y="${e.y}" width="${e.width}" height="${e.height}" src="../images/${e.resourcePath?xml}"/>
</#if>
</#macro>
<?xml version="1.0" encoding="UTF-8"?>
<tml name="${docName?xml}" width="${documentWidth}" height="${documentHeight}">
<#list elements?last.children as c>
<@node c/>
</#list>
</tml>
