<?xml version="1.0" encoding="UTF-8"?>
<!--
  HTML view of a principal components model: the columns it was fitted on, then its PrincipalComponentsModel
  element as tables (common-view.xsl). Shown by the node's view (XMLTree.getHtmlString in an
  HtmlFrame) and written by Write HTML File.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common-view.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="kind">Principal Components</xsl:with-param>
      <xsl:with-param name="model" select="//PrincipalComponentsModel"/>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
