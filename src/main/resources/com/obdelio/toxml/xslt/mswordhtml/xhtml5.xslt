<?xml version="1.0" encoding="UTF-8"?>
<!-- Saves the XHTML made from a Word document as XHTML5 (the XML syntax of HTML5). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="UTF-8" doctype-system="about:legacy-compat"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
