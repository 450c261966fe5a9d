/*
 * Renders a small badge for a machine's OS: the 16-size platform icon on the left, with a short
 * version text to its right. The text is drawn in a colour set by base type, or in white when the
 * row is selected. The constructor derives that text from the OS summary string, then draws
 * everything once into an ARGB image that is doubled in size when OS.isOSXRetina is true;
 * paintIcon only copies that image. getOSTag keeps one shared instance per base type, variant,
 * summary and selection state in a synchronized static map, so each distinct badge is built once
 * and reused.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.proxy.types.Machine;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import dortanix.jwutils.JWMacOS;

import utils.ostools.OS;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;

/**
 * Draws a Win10, Mac El Capitan, Ubuntu 12, etc. icon.
 */
public class OSTag implements Icon {
	/**
	 * Matches the first run of digits and dots; the linux branch uses it to pull a version number
	 * out of the summary.
	 */
	private static final Pattern numberPattern = Pattern.compile("[\\d.]+");
	private BufferedImage cachedImage = null;
	private boolean isSelected;
	private String summaryText;
	private int width;
	private int height;
	private Icon osIcon; //OSX, Windows, and Linux need to look different too
	private Color colour;
	public static final int TAG_WIDTH = 54;
	/**
	 * Keyed by the string that getOSTag builds; entries are only ever added.
	 */
	private static final HashMap<String,OSTag> tags = new HashMap<String, OSTag>();
	
	public static OSTag getOSTag(Machine m, boolean isSelected) {
		// For example, base type 2, variant 0 and an unselected row give "2-0-" plus the summary
		// plus "-false"; a null summary appears as "null".
		String key = (m.getOsBaseType()+"-"+m.getOsVariant()+"-"+m.getOsSummary()+"-"+isSelected);
		// Lookup and insert sit in one synchronized block, so threads asking for the same key
		// share a single instance.
		synchronized (tags) {
			OSTag osTag = tags.get(key);
			if (osTag != null) {
				return osTag;
			}
			
			osTag = new OSTag(m,isSelected);
			tags.put(key,osTag);
			return osTag;
		}
	}
	
	/**
	 * @param m - the machine whose OS is shown
	 * @param isSelected - is the row selected?
	 */
	public OSTag(Machine m, boolean isSelected) {
		int osBaseType = m.getOsBaseType();
		String osSummary = m.getOsSummary();
		int osVariant = m.getOsVariant();
	    if (osBaseType == 0) {
	        colour = new Color(95,125,201);
	    } else if (osBaseType == 2) {
	        colour = new Color(183,156,0);
	    } else if (osBaseType == 1) {
	        colour = new Color(145,145,145);
	    }
		// Both sizes go through the look-and-feel scale; getIconWidth and getIconHeight report
		// these values.
		width = QuaneVikLookAndFeel.scale(TAG_WIDTH);
		height = QuaneVikLookAndFeel.scale(20);
		
		this.isSelected = isSelected;

		// isSelected is passed as the lighter flag and smaller is true, so selected rows get the
		// lighter 16-size image.
		osIcon = OSIconLoader.getOSIcon(osBaseType, osVariant, false, osSummary, isSelected, true);

		if (osSummary != null) {
	        //windows
	        if (0 == osBaseType) {
		        // Checks run in order and the first match wins, which is why "Windows 8.1" is
		        // tested before "Windows 8".
		        if (osSummary.contains("Windows 7")) {
		            summaryText = "7";
		        } else if (osSummary.contains("Windows 10")) {
		        	// The plain "10" stays unless one of the named updates below matches.
		        	summaryText = "10";
		        	if (osSummary.contains("November Update")) {
			        	summaryText = "NU";
		        	}
		        	else if (osSummary.contains("Anniversary Update")) {
			        	summaryText = "AU";
		        	}
		        	// the longer names must be checked before "Creators Update", which they contain
		        	else if (osSummary.contains("Fall Creators Update")) {
			        	summaryText = "FCU";
		        	}
		        	else if (osSummary.contains("Spring Creators Update")) {
			        	summaryText = "SCU";
		        	}
		        	else if (osSummary.contains("Creators Update")) {
			        	summaryText = "CU";
		        	}
		        } else if (osSummary.contains("Windows XP")) {
		            summaryText = "XP";
		        } else if (osSummary.contains("Windows 8.1")) {
		            summaryText = "8.1";
		        } else if (osSummary.contains("Windows 8")) {
		            summaryText = "8";
		        }  else if (osSummary.contains("2003")) {
		            summaryText = "2003";
		        }  else if (osSummary.contains("2000")) {
		            summaryText = "2000";
		        }  else if (osSummary.contains("Windows Server 2008")) {
		            summaryText = "2008";
		        }  else if (osSummary.contains("Windows Server 2012")) {
		            summaryText = "2012";
		        }  else if (osSummary.contains("Windows Server 2016")) {
		            summaryText = "2016";
		        } else if (osSummary.contains("Vista")) {
		        	summaryText = "V";
		        } 
	        //mac: use the capitals of the version name, e.g. "El Capitan" gives "EC"
	        } else if (1 == osBaseType) {
	        	// For example, a summary of "10.11.6 build" gives tenIndex 0 and a space at 7, so
	        	// "10.11.6" is looked up; with no later space the substring runs to the end.
	        	int tenIndex = osSummary.indexOf("10.");
	        	if (tenIndex != -1) {
	        		int spaceIndex = osSummary.indexOf(' ', tenIndex +1);
	        		if (spaceIndex == -1) {
	        			spaceIndex = osSummary.length();
	        		}
	        		// name will be like El Capitan, Sierra, etc.
	        		String text = JWMacOS.macOSVersionName(osSummary.substring(tenIndex, spaceIndex));
	        		// A null name leaves summaryText null, so drawToImage draws the icon alone.
	        		if (text != null) {
	        			StringBuilder builder = new StringBuilder();
	        			for (int i=0; i < text.length(); i++) {
	        				char ch = text.charAt(i);
	        				if (Character.isUpperCase(ch)) {
	        					builder.append(ch);
	        				}
	        			}
	        			summaryText = builder.toString();
	        		}
	        	}
	        //linux
	        } else if (2 == osBaseType) {
	        	// "x64" is removed first so that its 64 is not taken for the version.
	        	String newOSSummary = osSummary.replace("x64","");
				Matcher matcher = numberPattern.matcher(newOSSummary);
				if (matcher.find()) {
					summaryText = matcher.group();
					if (summaryText.length() > 5) {
						summaryText = summaryText.substring(0, 5);
						if (summaryText.endsWith(".")) {
							summaryText = summaryText.substring(0, summaryText.length()-1);
						}
					}
				}
		    }
		} else {
			summaryText = "";
		}
  
        // Retina Support: we're going to need a larger image in order to draw nicely
		int factor = 1;
		if (OS.isOSXRetina()) {
			factor = 2; //multiply the width/height by 2
		}
		BufferedImage cachedImage = new BufferedImage(factor*width, factor*height, BufferedImage.TYPE_INT_ARGB);
		drawToImage(cachedImage);
		this.cachedImage = cachedImage;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		int factor = 1;
		if (OS.isOSXRetina()) {
			factor = 2; //multiply the width/height by 2
		}
		Graphics2D g2d = (Graphics2D)g;
		// x and y are multiplied by the same factor as the image, and the transform returned by
		// prepareForRetina is put back in finally, so later painting on this Graphics keeps it.
		AffineTransform affineTransform = SwingUtil.prepareForRetina(g2d);

        // Remove anti-aliasing on Graphics2D for faster image drawing.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);
        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		
		try {
			g2d.drawImage(cachedImage, x*factor, y*factor, null);
		} finally {
			g2d.setTransform(affineTransform);
		}
	}
	
	private void drawToImage(BufferedImage cachedImage) {
		int x=0;
		int y=0;
		
		float factor = 1.0f;
		if (OS.isOSXRetina()) {
			factor = 2.0f; //multiply the width/height by 2
		}
		
		Graphics2D g2d = cachedImage.createGraphics();
		g2d.getTransform();
		if (OS.isOSXRetina()) {
			g2d.scale(2,2);
		}
		
		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
	        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);
	        g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			if (osIcon != null) {
				// The icon sits 3 scaled pixels in and is centred vertically; for example, height
				// 20 and an icon 16 high give y = (20-16)/2 = 2.
				osIcon.paintIcon(null, g2d, x+QuaneVikLookAndFeel.scale(3), y+(height-osIcon.getIconHeight())/2);
			}
			
			if (summaryText != null) {
				// The font depends on text length: up to 2 characters get the medium font, up to 4
				// the normal font, and anything longer the small font.
				if (summaryText.length() <= 2) {
					g2d.setFont(SHStyle.mediumFont);
				} else if (summaryText.length() <= 4) {
					g2d.setFont(SHStyle.normalFont);
				} else if (summaryText.length() <= 6) {
					g2d.setFont(SHStyle.smallFont);
				} else {
					g2d.setFont(SHStyle.smallFont);
				}
		        int fontHeight =g2d.getFontMetrics().getMaxAscent();
		        // Centres the maximum ascent in the badge; for example, height 20 and ascent 12
		        // give a baseline of 20-(20-12)/2 = 16.
		        int baseLine = height-(height-fontHeight)/2;
				if (isSelected) {
					g2d.setColor(Color.white);
				} else {
					g2d.setColor(this.colour);
				}
				// The text starts 24 scaled pixels in, to the right of the icon.
				g2d.drawString(summaryText, x+QuaneVikLookAndFeel.scale(24), baseLine);
			}
		} finally {
			// Disposing in finally releases this Graphics even if drawing throws.
			g2d.dispose();
		}
	}

	@Override
	public int getIconWidth() {
		// Returns the logical size rather than the doubled backing size, so layouts see the same
		// badge size with or without Retina.
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}
}
