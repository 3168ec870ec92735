<?xml version="1.0" encoding="UTF-8"?>
<!--
  XSL-FO view (PDF, RTF) of a tree model, as Tree.xsl: the columns, then per tree a table of its
  nodes in depth-first order with the condition leading into each (group 1 child: the parent's
  predicate holds, group 2 child: it does not), score, size, deviance and class probabilities.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <!-- Tree.xsl for the predicate text; common-fo.xsl, imported last, takes precedence over the
       HTML templates Tree.xsl brings -->
  <xsl:import href="Tree.xsl"/>
  <xsl:import href="common-fo.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="kind">
        <xsl:choose>
          <xsl:when test="//TreeList/@modelType = 'regression'">Regression Tree</xsl:when>
          <xsl:otherwise>Classification Tree</xsl:otherwise>
        </xsl:choose>
      </xsl:with-param>
      <xsl:with-param name="model" select="//TreeList"/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="TreeList" mode="view">
    <xsl:if test="MiningSchema/@splitCriterion">
      <fo:block>Split criterion: <xsl:value-of select="MiningSchema/@splitCriterion"/></fo:block>
    </xsl:if>
    <xsl:for-each select="TreeModel">
      <xsl:call-template name="heading"><xsl:with-param name="text" select="concat('Tree ', position())"/></xsl:call-template>
      <fo:table table-layout="fixed" width="100%" border-collapse="collapse">
        <fo:table-column column-width="12%"/><fo:table-column column-width="38%"/>
        <fo:table-column column-width="10%"/><fo:table-column column-width="10%"/>
        <fo:table-column column-width="12%"/><fo:table-column column-width="18%"/>
        <fo:table-body>
          <fo:table-row>
            <xsl:call-template name="cell"><xsl:with-param name="v">Node</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v">Split</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v">Score</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v">Size</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v">Deviance</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="v">Probabilities</xsl:with-param><xsl:with-param name="head" select="true()"/></xsl:call-template>
          </fo:table-row>
          <xsl:for-each select=".//Node">
            <fo:table-row>
              <xsl:call-template name="cell"><xsl:with-param name="v"><xsl:number level="multiple" count="Node" format="1.1"/></xsl:with-param></xsl:call-template>
              <xsl:call-template name="cell">
                <xsl:with-param name="v">
                  <xsl:choose>
                    <xsl:when test="@group = '1'"><xsl:apply-templates select="../SimplePredicate | ../CompoundPredicate"/></xsl:when>
                    <xsl:when test="@group = '2'">not (<xsl:apply-templates select="../SimplePredicate | ../CompoundPredicate"/>)</xsl:when>
                    <xsl:otherwise>root</xsl:otherwise>
                  </xsl:choose>
                  <xsl:if test="not(Node)"> *</xsl:if>
                </xsl:with-param>
              </xsl:call-template>
              <xsl:call-template name="cell"><xsl:with-param name="v" select="@score"/></xsl:call-template>
              <xsl:call-template name="cell"><xsl:with-param name="v" select="@recordCount"/></xsl:call-template>
              <xsl:call-template name="cell"><xsl:with-param name="v"><xsl:call-template name="num"><xsl:with-param name="v" select="@deviance"/></xsl:call-template></xsl:with-param></xsl:call-template>
              <xsl:call-template name="cell"><xsl:with-param name="v" select="@yprob"/></xsl:call-template>
            </fo:table-row>
          </xsl:for-each>
        </fo:table-body>
      </fo:table>
      <fo:block>* terminal node</fo:block>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
