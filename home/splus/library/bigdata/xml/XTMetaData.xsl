<?xml version="1.0" encoding="UTF-8"?>
<!--
  Column information of a data set's metadata (XTMetaData: ColumnDefinitions, ColumnStats), as an
  HTML fragment: the node viewers (NodeViewer, ActivityNodeModel) put it in the body of the page
  they build, one per port. Shows the row count, then one row per column: name, type, role,
  levels (with counts when known), valid and missing counts, and for numbers min, max, mean,
  standard deviation. XTMetaData.getHtmlOutputStream reads this file from a stream (no base
  location), so it imports nothing.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes" omit-xml-declaration="yes"/>
  <xsl:strip-space elements="*"/>

  <xsl:key name="stats" match="UnivariateStats" use="@field"/>

  <xsl:template match="/">
    <xsl:apply-templates select="(//XTMetaData)[1]"/>
  </xsl:template>

  <xsl:template match="XTMetaData">
    <xsl:if test="ColumnStats/TableStats/@rowCount">
      <p>Rows: <xsl:value-of select="ColumnStats/TableStats/@rowCount"/></p>
    </xsl:if>
    <table border="1" cellpadding="3" cellspacing="0">
      <tr><th>Column</th><th>Type</th><th>Role</th><th>Valid</th><th>Missing</th>
          <th>Min</th><th>Max</th><th>Mean</th><th>Std. Dev.</th><th>Levels</th></tr>
      <xsl:for-each select="ColumnDefinitions/ColumnInfo">
        <xsl:variable name="stats" select="key('stats', @name)"/>
        <xsl:variable name="info" select="$stats/NumericInfo"/>
        <tr>
          <td><xsl:value-of select="@name"/></td>
          <td><xsl:value-of select="@type"/></td>
          <td><xsl:value-of select="@role"/></td>
          <td><xsl:value-of select="$stats/Counts/@totalFreq"/></td>
          <td><xsl:value-of select="$stats/Counts/@missingFreq"/></td>
          <td><xsl:call-template name="num"><xsl:with-param name="v" select="$info/@minimum"/></xsl:call-template></td>
          <td><xsl:call-template name="num"><xsl:with-param name="v" select="$info/@maximum"/></xsl:call-template></td>
          <td><xsl:call-template name="num"><xsl:with-param name="v" select="$info/@mean"/></xsl:call-template></td>
          <td><xsl:call-template name="num"><xsl:with-param name="v" select="$info/@standardDeviation"/></xsl:call-template></td>
          <td>
            <xsl:for-each select="Level">
              <xsl:value-of select="@value"/>
              <xsl:variable name="freq" select="$stats/Counts/Category[@value = current()/@value]/@freq"/>
              <xsl:if test="$freq"> (<xsl:value-of select="$freq"/>)</xsl:if>
              <xsl:if test="position() != last()">, </xsl:if>
            </xsl:for-each>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- a number as the viewer's rounding pattern has it; nothing when it is not a number -->
  <xsl:template name="num">
    <xsl:param name="v"/>
    <xsl:if test="string(number($v)) != 'NaN'">
      <xsl:choose>
        <xsl:when test="//DisplayOptions/@decimalPattern">
          <xsl:value-of select="format-number($v, //DisplayOptions/@decimalPattern)"/>
        </xsl:when>
        <xsl:otherwise><xsl:value-of select="$v"/></xsl:otherwise>
      </xsl:choose>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
