<#-- The TAM snippet inserted into a file: the document without its header and root tag. -->
<#include "TamDocument.ftl">
