/*
 * Draws a compact OS badge: the OS logo followed by a short version label in a per-OS colour, or
 * white when selected. The constructor derives the label from the summary text, sizes the badge
 * from OSIconSize and renders it once into a BufferedImage, which paintIcon then copies. Instances
 * are shared through a static map keyed by OS type index, variant, summary, selection and size,
 * and the getOSTag factories fill it. On Retina displays the image holds twice the pixels while
 * reported sizes stay logical.
 */
package com.syrorio.shelp.tech.osicons;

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

import valriza.ostools.OSType;

import utils.ostools.OS;
import utils.ostools.osx.OSMac;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class OSTag implements Icon
{
	/**
	 * First run of digits and dots, used for Linux versions; the next pattern, major.minor, is
	 * used for macOS.
	 */
	private static final Pattern numberPattern = Pattern.compile("[\\d.]+");
	private static final Pattern numberDotNumberPattern = Pattern.compile("\\d+\\.\\d+");

	/**
	 * Unscaled widths are 62, 68 and 84; LARGE and any other value take 84. With scale true the
	 * width goes through the look and feel's scaling.
	 */
	public static int getTagWidth(OSIconSize size, boolean scale)
	{
		int unscaled;
		if (size == OSIconSize.SMALL)
		{
			unscaled = 62;
		}
		else if (size == OSIconSize.NORMAL)
		{
			unscaled = 68;
		}
		else
		{
			unscaled = 84;
		}

		if (scale)
		{
			return QuaneVikLookAndFeel.scale(unscaled);
		}
		else
		{
			return unscaled;
		}
	}
	
	private final OSIconSize size;

	/**
	 * Drawn once in the constructor and never redrawn, so every field drawToImage reads must be
	 * set before that call.
	 */
	private BufferedImage cachedImage = null;

	private boolean isSelected;
	private String summaryText;
	private int width;
	private int height;
	private Icon osIcon;
	/**
	 * Set only for Windows, Linux and macOS; other OS types leave it null.
	 */
	private Color colour;

	private static final HashMap<String, OSTag> tags = new HashMap<>();

	public static OSTag getOSTag(Machine m, boolean isSelected)
	{
		return getOSTag(m, isSelected, OSIconSize.SMALL);
	}
	
	public static OSTag getOSTag(OS os, boolean isSelected)
	{
		return getOSTag(os, isSelected, OSIconSize.SMALL);
	}

	public static OSTag getOSTag(Machine m, boolean isSelected, OSIconSize size)
	{
		return getOSTag(m.getOS(), m.getOsSummary(), isSelected, size);
	}
	
	public static OSTag getOSTag(OS os, boolean isSelected, OSIconSize size)
	{
		return getOSTag(os, os.getName(OS.OSNameFormat.MEDIUM), isSelected, size);
	}

	public static OSTag getOSTag(OS os, String osSummary, boolean isSelected, OSIconSize size)
	{
		// A null summary becomes the text "null" in the key; a selected small tag's key ends in
		// "-true-SMALL".
		String key = os.getType().getIndex() + "-" + os.getVariant() + "-" + osSummary + "-" + isSelected + "-" + size;
		
		OSTag osTag;
		
		// Lookup and insert happen under one lock, so two threads asking for the same key get the
		// same instance and its image is built once.
		synchronized (tags)
		{
			osTag = tags.get(key);

			if (osTag == null)
			{
				osTag = new OSTag(os, osSummary, isSelected, size);
				tags.put(key, osTag);
			}
		}
		return osTag;
	}
	
	public OSTag(OS os, String osSummary, boolean isSelected, OSIconSize size)
	{
		OSType osBaseType = os.getType();
		
		if (osBaseType == OSType.WINDOWS)
		{
			colour = new Color(95, 125, 201);
		}
		else if (osBaseType == OSType.LINUX)
		{
			colour = new Color(183, 156, 0);
		}
		else if (osBaseType == OSType.MACOS)
		{
			colour = new Color(145, 145, 145);
		}

		this.size = size;
		
		width = getTagWidth(size, true);

		// Heights before scaling are 16, 20 and 32.
		switch (size)
		{
			case LARGE:
				height = QuaneVikLookAndFeel.scale(32);
				break;
			case SMALL:
				height = QuaneVikLookAndFeel.scale(16);
				break;
			case NORMAL:
				height = QuaneVikLookAndFeel.scale(20);
				break;
		}

		this.isSelected = isSelected;
		// Selected tags use the lighter logo; its pixel size follows the same OSIconSize, e.g. 22
		// for NORMAL, taller than that tag's 20.
		osIcon = OSIconLoader.getOSIcon(os, false, osSummary, isSelected, size);

		if (osSummary != null)
		{
			if (os.isWindowsInstance())
			{
				// Order matters: "Windows 8.1" is tested before "Windows 8", which it contains,
				// and "2003" and "2000" match any summary containing them before the server-year
				// tests run.
				if (osSummary.contains("Windows 7"))
				{
					summaryText = "7";
				}
				else if (osSummary.contains("Windows 11"))
				{
					summaryText = "11";
				}
				else if (osSummary.contains("Windows 10"))
				{
					summaryText = "10";
				}
				else if (osSummary.contains("Windows XP"))
				{
					summaryText = "XP";
				}
				else if (osSummary.contains("Windows 8.1"))
				{
					summaryText = "8.1";
				}
				else if (osSummary.contains("Windows 8"))
				{
					summaryText = "8";
				}
				else if (osSummary.contains("2003"))
				{
					summaryText = "2003";
				}
				else if (osSummary.contains("2000"))
				{
					summaryText = "2000";
				}
				else if (osSummary.contains("Windows Server 2008"))
				{
					summaryText = "2008";
				}
				else if (osSummary.contains("Windows Server 2012"))
				{
					summaryText = "2012";
				}
				else if (osSummary.contains("Windows Server 2016"))
				{
					summaryText = "2016";
				}
				else if (osSummary.contains("Windows Server 2019"))
				{
					summaryText = "2019";
				}
				else if (osSummary.contains("Windows Server 2022"))
				{
					summaryText = "2022";
				}
				else if (osSummary.contains("Vista"))
				{
					summaryText = "V";
				}
				else
				{
					// Fall back to the last word of the summary
					int lastIndexOf = osSummary.lastIndexOf(' ');
					summaryText = osSummary;
					// Example: "Windows Longhorn" gives "Longhorn"; a summary without a space is
					// used whole.
					if (lastIndexOf != -1)
					{
						summaryText = osSummary.substring(lastIndexOf).trim();
					}
				}
			}
			else if (os.isMacOSInstance())
			{
				// Example: "macOS 14.2.1" gives "14.2"; without a match summaryText stays null and
				// no label is drawn.
				Matcher matcher = numberDotNumberPattern.matcher(osSummary);

				if (matcher.find())
				{
					String value = matcher.group(0);
					if (value != null)
					{
						summaryText = value;
					}
				}
			}
			else if (os.isLinuxInstance())
			{
				// Removing "x64" keeps its digit from being taken as the version.
				String newOSSummary = osSummary.replace("x64", "");

				Matcher matcher = numberPattern.matcher(newOSSummary);
				if (matcher.find())
				{
					summaryText = matcher.group();
					if (summaryText.length() > 5)
					{
						summaryText = summaryText.substring(0, 5);
						if (summaryText.endsWith("."))
						{
							summaryText = summaryText.substring(0, summaryText.length() - 1);
						}
					}
				}
			}
		}
		else
		{
			// A null summary sets the label to empty text, while an unmatched macOS or Linux
			// summary, or any other OS type, leaves it null and skips text drawing.
			summaryText = "";
		}

		// Retina images hold twice the pixels in each direction; drawToImage scales its graphics
		// by 2 so drawing coordinates stay logical.
		int factor = 1;
		if (OSMac.isOSXRetina())
		{
			factor = 2;
		}

		// Create image for re-use of image
		BufferedImage cachedImage = new BufferedImage(factor * width, factor * height, BufferedImage.TYPE_INT_ARGB);
		drawToImage(cachedImage);
		this.cachedImage = cachedImage;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		int factor = 1;
		if (OSMac.isOSXRetina())
		{
			factor = 2;
		}
		
		Graphics2D g2d = (Graphics2D) g;
		
		// Whatever transform prepareForRetina returns is put back in the finally block, leaving
		// the caller's graphics as it was.
		AffineTransform affineTransform = SwingUtil.prepareForRetina(g2d);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		
		try
		{
			// The position is multiplied by the same factor used for the image size.
			g2d.drawImage(cachedImage, x * factor, y * factor, null);
		}
		finally
		{
			g2d.setTransform(affineTransform);
		}
	}

	private void drawToImage(BufferedImage cachedImage)
	{
		int x = 0;
		int y = 0;
		
		Graphics2D g2d = cachedImage.createGraphics();
		
		if (OSMac.isOSXRetina())
		{
			g2d.scale(2, 2);
		}
		try
		{
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	
			if (osIcon != null)
			{
				// The logo sits 2 scaled pixels from the left and is centred vertically: a 16-high
				// logo in a 16-high tag gets offset 0, a 22-high logo in a 20-high tag gets -1.
				osIcon.paintIcon(null, g2d, x + QuaneVikLookAndFeel.scale(2), y + (height - osIcon.getIconHeight()) / 2);
			}
	
			if (summaryText != null)
			{
				// Shorter labels get larger fonts; LARGE tags use a set one step larger, and
				// labels over five characters share the smallest font of each set.
				if (size == OSIconSize.LARGE)
				{
					if (summaryText.length() <= 2)
					{
						g2d.setFont(SHStyle.largerFont);
					}
					else if (summaryText.length() <= 5)
					{
						g2d.setFont(SHStyle.largeFont);
					}
					else if (summaryText.length() <= 7)
					{
						g2d.setFont(SHStyle.mediumFont);
					}
					else
					{
						g2d.setFont(SHStyle.mediumFont);
					}
				}
				else
				{
					if (summaryText.length() <= 2)
					{
						g2d.setFont(SHStyle.mediumFont);
					}
					else if (summaryText.length() <= 5)
					{
						g2d.setFont(SHStyle.normalFont);
					}
					else if (summaryText.length() <= 7)
					{
						g2d.setFont(SHStyle.smallFont);
					}
					else
					{
						g2d.setFont(SHStyle.smallFont);
					}
				}
	
				// Uses the visual bounds of the actual glyphs, so the label is centred on its ink:
				// tag height 16 and text height 10 give diff 3 and baseline 13.
				int heightOfText = (int) g2d.getFont().createGlyphVector(g2d.getFontMetrics().getFontRenderContext(), summaryText).getVisualBounds().getHeight();
				int diff = (height - heightOfText) / 2;
				int baseLine = diff + heightOfText;
	
				if (isSelected)
				{
					g2d.setColor(Color.white);
				}
				else
				{
					g2d.setColor(colour);
				}
				
				// Text starts after a square as wide as the tag is tall, plus 6 scaled pixels.
				g2d.drawString(summaryText, x + height + QuaneVikLookAndFeel.scale(6), baseLine);
			}
		}
		finally
		{
			g2d.dispose();
		}
	}

	@Override
	public int getIconWidth()
	{
		// Logical size; on Retina the cached image is twice as large in each direction.
		return width;
	}

	@Override
	public int getIconHeight()
	{
		return height;
	}
}
