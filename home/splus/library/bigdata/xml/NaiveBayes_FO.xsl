<?xml version="1.0" encoding="UTF-8"?>
<!--
  XSL-FO view (PDF, RTF) of a Naive Bayes model, as the program's HTML view of it
  (NaiveBayesNodeModel.getView): the dependent column with its class counts, then per independent
  column a table of counts, a row per level of that column and a column per class. The model is
  NaiveBayesModel/XTProps: Property dependentColumn (value = the column; a Property per class
  with its count, and total), Property counts / column / level / class (value = count; zero
  counts are not stored).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:import href="common-fo.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="kind">Naive Bayes Model</xsl:with-param>
      <xsl:with-param name="model" select="//NaiveBayesModel"/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="NaiveBayesModel" mode="view">
    <xsl:variable name="dep" select="XTProps/Property[@name = 'dependentColumn']"/>
    <xsl:variable name="classes" select="$dep/Property[@name != 'total' and (@name != 'NaN' or @value &gt; 0)]"/>
    <xsl:call-template name="heading">
      <xsl:with-param name="text" select="concat('Dependent Column - ', $dep/@value)"/>
    </xsl:call-template>
    <fo:table table-layout="fixed" width="50%" border-collapse="collapse">
      <fo:table-body>
        <fo:table-row>
          <xsl:call-template name="cell"><xsl:with-param name="v">Class</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          <xsl:call-template name="cell"><xsl:with-param name="v">Count</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
        </fo:table-row>
        <xsl:for-each select="$classes | $dep/Property[@name = 'total']">
          <fo:table-row>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="@name"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="@value"/></xsl:call-template>
          </fo:table-row>
        </xsl:for-each>
      </fo:table-body>
    </fo:table>
    <xsl:for-each select="XTProps/Property[@name = 'counts']/Property">
      <xsl:variable name="column" select="."/>
      <xsl:call-template name="heading">
        <xsl:with-param name="text" select="concat(@name, ' and ', $dep/@value)"/>
      </xsl:call-template>
      <fo:table table-layout="fixed" width="100%" border-collapse="collapse">
        <fo:table-body>
          <fo:table-row>
            <xsl:call-template name="cell"><xsl:with-param name="v" select="@name"/><xsl:with-param name="head" select="true()"/></xsl:call-template>
            <xsl:for-each select="$classes">
              <xsl:call-template name="cell"><xsl:with-param name="v" select="@name"/><xsl:with-param name="head" select="true()"/></xsl:call-template>
            </xsl:for-each>
          </fo:table-row>
          <xsl:for-each select="Property">
            <xsl:variable name="level" select="."/>
            <fo:table-row>
              <xsl:call-template name="cell"><xsl:with-param name="v" select="@name"/></xsl:call-template>
              <xsl:for-each select="$classes">
                <xsl:call-template name="cell">
                  <xsl:with-param name="v" select="number(concat('0', $level/Property[@name = current()/@name]/@value))"/>
                </xsl:call-template>
              </xsl:for-each>
            </fo:table-row>
          </xsl:for-each>
        </fo:table-body>
      </fo:table>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
