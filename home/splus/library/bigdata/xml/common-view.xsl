<?xml version="1.0" encoding="UTF-8"?>
<!--
  Templates shared by the HTML model views (xsl:import-ed by Tree.xsl, GeneralRegressionModel.xsl,
  cluster.xsl, NeuralNetwork.xsl, PrincipalComponents.xsl, SurvivalModel.xsl, XTMetaData.xsl).
  The input is the model XML (IMML) to which XMLTree.getHtmlOutputStream has added DisplayOptions
  (title, decimalPattern) and, with CSS, CSSText.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:strip-space elements="*"/>

  <xsl:key name="kids" match="*" use="concat(generate-id(..), '|', name())"/>

  <!-- a whole page: head (title, style) and body with the heading; the content is the given
       model element shown by its own templates (mode view) -->
  <xsl:template name="page">
    <xsl:param name="kind"/>
    <xsl:param name="model"/>
    <xsl:variable name="title">
      <xsl:choose>
        <xsl:when test="//DisplayOptions/@title"><xsl:value-of select="//DisplayOptions/@title"/></xsl:when>
        <xsl:when test="//Header/@name"><xsl:value-of select="//Header/@name"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="$kind"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <html>
      <head>
        <title><xsl:value-of select="$title"/></title>
        <style type="text/css"><xsl:value-of select="//CSSText"/></style>
      </head>
      <body>
        <h1 class="title"><xsl:value-of select="$title"/></h1>
        <h2 class="subtitle"><xsl:value-of select="$kind"/></h2>
        <xsl:apply-templates select="//XTMetaData[1]" mode="columns"/>
        <xsl:apply-templates select="$model" mode="view"/>
      </body>
    </html>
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

  <!-- the columns the model was fitted on: name, role, type, levels -->
  <xsl:template match="XTMetaData" mode="columns">
    <h3>Columns</h3>
    <table border="1" cellpadding="3" cellspacing="0">
      <tr><th>Column</th><th>Role</th><th>Type</th><th>Levels</th></tr>
      <xsl:for-each select="ColumnDefinitions/ColumnInfo">
        <tr>
          <td><xsl:value-of select="@name"/></td>
          <td><xsl:value-of select="@role"/></td>
          <td><xsl:value-of select="@type"/></td>
          <td><xsl:for-each select="Level">
            <xsl:value-of select="@value"/><xsl:if test="position() != last()">, </xsl:if>
          </xsl:for-each></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- any model element: its attributes, then for each kind of child either one table (children
       without child elements: a row each, a column per attribute) or each child in turn -->
  <xsl:template match="*" mode="view">
    <xsl:param name="level" select="3"/>
    <xsl:element name="h{6 * ($level &gt; 6) + $level * ($level &lt;= 6)}"><xsl:value-of select="name()"/></xsl:element>
    <xsl:if test="@*">
      <table border="1" cellpadding="3" cellspacing="0">
        <xsl:for-each select="@*">
          <tr><th align="left"><xsl:value-of select="name()"/></th><td><xsl:call-template name="num"/></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>
    <xsl:if test="not(*) and normalize-space(.)"><p><xsl:value-of select="."/></p></xsl:if>
    <xsl:for-each select="*[generate-id() = generate-id(key('kids', concat(generate-id(..), '|', name()))[1])]">
      <xsl:variable name="group" select="key('kids', concat(generate-id(..), '|', name()))"/>
      <xsl:choose>
        <xsl:when test="not($group/*) and (@* or normalize-space($group))">
          <xsl:element name="h{6 * ($level &gt; 5) + ($level + 1) * ($level &lt;= 5)}"><xsl:value-of select="name()"/></xsl:element>
          <table border="1" cellpadding="3" cellspacing="0">
            <tr>
              <xsl:for-each select="@*"><th><xsl:value-of select="name()"/></th></xsl:for-each>
              <xsl:if test="normalize-space($group)"><th>value</th></xsl:if>
            </tr>
            <xsl:for-each select="$group">
              <xsl:variable name="row" select="."/>
              <tr>
                <xsl:for-each select="$group[1]/@*">
                  <td><xsl:call-template name="num"><xsl:with-param name="v" select="$row/@*[name() = name(current())]"/></xsl:call-template></td>
                </xsl:for-each>
                <xsl:if test="normalize-space($group)"><td><xsl:call-template name="num"/></td></xsl:if>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:when>
        <xsl:when test="not($group/*)">
          <p><xsl:value-of select="name()"/></p>
        </xsl:when>
        <xsl:otherwise>
          <xsl:for-each select="$group">
            <xsl:apply-templates select="." mode="view">
              <xsl:with-param name="level" select="$level + 1"/>
            </xsl:apply-templates>
          </xsl:for-each>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
