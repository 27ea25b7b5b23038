package com.hp.ov.portal.core;

import com.hp.ov.portal.util.XslResolver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class encapsulates the methods used to manage the style of the current session. This includes
 * code used to determine xml/xsl/css files by adding a style extension to them.
 */
public class StyleManager
{
    /**
     * May be null if the resolver found no style. getStyle then falls back to "html".
     */
    protected String style;

    /**
     * The session attribute under which the StyleManager is stored
     */
    private static final String SESSION_ATTRIBUTE = "StyleMgr";

    private static final String HTML = "html";
    private static final String TEXT_HTML = "text/html";
    private static final String USER_AGENT = "user-agent";

    /** 
     * Determines the style of document requested in a session from the 
     * user-agent string in the request's header.
     *
     * @param req the request for a style manager
     */
    private StyleManager(HttpServletRequest req)
    {
        // The header is read once, when the manager is created. The style is then fixed for the
        // life of the session.
        String browser = req.getHeader(USER_AGENT);
        
        style = new XslResolver().getDocType(browser);
    }

    /** Returns the style manager associated with the current session using soley the session object.
     *  but if one doesn't exist requires the related HttpServletRequest in order to we can ID the browser.
     * 
     * @param session The HttpSession of interest
     * @param req the request corresponding to the session, used for when session needs init.
     * 
     * @return A style manager associated with the current session
     */
    public static StyleManager getStyleManager(HttpSession session, HttpServletRequest req)
    {
    	// req is used only when the session has no manager yet. The new one is stored for later
    	// calls.
    	StyleManager styleMgr = getStyleManager(session);

        if(styleMgr == null)
        {
            styleMgr = new StyleManager(req);
            session.setAttribute(SESSION_ATTRIBUTE, styleMgr);
            
        }

        return styleMgr;
    }
        
    /** Returns the style manager associated with the current session using soley the session object
     * 
     * @return A style manager associated with the current session
     */
    public static StyleManager getStyleManager(HttpSession session)
    {
        // Returns null until the two-argument overload has stored a manager.
        return (StyleManager) session.getAttribute(SESSION_ATTRIBUTE);
    }


    // ================ STYLE METHODS =========================

    /**
     * Returns the style designated by this StyleManager. This information is a simple
     * string indicating the purpose of the style (e.g. html, dhtml, etc).
     */
    public String getStyle()
    {
        return style != null ? style : HTML;
    }


    /**
     * Returns true if the style designated by this StyleManager is HTML.
     */
    public boolean isHTML()
    {
        return getStyle().equals(HTML);
    }
    

    /**
     * Returns the local filename for specified file by indexing it with the current 
     * style of this StyleManager.
     *
     * @param name the name of the file to be adjusted for this StyleManager
     * @return name indexed by the style of this StyleManager
     * @see #getStyle()
     */
    public String getFilename(String name)
    {
        // The name must contain "." or substring throws. The last dot counts, e.g. "a.b.xsl"
        // becomes "a.b_html.xsl".
        int i = name.lastIndexOf(".");
        return getFilename(name.substring(0,i),name.substring(i));
    }
    
    
    /**
     * Returns the local filename for specified file by indexing it with the current 
     * style of this StyleManager.
     *
     * @param name the name of the file to be adjusted for this StyleManager
     * @param ext the extension that is appended to the style extension
     * @return name indexed by the style of this StyleManager
     * @see #getStyle()
     */
    public String getFilename(String name, String ext)
    {
        // E.g. name "Portal" and ext ".xslt" with style "html" give "Portal_html.xslt". ext must
        // include its own dot.
        StringBuffer filename = new StringBuffer();
        
        filename.append(name);
        
        filename.append("_");

        filename.append(getStyle());

        filename.append(ext);

        return filename.toString();
    }
}
