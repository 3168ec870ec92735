<?xml version="1.0" encoding="UTF-8"?>
<!--
  Templates shared by the XSL-FO model views (*_FO.xsl), which Write HTML File renders to PDF
  (XMLTree.transformWithFOP) or RTF (XMLTree.transformWithJFOR). The input is the model XML (IMML)
  with the DisplayOptions (title, decimalPattern) the program adds.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:output method="xml" encoding="UTF-8" indent="no"/>
  <xsl:strip-space elements="*"/>

  <xsl:key name="kids" match="*" use="concat(generate-id(..), '|', name())"/>

  <!-- an A4 document: the title, the kind of view, the columns of the metadata, then the given
       element shown by its templates (mode view) -->
  <xsl:template name="page">
    <xsl:param name="kind"/>
    <xsl:param name="model"/>
    <xsl:param name="columns" select="true()"/>
    <fo:root font-family="Helvetica" font-size="9pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm" margin="1.5cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="16pt" font-weight="bold" space-after="4pt">
            <xsl:choose>
              <xsl:when test="//DisplayOptions/@title"><xsl:value-of select="//DisplayOptions/@title"/></xsl:when>
              <xsl:otherwise><xsl:value-of select="$kind"/></xsl:otherwise>
            </xsl:choose>
          </fo:block>
          <fo:block font-size="12pt" space-after="8pt"><xsl:value-of select="$kind"/></fo:block>
          <xsl:if test="$columns">
            <xsl:apply-templates select="(//XTMetaData)[1]" mode="columns"/>
          </xsl:if>
          <xsl:apply-templates select="$model" mode="view"/>
          <xsl:if test="not($model)"><fo:block>No model.</fo:block></xsl:if>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template name="heading">
    <xsl:param name="text"/>
    <fo:block font-size="11pt" font-weight="bold" space-before="8pt" space-after="3pt" keep-with-next="always">
      <xsl:value-of select="$text"/>
    </fo:block>
  </xsl:template>

  <!-- a decimal number as the viewer's rounding pattern has it; other text (whole numbers too)
       as it is -->
  <xsl:template name="num">
    <xsl:param name="v" select="."/>
    <xsl:choose>
      <xsl:when test="string(number($v)) != 'NaN' and contains($v, '.')
                      and //DisplayOptions/@decimalPattern">
        <xsl:value-of select="format-number($v, //DisplayOptions/@decimalPattern)"/>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$v"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="cell">
    <xsl:param name="v"/>
    <xsl:param name="head" select="false()"/>
    <fo:table-cell border="0.5pt solid black" padding="2pt">
      <fo:block>
        <xsl:if test="$head"><xsl:attribute name="font-weight">bold</xsl:attribute></xsl:if>
        <xsl:value-of select="$v"/>
      </fo:block>
    </fo:table-cell>
  </xsl:template>

  <xsl:template match="XTMetaData" mode="columns">
    <xsl:call-template name="heading"><xsl:with-param name="text">Columns</xsl:with-param></xsl:call-template>
    <fo:table table-layout="fixed" width="100%" border-collapse="collapse">
      <fo:table-body>
        <fo:table-row>
          <xsl:call-template name="cell"><xsl:with-param name="v">Column</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Role</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Type</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Levels</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
        </fo:table-row>
        <xsl:for-each select="ColumnDefinitions/ColumnInfo">
          <fo:table-row>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="@name"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="@role"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="@type"/></xsl:call-template>
            <xsl:call-template name="cell">
              <xsl:with-param name="v"><xsl:for-each select="Level">
                <xsl:value-of select="@value"/><xsl:if test="position() != last()">, </xsl:if>
              </xsl:for-each></xsl:with-param>
            </xsl:call-template>
          </fo:table-row>
        </xsl:for-each>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <!-- any model element: its attributes, then for each kind of child either one table (children
       without child elements: a row each, a column per attribute) or each child in turn -->
  <xsl:template match="*" mode="view">
    <xsl:call-template name="heading"><xsl:with-param name="text" select="name()"/></xsl:call-template>
    <xsl:for-each select="@*">
      <fo:block><xsl:value-of select="name()"/>: <xsl:call-template name="num"/></fo:block>
    </xsl:for-each>
    <xsl:if test="not(*) and normalize-space(.)"><fo:block><xsl:value-of select="."/></fo:block></xsl:if>
    <xsl:for-each select="*[generate-id() = generate-id(key('kids', concat(generate-id(..), '|', name()))[1])]">
      <xsl:variable name="group" select="key('kids', concat(generate-id(..), '|', name()))"/>
      <xsl:choose>
        <xsl:when test="not($group/*) and (@* or normalize-space($group))">
          <xsl:call-template name="heading"><xsl:with-param name="text" select="name()"/></xsl:call-template>
          <fo:table table-layout="fixed" width="100%" border-collapse="collapse">
            <fo:table-body>
              <fo:table-row>
                <xsl:for-each select="@*">
                  <xsl:call-template name="cell"><xsl:with-param name="v" select="name()"/><xsl:with-param name="head" select="true()"/></xsl:call-template>
                </xsl:for-each>
                <xsl:if test="normalize-space($group)">
                  <xsl:call-template name="cell"><xsl:with-param name="v">value</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
                </xsl:if>
              </fo:table-row>
              <xsl:for-each select="$group">
                <xsl:variable name="row" select="."/>
                <fo:table-row>
                  <xsl:for-each select="$group[1]/@*">
                    <xsl:call-template name="cell">
                      <xsl:with-param name="v"><xsl:call-template name="num"><xsl:with-param name="v" select="$row/@*[name() = name(current())]"/></xsl:call-template></xsl:with-param>
                    </xsl:call-template>
                  </xsl:for-each>
                  <xsl:if test="normalize-space($group)">
                    <xsl:call-template name="cell"><xsl:with-param name="v"><xsl:call-template name="num"/></xsl:with-param></xsl:call-template>
                  </xsl:if>
                </fo:table-row>
              </xsl:for-each>
            </fo:table-body>
          </fo:table>
        </xsl:when>
        <xsl:when test="not($group/*)">
          <fo:block><xsl:value-of select="name()"/></fo:block>
        </xsl:when>
        <xsl:otherwise>
          <xsl:apply-templates select="$group" mode="view"/>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
