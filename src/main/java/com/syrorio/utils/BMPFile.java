package com.syrorio.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Saves images as Windows bitmap (.bmp) files.
 */
public class BMPFile {

	/** Writes the top-left width x height part of image to filename as a 24-bit BMP. */
	public static void saveBitmap(String filename, BufferedImage image, int width, int height) throws IOException {
		BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		rgb.getGraphics().drawImage(image, 0, 0, null);
		if (!ImageIO.write(rgb, "bmp", new File(filename))) throw new IOException("No BMP writer available");
	}
}
