package com.hp.ov.portal.util;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Receives parsed HTML events in document order; pos is the parser's character offset, and attr
 * can be null.
 */
public interface OVHtmlParserCallbackInterface
{
  void handleText(String text, MutableAttributeSet attr, int pos);
  void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos);
  void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos);
  void handleEndTag(HTML.Tag tag, MutableAttributeSet attr, int pos);
  void handleComment(String text, MutableAttributeSet attr, int pos);
  void handleError(String text, int pos);
  /**
   * Called once for each end-of-line string, after all events queued before it.
   */
  void handleEndOfLineString(String text);
}
