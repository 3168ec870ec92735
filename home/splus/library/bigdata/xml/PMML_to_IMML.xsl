<?xml version="1.0" encoding="UTF-8"?>
<!--
  PMML to model XML (IMML), used by Read PMML File; the reverse of IMML_to_PMML.xsl.
  Elements are matched by local name, so any PMML namespace (version) is read. Extension elements
  give back the IMML attributes they carry. The output is not indented: the program finds the
  model element as the element after Header and XTMetaData.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="*[local-name()='PMML']">
    <xsl:variable name="header" select="*[local-name()='Header']"/>
    <xsl:variable name="fields" select="*[local-name()='DataDictionary']/*[local-name()='DataField']"/>
    <IMML version="8.0">
      <Header copyright="{$header/@copyright}" name="{$header/@description}">
        <xsl:for-each select="$header/*[local-name()='Application']">
          <Application name="{@name}" version="{@version}"/>
        </xsl:for-each>
        <xsl:for-each select="$header/*[local-name()='Timestamp']">
          <Timestamp><xsl:value-of select="."/></Timestamp>
        </xsl:for-each>
      </Header>
      <XTMetaData>
        <ColumnDefinitions fieldCount="{count($fields)}">
          <xsl:apply-templates select="$fields"/>
        </ColumnDefinitions>
      </XTMetaData>
      <xsl:apply-templates select="*[not(local-name()='Header' or local-name()='DataDictionary'
          or local-name()='MiningBuildTask' or local-name()='TransformationDictionary'
          or (local-name()='Extension' and not(@name='IMML')))]"/>
    </IMML>
  </xsl:template>

  <!-- Extension elements back to the attributes they carry -->
  <xsl:template name="attributes">
    <xsl:for-each select="*[local-name()='Extension'][@name]">
      <xsl:attribute name="{@name}"><xsl:value-of select="@value"/></xsl:attribute>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="*[local-name()='DataField']">
    <xsl:variable name="usage"
        select="(//*[local-name()='MiningField'][@name=current()/@name])[1]/@usageType"/>
    <ColumnInfo name="{@name}">
      <xsl:choose>
        <xsl:when test="$usage='target' or $usage='predicted'">
          <xsl:attribute name="role">dependent</xsl:attribute>
        </xsl:when>
        <xsl:when test="$usage='active' or (//*[local-name()='MiningField'][@name=current()/@name] and not($usage))">
          <xsl:attribute name="role">independent</xsl:attribute>
        </xsl:when>
        <xsl:when test="$usage"><xsl:attribute name="role">information</xsl:attribute></xsl:when>
      </xsl:choose>
      <xsl:attribute name="type">
        <xsl:choose>
          <xsl:when test="@optype='continuous'">continuous</xsl:when>
          <xsl:otherwise>categorical</xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:call-template name="attributes"/>
      <xsl:for-each select="*[local-name()='Value']">
        <Level value="{@value}"/>
      </xsl:for-each>
    </ColumnInfo>
  </xsl:template>

  <!-- Naive Bayes: the counts as the program keeps them; total is the count of all rows -->
  <xsl:template match="*[local-name()='NaiveBayesModel']">
    <xsl:variable name="output" select="*[local-name()='BayesOutput']"/>
    <xsl:variable name="depCounts"
        select="$output/*[local-name()='TargetValueCounts']/*[local-name()='TargetValueCount']"/>
    <NaiveBayesModel>
      <XTProps>
        <Property name="dependentColumn" value="{$output/@fieldName}">
          <xsl:for-each select="$depCounts">
            <Property name="{@value}" value="{number(@count)}"/>
          </xsl:for-each>
          <Property name="total" value="{sum($depCounts/@count)}"/>
        </Property>
        <Property name="counts">
          <xsl:for-each select="*[local-name()='BayesInputs']/*[local-name()='BayesInput']">
            <Property name="{@fieldName}">
              <xsl:for-each select="*[local-name()='PairCounts']">
                <Property name="{@value}">
                  <xsl:for-each select="*[local-name()='TargetValueCounts']/*[local-name()='TargetValueCount']">
                    <Property name="{@value}" value="{@count}"/>
                  </xsl:for-each>
                </Property>
              </xsl:for-each>
            </Property>
          </xsl:for-each>
        </Property>
      </XTProps>
    </NaiveBayesModel>
  </xsl:template>

  <!-- Trees: the split an IMML Node holds is the predicate leading into its first child -->
  <xsl:template match="*[local-name()='MiningModel']">
    <TreeList modelType="{@functionName}" modelName="{@modelName}">
      <xsl:if test="*[local-name()='Extension']">
        <MiningSchema><xsl:call-template name="attributes"/></MiningSchema>
      </xsl:if>
      <xsl:for-each select="*[local-name()='Segmentation']/*[local-name()='Segment']/*[local-name()='TreeModel']">
        <TreeModel>
          <xsl:call-template name="attributes"/>
          <xsl:apply-templates select="*[local-name()='Node']"/>
        </TreeModel>
      </xsl:for-each>
    </TreeList>
  </xsl:template>

  <xsl:template match="*[local-name()='Node']">
    <Node score="{@score}" recordCount="{@recordCount}">
      <xsl:call-template name="attributes"/>
      <xsl:apply-templates mode="copy" select="*[local-name()='Node'][1]/*[local-name()='SimplePredicate'
          or local-name()='CompoundPredicate']"/>
      <xsl:apply-templates select="*[local-name()='Node']"/>
    </Node>
  </xsl:template>

  <!-- other models: copied; one carried in an Extension comes out of it -->
  <xsl:template match="*">
    <xsl:apply-templates select="." mode="copy"/>
  </xsl:template>

  <xsl:template match="*[local-name()='Extension']">
    <xsl:apply-templates select="*" mode="copy"/>
  </xsl:template>

  <xsl:template match="*" mode="copy">
    <xsl:element name="{local-name()}">
      <xsl:apply-templates select="@*|node()" mode="copy"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="@*|text()" mode="copy">
    <xsl:copy/>
  </xsl:template>
</xsl:stylesheet>
