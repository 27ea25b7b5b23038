<?xml version="1.0" encoding="UTF-8"?>
<!-- The forms of the administration modules (doctype AdminForm) as one HTML form posted to the
     portal. A button sets the fields named by its Parameters before it submits the form. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" omit-xml-declaration="yes"/>
  <xsl:param name="PortalContext" select="'/ovportal'"/>

  <xsl:template match="/AdminForm">
    <form class="adminform" method="post" action="{$PortalContext}/">
      <xsl:if test="@title"><h2><xsl:value-of select="@title"/></h2></xsl:if>
      <xsl:apply-templates/>
    </form>
  </xsl:template>

  <xsl:template match="Hidden">
    <input type="hidden" name="{@name}" value="{@value}"/>
  </xsl:template>

  <xsl:template match="ApplyResetToolbar">
    <p><xsl:apply-templates/></p>
  </xsl:template>

  <!-- ApplyButton, UIUpdateButton: a submit button that first sets its parameters -->
  <xsl:template match="ApplyButton | UIUpdateButton">
    <input type="submit" value="{@title}">
      <xsl:attribute name="onclick">
        <xsl:for-each select="Parameter">this.form.elements['<xsl:value-of select="@name"/>'].value='<xsl:value-of select="@value"/>';</xsl:for-each>
      </xsl:attribute>
    </input>
  </xsl:template>

  <xsl:template match="ResetButton">
    <input type="reset" value="{@title}"/>
  </xsl:template>

  <xsl:template match="HelpButton">
    <a class="help" href="{@href}" target="help"><xsl:value-of select="@title"/></a>
  </xsl:template>

  <!-- NewWindowButton: a link to its URL and parameters, opened in its target window -->
  <xsl:template match="NewWindowButton">
    <a target="{OpenTarget/@target}">
      <xsl:attribute name="href"><xsl:value-of select="@href"/>/?<xsl:for-each select="URLParameter">
        <xsl:if test="position() &gt; 1">&amp;</xsl:if><xsl:value-of select="@name"/>=<xsl:value-of select="@value"/>
      </xsl:for-each></xsl:attribute>
      <xsl:value-of select="@title"/>
    </a>
  </xsl:template>

  <xsl:template match="Segment">
    <fieldset>
      <legend><xsl:value-of select="@title"/></legend>
      <xsl:apply-templates/>
    </fieldset>
  </xsl:template>

  <xsl:template match="SubSegment">
    <xsl:if test="@title"><h4><xsl:value-of select="@title"/></h4></xsl:if>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="Control">
    <p class="control"><xsl:value-of select="@title"/><xsl:text> </xsl:text><xsl:apply-templates/></p>
  </xsl:template>

  <xsl:template match="Pulldown">
    <select name="{@name}">
      <xsl:for-each select="List/Item">
        <option value="{@value}"><xsl:if test="Selected"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@title"/></option>
      </xsl:for-each>
    </select>
  </xsl:template>

  <xsl:template match="ToList">
    <select name="{@selectedName}" size="{@size}">
      <xsl:for-each select="List/Item">
        <option value="{@value}"><xsl:value-of select="@title"/></option>
      </xsl:for-each>
    </select>
  </xsl:template>

  <xsl:template match="Checkbox">
    <input type="checkbox" name="{@name}" value="{@value}">
      <xsl:if test="Selected"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
    </input>
    <xsl:value-of select="Instructions/@title"/>
  </xsl:template>

  <xsl:template match="Status">
    <span class="status"><xsl:apply-templates/></span>
  </xsl:template>

  <xsl:template match="ExplanatoryText">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="P">
    <p><xsl:value-of select="@title"/></p>
  </xsl:template>
</xsl:stylesheet>
