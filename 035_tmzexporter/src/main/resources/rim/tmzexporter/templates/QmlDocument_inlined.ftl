<#-- The snippet inserted into a QML file: the document without its import. -->
<#include "QmlDocument.ftl">
