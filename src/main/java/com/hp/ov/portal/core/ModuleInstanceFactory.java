package com.hp.ov.portal.core;

import com.hp.ov.portal.util.Logging;

import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Constructs and interprets a DOM tree for a single module xml
 * From string "<ModuleInstance>...</ModuleInstance>" to a ModuleInstance node
 */
public class ModuleInstanceFactory implements ContentHandler {
  /**
   * SAX handler that rebuilds a fragment as DOM elements under mi. Open elements wait on el_stack
   * until their end tag arrives.
   */
  private Document      doc;
  private Element       mi;
  private Element       current_el;
  private Stack         el_stack;
  public static final String MODULE_INSTANCE = "ModuleInstance";
  public static final String TITLE_ATTR      = "title";
  public static final String ID_ATTR         = "id";
  public static final String CLASSID_ATTR    = "classid";
  public static final String HELP_ATTR       = "help";
  public static final String ROLLUP_ATTR     = "rollupState";
  public static final String MIF             = "ModuleInstanceFactory";
  /**
   * 
   * @param d the Document for this MI (used to create elements)
   * @param m a "blank" Element  (to be filled w/ ModuleInstance data)
   */
  public ModuleInstanceFactory(Document d, Element m) {
    doc = d;
    mi = m;
    el_stack = new Stack();    
    current_el = null;
  }

  public Node getModuleInstance() {
    return mi;
  }

  /**
   * Text content is dropped; only elements and their attributes are kept.
   */
  public void characters(char[] c, int a, int b) throws SAXException {
    // Character data is ignored.
  }

  /**
   * The top-level element is attached only if every start tag was matched by an end tag. An
   * unbalanced fragment leaves mi with whatever had been appended so far.
   */
  public void endDocument() throws SAXException {
    Logging.println(3, MIF, "Fragment endDocument()");
    if (!el_stack.empty()) {
      Logging.println(3, MIF, "End of document reached, XML fragment probably invalid.");    
    } else {
      //end of document reached -- append the "current_el".  Other children will have been appended already.
      Logging.println(3, MIF, "* appending Element");
      mi.appendChild(current_el);
    }
  }

  public void endElement(String ns, String ln, String qn) throws SAXException {
    Logging.println(3, MIF, "end Element name: " + ln);
    //end of element.  Take the element stored on the el_stack
    //        and append it as a child of its parent, if there is one.
    if (!el_stack.empty()) {
      // A child is attached to its parent when the child closes, so siblings keep their document
      // order.
      Element el = (Element)el_stack.pop();
      if (!el_stack.empty()) {        
        current_el = (Element)el_stack.peek();
        Logging.println(3, MIF, "* appending Element");
        current_el.appendChild(el);    
      } else {
        // An empty stack after the pop means the top-level element has closed. It is held in
        // current_el for endDocument.
        current_el = el;
      }
    } else {
      Logging.println(3, MIF, "element stack is empty, XML fragment probably invalid.");    
    }    
  }

  public void endPrefixMapping(String ns) throws SAXException {
    // We are ignoring namespaces.
  }

  public void ignorableWhitespace(char[] c, int a, int b) throws SAXException {
  }

  public void processingInstruction(String target, String code) throws SAXException {
    // Processing instructions are ignored.
  }

  public void setDocumentLocator(Locator l) {
    // The Locator is not needed.
  }

  public void skippedEntity(String s) throws SAXException {
  }

  public void startDocument() throws SAXException {
    // Nothing to do: the Document is passed in through the constructor.
  }

  public void startElement(String ns, String ln, String qn, Attributes a) throws SAXException {
    Element el;
    Logging.println(3, MIF, "start Element name: " + ln);
    //start of element.  create new node el and put it aside in el_stack.
    el = doc.createElement(ln);
    for (int x = 0; x < a.getLength(); x++) {
      Logging.println(3, MIF, "  attr[" + x + "] = " + a.getLocalName(x));
      Logging.println(3, MIF, "  attrv[" + x + "] = " + a.getValue(x));
      Attr attr = doc.createAttribute(a.getLocalName(x));
      attr.setValue(a.getValue(x));
      el.setAttributeNode(attr);      
    }
    el_stack.push(el); // push the current item aside until its end tag is reached.

    // Appending a node that already sits under mi moves it to the end instead of duplicating it.
    // Repeatedly appending the same top-level element therefore leaves it as a single child.
    if (current_el != null) {
      Logging.println(3, MIF, "* appending Element");
      mi.appendChild(current_el);
    }
    current_el = el;
  }

  public void startPrefixMapping(String name, String value) throws SAXException {
      // We are ignoring namespaces.
  }
}
