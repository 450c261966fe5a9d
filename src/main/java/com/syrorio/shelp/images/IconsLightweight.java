/*
 * Holds relative paths to the PNG files that the lightweight component uses for its controls,
 * toolbar, file transfer and machine-list states, all under a lightweightfiles folder, some in 16
 * or 48 size subfolders. A nested class pairs an SVG source string with a target file, and an
 * instance array lists the target PNGs at 16, 24, 48 and 128 pixels. Some of those targets are
 * under lib and others under a branding folder one directory up.
 */
package com.syrorio.shelp.images;

import java.io.File;

public class IconsLightweight {

	//Remote Screen - Remote Control
	public static final String REQUEST_SCREEN_CONTROL = "lightweightfiles/screenbig.png";

	//Keyboard - Remote Control
	public static final String REQUEST_CONTROL_CONTROL = "lightweightfiles/keyboardbig.png";

	/**
	 * Same path as REQUEST_CONTROL_CONTROL, so both names load one file.
	 */
	public static final String KEYBOARD_CONTROL = "lightweightfiles/keyboardbig.png";

	//Mouse Click
	public static final String MOUSE_DOUBLE_CONTROL = "lightweightfiles/mousebig_double.png";
	public static final String MOUSE_RIGHT_CONTROL = "lightweightfiles/mousebig_right.png";
	public static final String MOUSE_DRAG_CONTROL = "lightweightfiles/mousebig_drag.png";
	
	/**
	 * Unlike the other mouse icons, this one is in the 48 size subfolder, not the top-level
	 * folder.
	 */
	public static final String MOUSE_LEFT_CLICK = "lightweightfiles/48/pointer.png";

	public static final String COLOR_CONTROL = "lightweightfiles/color.png";

	public static final String SCALING_CONTROL = "lightweightfiles/zoom_in.png";

	public static final String LOGIN_CONTROL = "lightweightfiles/login.png";

	/**
	 * Uses folderbig.png, while FILE_TRANSFER_FOLDER below uses the smaller folder.png; the two
	 * names refer to different files.
	 */
	public static final String FILE_TRANSFER_CONTROL = "lightweightfiles/folderbig.png";

	public static final String QUIT_CONTROL = "lightweightfiles/quitbig.png";

	//Session toobar -pull out 
	public static final String PULLOUT = "lightweightfiles/pulloutbig.png";

	//Back to session toolbar
	public static final String PULLBACK = "lightweightfiles/pullbackbig.png";

	public static final String CURSOR = "lightweightfiles/presentationcursor.png";

	public static final String GREY = "lightweightfiles/grey.png";
	
	public static final String FILE_TRANSFER = "lightweightfiles/filetransfer.png";

	public static final String FILE_TRANSFER_FOLDER = "lightweightfiles/folder.png";
	
	public static final String FILE_TRANSFER_FILE = "lightweightfiles/file.png";
	
	public static final String BACK_TO_SCREEN = "lightweightfiles/backtoscreen.png";
	
	public static final String BACK_TO_PARENT = "lightweightfiles/parent.png";
	
	public static final String PADLOCK = "lightweightfiles/padlock.png"; 

	public static final String CONNECTING = "lightweightfiles/internet.png";

	/**
	 * Finished downloading
	 */
	public static final String FINISHED = "lightweightfiles/finished.png"; 

	/**
	 * Blue technician
	 */
	public static final String CUSTOMER = "lightweightfiles/16/user.png"; 

	/**
	 * Blue screen
	 */
	public static final String MACHINE_ONLINE = "lightweightfiles/16/screen.png";

	/**
	 * Grey screen
	 */
	public static final String MACHINE_OFFLINE = "lightweightfiles/16/screen_offline.png";	
	
	/**
	 * Blue red yellow people
	 */
	public static final String MACHINE_GROUP = "lightweightfiles/16/group.png";	
	
	/**
	 * Not static, so each instance is bound to an enclosing IconsLightweight object; the array
	 * below can build them in its field initializer only because that array is an instance field
	 * too.
	 */
	class SVGDescription {
		
		String svgSource;
		File targetFile;
		
		/**
		 * Stores both arguments as given, with no checks on the string or the file.
		 */
		public SVGDescription(String svg, File target) {
			svgSource = svg;
			targetFile = target;
		}
		
	}
	
	//All lightweight downloads
	SVGDescription[] allLightweightIcons = new SVGDescription[] {
		new SVGDescription("", new File("lib/lightweightfiles/16/folder.png")),
		new SVGDescription("", new File("lib/lightweightfiles/16/group.png")),
		new SVGDescription("", new File("lib/lightweightfiles/16/screen.png")), 
		new SVGDescription("", new File("lib/lightweightfiles/16/screen_offline.png")),
		new SVGDescription("", new File("lib/lightweightfiles/16/user.png")),
		new SVGDescription("", new File("lib/lightweightfiles/24/help.png")),
		new SVGDescription("", new File("lib/lightweightfiles/48/pointer.png")),
		new SVGDescription("", new File("lib/lightweightfiles/48/question.png")),
		new SVGDescription("", new File("lib/lightweightfiles/48/requestcontrol.png")),
		new SVGDescription("", new File("lib/lightweightfiles/48/requestscreen.png")),
		new SVGDescription("", new File("lib/lightweightfiles/48/typing_large.png")),
		new SVGDescription("", new File("lib/lightweightfiles/48/warning.png")),
		new SVGDescription("", new File("../Branding/quanevik/lib/lightweightfiles/128/access.png")),
		new SVGDescription("", new File("../Branding/quanevik/lib/lightweightfiles/128/customer.png")),
		new SVGDescription("", new File("../Branding/quanevik/lib/lightweightfiles/128/screen.png")),
		new SVGDescription("", new File("../Branding/quanevik/lib/lightweightfiles/128/technician.png")),
	};

	public static void main(String[] args) {
		
	}
}
