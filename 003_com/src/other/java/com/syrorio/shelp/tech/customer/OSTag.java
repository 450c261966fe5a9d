/*
 * Renders a small tag image for a machine: its OS icon at the left and a short version label drawn
 * beside it. Tags are built once per distinct mix of OS fields, selection state and size, and kept
 * in a static map. Each tag draws itself into a BufferedImage in the constructor, so paintIcon
 * only copies that image. Width comes from getTagWidth and height from the size, both passed
 * through QuaneVikLookAndFeel.scale.
 */
package com.syrorio.shelp.tech.customer;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.customer.OSIconLoader.OSIconSize;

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
import javax.swing.JLabel;
import javax.swing.JPanel;

import dortanix.jwutils.JWMacOS;

import utils.ostools.OS;
import utils.swing.SwingUtil;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;

public class OSTag implements Icon {
	/**
	 * Matches a run of digits and dots. The first such run is taken as the version for base type
	 * 2.
	 */
	private static final Pattern numberPattern = Pattern.compile("[\\d.]+");

	private final OSIconSize size;
	/**
	 * Filled once in the constructor; painting never redraws the text or the icon.
	 */
	private BufferedImage cachedImage = null;
	private boolean isSelected;
	private String summaryText;
	private int width;
	private int height;
	private Icon osIcon;
	/**
	 * Text colour for an unselected tag, picked by base type.
	 */
	private Color colour;

	/**
	 * For example, NORMAL with scale false returns 62. With scale true, the same value is passed
	 * through QuaneVikLookAndFeel.scale.
	 */
	public static int getTagWidth(OSIconLoader.OSIconSize size, boolean scale) {
		int unscaled;
		if (size == OSIconLoader.OSIconSize.SMALL) {
			unscaled = 58;
		} else if (size == OSIconLoader.OSIconSize.NORMAL) {
			unscaled = 62;
		} else {
			unscaled = 84;
		}
		if (scale) {
			return QuaneVikLookAndFeel.scale(unscaled);
		} else {
			return unscaled;
		}
	}

	/**
	 * Shared by every caller and guarded by synchronizing on the map itself.
	 */
	private static final HashMap<String, OSTag> tags = new HashMap<String, OSTag>();

	public static OSTag getOSTag(Machine m, boolean isSelected) {
		return getOSTag(m, isSelected, OSIconSize.SMALL);
	}

	public static void main(String[] args) {

		QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		JPanel testPanel = new JPanel(new ScaledFlowLayout());

		for (int i = 0; i < 20; i++) {
			Machine m = Machine.createTestMachine();

			for (OSIconLoader.OSIconSize size : OSIconLoader.OSIconSize.values()) {
				JLabel jLabel = new JLabel(getOSTag(m, false, size));
				jLabel.setBorder(SHBorderFactory.createLineBorder(Color.GRAY));
				testPanel.add(jLabel);
			}
		}

		frame.getContentPane().add(testPanel);

		frame.setVisible(true);
	}

	public static OSTag getOSTag(Machine m, boolean isSelected, OSIconSize size) {
		// The summary is part of the key, so machines that differ only in summary text get
		// separate tags. A null summary appears in the key as "null".
		String key = m.getOsBaseType() + "-" + m.getOsVariant() + "-" + m.getOsSummary() + "-" + isSelected + "-" + size;
		OSTag osTag;
		// The lookup and the insert happen under one lock, so two threads cannot both build and
		// store a tag for the same key.
		synchronized (tags) {
			osTag = tags.get(key);
			if (osTag == null) {
				osTag = new OSTag(m, isSelected, size);
				tags.put(key, osTag);
			}
		}
		return osTag;
	}

	public OSTag(Machine m, boolean isSelected, OSIconSize size) {
		int osBaseType = m.getOsBaseType();
		String osSummary = m.getOsSummary();
		int osVariant = m.getOsVariant();

		if (0 == osBaseType) {
			colour = new Color(95, 125, 201);
		} else if (2 == osBaseType) {
			colour = new Color(183, 156, 0);
		} else if (1 == osBaseType) {
			colour = new Color(145, 145, 145);
		}

		this.size = size;

		width = getTagWidth(size, true);
		switch (size) {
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
		// The lighter icon variant is used for selected tags, which also draw their text in white.
		this.osIcon = OSIconLoader.getOSIcon(osBaseType, osVariant, false, osSummary, isSelected, size);

		// osSummary may be null; the tag then shows no text
		if (osSummary != null) {
			// The first match wins, so the order matters: "Windows 8.1" comes before "Windows 8"
			// because it contains it, and the Fall and Spring variants come before plain "Creators
			// Update" for the same reason.
			if (0 == osBaseType) {
				if (osSummary.contains("Windows 7")) {
					summaryText = "7";
				} else if (osSummary.contains("Windows 10")) {
					summaryText = "10";
					if (osSummary.contains("November Update")) {
						summaryText = "NU";
					} else if (osSummary.contains("Anniversary Update")) {
						summaryText = "AU";
					} else if (osSummary.contains("Fall Creators Update")) {
						summaryText = "FCU";
					} else if (osSummary.contains("Spring Creators Update")) {
						summaryText = "SCU";
					} else if (osSummary.contains("Creators Update")) {
						summaryText = "CU";
					}
				} else if (osSummary.contains("Windows XP")) {
					summaryText = "XP";
				} else if (osSummary.contains("Windows 8.1")) {
					summaryText = "8.1";
				} else if (osSummary.contains("Windows 8")) {
					summaryText = "8";
				} else if (osSummary.contains("2003")) {
					summaryText = "2003";
				} else if (osSummary.contains("2000")) {
					summaryText = "2000";
				} else if (osSummary.contains("Windows Server 2008")) {
					summaryText = "2008";
				} else if (osSummary.contains("Windows Server 2012")) {
					summaryText = "2012";
				} else if (osSummary.contains("Windows Server 2016")) {
					summaryText = "2016";
				} else if (osSummary.contains("Windows Server 2019")) {
					summaryText = "2019";
				} else if (osSummary.contains("Vista")) {
					summaryText = "V";
				}
			} else if (1 == osBaseType) {
				// Takes the text from "10." up to the next space, or to the end if there is none.
				// For example, "x 10.13.6 y" gives "10.13.6".
				int tenIndex = osSummary.indexOf("10.");
				if (tenIndex != -1) {
					int spaceIndex = osSummary.indexOf(' ', tenIndex + 1);
					if (spaceIndex == -1) {
						spaceIndex = osSummary.length();
					}
					// abbreviate the version name to its capital letters
					String text = JWMacOS.macOSVersionName(osSummary.substring(tenIndex, spaceIndex));
					if (text != null) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < text.length(); i++) {
							char ch = text.charAt(i);
							// Only capital letters are kept, so a returned name such as "High
							// Sierra" would become "HS".
							if (Character.isUpperCase(ch)) {
								sb.append(ch);
							}
						}
						summaryText = sb.toString();
					}

				}

			} else if (2 == osBaseType) {
				// "x64" is removed so its digits are not taken as the version. For example,
				// "Ubuntu 18.04.3 LTS" matches "18.04.3" and is cut to "18.04", while "3.10.0"
				// becomes "3.10." and then "3.10".
				String newOSSummary = osSummary.replace("x64", "");
				Matcher matcher = numberPattern.matcher(newOSSummary);
				if (matcher.find()) {
					summaryText = matcher.group();
					if (summaryText.length() > 5) {
						summaryText = summaryText.substring(0, 5);
						if (summaryText.endsWith(".")) {
							summaryText = summaryText.substring(0, summaryText.length() - 1);
						}
					}
				}
			}
		} else {
			summaryText = "";
		}

		// When OS.isOSXRetina() is true, the buffer is twice the width and height, and drawToImage
		// scales by 2 so its coordinates stay in logical units.
		int factor = 1;
		if (OS.isOSXRetina()) {
			factor = 2;
		}
		BufferedImage cachedImage = new BufferedImage(factor * width, factor * height, BufferedImage.TYPE_INT_ARGB);
		drawToImage(cachedImage);
		this.cachedImage = cachedImage;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		int factor = 1;
		// This must be the same factor the constructor used, so the position lines up with the
		// size of the buffer.
		if (OS.isOSXRetina()) {
			factor = 2;
		}

		Graphics2D g2d = (Graphics2D) g;
		// The transform returned here is put back in finally, even if drawing throws, so later
		// painting on g2d keeps the caller's transform.
		AffineTransform affineTransform = SwingUtil.prepareForRetina(g2d);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

		try {
			g2d.drawImage(cachedImage, x * factor, y * factor, null);
		} finally {
			g2d.setTransform(affineTransform);
		}
	}

	private void drawToImage(BufferedImage cachedImage) {
		int x = 0;
		int y = 0;
		float factor = 1;
		if (OS.isOSXRetina()) {
			factor = 2;
		}

		Graphics2D g2d = cachedImage.createGraphics();
		g2d.getTransform();
		if (OS.isOSXRetina()) {
			g2d.scale(2, 2);
		}
		try {

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_PURE);
			g2d.setRenderingHint(
					RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

			if (osIcon != null) {
				// The icon sits 2 scaled units from the left and is centred vertically. For
				// example, height 20 and an icon 16 high give y = 2.
				osIcon.paintIcon(null, g2d, x + QuaneVikLookAndFeel.scale(2),
						y + ((height - osIcon.getIconHeight()) / 2));
			}

			// A Windows, macOS or Linux summary that matched no rule leaves summaryText null, and
			// no text is drawn.
			if (summaryText != null) {
				// Labels of up to 2 characters get the largest font and those of up to 4 a smaller
				// one. LARGE tags use a font set one step bigger than the other sizes.
				if (size == OSIconSize.LARGE) {
					if (summaryText.length() <= 2) {
						g2d.setFont(SHStyle.largerFont);
					} else if (summaryText.length() <= 4) {
						g2d.setFont(SHStyle.largeFont);
					} else if (summaryText.length() <= 6) {
						g2d.setFont(SHStyle.mediumFont);
					} else {
						g2d.setFont(SHStyle.mediumFont);
					}
				} else {
					if (summaryText.length() <= 2) {
						g2d.setFont(SHStyle.mediumFont);
					} else if (summaryText.length() <= 4) {
						g2d.setFont(SHStyle.normalFont);
					} else if (summaryText.length() <= 6) {
						g2d.setFont(SHStyle.smallFont);
					} else {
						g2d.setFont(SHStyle.smallFont);
					}
				}
				// Uses the visual bounds of the actual glyphs, not the font ascent. For example,
				// height 20 and glyphs 10 high give diff 5 and baseline 15.
				int heightOfText = (int) g2d.getFont().createGlyphVector(g2d.getFontMetrics().getFontRenderContext(), summaryText).getVisualBounds().getHeight();
				int diff = (height - heightOfText) / 2;
				int baseLine = diff + heightOfText;
				if (isSelected) {
					g2d.setColor(Color.white);
				} else {
					g2d.setColor(colour);
				}

				// Text starts at the tag height plus 6 scaled units, treating a square as wide as
				// the tag is tall as the icon's slot.
				g2d.drawString(summaryText, x + height + QuaneVikLookAndFeel.scale(6), baseLine);

			}
		} finally {

			// Releasing the graphics in finally frees it even when drawing throws.
			g2d.dispose();
		}
	}

	@Override
	public int getIconWidth() {
		// Logical width after scaling, not the buffer's pixel width, which is doubled when the
		// retina factor is 2.
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}

}
