<?xml version="1.0" encoding="UTF-8"?>
<!--
  Model XML (IMML) to PMML 4.4, used by Write PMML File (and the model nodes' PMML export).
  Header, XTMetaData and the model element map onto the standard Header, DataDictionary,
  MiningSchema and model elements; what PMML has no place for is carried in Extension elements
  (name = the IMML attribute, value = its value), so that PMML_to_IMML.xsl gives the model back.
    NaiveBayesModel (XTProps of counts)  -> NaiveBayesModel (BayesInputs, BayesOutput)
    TreeList of TreeModel                -> MiningModel, one Segment per TreeModel
    GeneralRegressionModel, NeuralNetwork, ClusteringModel -> copied, MiningSchema added
    any other model element              -> copied, MiningSchema added, inside an Extension
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="http://www.dmg.org/PMML-4_4">
  <xsl:output method="xml" indent="yes" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:variable name="fields" select="/IMML/XTMetaData/ColumnDefinitions/ColumnInfo"/>

  <xsl:template match="IMML">
    <PMML version="4.4">
      <Header copyright="{Header/@copyright}" description="{Header/@name}">
        <xsl:for-each select="Header/Application">
          <Application name="{@name}" version="{@version}"/>
        </xsl:for-each>
        <xsl:for-each select="Header/Timestamp">
          <Timestamp><xsl:value-of select="."/></Timestamp>
        </xsl:for-each>
      </Header>
      <DataDictionary numberOfFields="{count($fields)}">
        <xsl:apply-templates select="$fields"/>
      </DataDictionary>
      <xsl:apply-templates select="*[not(self::Header or self::XTMetaData)]"/>
    </PMML>
  </xsl:template>

  <!-- attributes PMML has no place for -->
  <xsl:template name="extensions">
    <xsl:param name="attrs"/>
    <xsl:for-each select="$attrs">
      <Extension name="{name()}" value="{.}"/>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="ColumnInfo">
    <DataField name="{@name}">
      <xsl:choose>
        <xsl:when test="@type='continuous'">
          <xsl:attribute name="optype">continuous</xsl:attribute>
          <xsl:attribute name="dataType">double</xsl:attribute>
        </xsl:when>
        <xsl:otherwise>
          <xsl:attribute name="optype">categorical</xsl:attribute>
          <xsl:attribute name="dataType">string</xsl:attribute>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:call-template name="extensions">
        <xsl:with-param name="attrs" select="@*[not(name()='name' or name()='role'
            or (name()='type' and (.='categorical' or .='continuous')))]"/>
      </xsl:call-template>
      <!-- the NaN level holds the rows whose value is missing -->
      <xsl:for-each select="Level">
        <Value value="{@value}">
          <xsl:if test="@value='NaN'"><xsl:attribute name="property">missing</xsl:attribute></xsl:if>
        </Value>
      </xsl:for-each>
    </DataField>
  </xsl:template>

  <xsl:template name="miningSchema">
    <MiningSchema>
      <xsl:for-each select="$fields">
        <MiningField name="{@name}">
          <xsl:choose>
            <xsl:when test="@role='dependent'"><xsl:attribute name="usageType">target</xsl:attribute></xsl:when>
            <xsl:when test="@role='independent'"><xsl:attribute name="usageType">active</xsl:attribute></xsl:when>
            <xsl:when test="@role"><xsl:attribute name="usageType">supplementary</xsl:attribute></xsl:when>
          </xsl:choose>
        </MiningField>
      </xsl:for-each>
    </MiningSchema>
  </xsl:template>

  <!-- Naive Bayes: the counts the program keeps (zero counts are not stored). The program adds
       one to every count when it predicts; threshold is PMML's required stand-in for that. -->
  <xsl:template match="NaiveBayesModel">
    <xsl:variable name="dep" select=".//Property[@name='dependentColumn']"/>
    <NaiveBayesModel modelName="{/IMML/Header/@name}" functionName="classification" threshold="0">
      <xsl:call-template name="miningSchema"/>
      <BayesInputs>
        <xsl:for-each select=".//Property[@name='counts']/Property">
          <BayesInput fieldName="{@name}">
            <xsl:for-each select="Property">
              <PairCounts value="{@name}">
                <TargetValueCounts>
                  <xsl:for-each select="Property">
                    <TargetValueCount value="{@name}" count="{@value}"/>
                  </xsl:for-each>
                </TargetValueCounts>
              </PairCounts>
            </xsl:for-each>
          </BayesInput>
        </xsl:for-each>
      </BayesInputs>
      <BayesOutput fieldName="{$dep/@value}">
        <TargetValueCounts>
          <xsl:for-each select="$dep/Property[@name!='total']">
            <TargetValueCount value="{@name}" count="{@value}"/>
          </xsl:for-each>
        </TargetValueCounts>
      </BayesOutput>
    </NaiveBayesModel>
  </xsl:template>

  <!-- Trees: each IMML Node holds the split of its children (group 1 satisfies it, group 2 does
       not); a PMML Node holds the predicate that leads into it, so the group 1 child gets the
       split and the group 2 child, which comes after it, gets True. -->
  <xsl:template match="TreeList">
    <xsl:variable name="function">
      <xsl:choose>
        <xsl:when test="@modelType"><xsl:value-of select="@modelType"/></xsl:when>
        <xsl:when test="$fields[@role='dependent'][1]/@type='continuous'">regression</xsl:when>
        <xsl:otherwise>classification</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <MiningModel modelName="{@modelName}" functionName="{$function}">
      <xsl:call-template name="extensions">
        <xsl:with-param name="attrs" select="MiningSchema/@*"/>
      </xsl:call-template>
      <xsl:call-template name="miningSchema"/>
      <Segmentation>
        <xsl:attribute name="multipleModelMethod">
          <xsl:choose>
            <xsl:when test="$function='regression'">average</xsl:when>
            <xsl:otherwise>majorityVote</xsl:otherwise>
          </xsl:choose>
        </xsl:attribute>
        <xsl:for-each select="TreeModel">
          <Segment id="{position()}">
            <True/>
            <TreeModel functionName="{$function}" splitCharacteristic="binarySplit">
              <xsl:call-template name="extensions">
                <xsl:with-param name="attrs" select="@*"/>
              </xsl:call-template>
              <xsl:call-template name="miningSchema"/>
              <xsl:apply-templates select="Node"/>
            </TreeModel>
          </Segment>
        </xsl:for-each>
      </Segmentation>
    </MiningModel>
  </xsl:template>

  <xsl:template match="Node">
    <Node score="{@score}" recordCount="{@recordCount}">
      <xsl:call-template name="extensions">
        <xsl:with-param name="attrs" select="@*[not(name()='score' or name()='recordCount')]"/>
      </xsl:call-template>
      <xsl:choose>
        <xsl:when test="@group='1'">
          <xsl:apply-templates select="../SimplePredicate | ../CompoundPredicate" mode="copy"/>
        </xsl:when>
        <xsl:otherwise><True/></xsl:otherwise>
      </xsl:choose>
      <xsl:apply-templates select="Node">
        <xsl:sort select="@group" data-type="number"/>
      </xsl:apply-templates>
    </Node>
  </xsl:template>

  <!-- models whose element PMML already has -->
  <xsl:template match="GeneralRegressionModel | NeuralNetwork | ClusteringModel">
    <xsl:element name="{local-name()}">
      <xsl:attribute name="functionName">
        <xsl:choose>
          <xsl:when test="self::ClusteringModel">clustering</xsl:when>
          <xsl:when test="$fields[@role='dependent'][1]/@type='continuous'">regression</xsl:when>
          <xsl:otherwise>classification</xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:apply-templates select="." mode="schema"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="*">
    <Extension name="IMML">
      <xsl:element name="{local-name()}">
        <xsl:apply-templates select="." mode="schema"/>
      </xsl:element>
    </Extension>
  </xsl:template>

  <!-- the content of a copied model, with a MiningSchema for the column roles -->
  <xsl:template match="*" mode="schema">
    <xsl:apply-templates select="@*" mode="copy"/>
    <xsl:if test="not(MiningSchema)"><xsl:call-template name="miningSchema"/></xsl:if>
    <xsl:apply-templates select="node()" mode="copy"/>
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
