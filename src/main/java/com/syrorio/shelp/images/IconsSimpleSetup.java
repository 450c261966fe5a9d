/*
 * Adds constants for the simple setup screens to everything inherited from Icons, so callers can
 * reach both sets through this one class name. PNG entries are bare paths, while SVG entries end
 * in ",size", the form that IconsCustomer.overrideSize parses.
 */
package com.syrorio.shelp.images;

public class IconsSimpleSetup extends Icons {

	/**
	 * The 128 in these PNG paths is a folder name; there is no size suffix after a comma.
	 */
	public static final String BBOX_UBUNTU = "images/png/128/general/ubuntulogo.png";

	public static final String BBOX_SYNOLOGY = "images/png/128/general/synologylogo.png";

	public static final String BBOX_DOCEAN = "images/png/128/general/docean.png";

	public static final String BBOX_SHELP = "images/png/128/general/shlogopadded.png";

	/**
	 * Same SVG as BBOX_SHELP_MID and BBOX_LOGO, at sizes 96, 48 and 128.
	 */
	public static final String BBOX_SHELP_96 = "images/svg/logos/quanevik-blue.svg,96";

	public static final String BBOX_SHELP_MID = "images/svg/logos/quanevik-blue.svg,48";

	public static final String BBOX_BROWSER = "images/svg/general/world.svg,16";

	/**
	 * Identical to BBOX_BROWSER, and BBOX_OK matches BBOX_VERIFY, so changing one path won't
	 * change its twin.
	 */
	public static final String BBOX_UPDATE = "images/svg/general/world.svg,16";

	public static final String BBOX_LINK = "images/svg/general/link.svg,16";
	
	public static final String BBOX_TRASH = "images/svg/general/trash.svg,16";
	
	public static final String BBOX_BACKUP = "images/svg/arrows/share.svg,16";

	public static final String BBOX_RESTORE = "images/svg/arrows/restore.svg,16";

	public static final String BBOX_VERIFY = "images/svg/general/ok.svg,16";

	public static final String BBOX_PLAY = "images/svg/av/play.svg,16";

	public static final String BBOX_STOP = "images/svg/av/stop.svg,16";

	public static final String BBOX_ADD = "images/svg/general/add.svg,16";

	public static final String BBOX_DEL = "images/svg/general/cancel.svg,16";

	public static final String BBOX_DELETE = "images/svg/dialogs/error.svg,48";

	/**
	 * Same value as BBOX_DELETE; both give the 48-pixel error dialog icon.
	 */
	public static final String BBOX_ERROR = "images/svg/dialogs/error.svg,48";

	public static final String BBOX_BIG_TRASH = "images/svg/general/trash.svg,48";

	public static final String BBOX_LOGO = "images/svg/logos/quanevik-blue.svg,128";

	public static final String BBOX_BIG_WARNING = "images/svg/dialogs/warning.svg,48";

	public static final String BBOX_OK = "images/svg/general/ok.svg,16";

	public static final String BBOX_NOT_OK = "images/svg/dialogs/warning.svg,16";

	public static final String BBOX_HELP = "images/svg/general/help.svg,16";

	public static final String BBOX_TECH = "images/svg/logos/quanevik-blue.svg,16";

	public static final String BBOX_SCREEN = "images/svg/technology/screen.svg,16";

	public static final String BBOX_PRESENT = "images/svg/general/bullhorn.svg,16";

}
