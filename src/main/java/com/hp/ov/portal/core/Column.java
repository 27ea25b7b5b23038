package com.hp.ov.portal.core;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a column in a portal layout.  Each column has an
 * optional width hint associated with it (wide, narrow or any).
 *
 *@see    com.hp.ov.portal.core.ModuleManager
 *@see    com.hp.ov.portal.core.ModuleRegistration
 */
public class Column {
  public static final String WIDTH       = "width";

  /**
   * Width values are matched ignoring case, so "Wide" counts as wide.
   */
  static final String        NARROW_WIDTH = "narrow";
  static final String        WIDE_WIDTH   = "wide";
  static final String        ANY_WIDTH    = "any";

  private Element            el;

  /**
   * Creates a Column.
   */
  public Column(Element el) {
    super();
    this.el = el;
  }
  

  /**
   * Gets the width attribute for the column.
   *
   * @return  The width value set for this column.  This can be either 
   *          narrow, wide, any, or not set.
   */
  public String getWidth() {
    // When the attribute is absent, DOM getAttribute returns an empty string rather than null, so
    // the is*Width checks return false instead of throwing.
    return el.getAttribute(WIDTH);
  }
  

  /**
   * Checks to see if the width attribute for this column is set
   * to wide.
   * 
   * @return  True if the width is set to wide, false otherwise.
   */
  public boolean isWideWidth() {
    return getWidth().equalsIgnoreCase(WIDE_WIDTH);
  }


  /**
   * Checks to see if the width attribute for this column is set
   * to narrow.
   * 
   * @return  True if the width is set to narrow, false otherwise.
   */
  public boolean isNarrowWidth() {
    return getWidth().equalsIgnoreCase(NARROW_WIDTH);
  }
  

  /**
   * Checks to see if the width attribute for this column is set
   * to any.
   * 
   * @return  True if the width is set to any, false otherwise.
   */
  public boolean isAnyWidth() {
    return getWidth().equalsIgnoreCase(ANY_WIDTH);
  }
  

  /**
   * Gets the dom element we're wrapping.
   * 
   * @return  The dom element that this class is wrapping.
   */
  public Element getColumnElement() {
    return el;
  }
  

  /**
   * Gets all the module instances belonging to this column as an array.
   * 
   * @return  The array of ModuleInstance objects belonging to this column.
   */
  public ModuleInstance[] getModuleInstances() {
    // getElementsByTagName matches all descendants in document order, not only direct children.
    // Each call creates new ModuleInstance wrappers, and each wrapper looks up its registration
    // again.
    NodeList nl = el.getElementsByTagName(ModuleInstanceFactory.MODULE_INSTANCE);
    ModuleInstance[] mi = new ModuleInstance[nl.getLength()];
    for (int x = 0; x < nl.getLength(); x++) {
      mi[x] = new ModuleInstance(nl.item(x));
    }
    return mi;
  }
}
