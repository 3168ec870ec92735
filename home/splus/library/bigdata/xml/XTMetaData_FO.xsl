<?xml version="1.0" encoding="UTF-8"?>
<!--
  XSL-FO view (PDF, RTF) of a data set's metadata (XTMetaData), as XTMetaData.xsl: the row count,
  then one row per column with type, role, valid and missing counts, min, max, mean, standard
  deviation and levels.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:import href="common-fo.xsl"/>

  <xsl:key name="stats" match="UnivariateStats" use="@field"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="kind">Column Information</xsl:with-param>
      <xsl:with-param name="model" select="(//XTMetaData)[1]"/>
      <xsl:with-param name="columns" select="false()"/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="XTMetaData" mode="view">
    <xsl:if test="ColumnStats/TableStats/@rowCount">
      <fo:block space-after="4pt">Rows: <xsl:value-of select="ColumnStats/TableStats/@rowCount"/></fo:block>
    </xsl:if>
    <fo:table table-layout="fixed" width="100%" border-collapse="collapse" font-size="7pt">
      <fo:table-column column-width="12%"/><fo:table-column column-width="10%"/>
      <fo:table-column column-width="11%"/><fo:table-column column-width="7%"/>
      <fo:table-column column-width="7%"/><fo:table-column column-width="8%"/>
      <fo:table-column column-width="8%"/><fo:table-column column-width="8%"/>
      <fo:table-column column-width="9%"/><fo:table-column column-width="20%"/>
      <fo:table-body>
        <fo:table-row>
          <xsl:call-template name="cell"><xsl:with-param name="v">Column</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Type</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Role</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Valid</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Missing</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Min</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Max</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Mean</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Std. Dev.</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Levels</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
        </fo:table-row>
        <xsl:for-each select="ColumnDefinitions/ColumnInfo">
          <xsl:variable name="stats" select="key('stats', @name)"/>
          <xsl:variable name="info" select="$stats/NumericInfo"/>
          <fo:table-row>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="@name"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="@type"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="@role"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="$stats/Counts/@totalFreq"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="$stats/Counts/@missingFreq"/></xsl:call-template>
            <xsl:call-template name="stat"><xsl:with-param name="v" select="$info/@minimum"/></xsl:call-template>
            <xsl:call-template name="stat"><xsl:with-param name="v" select="$info/@maximum"/></xsl:call-template>
            <xsl:call-template name="stat"><xsl:with-param name="v" select="$info/@mean"/></xsl:call-template>
            <xsl:call-template name="stat"><xsl:with-param name="v" select="$info/@standardDeviation"/></xsl:call-template>
            <xsl:call-template name="cell">
              <xsl:with-param name="v"><xsl:for-each select="Level">
                <xsl:value-of select="@value"/>
                <xsl:variable name="freq" select="$stats/Counts/Category[@value = current()/@value]/@freq"/>
                <xsl:if test="$freq"> (<xsl:value-of select="$freq"/>)</xsl:if>
                <xsl:if test="position() != last()">, </xsl:if>
              </xsl:for-each></xsl:with-param>
            </xsl:call-template>
          </fo:table-row>
        </xsl:for-each>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <!-- a cell with a number (rounded to six decimals when the document has no DisplayOptions, as
       XTMetaData writes it), empty when it is not one -->
  <xsl:template name="stat">
    <xsl:param name="v"/>
    <xsl:call-template name="cell">
      <xsl:with-param name="v">
        <xsl:choose>
          <xsl:when test="string(number($v)) = 'NaN'"/>
          <xsl:when test="//DisplayOptions/@decimalPattern"><xsl:call-template name="num"><xsl:with-param name="v" select="$v"/></xsl:call-template></xsl:when>
          <xsl:otherwise><xsl:value-of select="format-number($v, '0.######')"/></xsl:otherwise>
        </xsl:choose>
      </xsl:with-param>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
