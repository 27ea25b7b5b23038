/*
 * Reports SAX parse problems through Logging. Warnings are only logged so parsing continues, while
 * errors and fatal errors are logged and then rethrown so the parse stops.
 */
package com.hp.ov.portal.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ParserErrorHandler 
    implements ErrorHandler {
    static final String MY_NAME = "XMLParser";

    public void warning(SAXParseException ex) throws SAXException {
	Logging.println(2, MY_NAME, 
                        "[Warning] "+ getExceptionInfo(ex));
    }

    public void error(SAXParseException ex) throws SAXException {
	Logging.println(1, MY_NAME, "[Error] "+ getExceptionInfo(ex));
	throw ex;
    }

    public void fatalError(SAXParseException ex) throws SAXException {
        // Failures at line 0, column 0 on a /views/ resource are logged at a lower level.
        if( ex.getLineNumber() == 0 &&
            ex.getColumnNumber() == 0 &&
            ex.getMessage().indexOf("/views/") != -1 )
            Logging.println(3, MY_NAME, getExceptionInfo(ex));

        else
            Logging.println(1, MY_NAME, "[Fatal Error] "+ getExceptionInfo(ex));

	// Both branches rethrow; they differ only in log level and in the "[Fatal Error]" prefix.
	throw ex;
    }

    public String getExceptionInfo(SAXParseException ex) {
	StringBuffer   exStr = new StringBuffer();
	exStr.append("File(");
	String sysId = ex.getSystemId();
	if (sysId != null) {
	    int index = sysId.lastIndexOf('/');
	    if (index != -1) 
		sysId = sysId.substring(index+1);
	    exStr.append(sysId);
	}
	exStr.append(") line(");
	exStr.append(ex.getLineNumber());
	exStr.append(") column(");
	exStr.append(ex.getColumnNumber());
	exStr.append(") - ");
	exStr.append(ex.getMessage());
	return exStr.toString();
    }
}
