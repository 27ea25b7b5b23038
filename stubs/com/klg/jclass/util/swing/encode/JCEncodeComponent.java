/*
 * Stand-in for the encoder of a commercial chart library, which no package registry serves:
 * paints a component into an image and writes it through the JDK's ImageIO.
 */
package com.klg.jclass.util.swing.encode;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JCEncodeComponent {
	public static final String JPEG = "jpeg";

	public static void encode(String format, Component component, OutputStream out) throws IOException {
		BufferedImage image = new BufferedImage(Math.max(1, component.getWidth()),
			Math.max(1, component.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		component.paint(g);
		g.dispose();
		ImageIO.write(image, format, out);
		out.flush();
	}
}
