<?xml version="1.0" encoding="UTF-8"?>
<!--
  XSL-FO view (PDF, RTF) of a general regression model (Linear and Logistic Regression): the columns it was fitted on, then its
  GeneralRegressionModel element as tables (common-fo.xsl). Used by Write HTML File.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common-fo.xsl"/>

  <xsl:template match="/">
    <xsl:call-template name="page">
      <xsl:with-param name="kind">General Regression Model</xsl:with-param>
      <xsl:with-param name="model" select="//GeneralRegressionModel"/>
    </xsl:call-template>
  </xsl:template>
</xsl:stylesheet>
