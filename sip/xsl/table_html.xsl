<?xml version="1.0" encoding="UTF-8"?>
<!-- Module output of doctype "table" (Module, Submodule, Table, Heading, Row) as HTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" omit-xml-declaration="yes"/>

  <xsl:template match="/Module">
    <div class="module"><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="Submodule">
    <h3><xsl:value-of select="@title"/></h3>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="Table">
    <table class="table" border="1" cellspacing="0" cellpadding="3" width="100%">
      <xsl:apply-templates/>
    </table>
  </xsl:template>

  <xsl:template match="Heading">
    <tr><xsl:for-each select="Column">
      <th width="{@width}"><xsl:value-of select="."/></th>
    </xsl:for-each></tr>
  </xsl:template>

  <xsl:template match="Row">
    <tr><xsl:for-each select="Data">
      <td><xsl:value-of select="."/></td>
    </xsl:for-each></tr>
  </xsl:template>

  <xsl:template match="Caption">
    <p><b><xsl:value-of select="@title"/></b></p>
  </xsl:template>

  <xsl:template match="Message">
    <p><i><xsl:value-of select="."/></i></p>
  </xsl:template>
</xsl:stylesheet>
