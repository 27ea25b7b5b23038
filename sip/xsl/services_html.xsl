<?xml version="1.0" encoding="UTF-8"?>
<!-- A list of services (<services><service name="" status=""/></services>) as an HTML table. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" omit-xml-declaration="yes"/>

  <xsl:template match="/services">
    <table class="table" border="1" cellspacing="0" cellpadding="3" width="100%">
      <tr><th>Service</th><th>Status</th></tr>
      <xsl:for-each select="service">
        <tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@status"/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
