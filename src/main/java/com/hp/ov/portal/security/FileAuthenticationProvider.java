/*
 * Checks a login against a colon-separated password file whose path comes from SIP_PASSWD_FILE. It
 * takes the first line whose first field equals the user ID, re-hashes the submitted password with
 * the first two characters of that line's second field as the salt, and compares the result with
 * that field. Every false result stores failedLoginMsg in the session through LoginErrorMsg, and
 * every true result clears it. An undefined, unopenable or unreadable file raises
 * AuthenticationProviderException instead of returning. Logout needs no work.
 */
package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.SIPPath;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * User authentication against password file.
 */
public class FileAuthenticationProvider implements PortalAuthenticationProvider {

    // module name for logging
    private static final String MOD = "Authentication";

    // class name for logging
    private static final String CLASS = "FileAuthenticationProvider";

    /**
     * HTML fragment placed in the session on failure; the same text is set for an unknown user, an
     * empty submitted password and a wrong password, so the page shows no difference between them.
     */
    private static final String failedLoginMsg = "<br><i>Login incorrect.</i><br>";

    public FileAuthenticationProvider() {
    }

    /**
     * Authenticates the user, using information in the password file.
     *
     * @return <i>true</i> if authenticated, <i>false</i> otherwise
     * @param request the servlet request -- used to set a message if login fails
     * @param userID the user ID
     * @param userPassword the user ID's password
     * @exception AuthenticationProviderException thrown if the password file is not defined or cannot be read
     */
    public boolean authenticate(HttpServletRequest request, String userID, String userPassword) throws AuthenticationProviderException {
        // Stays null until the open succeeds; the finally block at the end of the read loop can
        // call close on it because a failed open throws before that try is entered.
        BufferedReader br = null;
        String encryptedPassword = null;
        String salt;
        boolean gotUser = false;
        // Counts lines read, used only in the trace log.
        int n = 0;
        StringTokenizer st;

        String passwdFile = SIPPath.getPath("SIP_PASSWD_FILE");
        if (passwdFile == null) {
            String errMsg = "FileAuthenticationProvider.authenticate: password file name not defined.";
            Logging.println(1, MOD, errMsg);
            Logging.println(3, MOD, "FileAuthenticationProvider.authenticate: returning false.");
            throw new AuthenticationProviderException(errMsg);
        }

        try {
            Logging.println(5, MOD,
                    "FileAuthenticationProvider.authenticate: creating file reader for " + passwdFile);
            br = new BufferedReader(new FileReader(passwdFile));
        } catch (Exception e) {
            String errMsg = "FileAuthenticationProvider.authenticate: cannot open password file " + passwdFile + ": " + e;
            Logging.println(1, MOD, errMsg);
            Logging.println(3, MOD, "FileAuthenticationProvider.authenticate: returning false.");
            throw new AuthenticationProviderException(errMsg);
        }

        String line;
        try {
            // The loop breaks on the first matching name, so later lines for the same user are
            // never read.
            while ((line = br.readLine()) != null) {
                n++;
                Logging.println(5, MOD,
                        "FileAuthenticationProvider.authenticate: password file line " + n);
                // StringTokenizer merges consecutive colons and returns no empty tokens, so
                // "bob::ab12" yields name "bob" and hash "ab12", while "bob" or "bob:" leaves
                // encryptedPassword null.
                st = new StringTokenizer(line, ":");
                String name = null;
                if (st.hasMoreTokens()) {
                    name = st.nextToken();
                    Logging.println(5, MOD, "FileAuthenticationProvider.authenticate: name = \"" + name + "\"");

                    // Exact, case-sensitive match against the first field.
                    if (userID.equals(name)) {
                        gotUser = true;
                        if (st.hasMoreTokens()) {
                            encryptedPassword = st.nextToken();
                            Logging.println(5, MOD, "FileAuthenticationProvider.authenticate: user "
                                    + userID + ": encryptedPassword = " + "\"*********\"");
                        }
                        break;
                    }

                }
            }
        } catch (Exception e) {
            String errMsg = "FileAuthenticationProvider.authenticate: " + passwdFile + ": " + e;
            Logging.println(1, MOD, errMsg);
            Logging.println(3, MOD, "FileAuthenticationProvider.authenticate: returning false.");
            throw new AuthenticationProviderException(errMsg);
        } finally {
            try {
                // A close failure is ignored so it cannot replace the result or the exception
                // already on its way out.
                br.close();
            } catch (IOException e) {
            }
        }

        if (!gotUser) {
            Logging.println(5, MOD, "user " + userID + " not found in password file.");
            Logging.println(3, MOD, "FileAuthenticationProvider.authenticate: returning false.");

            LoginErrorMsg.setErrorMsg(request, failedLoginMsg);
            return false;
        }

        // A user line with no hash field counts as a user without a password, so the login
        // succeeds whatever was submitted; this test runs before the submitted-password test.
        if ((encryptedPassword == null) || (encryptedPassword.equals(""))) {
            Logging.println(5, MOD, "FileAuthenticationProvider.authenticate: user " + userID
                    + ": no password.");
            Logging.println(3, MOD, "FileAuthenticationProvider.authenticate: returning true (no password).");
            LoginErrorMsg.clearErrorMsg(request);
            return true;
        }
        // Reached only when a stored hash exists; an empty submission is then rejected without
        // hashing.
        if ((userPassword == null) || (userPassword.equals(""))) {
            Logging.println(5, MOD, "no password submitted.");
            Logging.println(3, MOD, "FileAuthenticationProvider.authenticate: returning false.");
            LoginErrorMsg.setErrorMsg(request, failedLoginMsg);
            return false;
        }

        // the first two characters of a crypt(3) hash are the salt
        salt = encryptedPassword.substring(0, 2);
        Logging.println(5, MOD, "FileAuthenticationProvider.authenticate: salt = \"" + salt + "\"");
        // Success needs the returned string to equal the whole stored field exactly, salt
        // characters included.
        String reencryptedPassword = jcrypt.crypt(salt, userPassword);

        boolean result = false;
        if (encryptedPassword.equals(reencryptedPassword)) {
            result = true;
        }

        Logging.println(5, MOD, "FileAuthenticationProvider.authenticate: user " + userID
                + ": reencryptedPassword = " + "\"*********\"");

        if (result) {
            Logging.println(3, MOD, "FileAuthenticationProvider.authenticate: returning true (password matched).");
            LoginErrorMsg.clearErrorMsg(request);
        } else {
            Logging.println(3, MOD, "FileAuthenticationProvider.authenticate: returning false (password did not match).");
            LoginErrorMsg.setErrorMsg(request, failedLoginMsg);
        }

        return result;
    }

    /**
     * Logout processing.
     * In this case there is no processing needed.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        // no processing needed.
    }

}
