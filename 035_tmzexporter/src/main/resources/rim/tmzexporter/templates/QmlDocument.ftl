<#-- QML document of a theme: one item per element, positioned inside its group. -->
<#macro common e>
<#if e.id?has_content>
id: ${e.id}
</#if>
objectName: "${e.name}"
x: ${e.x}
y: ${e.y}
width: ${e.width}
height: ${e.height}
opacity: ${e.opacityAsFloat?c}
visible: ${e.visibility?c}
</#macro>
<#macro node e>
<#if e.type == "container" && e.controlType?has_content>
${e.controlType} {
<@indent>
<@common e/>
<#list e.children as c>
<#if c.controlProperty?has_content>
${c.controlProperty}: ${c.controlPropertyValue!('"' + c.selectedImage + '"')}
</#if>
</#list>
</@indent>
}
<#elseif e.type == "container">
Item {
<@indent>
<@common e/>
<#list e.children as c>
<@node c/>
</#list>
</@indent>
}
<#elseif e.type == "text">
Text {
<@indent>
<@common e/>
text: "${e.text?j_string}"
color: ${e.color}
font.family: "${e.family}"
font.pointSize: ${e.size?c}
font.italic: ${(e.style == "FontStyle.Italic")?c}
</@indent>
}
<#elseif e.type == "border">
BorderImage {
<@indent>
<@common e/>
source: "${resourceLocation}${e.resourcePathWithExt}"
border.left: ${e.a}
border.top: ${e.b}
border.right: ${e.c}
border.bottom: ${e.d}
</@indent>
}
<#elseif e.type == "imageSet">
Image {
<@indent>
<@common e/>
source: "${resourceLocation}${e.selectedImage}"
</@indent>
}
<#else>
Image {
<@indent>
<@common e/>
source: "${resourceLocation}${e.resourcePath}"
</@indent>
}
</#if>
</#macro>
<#if standalone>
import QtQuick 1.0

</#if>
Item {
<@indent>
objectName: "${docName}"
width: ${documentWidth}
height: ${documentHeight}
<#list elements.children as c>
<@node c/>
</#list>
</@indent>
}
