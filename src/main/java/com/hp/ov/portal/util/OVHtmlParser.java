/*
 * Collects the events that the Swing HTML parser reports while reading a document and hands them
 * on to an OVHtmlParserCallbackInterface. Parsing runs entirely inside the constructor, and each
 * text, tag, comment or error event is wrapped in a Combo and queued in arrival order. When the
 * parser reports the end-of-line string, the queue is drained to the callback, and the string
 * itself is passed on last.
 */
package com.hp.ov.portal.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

class OVHtmlParser extends HTMLEditorKit.ParserCallback
{
    private OVHtmlParserCallbackInterface callback;
    
    /**
     * Pending Combo events, oldest first, waiting for the end-of-line string to release them.
     */
    private Vector vector;
    private ParserDelegator parser;
    private String lastTag;
    private int lastPos;
    
    public OVHtmlParser(Reader reader, OVHtmlParserCallbackInterface callback) throws IOException
    {
        this.callback = callback;
        vector = new Vector();
        parser = new ParserDelegator();
        lastTag = "";
        lastPos = -1;
        // Parsing runs to the end of the reader inside this call, with the document's character
        // set declaration ignored (the true flag).
        parser.parse(reader, this, true);
    }
    
    public void handleText(char data[], int pos)
    {
        // new String(data) copies the characters, so the queued text does not share the parser's
        // array.
        vector.add(new Combo(Combo.HANDLE_TEXT, new String(data), null, pos));
    }
    
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos)
    {
        vector.add(new Combo(Combo.HANDLE_START_TAG, tag, attr, pos));
    }
    
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos)
    {
        vector.add(new Combo(Combo.HANDLE_SIMPLE_TAG, tag, attr, pos));
    }
    
    public void handleEndTag(HTML.Tag tag, int pos)
    {
        vector.add(new Combo(Combo.HANDLE_END_TAG, tag, null, pos));
    }
    
    public void handleComment(char data[], int pos)
    {
        vector.add(new Combo(Combo.HANDLE_COMMENT, new String(data), null, pos));
    }
    
    public void handleError(String msg, int pos)
    {
        vector.add(new Combo(Combo.HANDLE_ERROR, msg, null, pos));
    }
    
    // Queued events are replayed to the callback in order once the end-of-line string is reported.
    public void handleEndOfLineString(String s)
    {
        // Each pass dispatches the head entry and only then removes it, so if a callback method
        // throws, that event is still at the front of the queue.
        while (!vector.isEmpty())
        {
            Combo combo = (Combo) vector.firstElement();
            
            switch (combo.type)
            {
            case Combo.HANDLE_TEXT:
                // Text, comment and end-tag events were queued with null attributes, so the
                // callback receives null for attr on these.
                callback.handleText(combo.text, combo.attr, combo.pos);
                break;
            case Combo.HANDLE_START_TAG:
                callback.handleStartTag(combo.tag, combo.attr, combo.pos);
                break;
            case Combo.HANDLE_SIMPLE_TAG:
                callback.handleSimpleTag(combo.tag, combo.attr, combo.pos);
                break;
            case Combo.HANDLE_END_TAG:
                callback.handleEndTag(combo.tag, combo.attr, combo.pos);
                break;
            case Combo.HANDLE_COMMENT:
                callback.handleComment(combo.text, combo.attr, combo.pos);
                break;
            case Combo.HANDLE_ERROR:
                callback.handleError(combo.text, combo.pos);
                break;
            }
            vector.remove(0);
        }
        
        // Forwarded after the queue is empty, so the callback sees it after every earlier event.
        callback.handleEndOfLineString(s);
    }
    
    /**
     * One queued parser event; type picks which callback method it replays to, and exactly one of
     * tag or text is set.
     */
    class Combo
    {
        static final int HANDLE_TEXT = 1;
        static final int HANDLE_START_TAG = 2;
        static final int HANDLE_END_TAG = 3;
        static final int HANDLE_SIMPLE_TAG = 4;
        static final int HANDLE_COMMENT = 5;
        static final int HANDLE_ERROR = 6;
        
        int type;
        HTML.Tag tag;
        MutableAttributeSet attr;
        int pos;
        String text;
            
        Combo(int type, HTML.Tag tag, MutableAttributeSet attr, int pos)
        {
            this.type = type;
            this.tag = tag;
            // copyAttributes stores a separate copy, so the queued event keeps the attributes as
            // they were when the event was reported.
            this.attr = (attr == null) ? null : (MutableAttributeSet) attr.copyAttributes();
            this.pos = pos;
            text = null;
        }
    
        Combo(int type, String text, MutableAttributeSet attr, int pos)
        {
            this.type = type;
            tag = null;
            this.attr = (attr == null) ? null : (MutableAttributeSet) attr.copyAttributes();
            this.pos = pos;
            this.text = text;
        }
    }
}
