package com.syrorio.nodelink.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * A byte visualiser: writes each byte as a pixel into a series of PNG images,
 * and the raw bytes into a DATA file.
 * 
 */
public class ByteVisualiser implements HeadlessByteVisualiserInterface {

	/**
	 * Shared by all instances, so each instance writes into its own BV-instance-N directory,
	 * numbered from 1 in each run.
	 */
	static int instanceCount = 1;

	DecimalFormat df = new DecimalFormat("00000");

	int x = 0;

	int y = 0;

	int imageIndex = 0;

	static int imageSize = 100;

	BufferedImage image;

	File dir;

	FileOutputStream data;

	public ByteVisualiser() {
		File inst = new File("BV-instance-" + (instanceCount++));
		inst.mkdirs();
		dir = inst;
		try {
			data = new FileOutputStream(new File(dir, "DATA"));
		} catch (Exception e) {
			// Without the file, only the images are written
		}
	}

	/**
	 * A negative byte becomes 128 + |b|, for example -1 becomes 129. The value is then shifted
	 * into the green channel.
	 */
	public void write(byte b) {
		// Convert to an int
		int value = b;
		// Correct the value (if negtaive, its still BIG cos its unsigned)
		if (value < 0)
			value = 128 + (-value);
		// If the image is null...
		if (image == null) {
			// Create the image
			image = new BufferedImage(imageSize, imageSize,
					BufferedImage.TYPE_INT_ARGB);
		}
		// Create the RGB data
		image.setRGB(x, y, 0xff000000 | value << 8);
		// Increment our pixel
		x++;
		// If it is the edge of our image
		if (x == imageSize) {
			// Switch row
			x = 0;
			// Pixels fill row by row. Every 100 x 100 = 10000 bytes, an image is written as
			// bviz00000.png, bviz00001.png, and so on.
			y++;
		}
		// If we have filled the image...
		if (y == imageSize) {
			try {
				// Write the image
				ImageIO.write(image, "PNG", new File(dir, "bviz"
						+ df.format(imageIndex++) + ".png"));
				// Null it
				image = null;
				// Reset everything
				x = 0;
				y = 0;
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		// Write a raw byte
		try {
			// If DATA could not be opened, data is null and the resulting exception is swallowed
			// here.
			data.write(b);
			// Flushed after every byte, so the file holds everything up to the last byte written.
			data.flush();
		} catch (Exception e) {
		}
	}

	public static void main(String args[]) throws Exception {
		// Loaded by class name and used only through the interface.
		HeadlessByteVisualiserInterface bv = (HeadlessByteVisualiserInterface) Class
				.forName("com.syrorio.nodelink.utils.ByteVisualiser").newInstance();
		Random r = new Random();
		for (int x = 0; x < 1000000; x++)
			bv.write((byte) r.nextInt());
		for (int x = 0; x < 1000; x++) {
			bv.write((byte) x);
		}
		for (int x = 0; x < 1000000; x++)
			bv.write((byte) r.nextInt());
	}

}
