<?xml version="1.0" encoding="UTF-8"?>
<!-- Pasting Word content into a DITA topic (the paste command, PasteFromWord): the topic
     conversion of the body, between the processing instructions that mark the content to paste;
     a paragraph that only wraps inline content (class "role-inline-wrapper", made by the
     before-save step) is marked too, so that its content is pasted into the text. The command
     parses the result, and the DITA DTD that topic.xslt names does not ship: the document type
     names the empty paste.dtd (see catalog.xml) instead. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:h="http://www.w3.org/1999/xhtml"
  exclude-result-prefixes="h">

  <xsl:import href="topic.xslt"/>

  <xsl:output indent="no" doctype-system="paste-from-word:xslt/paste.dtd"/>

  <xsl:template match="/">
    <topic id="topic">
      <title/>
      <body>
        <xsl:processing-instruction name="pfw-begin-body"/>
        <xsl:apply-templates select="h:html/h:body/node()"/>
        <xsl:processing-instruction name="pfw-end-body"/>
      </body>
    </topic>
  </xsl:template>

  <xsl:template match="h:p[@class = 'role-inline-wrapper']">
    <p>
      <xsl:processing-instruction name="pfw-inline-wrapper"/>
      <xsl:apply-templates/>
    </p>
  </xsl:template>
</xsl:stylesheet>
