/*
 * Fetches images and DTD files from the shared portal and checks them pixel by pixel or text by
 * text. The gauge test compares a gauge over 0..100 with the same gauge rescaled to 10..60. The
 * chart test puts a chart component into the client's session and reads it back as a JPEG. The DTD
 * test compares served files with the copies in the portal home and checks that non-DTD files and
 * bad paths are answered with error text.
 */
package com.hp.ov.portal.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.hp.ov.portal.PortalTest;
import com.klg.jclass.chart.JCChart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** GaugeServlet, ChartServlet and DTDServer (jobs 24-26); the images need an X display. */
public class ServletsTest extends PortalTest {

    /**
     * Compares only the low 24 bits, the RGB part, so alpha does not matter: 0x80ff0000 matches
     * Color.red, which is 0xffffffff0000 in int form, since both have the RGB part 0xff0000.
     * Returns at the first match, and returns false for an image without pixels.
     */
    static boolean hasColour(BufferedImage image, Color colour) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) & 0xffffff) == (colour.getRGB() & 0xffffff)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void gaugeServletDrawsAGifGauge() throws Exception {
        PortalServer.Client client = portal.client();
        // Score 75 on a 0..100 scale, with a red band over 0..50 and a blue band over 50..100.
        byte[] gif = client.bytes("/gauge?score=75&min=0&max=100&band=red,0,50&band=blue,50,100");
        assertEquals(200, client.status);
        // A GIF file starts with the four bytes GIF8.
        assertEquals("GIF8", new String(gif, 0, 4));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(gif));
        assertEquals(100, image.getWidth());
        assertEquals(100, image.getHeight());
        assertTrue(hasColour(image, Color.red));
        assertTrue(hasColour(image, Color.blue));
        // the same gauge over 10..60: score and bands where they stand over 0..100
        BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(
            client.bytes("/gauge?score=47.5&min=10&max=60&band=red,10,35&band=blue,35,60")));
        // 47.5 on 10..60 lies at (47.5-10)/50 = 0.75 of the range, the same place as 75 on 0..100.
        // The bands 10..35 and 35..60 map to 0..50 and 50..100, so every pixel must be equal.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                assertEquals(x + "," + y, image.getRGB(x, y), scaled.getRGB(x, y));
            }
        }
        // the background is transparent
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        // without bands the ticks are white
        image = ImageIO.read(new ByteArrayInputStream(client.bytes("/gauge?score=10")));
        // Only a score is given, with no min, max or band, so no red may appear.
        assertTrue(hasColour(image, Color.white));
        assertFalse(hasColour(image, Color.red));
    }

    @Test
    public void chartServletSendsTheSessionsChartAsJpeg() throws Exception {
        PortalServer.Client client = portal.client();
        client.get("/");
        HttpSession session = client.session();
        // the part of a module that makes charts: a chart component left in the session
        JCChart chart = new JCChart() {
            protected void paintComponent(Graphics g) {
                g.setColor(Color.red);
                g.fillRect(0, 0, 60, 40);
                g.setColor(Color.blue);
                g.fillRect(60, 0, 60, 40);
            }
        };
        // The test expects the JPEG at this preferred size, 120 by 40.
        chart.setPreferredSize(new Dimension(120, 40));
        session.setAttribute("JCChart", chart);

        byte[] jpeg = client.bytes("/chart");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(120, image.getWidth());
        assertEquals(40, image.getHeight());
        // Samples the middle of each half. JPEG is lossy, so the checks allow a margin instead of
        // demanding exact red and blue.
        Color left = new Color(image.getRGB(20, 20));
        Color right = new Color(image.getRGB(100, 20));
        assertTrue(left.toString(), left.getRed() > 200 && left.getBlue() < 60);
        assertTrue(right.toString(), right.getBlue() > 200 && right.getRed() < 60);
        // After drawing, the chart must be gone from the session and no AWT frame may be left
        // displayable.
        assertNull(session.getAttribute("JCChart"));
        for (Frame frame : Frame.getFrames()) {
            assertFalse(frame.isDisplayable());
        }
        // no chart left: an empty answer
        assertEquals(0, client.bytes("/chart").length);
    }

    @Test
    public void dtdServerSendsTheDtdFiles() throws Exception {
        PortalServer.Client client = portal.client();
        String dtd = client.get("/dtd/conf/framework/OVPortalConfig.dtd");
        // Compared after trim, so leading and trailing whitespace do not count.
        assertEquals(new String(Files.readAllBytes(portal.home.resolve("conf/framework/OVPortalConfig.dtd"))).trim(), dtd.trim());
        dtd = client.get("/dtd/conf/share/views/PortalView.dtd");
        assertEquals(new String(Files.readAllBytes(portal.home.resolve("conf/share/views/PortalView.dtd"))).trim(), dtd.trim());
        dtd = client.get("/dtd/registration/ModuleRegistration.dtd");
        assertTrue(dtd, dtd.startsWith("<!ELEMENT ModuleRegistrations"));

        // A file that is not a DTD and a .dtd path under webapps both get error text instead of
        // the file's content.
        assertTrue(client.get("/dtd/conf/share/passwd").startsWith("ERROR: File specified is not a DTD file"));
        assertTrue(client.get("/dtd/webapps/x.dtd").startsWith("ERROR: Invalid DTD path"));
    }
}
