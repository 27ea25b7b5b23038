package com.hp.ov.portal.security;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class implements a SAX error handler for the XML parsing, used when reading user role data from the database.
 */
public class SAXErrorHandler implements ErrorHandler
{

    /** Quit the parsing when an error or fatal error is found? */
    private boolean exitOnError = false;

    /**
     * Constructs a SAX error handler. The <var>exitOnError</var> boolean allows the parsing to quit when an error or fatal error is found.
     * 
     * @param exitOnError
     *            <code>true</code> to quit the parsing when an error or fatal error is found
     */
    public SAXErrorHandler(boolean exitOnError)
    {

        this.exitOnError = exitOnError;
    }

    /**
     * Logs this warning to the log stream.
     * 
     * @param exception
     *            the parsing exception
     */
    public void warning(SAXParseException exception)
    {

        UserRoleModel.log(2, "[XML Parsing Warning] " + getLocationString(exception) + ": " + exception.getMessage());
    }


    /**
     * Prints this error to the log stream. Prints a message if the user has indicated program should quit.
     * 
     * @param exception
     *            the parsing exception
     */
    public void error(SAXParseException exception)
    {

        // Error
        UserRoleModel.log(1, "[XML Parsing Error] " + getLocationString(exception) + ": " + exception.getMessage());

        if (exitOnError)
        {
            fatalExit();
        }
    }


    /**
     * Prints this fatal error to the log stream, and if needed, triggers a hard exit.
     * 
     * @param exception
     *            parsing exception
     * 
     * @exception SAXException
     *                (unused) declaration required by ErrorHandler
     */
    public void fatalError(SAXParseException exception) throws SAXException
    {

        // Problems with the user or default database files at line 0 are only logged as information.
        if (exception.getLineNumber() == 0 && exception.getColumnNumber() == 0 && (exception.getMessage().indexOf(".db/users") != -1
                || exception.getMessage().indexOf(".db/default") != -1))
        {

            UserRoleModel.log(3, exception.getMessage());
        }
        else
        {

            // Fatal error
            UserRoleModel.log(1, "[XML Parsing Fatal Error] " + getLocationString(exception) + ": " + exception.getMessage());
        }

        if (exitOnError)
        {
            fatalExit();
        }
    }


    /**
     * Returns a string of the location.
     * 
     * @param exception
     *            parsing exception
     */
    private String getLocationString(SAXParseException exception)
    {

        StringBuffer b = new StringBuffer();
        String systemId = exception.getSystemId();
        if (systemId != null)
        {
            int index = systemId.lastIndexOf('/');
            if (index != -1)
            {
                systemId = systemId.substring(index + 1);
            }
            b.append(systemId);
            b.append(": ");
        }
        b.append("line ");
        b.append(exception.getLineNumber());
        return b.toString();
    }


    /** Quit the program. */
    private static void fatalExit()
    {

        System.out.println(UserRoleResources.gets("Did not update the user role database."));
        System.exit(1);
    }
}
// com.hp.ov.portal.security.SAXErrorHandler
