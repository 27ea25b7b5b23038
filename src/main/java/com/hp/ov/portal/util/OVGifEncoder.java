/*
 * Converts an AWT image to a GIF on the given stream. encode draws the image into an RGB buffer,
 * then builds an indexed palette of its distinct colours with a linear search per pixel, noting
 * the index of the transparent colour. When the colours fit, it writes that indexed image;
 * otherwise it writes the RGB buffer. Interlacing is set by editing the writer's native metadata
 * before the write.
 */
package com.hp.ov.portal.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as GIF through the JDK's GIF writer. Pixels of the transparent colour
 * become transparent.
 */
public class OVGifEncoder {
	private Image image;
	private OutputStream out;
	private boolean interlace;
	private int transparentRgb;

	public OVGifEncoder(Image image, OutputStream out, boolean interlace, int transparentRgb) {
		this.image = image;
		this.out = out;
		this.interlace = interlace;
		this.transparentRgb = transparentRgb;
	}

	public void encode() throws IOException {
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// TYPE_INT_RGB drops any alpha, so transparency comes only from transparentRgb.
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		rgb.getGraphics().drawImage(image, 0, 0, null);

		// a palette of the image's own colours; past 256 the GIF writer builds its own
		int[] palette = new int[256];
		int colours = 0;
		int transparentIndex = -1;
		int[] pixels = rgb.getRGB(0, 0, w, h, null, 0, w);
		byte[] indices = new byte[pixels.length];
		for (int i = 0; i < pixels.length && colours <= 256; i++) {
			// The mask drops the alpha byte, so colours compare by RGB alone.
			int c = pixels[i] & 0xffffff;
			int k = 0;
			while (k < colours && palette[k] != c)
				k++;
			if (k == colours && colours++ < 256)
				palette[k] = c;
			// The caller's alpha bits do not matter: 0xFFFF00FF matches a pixel of 0xFF00FF.
			if (c == (transparentRgb & 0xffffff))
				transparentIndex = k;
			indices[i] = (byte)k;
		}
		BufferedImage toWrite = rgb;
		if (colours <= 256) {
			// IndexColorModel needs at least one entry, hence max(colours, 1); a transparentIndex
			// of -1 marks no colour transparent.
			IndexColorModel cm = new IndexColorModel(8, Math.max(colours, 1), palette, 0, false,
				transparentIndex, DataBuffer.TYPE_BYTE);
			toWrite = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
			toWrite.getRaster().setDataElements(0, 0, w, h, indices);
		}

		ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("gif").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(toWrite), param);
		String format = meta.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode)meta.getAsTree(format);
		// interlaceFlag lives on the ImageDescriptor node of the writer's native format;
		// setFromTree applies the edited tree to meta.
		IIOMetadataNode descriptor = (IIOMetadataNode)root.getElementsByTagName("ImageDescriptor").item(0);
		descriptor.setAttribute("interlaceFlag", interlace ? "TRUE" : "FALSE");
		meta.setFromTree(format, root);

		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(toWrite, null, meta), param);
		// The image stream is flushed but not closed, so out stays open for the caller.
		ios.flush();
		writer.dispose();
		out.flush();
	}
}
