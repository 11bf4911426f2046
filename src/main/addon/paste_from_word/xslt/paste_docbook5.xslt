<?xml version="1.0" encoding="UTF-8"?>
<!-- Pasting Word content into a DocBook 5 document (the paste command, PasteFromWord): the
     DocBook 5 conversion of the body, between the processing instructions that mark the content
     to paste; a paragraph that only wraps inline content (class "role-inline-wrapper", made by
     the before-save step) is marked too, so that its content is pasted into the text. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:h="http://www.w3.org/1999/xhtml"
  xmlns="http://docbook.org/ns/docbook"
  exclude-result-prefixes="h">

  <xsl:import href="docbook5.xslt"/>

  <xsl:output indent="no"/>

  <xsl:template match="/">
    <article version="5.0">
      <xsl:processing-instruction name="pfw-begin-body"/>
      <xsl:apply-templates select="h:html/h:body/node()"/>
      <xsl:processing-instruction name="pfw-end-body"/>
    </article>
  </xsl:template>

  <xsl:template match="h:p[@class = 'role-inline-wrapper']">
    <para>
      <xsl:processing-instruction name="pfw-inline-wrapper"/>
      <xsl:apply-templates/>
    </para>
  </xsl:template>
</xsl:stylesheet>
