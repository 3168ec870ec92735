<?xml version="1.0" encoding="UTF-8"?>
<!--
  The input definition Generate C Code writes beside the generated program (InputDefinition.html):
  from the model in PMML (the output of IMML_to_PMML.xsl), the fields the program reads, in the
  order of the data dictionary, each with its use in the model (MiningSchema usageType), type and
  the values of a categorical field. Elements are matched by local name, so the PMML namespace
  does not matter.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/">
    <xsl:variable name="pmml" select="//*[local-name() = 'PMML']"/>
    <xsl:variable name="header" select="$pmml/*[local-name() = 'Header']"/>
    <html>
      <head>
        <title>Input Definition</title>
        <style type="text/css"><xsl:value-of select="//CSSText"/></style>
      </head>
      <body>
        <h1 class="title">Input Definition</h1>
        <xsl:if test="string($header/@description)">
          <h2 class="subtitle"><xsl:value-of select="$header/@description"/></h2>
        </xsl:if>
        <table border="1" cellpadding="3" cellspacing="0">
          <tr><th>#</th><th>Field</th><th>Usage</th><th>Optype</th><th>Data type</th><th>Values</th></tr>
          <xsl:for-each select="$pmml/*[local-name() = 'DataDictionary']/*[local-name() = 'DataField']">
            <xsl:variable name="usage"
                select="($pmml//*[local-name() = 'MiningField'][@name = current()/@name])[1]/@usageType"/>
            <tr>
              <td><xsl:value-of select="position()"/></td>
              <td><xsl:value-of select="@name"/></td>
              <td>
                <xsl:choose>
                  <xsl:when test="$usage"><xsl:value-of select="$usage"/></xsl:when>
                  <xsl:otherwise>active</xsl:otherwise>
                </xsl:choose>
              </td>
              <td><xsl:value-of select="@optype"/></td>
              <td><xsl:value-of select="@dataType"/></td>
              <td>
                <xsl:for-each select="*[local-name() = 'Value']">
                  <xsl:value-of select="@value"/>
                  <xsl:if test="@property = 'missing'"> (missing)</xsl:if>
                  <xsl:if test="position() != last()">, </xsl:if>
                </xsl:for-each>
              </td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
