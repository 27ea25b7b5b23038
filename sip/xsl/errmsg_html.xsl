<?xml version="1.0" encoding="UTF-8"?>
<!-- An error of a module (<Exception><Reason title="..."/></Exception>) as HTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" omit-xml-declaration="yes"/>

  <xsl:template match="/">
    <xsl:for-each select="//Exception/*">
      <p class="error">Error: <xsl:value-of select="name()"/>
        <xsl:if test="@title"><br/><pre><xsl:value-of select="@title"/></pre></xsl:if>
      </p>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
