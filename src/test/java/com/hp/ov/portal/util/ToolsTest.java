/*
 * Runs the portal's command-line tools in this JVM through their main methods and captures what
 * they print. One copied home serves every test, and SIP_HOME points at it before any tool runs.
 * Edits a test makes to files under the home stay for the tests that run after it. The
 * role-database test runs the builder three times: once with a broken view reference, once
 * repaired, and once with a nested package. It then reads the result back through the test tool.
 * The other tests cover XML validation, XSLT, XPath grouping, HTML cleanup, reading and writing
 * files by URL, pattern matching and the LDAP provider's main.
 */
package com.hp.ov.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.hp.ov.portal.security.LDAPAuthenticationProvider;
import com.hp.ov.portal.security.LoadedUserRoleModel;
import com.hp.ov.portal.security.UserRoleModel;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** The command-line tools, run through their main methods (jobs 27-31). */
public class ToolsTest {
    static Path home;

    @BeforeClass
    public static void copy() throws Exception {
        home = PortalServer.copyHome();
        // Set once before any test, because every tool here runs in this same JVM and sees this
        // property.
        System.setProperty("SIP_HOME", home.toString());
    }

    /**
     * Lets a lambda that calls a main method throw checked exceptions, which Runnable does not
     * allow.
     */
    interface Main {
        void run() throws Exception;
    }

    /** What a main method prints. */
    static String output(Main main) throws Exception {
        // Replaces System.out with a buffer and restores the original in finally even if main
        // throws. Without that, all later output would vanish into the buffer. The autoflush
        // PrintStream passes each println straight into the buffer.
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(stdout);
        }
        return bytes.toString();
    }

    static Path write(String name, String text) throws Exception {
        // Files go under tmp in the copied home. Files.write does not create directories, so tmp
        // must already exist there.
        Path file = home.resolve("tmp").resolve(name);
        Files.write(file, text.getBytes());
        return file;
    }

    @Test
    public void createRoleDbBuildsTheDatabaseOrReportsAndWritesNothing() throws Exception {
        Path pkg = home.resolve("conf/share/roles/portal.xml");
        Path alice = home.resolve("conf/share/roles/.db/users/alice.xml");
        // Changes alice's display name and breaks a view reference. The run must report the
        // missing view and leave alice.xml without the new name: an error stops the whole update.
        PortalServer.edit(pkg, "displayName=\"Alice\"", "displayName=\"Alice Cooper\"");
        PortalServer.edit(pkg, "<PortalViewRef href=\"viewer.xml\"/>", "<PortalViewRef href=\"missing.xml\"/>");
        String out = output(() -> LoadedUserRoleModel.main(new String[0]));
        assertTrue(out, out.contains("ERROR: Portal view file \"missing.xml\" for role \"Viewer\" not found"));
        assertTrue(out, out.contains("Did not update the user role database."));
        assertFalse(new String(Files.readAllBytes(alice)).contains("Alice Cooper"));

        // With the reference repaired, the same name change now reaches alice.xml.
        PortalServer.edit(pkg, "<PortalViewRef href=\"missing.xml\"/>", "<PortalViewRef href=\"viewer.xml\"/>");
        out = output(() -> LoadedUserRoleModel.main(new String[0]));
        assertTrue(out, out.contains("Updated the user role database."));
        assertTrue(new String(Files.readAllBytes(alice)).contains("displayName=\"Alice Cooper\""));

        // a package that refers to another package; names with markup characters
        Files.write(home.resolve("conf/share/roles/lab.xml"), ("<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE UserRolePackage SYSTEM \"UserRoleModel.dtd\">\n<UserRolePackage>"
            + "<Role name=\"Lab\" title=\"R&amp;D\"><PortalViewRef href=\"viewer.xml\"/><EditPermission level=\"1\"/></Role>"
            + "<User name=\"carol\" displayName=\"Carol &amp; Co\" initialRole=\"Lab\"><RoleRef href=\"Lab\" title=\"R&amp;D\"/></User>"
            + "</UserRolePackage>").getBytes());
        // Inserted before alice's User element, so the main package pulls in lab.xml. The &amp; in
        // the titles and names checks that the tool writes markup characters escaped.
        PortalServer.edit(pkg, "<User name=\"alice\"", "<UserRolePackageRef href=\"lab.xml\"/><User name=\"alice\"");
        out = output(() -> LoadedUserRoleModel.main(new String[0]));
        assertTrue(out, out.contains("Updated the user role database."));
        // -u prints one user and -r prints one role, read from the database just built.
        out = output(() -> UserRoleModel.main(new String[] { "-u", "carol" }));
        assertTrue(out, out.contains("displayName=\"Carol &amp; Co\"") && out.contains("<RoleRef href=\"Lab\" title=\"R&amp;D\"/>"));
        out = output(() -> UserRoleModel.main(new String[] { "-r", "Lab" }));
        assertTrue(out, out.contains("<Role name=\"Lab\" title=\"R&amp;D\">"));
    }

    @Test
    public void testRoleDbPrintsAUserARoleAndTheDefaults() throws Exception {
        String out = output(() -> UserRoleModel.main(new String[] { "-u", "bob" }));
        assertTrue(out, out.contains("Found user \"bob\"") && out.contains("<RoleRef href=\"Viewer\" title=\"Viewer\"/>"));
        out = output(() -> UserRoleModel.main(new String[] { "-r", "Operator" }));
        assertTrue(out, out.contains("Found role \"Operator\"") && out.contains("<EditPermission level=\"2\"/>"));
        out = output(() -> UserRoleModel.main(new String[] { "-u", "nobody" }));
        assertTrue(out, out.contains("User \"nobody\" not found"));
        // With no arguments the tool prints the default user and role. An argument it does not
        // know gives the usage text.
        out = output(() -> UserRoleModel.main(new String[0]));
        assertTrue(out, out.contains("Default user \"guest\"") && out.contains("Default role \"Guest\""));
        out = output(() -> UserRoleModel.main(new String[] { "stray" }));
        assertTrue(out, out.startsWith("Usage: test_role_db"));
    }

    @Test
    public void xmlvalidateReportsValidAndInvalidFiles() throws Exception {
        // Names the DTD by file URI so the parser can load it. Nonsense is not declared there, so
        // the file is well-formed but not valid.
        Path invalid = write("invalid.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE PortalView SYSTEM \""
            + home.resolve("conf/share/views/PortalView.dtd").toUri() + "\">\n<PortalView><Nonsense/></PortalView>\n");
        // b is never closed, so this file is not well-formed.
        Path broken = write("broken.xml", "<a><b></a>\n");
        String view = home.resolve("conf/share/views/operator.xml").toString();
        String out = output(() -> XMLHelper.main(new String[] { view, invalid.toString() }));
        assertTrue(out, out.contains("\"" + view + "\" is well-formed and valid."));
        assertTrue(out, out.contains("Element type \"Nonsense\" must be declared."));
        assertFalse(out, out.contains("\"" + invalid + "\" is well-formed"));
        // With -V the invalid file is reported only as well-formed, so only well-formedness is
        // checked. The broken file still fails.
        out = output(() -> XMLHelper.main(new String[] { "-V", invalid.toString(), broken.toString() }));
        assertTrue(out, out.contains("\"" + invalid + "\" is well-formed.\n"));
        assertTrue(out, out.contains("must be terminated by the matching end-tag"));
    }

    @Test
    public void xmlTransformPrintsTheTransform() throws Exception {
        Path xml = write("services.xml", "<services><service name=\"DNS\" status=\"up\"/></services>");
        // The title parameter defaults to 'none'. Passing title=Names on the command line replaces
        // it, giving exactly "Names: DNS" with text output.
        Path xsl = write("title.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:output method=\"text\"/><xsl:param name=\"title\" select=\"'none'\"/>"
            + "<xsl:template match=\"/\"><xsl:value-of select=\"$title\"/>: <xsl:value-of select=\"//service/@name\"/></xsl:template>"
            + "</xsl:stylesheet>");
        String out = output(() -> XmlTransform.main(new String[] { xml.toString(), xsl.toString(), "title=Names" }));
        assertEquals("Names: DNS", out);
        out = output(() -> XmlTransform.main(new String[] { xml.toString(), home.resolve("xsl/services_html.xsl").toString() }));
        assertTrue(out, out.contains("<td>DNS</td><td>up</td>"));
    }

    @Test
    public void theOtherMainsGiveTheirOutput() throws Exception {
        Path xml = write("list.xml", "<list><a/><b/><c/></list>");
        // The two paths pick the elements that go into a new pair element: a and b end up inside
        // it, and c stays where it was.
        String out = output(() -> OVXPath.main(new String[] { "/list/a", "/list/b", "pair", xml.toUri().toString() }));
        assertTrue(out, out.contains("<list><pair><a/><b/></pair><c/></list>"));

        // Input has an unclosed p and a bare br. The output must be well-formed: comment padded
        // with spaces, p closed, br self-closed.
        Path html = write("page.html", "<html><body><!--menu--><p>fish &amp; chips<br>peas</body></html>");
        out = output(() -> OVXHtmlReader.main(new String[] { html.toUri().toString() }));
        assertTrue(out, out.contains("<body><!-- menu -->\n<p>fish &amp; chips<br />peas</p>"));

        Path text = home.resolve("tmp/note.txt");
        // With -c the tool writes the given text to the file. Without it, the file is read back
        // and printed.
        out = output(() -> UrlConnector.main(new String[] { text.toString(), "-c", "written" }));
        assertEquals("written", new String(Files.readAllBytes(text)));
        out = output(() -> UrlConnector.main(new String[] { text.toString() }));
        assertTrue(out, out.contains("\nwritten\n"));

        out = output(() -> PatternMatcher.main(new String[] { "Role[2-3]", "Role2" }));
        assertTrue(out, out.contains("Matches: true"));
    }

    @Test
    public void ldapProviderMainChecksAUser() throws Exception {
        // The directory is needed only by this test, so it is started here and shut down in
        // finally.
        InMemoryDirectoryServer directory = PortalServer.directory(home);
        try {
            // Checks a name and password against the directory; wonderland is alice's directory
            // password.
            String out = output(() -> LDAPAuthenticationProvider.main(new String[] { "alice", "wonderland" }));
            assertTrue(out, out.contains("returns: true"));
            out = output(() -> LDAPAuthenticationProvider.main(new String[] { "alice", "wrong" }));
            assertTrue(out, out.contains("returns: false"));
        } finally {
            directory.shutDown(true);
        }
    }
}
