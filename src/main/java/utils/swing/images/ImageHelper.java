/*
 * Static image helpers that extend valriza.swing.images.ImageHelper. They decode and re-encode
 * image bytes, filter a rectangle of an image in place, and compute sizes that fit a bounding box.
 */
package utils.swing.images;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageHelper extends valriza.swing.images.ImageHelper
{
	/**
	 * Decodes with ImageIO, scales with the BufferedImage overload, and always re-encodes as JPEG
	 * whatever the input format was.
	 */
	public static byte[] scaleDownToFitInside(byte[] sourceImage, int width, int height, boolean highQuality) throws IOException
	{
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(sourceImage));
		BufferedImage result = scaleDownToFitInside(image, width, height, highQuality);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ImageIO.write(result, "jpg", bout);
		
		return bout.toByteArray();
	}

	public static float LEFT = 0.0f, CENTER = 0.5f, RIGHT = 1.0f;

	public static void applyRGBFilter(BufferedImage img, Rectangle bounds, RGBImageFilter filter)
	{
		// getSubimage shares the source raster, and the filtered copy is drawn back at the same
		// origin, so only that rectangle of img is replaced.
		BufferedImage bimg = img.getSubimage(bounds.x, bounds.y, bounds.width, bounds.height);
		Image grayImage = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource (bimg.getSource(), filter));
		img.getGraphics().drawImage(grayImage, bounds.x, bounds.y, null);		
	}
	
	/**
	 * Mutates and returns d. It is left unchanged only when it is strictly smaller than the box in
	 * both dimensions, so 400x200 in a 100x100 box becomes 100x50.
	 */
	public static Dimension scaleDimensionToFitInside(Dimension d, int w, int h)
	{
		double ratio = d.getWidth() / d.getHeight();
		double boundRatio = (double) w / (double) h;
		
		if (d.width < w &&
			d.height < h)
			return d;
		else
		{
			if (ratio > boundRatio)
			{
				d.width = w;
				d.height = (int) (w / ratio);
			}
			else
			{
				d.height = h;
				d.width = (int) (h * ratio);
			}
		}
		return d;
	}
	
	public static byte[] imageToBytes(Image image, String format) throws IOException
	{
		// Painting into an ARGB buffer lets any Image be handed to ImageIO.write; if no writer
		// matches format, write returns false and the returned array is empty.
		BufferedImage newImage = new BufferedImage(
				image.getWidth(null), image.getHeight(null),
		    BufferedImage.TYPE_INT_ARGB);
				   Graphics g = newImage.createGraphics();
		try {
				   g.drawImage(image, 0, 0, null);
				   } finally {
		g.dispose();
		}
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ImageIO.write(newImage, format, bout);

		return bout.toByteArray();
	}
}
