<?xml version="1.0" encoding="UTF-8"?>
<!--
  HTML view of a tree model (TreeList of TreeModel, see TreeCollection): the columns, then per tree
  a table of its nodes in depth-first order, indented by depth, each with the condition that leads
  into it (a Node's SimplePredicate / CompoundPredicate is met by its group 1 child, not by its
  group 2 child), score, size, deviance and class probabilities. Used by the tree viewer's HTML
  view, the node's view and Write HTML File.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common-view.xsl"/>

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
      <p>Split criterion: <xsl:value-of select="MiningSchema/@splitCriterion"/></p>
    </xsl:if>
    <xsl:for-each select="TreeModel">
      <h3>Tree <xsl:value-of select="position()"/></h3>
      <table border="1" cellpadding="3" cellspacing="0">
        <tr><th>Node</th><th>Split</th><th>Score</th><th>Size</th><th>Deviance</th><th>Probabilities</th></tr>
        <xsl:for-each select=".//Node">
          <tr>
            <td><xsl:number level="multiple" count="Node" format="1.1"/></td>
            <td>
              <xsl:for-each select="ancestor::Node"><xsl:text>&#160;&#160;&#160;</xsl:text></xsl:for-each>
              <xsl:choose>
                <xsl:when test="@group = '1'"><xsl:apply-templates select="../SimplePredicate | ../CompoundPredicate"/></xsl:when>
                <xsl:when test="@group = '2'">not (<xsl:apply-templates select="../SimplePredicate | ../CompoundPredicate"/>)</xsl:when>
                <xsl:otherwise>root</xsl:otherwise>
              </xsl:choose>
              <xsl:if test="not(Node)"> *</xsl:if>
            </td>
            <td><xsl:value-of select="@score"/></td>
            <td><xsl:value-of select="@recordCount"/></td>
            <td><xsl:call-template name="num"><xsl:with-param name="v" select="@deviance"/></xsl:call-template></td>
            <td><xsl:value-of select="@yprob"/></td>
          </tr>
        </xsl:for-each>
      </table>
      <p>* terminal node</p>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="SimplePredicate">
    <xsl:value-of select="@field"/>
    <xsl:choose>
      <xsl:when test="@operator = 'equal'"> = </xsl:when>
      <xsl:when test="@operator = 'notEqual'"> != </xsl:when>
      <xsl:when test="@operator = 'lessThan'"> &lt; </xsl:when>
      <xsl:when test="@operator = 'lessOrEqual'"> &lt;= </xsl:when>
      <xsl:when test="@operator = 'greaterThan'"> &gt; </xsl:when>
      <xsl:when test="@operator = 'greaterOrEqual'"> &gt;= </xsl:when>
      <xsl:otherwise><xsl:value-of select="concat(' ', @operator, ' ')"/></xsl:otherwise>
    </xsl:choose>
    <xsl:value-of select="@value"/>
  </xsl:template>

  <xsl:template match="CompoundPredicate">
    <xsl:for-each select="SimplePredicate | CompoundPredicate">
      <xsl:apply-templates select="."/>
      <xsl:if test="position() != last()"><xsl:value-of select="concat(' ', ../@booleanOperator, ' ')"/></xsl:if>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
