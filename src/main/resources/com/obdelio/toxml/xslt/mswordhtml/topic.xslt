<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts the XHTML made from a Word document into a DITA topic. Headings become
     paragraphs marked with their level (outputclass h1 to h6), since a topic body holds no
     headings. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:h="http://www.w3.org/1999/xhtml"
  exclude-result-prefixes="h">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"
    doctype-public="-//OASIS//DTD DITA Topic//EN" doctype-system="topic.dtd"/>

  <xsl:template match="/">
    <topic id="topic">
      <xsl:if test="h:html/@lang">
        <xsl:attribute name="xml:lang"><xsl:value-of select="h:html/@lang"/></xsl:attribute>
      </xsl:if>
      <title><xsl:value-of select="normalize-space(h:html/h:head/h:title)"/></title>
      <body>
        <xsl:apply-templates select="h:html/h:body/node()"/>
      </body>
    </topic>
  </xsl:template>

  <xsl:template match="h:div | h:span | h:font">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="h:h1 | h:h2 | h:h3 | h:h4 | h:h5 | h:h6">
    <p outputclass="{local-name()}"><b><xsl:apply-templates/></b></p>
  </xsl:template>

  <xsl:template match="h:p">
    <p><xsl:apply-templates/></p>
  </xsl:template>

  <xsl:template match="h:blockquote">
    <lq><xsl:apply-templates/></lq>
  </xsl:template>

  <xsl:template match="h:pre">
    <pre><xsl:apply-templates/></pre>
  </xsl:template>

  <xsl:template match="h:ul | h:ol">
    <xsl:element name="{local-name()}">
      <xsl:apply-templates select="h:li"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="h:li">
    <li><xsl:apply-templates/></li>
  </xsl:template>

  <xsl:template match="h:table">
    <simpletable>
      <xsl:apply-templates select=".//h:tr"/>
    </simpletable>
  </xsl:template>

  <xsl:template match="h:tr">
    <strow><xsl:apply-templates select="h:td | h:th"/></strow>
  </xsl:template>

  <xsl:template match="h:td | h:th">
    <stentry><xsl:apply-templates/></stentry>
  </xsl:template>

  <xsl:template match="h:b | h:strong">
    <b><xsl:apply-templates/></b>
  </xsl:template>

  <xsl:template match="h:i | h:em">
    <i><xsl:apply-templates/></i>
  </xsl:template>

  <xsl:template match="h:u | h:sub | h:sup">
    <xsl:element name="{local-name()}"><xsl:apply-templates/></xsl:element>
  </xsl:template>

  <xsl:template match="h:code | h:tt">
    <codeph><xsl:apply-templates/></codeph>
  </xsl:template>

  <xsl:template match="h:a[@href]">
    <xref href="{@href}" scope="external" format="html"><xsl:apply-templates/></xref>
  </xsl:template>

  <xsl:template match="h:img">
    <image href="{@src}"/>
  </xsl:template>

  <!-- Anything else: its content only. -->
  <xsl:template match="h:*">
    <xsl:apply-templates/>
  </xsl:template>
</xsl:stylesheet>
