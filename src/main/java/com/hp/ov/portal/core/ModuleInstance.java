package com.hp.ov.portal.core;

import com.hp.ov.portal.util.NameAndTitle;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class represents one instance of a module in a layout column.
 *
 *@see    com.hp.ov.portal.core.ModuleManager
 *@see    com.hp.ov.portal.core.ModuleRegistration
 */
public class ModuleInstance implements NameAndTitle {
  private static final String ID        = "id";
  private static final String TITLE     = "title";
  private static final String CLASS     = "classid";
  private static final String ROLLUP    = "rollupState";
  private static final String HELP_URL  = "help";

  private Node node;
  private ModuleRegistration moduleRegistration;

  /**
   * The registration is looked up once, by classid. It is null when the classid is not registered.
   * A missing classid attribute throws NullPointerException here.
   */
  public ModuleInstance(Node instanceNode) {
    this.node = instanceNode;
    moduleRegistration = ModuleManager.getModuleManager().getModuleRegistration(getClassName());
  }


  /**
   * @return the string name (aka id attribute) of this module instance.
   * 
   * @see  com.hp.ov.portal.util.NameAndTitle#getName()
   */
  public String getName() {
    // The id attribute is required; if it is absent, getNamedItem returns null and this throws
    // NullPointerException.
    return node.getAttributes().getNamedItem(ID).getNodeValue();
  }

  
  /**
   * Determines if the module should be rolled up.
   * This method accepts "1", "up", and "UP" for true.
   * Any other value is treated as false.
   * 
   * @return  True if the module is rolled up.
   */
  public boolean isRolledUp() {
    // The match is case-sensitive: "Up" is false. A missing rollupState attribute throws
    // NullPointerException.
    String value = node.getAttributes().getNamedItem(ROLLUP).getNodeValue();
    if (value.equals("1") || value.equals("up") || value.equals("UP"))
      return true;
    return false;
  }
  
  
  /**
   * Sets the rollUp state for this module instance.  The only two values possible
   * are "up" or "down" for rolled up or rolled down respectively. Other values
   * can be set by accessing the node directly
   * 
   * @param rolledUp  The desired rollup state.
   */
  public void setRollUpState(boolean rolledUp) throws DOMException {
    if (rolledUp) {
      // This only overwrites an existing rollupState attribute; it never creates one.
      node.getAttributes().getNamedItem(ROLLUP).setNodeValue("up");
    } else {
      node.getAttributes().getNamedItem(ROLLUP).setNodeValue("down");
    }
  }


  /**
   * @see  com.hp.ov.portal.util.NameAndTitle#getTitle()
   */
  public String getTitle() {
    // Title precedence is the instance's own title, then the registration's title, then "Module: "
    // followed by the id.
    NamedNodeMap name = node.getAttributes();
    // if they didn't provide a custom title, use the default one.
    if (name.getNamedItem(TITLE) == null) {
      if (moduleRegistration != null && moduleRegistration.getTitle() != null) {
        return moduleRegistration.getTitle();
      }
      return "Module: " + getName();
    }
    return name.getNamedItem(TITLE).getNodeValue();
  }
  

  /**
   * @return  This module instance's custom help url.
   *          If no help is provided one will be looked up from the
   *          module registration and that url will be returned.  If no url was provided
   *          and no default was found null will be returned.
   */
  public String getHelpUrl() {
    NamedNodeMap name = node.getAttributes();
    // if they didn't provide a custom help url, use the one from the module, if it exists.
    if (name.getNamedItem(HELP_URL) == null) {
      if (moduleRegistration != null && moduleRegistration.getHelpUrl() != null) {
        return moduleRegistration.getHelpUrl();
      }
      return null;
    }
    return name.getNamedItem(HELP_URL).getNodeValue();    
  }
  

  /**
   * @return  The string name/classID of the listed instance
   */
  public String getClassName() {
    return node.getAttributes().getNamedItem(CLASS).getNodeValue();
  }
  

  /**
   * @return  the first child element of this module instance node
   */
  public Node getModuleElement() {
    // Skips text and comment nodes to reach the first element child. If there is no element child,
    // n becomes null and the loop throws NullPointerException.
    Node n = node.getFirstChild();
    while (n.getNodeType() != Node.ELEMENT_NODE) {
      n = n.getNextSibling();
    }
    return n;
  }

  
  /**
   * @return  the ModuleRegistration for this module instance, or null if none is registered for its class id. 
   */
  public ModuleRegistration getModuleRegistration() {
    return moduleRegistration;
  }
}
