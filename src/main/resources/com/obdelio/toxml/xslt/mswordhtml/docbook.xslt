<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts the XHTML made from a Word document into a DocBook 4.5 article. Headings become
     bridgeheads, since the XHTML keeps Word's flat sequence of headings and paragraphs. -->
<xsl:stylesheet version="1.0"
  xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:h="http://www.w3.org/1999/xhtml"
  exclude-result-prefixes="h">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"
    doctype-public="-//OASIS//DTD DocBook XML V4.5//EN"
    doctype-system="http://www.oasis-open.org/docbook/xml/4.5/docbookx.dtd"/>

  <xsl:template match="/">
    <article>
      <xsl:if test="h:html/@lang">
        <xsl:attribute name="lang"><xsl:value-of select="h:html/@lang"/></xsl:attribute>
      </xsl:if>
      <articleinfo>
        <title><xsl:value-of select="normalize-space(h:html/h:head/h:title)"/></title>
      </articleinfo>
      <xsl:apply-templates select="h:html/h:body/node()"/>
    </article>
  </xsl:template>

  <xsl:template match="h:div | h:span | h:font">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="h:h1 | h:h2 | h:h3 | h:h4 | h:h5 | h:h6">
    <bridgehead renderas="sect{substring(local-name(), 2)}">
      <xsl:apply-templates/>
    </bridgehead>
  </xsl:template>

  <xsl:template match="h:p">
    <para><xsl:apply-templates/></para>
  </xsl:template>

  <xsl:template match="h:blockquote">
    <blockquote><xsl:apply-templates/></blockquote>
  </xsl:template>

  <xsl:template match="h:pre">
    <programlisting><xsl:apply-templates/></programlisting>
  </xsl:template>

  <xsl:template match="h:ul">
    <itemizedlist><xsl:apply-templates select="h:li"/></itemizedlist>
  </xsl:template>

  <xsl:template match="h:ol">
    <orderedlist><xsl:apply-templates select="h:li"/></orderedlist>
  </xsl:template>

  <xsl:template match="h:li">
    <listitem>
      <xsl:choose>
        <xsl:when test="h:p | h:ul | h:ol | h:table">
          <xsl:apply-templates/>
        </xsl:when>
        <xsl:otherwise><para><xsl:apply-templates/></para></xsl:otherwise>
      </xsl:choose>
    </listitem>
  </xsl:template>

  <!-- DocBook 4.5 takes the HTML table model. -->
  <xsl:template match="h:table">
    <informaltable>
      <xsl:apply-templates select="h:thead | h:tbody | h:tr"/>
    </informaltable>
  </xsl:template>

  <xsl:template match="h:thead | h:tbody">
    <xsl:element name="{local-name()}">
      <xsl:apply-templates select="h:tr"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="h:tr">
    <tr><xsl:apply-templates select="h:td | h:th"/></tr>
  </xsl:template>

  <xsl:template match="h:td | h:th">
    <xsl:element name="{local-name()}">
      <xsl:copy-of select="@colspan | @rowspan"/>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="h:b | h:strong">
    <emphasis role="bold"><xsl:apply-templates/></emphasis>
  </xsl:template>

  <xsl:template match="h:i | h:em">
    <emphasis><xsl:apply-templates/></emphasis>
  </xsl:template>

  <xsl:template match="h:u">
    <emphasis role="underline"><xsl:apply-templates/></emphasis>
  </xsl:template>

  <xsl:template match="h:sub">
    <subscript><xsl:apply-templates/></subscript>
  </xsl:template>

  <xsl:template match="h:sup">
    <superscript><xsl:apply-templates/></superscript>
  </xsl:template>

  <xsl:template match="h:code | h:tt">
    <literal><xsl:apply-templates/></literal>
  </xsl:template>

  <xsl:template match="h:a[@href]">
    <ulink url="{@href}"><xsl:apply-templates/></ulink>
  </xsl:template>

  <xsl:template match="h:a[@id and not(@href)]">
    <anchor id="{@id}"/>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="h:img">
    <inlinemediaobject>
      <imageobject><imagedata fileref="{@src}"/></imageobject>
    </inlinemediaobject>
  </xsl:template>

  <!-- Anything else: its content only. -->
  <xsl:template match="h:*">
    <xsl:apply-templates/>
  </xsl:template>
</xsl:stylesheet>
