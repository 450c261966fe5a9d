package utils.swing.customlaf;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import utils.swing.images.ColorUtils;

public class SHImageLoader {
	
    
	/**
	 * Shared placeholder returned for every failed load. It is a single black pixel and the same
	 * object each time.
	 */
	static final BufferedImage image = new BufferedImage(1,1,
			BufferedImage.TYPE_INT_RGB);
	static Component component = new Label();
	/**
	 * returns a 1x1 image if the load fails.
	 * @param fileName
	 * @return
	 */
	static java.awt.Image loadImage(String fileName) {

		try {
            // A name without a leading slash resolves against this class's package, so this looks
            // for utils/swing/customlaf/utils/swing/customlaf/<fileName>. The second lookup, with
            // the slash, starts at the classpath root.
            InputStream fis = SHImageLoader.class.getResourceAsStream("utils/swing/customlaf/" + fileName);
            if (fis == null) {
            	fis = SHImageLoader.class.getResourceAsStream("/utils/swing/customlaf/" + fileName);
            }
			// A null stream or an unreadable format ends in an exception, and the catch below
			// turns it into the 1x1 placeholder.
			BufferedImage img = ImageIO.read(fis);

			for (int y =0; y < img.getHeight();++y) {
				for (int x =0; x < img.getWidth();++x) {
					int rgbI = img.getRGB(x, y);
					ColorUtils.getRed(rgbI);
					ColorUtils.getBlue(rgbI);
					ColorUtils.getGreen(rgbI);
					ColorUtils.getAlpha(rgbI);
				}
				
			}
			
		    MediaTracker mt = new MediaTracker(component); 
		    mt.addImage(img,0);
		    try { 
		      mt.waitForID(0);
		      return img; 
		    } catch (Throwable e) { 
		    	return img; 
		    }
			
		} catch (Throwable t) {
			t.printStackTrace();
			System.out.println("Unable to load SH Image " + fileName + ".");
		}

		return image;
		
	}


	/**
	 * Returns a gray (slightly reddish) color with the given alpha and the average brightness of the given components.
	 * @param alpha
	 * @param red
	 * @param green
	 * @param blue
	 * @return 
	 */
	public static int getGrayScaleColorFor(int alpha, int red,int green, int blue) {

		// Example: (200, 100, 60) averages 120, is lowered to 110 and gives (alpha, 112, 110,
		// 110). Averages below 10 clamp to 0, so the channels stay within 0..247.
		int total = red+green+blue;
		int adjusted = total/3;
		adjusted = Math.max(0, (adjusted - 10));
		return ColorUtils.getColorInt(alpha, adjusted+2, adjusted, adjusted);

	}

	public static void main(String[] args) {
		SHImageLoader.loadImage("images/menuradio.png");
		
	}
	
	/**
	 * Works in place when the icon already holds a BufferedImage. Otherwise a grayed copy is set
	 * on the icon.
	 */
	public static void getGrayScaleImage(ImageIcon track) {
		Image i = track.getImage();
		BufferedImage bi = toBufferedImage(i);
		for (int y =0; y < bi.getHeight();++y) {
			for (int x =0; x < bi.getWidth();++x) {
				int	rgbI = bi.getRGB(x, y);
				int red = ColorUtils.getRed(rgbI);
				int blue = ColorUtils.getBlue(rgbI);
				int green = ColorUtils.getGreen(rgbI);
				int alpha = ColorUtils.getAlpha(rgbI);
				rgbI = getGrayScaleColorFor(alpha, red,green,blue);
				bi.setRGB(x, y, rgbI);
			}
			
		}
		track.setImage(bi);
	}
	
	/**
	 * Returns the given image as a {@code BufferedImage}, copying it into a new
	 * ARGB image if it is not one already.
	 *
	 * @param img the image to convert
	 *
	 * @return the image as a {@code BufferedImage}
	 */
	    public static BufferedImage toBufferedImage(Image img)
	    {
	        // The image must be fully loaded, because getWidth(null) returns -1 while its size is
	        // unknown and the BufferedImage constructor rejects that.
	        if (img instanceof BufferedImage)
	        {
	            // Returned as is, not copied, so changes to the result reach the caller's image.
	            return (BufferedImage) img;
	        }

	        // Create a buffered image with transparency
	        BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

	        // Draw the image on to the buffered image
	        Graphics2D bGr = bimage.createGraphics();
	        bGr.drawImage(img, 0, 0, null);
	        bGr.dispose();

	        // Return the buffered image
	        return bimage;
	    }

}
