/*
 * Holds classpath image references as strings, most of them an SVG path followed by a comma and an
 * integer, plus helpers that build or rewrite such strings. overlay and leftRight wrap other
 * references into bracketed composite strings, and overrideSize replaces the integer after the
 * last comma. Nothing here opens or renders the files; the strings are only assembled. main
 * compares this class's public constants against same-named fields declared in Icons and prints
 * each name found in both.
 */
package com.syrorio.shelp.images;

import java.lang.reflect.Field;

public class IconsCustomer
{

    protected final static int OVERLAY_SIZE_FOR_16 = 12;


    /**
     * Constants of this form are a resource path, a comma and an integer that overrideSize can
     * swap, e.g. TREE_DOWN with 16 becomes "images/svg/alert-flags/blue-down.svg,16".
     */
    public final static String TREE_DOWN = "images/svg/alert-flags/blue-down.svg,24";
    public final static String TREE_RIGHT = "images/svg/arrows/blue-right.svg,24";

    /**
     * These two and the protected *_INTERNAL paths have no comma suffix, so overrideSize cannot
     * parse a number from them and returns them unchanged after printing a message.
     */
    public static final String SH_LOGO_INTERNAL = "images/svg/logos/quanevik-blue.svg";
    public static final String SH_TEXT_INTERNAL = "images/svg/logos/quanevik-text.svg";

    /**
     * Protected, so main's getFields scan never sees these, and only subclasses and classes in
     * this package can read them.
     */
    protected static final String REMOVE_INTERNAL = "images/svg/general/remove.svg";
    protected static final String LOCK_INTERNAL = "images/svg/general/lock.svg";
    protected static final String ADD_INTERNAL = "images/svg/general/add.svg";
    protected static final String REFRESH_INTERNAL = "images/svg/arrows/refresh.svg";
    protected static final String CROSS_INTERNAL = "images/svg/general/cancel.svg";
    protected static final String WARNING_INTERNAL = "images/svg/dialogs/warning.svg";
    protected static final String QUESTION_INTERNAL = "images/svg/dialogs/question.svg";
    protected static final String INFORMATION_INTERNAL = "images/svg/dialogs/information.svg";
    protected static final String ERROR_INTERNAL = "images/svg/dialogs/error.svg";
    protected static final String GOOD_INTERNAL = "images/svg/dialogs/ok.svg";
    protected static final String CHAT_INTERNAL = "images/svg/chat/chat.svg";
    protected static final String TECHNICIAN_INTERNAL = "images/svg/users/technician.svg";
    protected static final String EDIT_INTERNAL = "images/svg/general/pencil.svg";

    protected static final String YELLOW_FLAG_INTERNAL = "images/svg/alert-flags/yellow.svg";
    protected static final String YELLOW_FLAG_YELLOW_BG_INTERNAL = "images/svg/alert-flags/grey.svg";
    protected static final String PROVIDER_INTERNAL = "images/svg/general/buildings.svg";
    protected static final String PORTFORWARD_INTERNAL = "images/svg/computing/laptop.svg";

    /**
     * Several entries reuse one path with a different trailing number, e.g. shield.svg is 48 here
     * and 24 in TEST_STABILITY_OVERLAY, so the same path does not mean the same string.
     */
    public static final String TEST_SWITCHING = "images/svg/arrows/refresh.svg,48";
    public static final String TEST_STABILITY = "images/svg/security/shield.svg,48";
    public static final String TEST_LONG = "images/svg/general/hourglass.svg,48";
    public static final String TEST_DESKTOPS = "images/svg/computing/window.svg,48";
    public static final String TEST_ALERTS = "images/svg/alert-flags/yellow.svg,48";
    public static final String TEST_RASERVICE = "images/svg/technology/screen.svg,48";
    public static final String TEST_SERVER = "images/svg/computing/monolith.svg,48";
    public static final String TEST_STABILITY_OVERLAY = "images/svg/security/shield.svg,24";
    public static final String TEST_QUIT_OVERLAY = "images/svg/general/remove.svg,24";
    public static final String TEST_LOTS_OVERLAY = "images/svg/general/table.svg,24";
    public static final String TEST_STEPS_OVERLAY = "images/svg/general/ok.svg,24";
	public static final String TEST_UPGRADE_OVERLAY = "images/svg/arrows/refresh.svg,24";
	public static final String TEST_NETWORK_OVERLAY = "images/svg/computing/network.svg,24";
	public static final String TEST_HOURGLASS_OVERLAY = "images/svg/general/hourglass.svg,24";
	public static final String CANCEL_SMALL = "images/svg/general/cancel.svg,16";
    public static final String TICK_SMALL = "images/svg/general/ok.svg,16";
    public static final String WARNING_SMALL = "images/svg/dialogs/warning.svg,16";
    public static final String WARNING_MEDIUM = "images/svg/dialogs/warning.svg,24";

    public static final String SAVE_CHAT_CLIPBOARD = "images/svg/computing/clipboard.svg,48";
	public static final String DISCLAIMER_TICK = "images/svg/general/ok.svg,16";
	public static final String DETAILS_SECURE = "images/svg/general/lock.svg,16";
	public static final String CHAT_PANEL_TERMINATE = "images/svg/general/cancel.svg,16";
	public static final String CHAT_PANEL_SAVE = "images/svg/computing/window-code.svg,16";
	public static final String CHAT_PANEL_CLEAR = "images/svg/general/eraser.svg,16";

	public static final String NODELINK_STATUS_DEAD = "images/svg/general/cancel.svg,16";
	public static final String NODELINK_STATUS_ESTABLISHED = "images/svg/av/play.svg,16";
	public static final String NODELINK_STATUS_OK = "images/svg/general/world.svg,24";
	public static final String NODELINK_STATUS_WARNING = "images/svg/dialogs/warning.svg,16";
	
	
    /**
     * Each of these is a distinct string even though the path repeats, so code matching on values
     * must use the exact constant for the size it wants.
     */
    public static final String SH_BLUE_16 = "images/svg/logos/quanevik-blue.svg,16";
    public static final String SH_BLUE_32 = "images/svg/logos/quanevik-blue.svg,32";
    public static final String SH_BLUE_48 = "images/svg/logos/quanevik-blue.svg,48";
    public static final String SH_BLUE_64 = "images/svg/logos/quanevik-blue.svg,64";
    public static final String SH_BLUE_96 = "images/svg/logos/quanevik-blue.svg,96";
    public static final String SH_BLUE_256 = "images/svg/logos/quanevik-blue.svg,256";
    public static final String SH_BLUE_EMPTY_128 = "images/svg/logos/quanevik-empty.svg,128";
    public static final String SH_BLUE_EMPTY_256 = "images/svg/logos/quanevik-empty.svg,256";
    public static final String SH_GREEN_48 = "images/svg/logos/quanevik-green.svg,48";
    public static final String SH_GREEN_256 = "images/svg/logos/quanevik-green.svg,256";

    public static final String INFO_DIALOG = "images/svg/dialogs/information.svg,48";
    public static final String WARNING_DIALOG = "images/svg/dialogs/warning.svg,48";
    public static final String PERSON_DIALOG = "images/svg/users/technician.svg,48";
    public static final String ERROR_DIALOG = "images/svg/dialogs/error.svg,48";
    public static final String SUCCESS_DIALOG = "images/svg/dialogs/ok.svg,48";



	public static final String SG_INSTALL_CANCEL = "images/svg/general/cancel.svg,16";
	public static final String SECURE_16 = "images/svg/general/lock.svg,16";
	public static final String SG_SERVICE_PROXY = "images/svg/computing/network.svg,16";
	public static final String TIMER_CLOCK = "images/svg/general/clock-simple.svg,16";

	public static final String SG_ADD = "images/svg/general/add.svg,16";
	public static final String SG_PICK = "images/svg/general/machine-group.svg,16";
	public static final String SG_REMOVE = "images/svg/general/remove.svg,16";
	public static final String SG_TEST = "images/svg/dialogs/question.svg,16";

	public static final String SG_PASSWORD = "images/svg/general/lock.svg,16";

	public static final String SG_PREFERENCES = "images/svg/computing/sliders.svg,16";

	public static final String SDESKTOP_IN_QUEUE = "images/svg/users/queue.svg,24";

	public static final String CHAT_PRESENCE_BUTTON = "images/svg/chat/chat.svg,16";

	public static final String CHAT_PANEL_MINIMIZE = "images/svg/computing/minimize.svg,16";

	public static final String QUESTION_MEDIUM = "images/svg/dialogs/question.svg,48";

	public static final String FILECHOOSER_FOLDER_NEW = "images/svg/files-folders/folder-new.svg,16";

	public static final String FILECHOOSER_FOLDER_UP = "images/svg/files-folders/folder-up.svg,16";

	public static final String FILECHOOSER_FILES_GRID = "images/svg/files-folders/files-grid.svg,16";

	public static final String FILECHOOSER_FILES_LIST = "images/svg/files-folders/files-list.svg,16";

	public static final String FILECHOOSER_HOME = "images/svg/general/home.svg,16";

	/**
	 * Composes "O[bottom | top]" with no validation, and either argument may itself be a
	 * composite. For example, overlay(SH_BLUE_48, TEST_QUIT_OVERLAY) gives
	 * "O[images/svg/logos/quanevik-blue.svg,48 | images/svg/general/remove.svg,24]".
	 */
	public static String overlay(String bottom, String top)
    {
        return "O[" + bottom + " | " + top + "]";
    }

    /**
     * Replaces the text after the last comma with newSize, but only when that text parses as an
     * int; overrideSize(CANCEL_SMALL, 24) gives "images/svg/general/cancel.svg,24". An overlay
     * string ends in "24]" and fails the parse, so it is reported on stdout and returned as is.
     * With no comma, index is -1 and the whole string is tested, so a bare number such as "48"
     * comes back as just newSize.
     */
    public static String overrideSize(String icon, int newSize)
    {
        int index = icon.lastIndexOf(',');
        String size = icon.substring(index + 1);
        try
        {
            // Parsed only to validate the suffix; the value is discarded, and signed text such as
            // "-5" still passes.
            Integer.parseInt(size);
            return icon.substring(0, index + 1) + newSize;
        }
        catch (NumberFormatException x)
        {
            System.out.println("Unable to override size on " + icon);
            return icon;
        }
    }


    /**
     * Builds "LR[left | right | gap]" with no checks: leftRight(TICK_SMALL, WARNING_SMALL, 4)
     * gives "LR[images/svg/general/ok.svg,16 | images/svg/dialogs/warning.svg,16 | 4]". Arguments
     * that are themselves overlay or leftRight strings simply nest inside the brackets.
     */
    public static String leftRight(String left, String right, int gap)
    {
        return "LR[" + left + " | " + right + " | " + gap + "]";
    }

	/**
	 * getFields returns only public fields, so the protected paths and OVERLAY_SIZE_FOR_16 are
	 * never compared.
	 */
	public static void main(String[] args) throws SecurityException, NoSuchFieldException 
	{
		Field[] fields = IconsCustomer.class.getFields();
		for (Field customerField : fields) 
		{
			try 
			{
				// getDeclaredField throws when Icons lacks the name, and the empty catch skips
				// that field, so only names present in both classes get printed.
				Field field = Icons.class.getDeclaredField(customerField.getName());
				if (field != null) 
				{
					System.out.println("Field duplicate: " + field.getName());
				}
			}
			catch (Throwable x) 
			{

			}
		}
	}

}
