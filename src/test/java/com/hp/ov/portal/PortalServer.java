package com.hp.ov.portal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The portal in an embedded Jetty on a loopback port, running on a copy of the installation
 * folder (sip/), so that the tests never change tracked files.
 */
public class PortalServer {
    public final Path home;
    public final Server server;
    public final WebAppContext context;
    public final String base;

    public PortalServer(Path home, Server server, WebAppContext context) {
        this.home = home;
        this.server = server;
        this.context = context;
        // The local port is only known once the server has started, which start() does before
        // calling this constructor.
        this.base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ovportal";
    }

    /** A copy of the installation folder whose SIPPath.properties and OVTransform files point at the copy. */
    public static Path copyHome() throws IOException {
        // The folder comes from the sip.home system property, with a relative default.
        Path source = new File(System.getProperty("sip.home", "sip")).toPath();
        Path home = Files.createTempDirectory("sip");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = home.resolve(source.relativize(p).toString());
                // Files inside a logs folder are skipped except the .keep placeholder, so the
                // folder itself is still created in the copy.
                if (p.getParent().endsWith("logs") && !p.endsWith(".keep")) {
                    continue; // the logs of a portal run here
                } else if (Files.isDirectory(p)) {
                    // Files.walk visits a directory before its contents, so each target directory
                    // exists before its files are copied.
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        Path props = home.resolve("webapps/ovportal/SIPPath.properties");
        String text = new String(Files.readAllBytes(props), StandardCharsets.ISO_8859_1);
        // Every value starting with "=sip/" gets the copy's absolute path instead; ISO-8859-1 is
        // the encoding of properties files.
        Files.write(props, text.replace("=sip/", "=" + home + "/").getBytes(StandardCharsets.ISO_8859_1));
        // the XML files that OVTransform shows lie in the installation folder
        edit(home.resolve("registration/defaults/ovTransform.xml"), "\"sip/", "\"" + home + "/");
        edit(home.resolve("conf/share/views/operator.xml"), "\"sip/", "\"" + home + "/");
        return home;
    }

    /** Replaces text in a file of the installation copy. */
    public static void edit(Path file, String from, String to) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Fails when the text is absent, so setup stops rather than leaving the copy pointing at
        // the tracked files.
        if (!text.contains(from)) {
            throw new IllegalArgumentException(from + " not in " + file);
        }
        // Replaces every occurrence, not just the first.
        Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An LDAP server on loopback with the user alice (password wonderland) where LDAP.xml looks
     * for users; the copy's LDAP.xml is pointed at its port.
     */
    public static InMemoryDirectoryServer directory(Path home) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free loopback port; getListenPort reads it after
        // startListening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
            "cn: Alice", "sn: Liddell", "userPassword: wonderland");
        directory.startListening();
        // Needs LDAPPort="389" in the copy, or edit throws.
        edit(home.resolve("conf/share/authentication/LDAP/LDAP.xml"),
            "LDAPPort=\"389\"", "LDAPPort=\"" + directory.getListenPort() + "\"");
        return directory;
    }

    public static PortalServer start() throws Exception {
        return start(copyHome(), null);
    }

    /** Starts the portal; a customizer may change the context (e.g. its security) before the start. */
    public static PortalServer start(Path home, java.util.function.Consumer<WebAppContext> customizer) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/ovportal");
        context.setResourceBase(home.resolve("webapps/ovportal").toString());
        // Classes are looked up on the test classpath before the web application's own libraries.
        context.setParentLoaderPriority(true);
        // Jasper's JSP servlet looks up an InstanceManager under this attribute name.
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()), true);
        // The customizer runs before server.start, while the context can still be configured.
        if (customizer != null) {
            customizer.accept(context);
        }
        server.setHandler(context);
        server.start();
        return new PortalServer(home, server, context);
    }

    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Each client has its own cookie, so each gets its own portal session.
     */
    public Client client() {
        return new Client();
    }

    /** A browser: keeps the session cookie and follows redirects. */
    public class Client {
        private String cookie;
        public int status;
        public String body;
        /**
         * Sent unchanged as the Authorization header of every request while it is non-null.
         */
        public String authorization;

        public String cookie() {
            return cookie;
        }

        /** This browser's session in the servlet engine. */
        public javax.servlet.http.HttpSession session() {
            org.eclipse.jetty.server.session.SessionHandler sessions = context.getSessionHandler();
            // The cookie holds "NAME=value"; the id manager turns the value into the id the
            // session handler uses. This needs a response to have set a cookie first.
            return sessions.getSession(sessions.getSessionIdManager().getId(cookie.split("=")[1]));
        }

        public String get(String path) throws IOException {
            return request("GET", base + path, null);
        }

        public String post(String path, String... namesAndValues) throws IOException {
            StringBuilder form = new StringBuilder();
            // Arguments go in name, value pairs, so their count must be even; names are sent as
            // given and values UTF-8 encoded, e.g. ("tabName", "a b") gives "tabName=a+b".
            for (int i = 0; i < namesAndValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
            return request("POST", base + path, form.toString());
        }

        public String login(String user, String password) throws IOException {
            get("/");
            return post("/", "J_USERNAME", user, "J_PASSWORD", password);
        }

        public byte[] bytes(String path) throws IOException {
            // Unlike get and post, this follows no redirects.
            HttpURLConnection c = open("GET", base + path);
            status = c.getResponseCode();
            return read(c);
        }

        private String request(String method, String url, String form) throws IOException {
            // Status and body hold the last response; after 10 hops without a final answer the
            // request fails.
            for (int hops = 0; hops < 10; hops++) {
                HttpURLConnection c = open(method, url);
                if (form != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = c.getResponseCode();
                body = new String(read(c), StandardCharsets.UTF_8);
                String location = c.getHeaderField("Location");
                if (status / 100 != 3 || location == null) {
                    return body;
                }
                // A relative Location is resolved against the current URL; the next hop is a GET
                // without the form, as after a browser redirect.
                url = new URL(new URL(url), location).toString();
                method = "GET";
                form = null;
            }
            throw new IOException("too many redirects");
        }

        private HttpURLConnection open(String method, String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by request itself, so a cookie set on any hop is kept.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (authorization != null) {
                c.setRequestProperty("Authorization", authorization);
            }
            return c;
        }

        private byte[] read(HttpURLConnection c) throws IOException {
            String setCookie = c.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Only the name=value part is kept, without attributes such as Path, and it
                // replaces any earlier cookie.
                cookie = setCookie.split(";")[0];
            }
            // getInputStream throws for status 400 and above, so the error stream is read then; it
            // may be null, in which case the body is empty.
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            return out.toByteArray();
        }
    }
}
