package com.syrorio.shelp.images;

import java.lang.reflect.Field;

import utils.switches.oem.OEMSwitches;

//This file is a (sort of) subset of Icons.java
//
//Basically don't make any changes to this file unless you really know what you are
//doing - and you can't add anything to this file that is already in Icons.java

public class IconsCustomer {

	/**
	 * Overlay sizes for 16 pixel
	 */
	protected static final int OVERLAY_SIZE_FOR_16=12;
	
	/**
	 * Overlay sizes for 48 pixel
	 */
	protected static final int OVERLAY_SIZE_FOR_48=24;
	
	/**
	 * Icon for blue trees
	 */
	public static final String TREE_DOWN="images/svg/arrows/blue-down.svg,24";

	/**
	 * Icon for blue trees
	 */
	public static final String TREE_RIGHT="images/svg/arrows/blue-right.svg,24";

	
	/**
	 * If the logos are simply the SVG's you can make the change here, otherwise you will need to change the references below.
	 */
	public static final String SH_LOGO_INTERNAL="images/svg/logos/quanevik-blue.svg";
	/**
	 * These are bare paths with no ",size" suffix, and the sized logo constants below append one
	 * to SH_LOGO_INTERNAL. Constant strings like these are copied into each class that reads them
	 * at compile time, so a changed path only shows up there once those classes are rebuilt.
	 */
	public static final String SH_LOGO_RED_INTERNAL="images/svg/logos/quanevik-red.svg";
	public static final String SH_LOGO_BLACK_INTERNAL="images/svg/logos/quanevik-black.svg";
	
	//Only used if you are using SVG
	public static final String SH_TEXT_INTERNAL="images/svg/logos/quanevik-text.svg";
	
	/**
	 * Icon that is remove - used for removing actions such as closing tabs etc. 
	 * This is specifically for closing tabs, if you intend using it to cancel dialogs use CROSS instead
	 */
	protected static final String REMOVE_INTERNAL="images/svg/general/remove.svg";

	/**
	 * Basic Lock, this is the closed version of the lock
	 */
	protected static final String LOCK_INTERNAL="images/svg/general/lock.svg";
	
	/**
	 * Basic Lock, this is the open version of the lock
	 */
	protected static final String LOCK_OPEN_INTERNAL="images/svg/general/lock-open.svg";

	/**
	 * A plus sign - used as an add button in places, 
	 * should be a plus that works in multiple colour schemes
	 */
	protected static final String ADD_INTERNAL="images/svg/general/add.svg";

	/**
	 * Refresh used for confirm password signs, or to refresh data on a table
	 */
	protected static final String REFRESH_INTERNAL = "images/svg/arrows/refresh.svg";

	/**
	 * Cross used for modal dialogs - ie cancel/exit buttons on dialog, 
	 * not for removing a button which is icon 
	 */
	protected static final String CROSS_INTERNAL = "images/svg/general/cancel.svg";

	/**
	 * Icon used for warning dialogs
	 */
	protected static final String WARNING_INTERNAL = "images/svg/dialogs/warning.svg";

	/**
	 * Icon used for question dialogs
	 */
	protected static final String QUESTION_INTERNAL = "images/svg/dialogs/question.svg";
	
	/**
	 * Icon used for information dialogs
	 */
	protected static final String INFORMATION_INTERNAL = "images/svg/dialogs/information.svg";

	
	/**
	 * Icon used for error dialogs
	 */
	public static final String ERROR_INTERNAL = "images/svg/dialogs/error.svg";
	
	/**
	 * Tick, ie good
	 */
	protected static final String GOOD_INTERNAL = "images/svg/dialogs/ok.svg";

	/**
	 * Green chat bubble
	 */
	protected static final String CHAT_INTERNAL = "images/svg/chat/chat.svg";
	
	/**
	 * Simple person
	 */
	protected static final String TECHNICIAN_INTERNAL="images/svg/users/technician.svg";
	
	protected static final String EDIT_INTERNAL = "images/svg/general/pencil.svg";

	/**
	 * Overlays two icons
	 */
	public static String overlay(String bottom, String top) {
		// The arguments are pasted in unchanged, so either may itself be an overlay or leftRight
		// string. For example, overlay("a.svg,48", "b.svg,24") gives "O[a.svg,48 | b.svg,24]".
		return "O["+bottom+" | "+top+"]";
	}

	/**
	 * Overrides the size on any icon that has one
	 */
	public static String overrideSize(String icon, int newSize) {
		// The size is whatever follows the last comma. With no comma the index is -1, so the whole
		// string is taken as the size and the parse below fails. A null icon throws
		// NullPointerException here.
		int index=icon.lastIndexOf(',');
		String size=icon.substring(index+1);
		try {
			// Only checks that the tail is a whole number within int range. The parsed value is
			// discarded, and newSize is written without a range check, so zero or negative values
			// pass through.
			Integer.parseInt(size);
			// Keeps everything up to and including the comma:
			// overrideSize("images/svg/general/ok.svg,16", 48) gives
			// "images/svg/general/ok.svg,48".
			return icon.substring(0,index+1)+newSize;
		} catch (NumberFormatException x) {
			// Unsized paths such as NOSIZE_CLOCK end up here. So do overlay and leftRight strings,
			// because the text after their last comma ends in "]". The input comes back unchanged
			// and nothing is thrown.
			System.out.println("Unable to override size on "+icon);
			return icon;
		}
	}

	public static String leftRight(String left, String right, int gap) {
		// Same pass-through as overlay: leftRight("a.svg,16", "b.svg,16", 4) gives "LR[a.svg,16 |
		// b.svg,16 | 4]".
		return "LR["+left+" | "+right+" | "+gap+"]";
	}

	//These are icon overlays - they differ for light and dark theme
	
	/**
	 * Grey - no privilage
	 */
	protected static final String GREY_FLAG_INTERNAL=(!OEMSwitches.DARK_THEME)?"images/svg/alert-flags/grey.svg":"images/svg/alert-flags/grey-dm.svg";

	/**
	 * Blue - info
	 */
	protected static final String BLUE_FLAG_INTERNAL=(!OEMSwitches.DARK_THEME)?"images/svg/alert-flags/blue.svg":"images/svg/alert-flags/blue-dm.svg";

	/**
	 * Yellow - warning
	 */
	protected static final String YELLOW_FLAG_INTERNAL=(!OEMSwitches.DARK_THEME)?"images/svg/alert-flags/yellow.svg":"images/svg/alert-flags/yellow-dm.svg";
	
	/**
	 * Unlike the three flags above, this path is fixed and does not switch on
	 * OEMSwitches.DARK_THEME.
	 */
	protected static final String YELLOW_FLAG_YELLOW_BG_INTERNAL="images/svg/alert-flags/grey.svg";
	
	///////////////////////
	
	/**
	 * Company Logo
	 */
	protected static final String PROVIDER_INTERNAL = "images/svg/general/buildings.svg";

	/**
	 * Laptop
	 */
	protected static final String PORTFORWARD_INTERNAL = "images/svg/computing/laptop.svg";

	/**
	 * Tick, ie good
	 */
	public static final String TICK_INTERNAL = "images/svg/general/ok.svg";

	/**
	 * Green bulb
	 */
	public static final String GREEN_BULB_INTERNAL = "images/svg/bulbs/bulb-green.svg";

	/**
	 * Switching
	 */
	public static final String TEST_SWITCHING="images/svg/arrows/refresh.svg,48";
	
	/**
	 * Shield
	 */
	public static final String TEST_STABILITY="images/svg/security/shield.svg,48";

	/**
	 * Hourglass 
	 */
	public static final String TEST_LONG="images/svg/general/hourglass.svg,48";
	
	/**
	 * Windows
	 */
	public static final String TEST_DESKTOPS="images/svg/computing/window.svg,48";
	
	/**
	 * Yellow Warning Flag
	 */
	public static final String TEST_ALERTS=YELLOW_FLAG_INTERNAL+",48";
	
	/**
	 * Screen - Remote Access
	 */
	public static final String TEST_RASERVICE="images/svg/technology/screen.svg,48";	
	
	/**
	 * Server - big screen with a box
	 */
	public static final String TEST_SERVER="images/svg/computing/monolith.svg,48";

	/**
	 * CPU
	 */
	public static final String TEST_CPU="images/svg/charts/meter.svg,48";

	////////////////
	
	/**
	 * Over lay for stability/switching
	 */
	public static final String TEST_STABILITY_OVERLAY="images/svg/security/shield.svg,24";
	
	/**
	 * Small overlay for test quit
	 */
	public static final String TEST_QUIT_OVERLAY="images/svg/general/remove.svg,24";
	
	public static final String TEST_LOTS_OVERLAY="images/svg/general/table.svg,24";	
	
	public static final String TEST_STEPS_OVERLAY="images/svg/general/ok.svg,24";
	
	/**
	 * Small overlay for test - Upgrade
	 */
	public static final String TEST_UPGRADE_OVERLAY="images/svg/arrows/refresh.svg,24";

	
	/**
	 * Small overlay for test - Switch - Network
	 */
	public static final String TEST_NETWORK_OVERLAY="images/svg/computing/network.svg,24";
	
	/**
	 * Small overlay for test - Hourglass
	 */
	public static final String TEST_HOURGLASS_OVERLAY="images/svg/general/hourglass.svg,24";
	
	
	//Icons for services
	 
	/**
	 * Cancel Icon
	 */
	public static final String CANCEL_SMALL="images/svg/general/cancel.svg,16";
	public static final String TICK_SMALL="images/svg/general/ok.svg,16";

	/**
	 * Small Yellow Warning
	 */
	public static final String WARNING_SMALL="images/svg/dialogs/warning.svg,16";

	/**
	 * Medium Yellow Warning
	 */
	public static final String WARNING_MEDIUM="images/svg/dialogs/warning.svg,24";
	
	/**
	 * Save chat
	 */
	public static final String SAVE_CHAT_CLIPBOARD ="images/svg/computing/clipboard.svg,48";
	
	/**
	 * Small save chat
	 */
	public static final String SAVE_CHAT ="images/svg/computing/download.svg,16";

	/**
	 * Reconnect support
	 */
	public static final String RECONNECT_SUPPORT = "images/svg/arrows/refresh.svg,16";

	/**
	 * Disclaimer agreement
	 */
	public static final String DISCLAIMER_TICK = "images/svg/general/ok.svg,16";

	/**
	 * Arrow for secure details
	 */
	public static final String DETAILS_SECURE = "images/svg/arrows/right-moving.svg,16";
	
	/**
	 * Terminate text chat panel
	 */
	public static final String CHAT_PANEL_TERMINATE = "images/svg/general/cancel.svg,16";

	/**
	 * Save text chat panel
	 */
	public static final String CHAT_PANEL_SAVE = "images/svg/computing/window-code.svg,16";
	
	/**
	 * Clear text chat panel
	 */
	public static final String CHAT_PANEL_CLEAR = "images/svg/general/eraser.svg,16";

	//General nodelink status icons
	public static final String NODELINK_STATUS_DEAD = "images/svg/general/cancel.svg,16";
	public static final String NODELINK_STATUS_ESTABLISHED = "images/svg/av/play.svg,16";
	/**
	 * Sized 24, while the other nodelink status icons are 16.
	 */
	public static final String NODELINK_STATUS_OK = "images/svg/general/world.svg,24";
	public static final String NODELINK_STATUS_WARNING = "images/svg/dialogs/warning.svg,16";
	
	/**
	 * 16 pixel blue logo
	 */
	public static final String SH_BLUE_16 = SH_LOGO_INTERNAL+",16";
	
	/**
	 * 32 pixel blue logo
	 */
	public static final String SH_BLUE_32 = SH_LOGO_INTERNAL+",32";

	/**
	 * 48 pixel blue logo
	 */
	public static final String SH_BLUE_48 = SH_LOGO_INTERNAL+",48";

	/**
	 * 64 pixel blue logo
	 */
	public static final String SH_BLUE_64 = SH_LOGO_INTERNAL+",64";

	/**
	 * 96 pixel blue logo
	 */
	public static final String SH_BLUE_96 = SH_LOGO_INTERNAL+",96";
	
	/**
	 * 256 pixel blue logo
	 */
	public static final String SH_BLUE_256 = SH_LOGO_INTERNAL+",256";
	
	/**
	 * 128 pixel empty logo
	 */
	public static final String SH_BLUE_EMPTY_128 = "images/svg/logos/quanevik-empty.svg,128";

	/**
	 * 256 pixel empty logo
	 */
	public static final String SH_BLUE_EMPTY_256 = "images/svg/logos/quanevik-empty.svg,256";
	
	public static final String SH_GREEN_48 = "images/svg/logos/quanevik-green.svg,48";
	public static final String SH_GREEN_256 = "images/svg/logos/quanevik-green.svg,256";

	/**
	 * General Dialog Icons
	 */
	public static final String INFO_DIALOG = "images/svg/dialogs/information.svg,48";
	public static final String WARNING_DIALOG = "images/svg/dialogs/warning.svg,48";
	public static final String PERSON_DIALOG = "images/svg/users/technician.svg,48";
	public static final String ERROR_DIALOG = "images/svg/dialogs/error.svg,48";
	public static final String SUCCESS_DIALOG = "images/svg/dialogs/ok.svg,48";

	/**
	 * Small cancel icon
	 */
	public static final String SG_INSTALL_CANCEL = "images/svg/general/cancel.svg,16";

	/**
	 * A lock Icon
	 */
	public static final String SECURE_16 = "images/svg/general/lock.svg,16";

	/**
	 * Proxy connect icon (network)
	 */
	public static final String SG_SERVICE_PROXY = "images/svg/computing/network.svg,16";

	/**
	 * Small clock icon
	 */
	public static final String TIMER_CLOCK = "images/svg/general/clock-simple.svg,16";

	/**
	 * clock icon, no size set
	 */
	public static final String NOSIZE_CLOCK = "images/svg/general/clock-simple.svg";
	
	/**
	 * Small Add Icon
	 */	
	public static final String SG_ADD = "images/svg/general/add.svg,16";

	/**
	 * Small SG Pick Icon
	 */	
	public static final String SG_PICK = "images/svg/general/machine-group.svg,16";

	/**
	 * Small SG Remove Icon
	 */
	public static final String SG_REMOVE  = "images/svg/general/remove.svg,16";

	/**
	 * Small SG Test Icon
	 */
	public static final String SG_TEST= "images/svg/dialogs/question.svg,16";
	
	/**
	 * Small SG Password Icon
	 */
	public static final String SG_PASSWORD="images/svg/general/lock.svg,16";

	/**
	 * Small SG Preferences Icon
	 */
	public static final String SG_PREFERENCES="images/svg/computing/sliders.svg,16";
	
	/**
	 * SDesktop in Queue - big icon
	 */ 	
	public static final String SDESKTOP_IN_QUEUE = "images/svg/users/queue.svg,48";
	
	/**
	 * Presence chat button
	 */ 	
	public static final String CHAT_PRESENCE_BUTTON = CHAT_INTERNAL+",16";

	/**
	 * Minimize for chat panel
	 */	
	public static final String CHAT_PANEL_MINIMIZE = "images/svg/computing/minimize.svg,16";
	
	/**
	 * Sized 48 like the dialog icons, not 24 like WARNING_MEDIUM.
	 */
	public static final String QUESTION_MEDIUM = "images/svg/dialogs/question.svg,48";

	/**
	 * Filechooser new folder
	 */
	public static final String FILECHOOSER_FOLDER_NEW = "images/svg/files-folders/folder-new.svg,16";
	
	/**
	 * Filechooser up a folder
	 */
	public static final String FILECHOOSER_FOLDER_UP = "images/svg/files-folders/folder-up.svg,16";
	
	/**
	 * Filechooser grid view
	 */
	public static final String FILECHOOSER_FILES_GRID = "images/svg/files-folders/files-grid.svg,16";
	
	/**
	 * Filechooser list view
	 */
	public static final String FILECHOOSER_FILES_LIST = "images/svg/files-folders/files-list.svg,16";

	/**
	 * Filechooser home dir
	 */
	public static final String FILECHOOSER_HOME = "images/svg/general/home.svg,16";
	
	//TESTER - lists public fields that are also declared in Icons
	
	public static void main(String[] args) throws SecurityException, NoSuchFieldException {
		
		// getFields returns public fields only, so the protected *_INTERNAL constants are never
		// compared with Icons.
		Field[] fields = IconsCustomer.class.getFields();

		for (Field customerField : fields) {
			try {
				// getDeclaredField sees every field declared directly in Icons, whatever its
				// access, but none that Icons inherits. A missing name throws
				// NoSuchFieldException, which the catch swallows, so only shared names get
				// printed.
				Field field = Icons.class.getDeclaredField(customerField.getName());
				if (field!=null) {
					// Each name printed here breaks the rule at the top of this file.
					System.out.println("Field duplicate: "+field.getName());
				}
			} catch (Throwable t) {
				//Do nothing
			}
		}
		
	}
	
	
}
