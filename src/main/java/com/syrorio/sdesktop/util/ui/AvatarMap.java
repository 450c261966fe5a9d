/*
 * Keeps a process-wide map from username to avatar image, and every read and write synchronizes on
 * the map itself so callers on different threads can share it. getAvatarIconFor wraps a stored
 * image in an ImageIcon, and getScaledAvatar shrinks an image to fit the avatar box.
 */
package com.syrorio.sdesktop.util.ui;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

import utils.ostools.OS;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageHelper;

/**
 * Class for tracking what user has registered what avatar.
 */
public class AvatarMap {
		private static final HashMap<String, BufferedImage> usernameToImageMap = new HashMap<String, BufferedImage>();

		public static final int AVATAR_WIDTH =  QuaneVikLookAndFeel.scale(48);
		public static final int AVATAR_HEIGHT = QuaneVikLookAndFeel.scale(48);

		public static final int AVATAR_BORDER_WIDTH = 1;

		public static BufferedImage getAvatarFor(final String username) {
			System.out.println("[AvatarMap] Retrieving avatar for "+ username);
			synchronized(usernameToImageMap) {
				return usernameToImageMap.get(username);
			}
		}

		public static BufferedImage setAvatar(final String username, final BufferedImage avatar) {
			System.out.println("[AvatarMap] Registering "+ username + " avatar:" + (avatar != null));
			synchronized(usernameToImageMap) {
				// Returns the image previously stored for the username, or null; a null avatar is
				// stored as it is.
				return usernameToImageMap.put(username, avatar);
			}
		}

		public static ImageIcon getAvatarIconFor(final String techUsername) {
			BufferedImage image = getAvatarFor(techUsername);

			if(image == null) {
				return null;
			} else {
				return new ImageIcon(image);
			}
		}

		/**
		 * Given an image, returns the image as resized to fit
		 * {@link #AVATAR_WIDTH} and {@link #AVATAR_HEIGHT} within
		 * the standard {@link #AVATAR_BORDER_WIDTH}.
		 */
		public static BufferedImage getScaledAvatar(BufferedImage image) {
			int factor = 1;
			if(OS.isOSXRetina())
				factor = 2;

			int iw = image.getWidth(null);
			int ih = image.getHeight(null);

			// The box is the avatar size minus a border on each side, doubled on Retina displays:
			// if scale(48) gives 48, the bound is 46, or 92 with factor 2.
			int widthBound = factor * (AVATAR_WIDTH - 2*AVATAR_BORDER_WIDTH);
			int heightBound = factor * (AVATAR_HEIGHT - 2*AVATAR_BORDER_WIDTH);

			widthBound = Math.max(0, widthBound);
			heightBound = Math.max(0, heightBound);

			// Only shrinks: if the image already fits within both bounds, or a bound is zero, the
			// input is returned unchanged.
			if(widthBound != 0 && heightBound != 0 &&
					(widthBound < iw || heightBound < ih)) {
				image = ImageHelper.scaleDownToFitInside(image, widthBound, heightBound, false);
			}

			return image;
		}
	}
