package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Encapsulated the message issued when login fails.
 * An instance of this class is stored in the session scope
 * to provide the message to display.
 * Clearing the message removes the session scope instance.
 * This class can be used in a jsp:useBean tag to access the instance.
 */
public class LoginErrorMsg {

    /**
     * Name of session scope LoginErrorMsg object
     */
    public static final String ERROR_MSG_SESSION_ATTR = "error_msg";

    // module name for logging
    private static final String MOD = "Authentication";

    // class name for logging
    private static final String CLASS = "LoginErrorMsg";

    private String errorMsg = null;

    public LoginErrorMsg() {
    }

    public static void setErrorMsg(HttpServletRequest request, String msg) {
        Logging.println(5, MOD, "LoginErrorMsg.setErrorMsg: \"" + msg + "\"");

        HttpSession session = request.getSession();
        LoginErrorMsg lem = null;
        Object o = session.getAttribute(ERROR_MSG_SESSION_ATTR);
        if (o instanceof LoginErrorMsg) {
            lem = (LoginErrorMsg) o;
        } else if (o != null) {
            // if it's not a LoginErrorMsg, it's wrong - remove it so we can add a good one.
            session.removeAttribute(ERROR_MSG_SESSION_ATTR);
        }

        if (lem == null) {
            lem = new LoginErrorMsg();
        }

        lem.setErrorMsg(msg);

        session.setAttribute(ERROR_MSG_SESSION_ATTR, lem);

        Logging.println(5, MOD, "set session attribute \"" + ERROR_MSG_SESSION_ATTR
                + "\" to \"" + lem.getErrorMsg() + "\"");
    }

    public static void clearErrorMsg(HttpServletRequest request) {
        Logging.println(5, MOD, "LoginErrorMsg.clearErrorMsg");
        HttpSession session = request.getSession();
        Logging.println(5, MOD, "removing session attribute \"" + ERROR_MSG_SESSION_ATTR + "\"");
        session.removeAttribute(ERROR_MSG_SESSION_ATTR);
    }

    public String getErrorMsg() {
        return errorMsg == null ? "" : errorMsg;
    }

    private void setErrorMsg(String msg) {
        errorMsg = msg;
    }
}
