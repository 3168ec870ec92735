<?xml version="1.0" encoding="UTF-8"?>
<!--
  The comments of a worksheet or node (ComponentComments, see CommentUtilities) as HTML for the
  comment editor's pane (a JEditorPane): the author's description (title, author, date, text),
  then each discussion comment.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="/">
    <html>
      <body>
        <xsl:apply-templates select="//ComponentComments[1]"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="ComponentComments">
    <xsl:for-each select="AuthorComments">
      <h2><xsl:value-of select="AuthorCommentTitle"/></h2>
      <p><i><xsl:value-of select="AuthorName"/>, <xsl:value-of select="AuthorCommentDateCreated"/></i></p>
      <xsl:call-template name="text"><xsl:with-param name="t" select="AuthorCommentText"/></xsl:call-template>
    </xsl:for-each>
    <xsl:if test="DiscussionComments/Comment">
      <h3>Discussion</h3>
      <xsl:for-each select="DiscussionComments/Comment">
        <hr/>
        <p><b><xsl:value-of select="CommentTitle"/></b><br/>
        <i><xsl:value-of select="CommentAuthor"/>, <xsl:value-of select="CommentDateCreated"/></i></p>
        <xsl:call-template name="text"><xsl:with-param name="t" select="CommentText"/></xsl:call-template>
      </xsl:for-each>
    </xsl:if>
  </xsl:template>

  <!-- the text with its line breaks kept -->
  <xsl:template name="text">
    <xsl:param name="t"/>
    <p><xsl:call-template name="lines"><xsl:with-param name="t" select="string($t)"/></xsl:call-template></p>
  </xsl:template>

  <xsl:template name="lines">
    <xsl:param name="t"/>
    <xsl:choose>
      <xsl:when test="contains($t, '&#10;')">
        <xsl:value-of select="substring-before($t, '&#10;')"/><br/>
        <xsl:call-template name="lines"><xsl:with-param name="t" select="substring-after($t, '&#10;')"/></xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$t"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
