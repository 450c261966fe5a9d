/*
 * Declares, as interface constants, the images the surrounding UI draws, each built once, in
 * textual order, when the interface is first initialised. Most are ImageSpec objects made from a
 * resource path, optionally with a size, and some with a second path that the SEARCH_TEXT javadoc
 * marks as dark mode aware. Others hold an inherited or earlier spec as the same object, rescale
 * one through the (spec, size) form, stack a mark on a base with OverlaySpec, or join a handle and
 * an icon with LRSpec. A constant may only name constants declared before it or inherited ones, so
 * every shared base sits above its users. The two static northButtonScale helpers fix the toolbar
 * size at 20, and TOOL_IMAGES gathers images reached by index.
 */
package com.syrorio.shelp.images;

import utils.loggingframework.ui.LoggingIcons;
import utils.swing.images.transofmspecs.ImageSpec;
import utils.swing.images.transofmspecs.LRSpec;
import utils.swing.images.transofmspecs.OverlaySpec;
import utils.swing.images.transofmspecs.TransformedImage;

/**
 * Extends {@link ClientSharedIcons} with more technician UI specific icons
 */
public interface TechnicianIcons extends ClientSharedIcons, LoggingIcons {
	/**
	 * Three input shapes recur below: a path alone, a path with a size, and an existing spec with
	 * a size. BLUE_RIGHT is the second shape at 10. BULLET on the next line loads a different
	 * arrow file at 12, so the two share neither file nor size.
	 */
	TransformedImage BLUE_RIGHT = new ImageSpec("images/svg/arrows/blue-right.svg", 10);
	TransformedImage BULLET = new ImageSpec("images/svg/arrows/purple-right.svg", 12);

	// Scales an image to the north toolbar button size
	static ImageSpec northButtonScale(String image) {
		// All twenty northButtonScale calls at the bottom of this interface take their size from
		// here. Changing 20 resizes the whole toolbar set, and also the bases of the overlays
		// built on CLIENT_REFRESH, CLIENT_CONTROL_ON and CLIENT_MODE_REQUEST.
		return new ImageSpec(image, 20);
	}

	/**
	 * This overload lets an existing spec be passed straight in. CLIENT_MODE_VIEW_ONLY,
	 * CLIENT_REFRESH and CLIENT_DISCONNECT_VNC pass Icons.SCREEN_INTERNAL, REFRESH_INTERNAL and
	 * REMOVE_INTERNAL. With only a String and an ImageSpec overload, those constants must stay
	 * typed as ImageSpec or a subtype, or those calls stop compiling.
	 */
	static ImageSpec northButtonScale(ImageSpec image) {
		// Keep this 20 equal to the one in the String overload. Otherwise toolbar icons built from
		// a path and those built from a spec come out at different sizes side by side.
		return new ImageSpec(image, 20);
	}

	/**
	 * Typed ImageSpec like the other _INTERNAL bases, so either can be handed to the (spec, size)
	 * form for a sized copy. SH_LOGO_DIALOG, ADMIN_APP_PROFILE_GROUP_SMALL and _LARGE, and
	 * SH_BLUE_96 are built from the inherited SH_LOGO_INTERNAL, not from these two.
	 */
	ImageSpec SH_LOGO_BLACK_INTERNAL = new ImageSpec("images/svg/logos/quanevik-black.svg");
	ImageSpec SH_LOGO_WHITE_INTERNAL = new ImageSpec("images/svg/logos/quanevik-white.svg");

	/// Used for icons marking up over a screen icon in testing
	TransformedImage TEST_QUIT_OVERLAY = new ImageSpec(REMOVE_INTERNAL, 24);

	/**
	 * FILE_TRANSFER_REDX and FILE_TRANSFER_REMOVE load the same trash.svg through their own specs
	 * at 16. A new path here changes TRASH, ALERT_DELETE, TRASH_DIALOG and the TOOL_IMAGES entry,
	 * but leaves those two file-transfer icons as they are.
	 */
	ImageSpec RUBBISH_BIN_INTERNAL = new ImageSpec("images/svg/general/trash.svg");
	/**
	 * TRASH is RUBBISH_BIN_INTERNAL itself. ALERT_DELETE and a TOOL_IMAGES entry hold it too, and
	 * TRASH_DIALOG rescales it, so changing the file on the line above changes all of them.
	 */
	TransformedImage TRASH = RUBBISH_BIN_INTERNAL;

	ImageSpec SHARE_INTERNAL = new ImageSpec("images/svg/arrows/share.svg");
	/**
	 * SHARE_INTERNAL is reused unscaled by RECORDINGS_SHARE, HISTORY_EXPORT, ADMIN_COPY_API and
	 * ACCESS_METADATA_COPY. HISTORY_REPORT rescales it to 28 and SHARE_LINKS to 16.
	 */
	TransformedImage SHARE = SHARE_INTERNAL;

	/**
	 * Held as the same object by FILE, FOLDER, FILE_TRANSFER_FS_NEW, REGISTRY_KEY_FOLDER and a
	 * TOOL_IMAGES entry, and rescaled to 16 for FILE_TRANSFER_NEW_LEFT and 48 for
	 * NEW_FOLDER_DIALOG. ACCESS_MACHINE_FILE_MODE, ALERT_FOLDER, FILE_CHOOSE and the FILES_DL
	 * icons load folder.svg through specs of their own, so they do not follow a change here.
	 */
	ImageSpec FOLDER_INTERNAL = new ImageSpec("images/svg/files-folders/folder.svg");
	/**
	 * FILE_TRANSFER_FS_SHOW is the only constant in this interface that holds this open-folder
	 * spec.
	 */
	ImageSpec FOLDER_OPEN_INTERNAL = new ImageSpec("images/svg/files-folders/folder-open.svg");

	/**
	 * All three status bulbs are at 8, so a change of state swaps the picture without changing its
	 * size.
	 */
	ImageSpec TECHNICIAN_OFFLINE = new ImageSpec("images/svg/bulbs/bulb-light-grey.svg", 8);
	ImageSpec TECHNICIAN_ONLINE = new ImageSpec("images/svg/bulbs/bulb-light-green.svg", 8);
	/**
	 * bulb-red.svg is loaded again, as a separate spec at 12, for NOTIFICATION_UNREAD_ERROR.
	 * Resizing this status bulb leaves the notification bulb alone, and the reverse holds too.
	 */
	ImageSpec TECHNICIAN_DISABLED = new ImageSpec("images/svg/bulbs/bulb-red.svg", 8);

	///////////////////////////////////////////////////////////////////////////
	// SVG "actual" use
	//

	TransformedImage FILE = FOLDER_INTERNAL;
	/**
	 * FILE and FOLDER both hold FOLDER_INTERNAL, so they draw the same. PLAIN_FILE on the next
	 * line is the separate file image.
	 */
	TransformedImage FOLDER = FOLDER_INTERNAL;

	/**
	 * FILES_DL_PLAIN draws the same plainfile.svg as its size-12 badge, but through a spec of its
	 * own, so changing this path does not touch that badge.
	 */
	TransformedImage PLAIN_FILE = new ImageSpec("images/svg/general/plainfile.svg");

	/**
	 * Icons.CANCEL is shared as it is by LOGIN_EXIT, ACCESS_REMOVE_FILTER,
	 * TECHUI_RECONNECT_TERMINATE and VIEW_TERMINATE.
	 */
	TransformedImage LOGIN_EXIT = ClientSharedIcons.CANCEL;

	/**
	 * power-off.svg is loaded by four separate specs: this unsized one, LOGOUT_MENU at 20,
	 * ACCESS_STOP and a TOOL_IMAGES entry. None of them share an object, so a new picture has to
	 * be set on each path meant to change. ACCESS_REBOOT uses the distinct power-off-red.svg.
	 */
	TransformedImage LOGOUT = new ImageSpec("images/svg/computing/power-off.svg");

	/**
	 * Dialog icons in this interface are built at 48, here from the inherited WARNING_INTERNAL.
	 */
	TransformedImage LOGOUT_DIALOG = new ImageSpec(WARNING_INTERNAL, 48);

	/**
	 * Tab icons are at 24. The menu variants further down use 20, the same size northButtonScale
	 * gives the toolbar.
	 */
	TransformedImage WAITING_TAB = new ImageSpec("images/svg/users/queue.svg", 24);
	/**
	 * gear.svg is loaded here at 24. Each through its own spec, it is also loaded by several
	 * unsized icons such as TEMPLATE_MENU_MAN, HISTORY_ADVANCED and ACCESS_ACTION, by CLIENT_TOOLS
	 * at the toolbar size of 20, and by a TOOL_IMAGES entry. This tab can therefore be resized
	 * without moving any of them.
	 */
	TransformedImage ADMIN_TAB = new ImageSpec("images/svg/general/gear.svg", 24);
	/**
	 * Icons.SCREEN_INTERNAL is the base of many screen icons here, rescaled to 24, 48 or 96.
	 * ACCESS_OFFLINE, ADMIN_BLOCKED, VNC, ALERT_MACHINES_TAB and several others hold that object
	 * unscaled.
	 */
	TransformedImage AVAILABLE_TAB = new ImageSpec(Icons.SCREEN_INTERNAL, 24);
	/**
	 * PRESENT further down is built by the same call, PRESENTATION_INTERNAL at 24, yet is a second
	 * object. UPSELL_PRESENT and ACCESS_TITLE_DEMO take the same base at 48 and 24, and
	 * PRESENT_SMALL holds ClientSharedIcons.PRESENTATION_INTERNAL unscaled.
	 */
	TransformedImage PRESENT_TAB = new ImageSpec(Icons.PRESENTATION_INTERNAL, 24);

	// These two aren't clones
	TransformedImage ACCOUNT_PREFERENCES_TAB = new ImageSpec("images/svg/general/preferences.svg", 24);
	/**
	 * Same file as ACCOUNT_PREFERENCES_TAB, but at 20 for the menu against 24 for the tab. Merging
	 * the two would resize one of them.
	 */
	TransformedImage ACCOUNT_PREFERENCES_MENU = new ImageSpec("images/svg/general/preferences.svg", 20);

	/**
	 * At 20, the same size as ACCOUNT_PREFERENCES_MENU above. ADMIN_FEATURE_ONLINEINFO loads the
	 * same book.svg with no size, as a separate spec.
	 */
	TransformedImage ACCOUNT_PREFERENCES_GUIDES = new ImageSpec("images/svg/general/book.svg", 20);

	/**
	 * Built from the same chat-single.svg at the same 24 as NOTIFICATION_TAB, but as a separate
	 * spec, while SCREEN_SHARE_MENU and LOGOUT_MENU below use 20. TOOL_IMAGES holds a third,
	 * unsized spec of that file.
	 */
	TransformedImage NOTIFICATIONS_MENU = new ImageSpec("images/svg/chat/chat-single.svg", 24);
	TransformedImage SCREEN_SHARE_MENU = new ImageSpec("images/svg/computing/screen-share.svg", 20);
	TransformedImage LOGOUT_MENU = new ImageSpec("images/svg/computing/power-off.svg", 20);

	/**
	 * Inherited TECHNICIAN_INTERNAL is the shared base for many icons. It is 24 here, 32 in
	 * TECHNICIAN_MEDIUM, 44 under NO_ACCESS_LARGE, and 48 in ADMIN_V2_TECHNICIANS and the
	 * TECH_ADMIN_CONFIRM, PROFILE_ADD_TECH and TECHUI_RECONNECT_PERSON bases. It is 128 in
	 * AVATAR_DEFAULT_LARGE and unscaled in ADMIN_TECH, ACCESS_DETAILS_TECHNICIAN and
	 * HISTORY_COMMENTS. A new file there changes all of them.
	 */
	TransformedImage PROFILE_TAB = new ImageSpec(TECHNICIAN_INTERNAL, 24);

	/**
	 * The second path is the dark-mode file. This is the same two-path form the javadoc on
	 * SEARCH_TEXT marks as dark mode aware. ALERT_TAB, FLAG_YELLOW, the TINY, MEDIUM and LARGE
	 * flags, MOVE_ALERTS, the triggered-machine overlays and the alert upsell and test icons are
	 * all built from this spec, so it must stay declared above every one of them.
	 */
	ImageSpec YELLOW_FLAG_INTERNAL = new ImageSpec("images/svg/alert-flags/yellow.svg",
			"images/svg/alert-flags/yellow-dm.svg");
	TransformedImage ALERT_TAB = new ImageSpec(YELLOW_FLAG_INTERNAL, 24);

	/**
	 * clock-simple.svg has no shared base. This 24 tab, PRESENT_REGISTER at 24, the 48 base inside
	 * HISTORY_DELETE_LARGE, and the unsized ADMIN_GET_TRIAL, ACCESS_MACHINE_HISTORY_MODE and
	 * ALERT_HISTORY_TAB each build their own spec of it.
	 */
	TransformedImage HISTORY = new ImageSpec("images/svg/general/clock-simple.svg", 24);

	/**
	 * Typed ImageSpec so that PROVIDER_TAB at 24 and UPSELL_PROVIDER at 48 can both be derived
	 * from this one spec. A new path here changes both.
	 */
	ImageSpec PROVIDER_INTERNAL = new ImageSpec("images/svg/general/buildings.svg");
	TransformedImage PROVIDER_TAB = new ImageSpec(PROVIDER_INTERNAL, 24);

	/**
	 * box.svg has no shared base, and ten separate specs load it: unsized in ALERT_TOOLBOX,
	 * TOOLBOX, TOOLBOX_MEDIUM and TOOLBOX_PLAIN, 20 in TOOLBOX_EAST_PANEL, 24 here, 32 in
	 * TOOLBOX_EMPTY, and 48 in UPSELL_TOOLBOX, TOOLBOX_REMOVE_CONFIRM and TOOLBOX_PROPERTIES. A
	 * new box picture means editing every one of those paths.
	 */
	TransformedImage TOOLBOX_TAB = new ImageSpec("images/svg/general/box.svg", 24);
	/**
	 * Same chat-single.svg at the same 24 as NOTIFICATIONS_MENU, but a separate spec, so either
	 * can be resized alone.
	 */
	TransformedImage NOTIFICATION_TAB = new ImageSpec("images/svg/chat/chat-single.svg", 24);

	TransformedImage BACK_ARROW = new ImageSpec("images/svg/arrows/left.svg");
	/**
	 * right.svg and left.svg each back several independent specs. They are unsized for the log
	 * arrows, BACK_ARROW, ACCESS_PROBLEM_GO and PORT_REDIRECT_RIGHT, 24 for the PORT_PROXY pair
	 * and 32 for the SCREENS_ pair. Only BACK_ARROW is shared as an object.
	 */
	TransformedImage LOG_NEXT = new ImageSpec("images/svg/arrows/right.svg");
	TransformedImage LOG_PREV = new ImageSpec("images/svg/arrows/left.svg");

	/**
	 * Inherited LOCK_INTERNAL is rescaled to 16 here, 24 for PASSWORD, and 48 for
	 * ADMIN_GROUP_LOCK, ADMIN_BLOCK_IP_LARGE, ADMIN_V2_PASSWORD, ELEVATION_DIALOG and
	 * VNC_PASSWORD_DIALOG. It is held as it is by ADMIN_GROUP_LOCK_SMALL, ADMIN_PASSWORD, the
	 * permissions sub-tab, ADMIN_TECH_ENABLED, ACCESS_SERVICE_PADLOCK, TOOLS_ELEVATE, the
	 * TECH_ADMIN_CONFIRM overlay and a TOOL_IMAGES entry.
	 */
	TransformedImage SS_CONFIG_LOCK = new ImageSpec(LOCK_INTERNAL, 16);

	// Notifications
	TransformedImage NOTIFICATION_BACKUP = new ImageSpec("images/svg/computing/cloud-download.svg", 20);
	/**
	 * Loads add.svg by path rather than being derived from an ADD_INTERNAL spec as OVERLAY_ADD and
	 * ALERT_NEW_TRIGGER are, so it does not follow a change to that shared add image.
	 */
	TransformedImage NOTIFICATION_JOIN = new ImageSpec("images/svg/general/add.svg", 20);
	TransformedImage NOTIFICATION_PERMISSION_MAC = new ImageSpec("images/svg/general/switches.svg", 20);
	TransformedImage NOTIFICATION_BELL = new ImageSpec("images/svg/general/bell.svg", 20);
	/**
	 * All six notification icons are 20. This one reaches that size by rescaling the inherited
	 * WARNING_INTERNAL, which elsewhere in this interface appears unscaled and at 12, 24 and 48.
	 */
	TransformedImage NOTIFICATION_WARNING = new ImageSpec(WARNING_INTERNAL, 20);
	/**
	 * accessdenied.svg appears here at 20 and as separate unsized specs in NO_ACCESS,
	 * ACCESS_BLOCK, ACCESS_MONITORING_LOCKED and MACHINE_UNSELECTED. MACHINE_UNSELECTED_LIGHT uses
	 * a distinct -white file.
	 */
	TransformedImage NOTIFICATION_ACCESS_DENIED = new ImageSpec("images/svg/general/accessdenied.svg", 20);

	/**
	 * ADMIN_V2_BACK and PROFILE_CLOSE are BACK_ARROW itself. LOG_PREV uses the same left arrow
	 * file, but as its own instance.
	 */
	TransformedImage ADMIN_V2_BACK = BACK_ARROW;
	/**
	 * Every ADMIN_V2_ section icon from here to ADMIN_V2_SIMULATION is built at 48, whether by
	 * path or by rescaling an inherited base such as TECHNICIAN_INTERNAL or LOCK_INTERNAL.
	 * ADMIN_V2_BACK and ADMIN_V2_SIMULATION_NOSIZE are the only ADMIN_V2_ constants without that
	 * size.
	 */
	TransformedImage ADMIN_V2_LOGIN_SECURITY = new ImageSpec("images/svg/security/key.svg", 48);
	TransformedImage ADMIN_V2_AUTHENTICATION = new ImageSpec("images/svg/computing/authentication-server.svg", 48);
	TransformedImage ADMIN_V2_GROUPS = new ImageSpec("images/svg/users/group.svg", 48);
	TransformedImage ADMIN_V2_TECHNICIANS = new ImageSpec(TECHNICIAN_INTERNAL, 48);

	TransformedImage ADMIN_V2_SERVER_LOG = new ImageSpec("images/svg/files-folders/text.svg", 48);
	TransformedImage ADMIN_V2_REMOTEWORK = new ImageSpec("images/svg/computing/laptop.svg", 48);
	TransformedImage ADMIN_V2_MOBILE = new ImageSpec("images/svg/computing/tablet-mobile.svg", 48);
	TransformedImage ADMIN_V2_ADVANCED_RA = new ImageSpec("images/svg/security/shield.svg", 48);
	TransformedImage ADMIN_V2_RECORDING = new ImageSpec("images/svg/av/video.svg", 48);
	TransformedImage ADMIN_V2_EMAIL = new ImageSpec("images/svg/computing/email.svg", 48);
	TransformedImage ADMIN_V2_BRANDING = new ImageSpec("images/svg/general/palette.svg", 48);
	TransformedImage ADMIN_V2_SESSION_FEATURES = new ImageSpec("images/svg/general/help.svg", 48);
	TransformedImage ADMIN_V2_NETWORK_SECTION = new ImageSpec("images/svg/computing/network.svg", 48);
	TransformedImage ADMIN_V2_SERVER_FEATURES = new ImageSpec("images/svg/general/switches.svg", 48);
	TransformedImage ADMIN_V2_CUSTOMER_DETAILS = new ImageSpec("images/svg/users/profile.svg", 48);

	TransformedImage ADMIN_V2_STATUS = new ImageSpec("images/svg/general/heartbeat.svg", 48);
	TransformedImage ADMIN_V2_END_OF_SESSION = new ImageSpec("images/svg/general/disconnect.svg", 48);
	TransformedImage ADMIN_V2_STATUSPAGE = new ImageSpec("images/svg/computing/window-code.svg", 48);

	TransformedImage ADMIN_V2_PASSWORD = new ImageSpec(LOCK_INTERNAL, 48);
	TransformedImage ADMIN_V2_ENTERPRISE = new ImageSpec("images/svg/computing/monolith.svg", 48);
	TransformedImage ADMIN_V2_CLUSTERING = new ImageSpec("images/svg/computing/clustering.svg", 48);
	TransformedImage ADMIN_V2_SIMULATION = new ImageSpec("images/svg/computing/design-color_code-editor.svg", 48);
	/**
	 * Same file as ADMIN_V2_SIMULATION, but with no size and typed as ImageSpec.
	 */
	ImageSpec ADMIN_V2_SIMULATION_NOSIZE = new ImageSpec("images/svg/computing/design-color_code-editor.svg");

	TransformedImage ADMIN_GROUP_FILTER_WARNING = new ImageSpec("images/svg/general/check-list.svg");
	TransformedImage ADMIN_GROUP_TEMPLATE_DIALOG = new ImageSpec("images/svg/users/group-template.svg", 48);

	// SESSION GROUP TEMPLATE MENU
	TransformedImage TEMPLATE_MENU_DUP = new ImageSpec("images/svg/general/duplicate.svg");
	TransformedImage TEMPLATE_MENU_MAN = new ImageSpec("images/svg/general/gear.svg");
	/**
	 * ADD is declared further down. An interface constant may not name a later one by its simple
	 * name in its initializer, so this refers to Icons.ADD_INTERNAL instead, which is the same
	 * object ADD holds.
	 */
	TransformedImage TEMPLATE_MENU_NEW = ClientSharedIcons.ADD_INTERNAL;
	/**
	 * group.svg has no shared base. TEMPLATE_MENU_GRP, ADMIN_GROUP, ADMIN_SUB_TAB_TECH_GROUPS,
	 * ACCESS_REPORT, PROFILE_TECHS, PROFILE_JUMP_GROUP and TECHNICIAN_GROUP each build an unsized
	 * spec of it, and ADMIN_V2_GROUPS and ADMIN_TECHNICIANS_LARGE build two more at 48. They draw
	 * alike but change independently.
	 */
	TransformedImage TEMPLATE_MENU_GRP = new ImageSpec("images/svg/users/group.svg");

	/**
	 * The technician base is scaled to 48 before the overlay is applied. LOCK_INTERNAL is passed
	 * as it is, at whatever size that spec carries.
	 */
	TransformedImage TECH_ADMIN_CONFIRM = new OverlaySpec(new ImageSpec(TECHNICIAN_INTERNAL, 48), LOCK_INTERNAL);

	/**
	 * The lock pairs use LOCK_INTERNAL as it is for the small form and a 48 copy for the large
	 * one. TECHADMIN_GROUP_LOCK_SMALL and TECHADMIN_GROUP_LOCK below get the same split from two
	 * specs of group-admin.svg, since that file has no shared base.
	 */
	TransformedImage ADMIN_GROUP_LOCK_SMALL = LOCK_INTERNAL;
	TransformedImage ADMIN_GROUP_LOCK = new ImageSpec(LOCK_INTERNAL, 48);

	TransformedImage TECHADMIN_GROUP_LOCK_SMALL = new ImageSpec("images/svg/users/group-admin.svg");
	TransformedImage TECHADMIN_GROUP_LOCK = new ImageSpec("images/svg/users/group-admin.svg", 48);

	/**
	 * Inherited SPANNER_INTERNAL is rescaled to 48 only here. SSL_CONF, ACCESS_CONFIGURE,
	 * ALERT_CONF_TAB and TOOLBOX_ITEM hold it as it is.
	 */
	TransformedImage ADMIN_SET_MEMORY = new ImageSpec(SPANNER_INTERNAL, 48);
	/**
	 * A third spec of the design-color_code-editor.svg path, here at 24. With ADMIN_V2_SIMULATION
	 * at 48 and ADMIN_V2_SIMULATION_NOSIZE unsized, the three change independently.
	 */
	TransformedImage ADMIN_SIM = new ImageSpec("images/svg/computing/design-color_code-editor.svg", 24);
	TransformedImage ADMIN_SIM_RUN = new ImageSpec("images/svg/av/play.svg");
	TransformedImage ADMIN_SIM_BLANK_SCREEN = new ImageSpec("images/svg/computing/file-upload.svg", 48);

	/**
	 * network.svg backs many separate specs: unsized here and in ADMIN_BLOCKED_IP, MON_DETAIL_LAN
	 * and a TOOL_IMAGES entry, 24 in TEST_NETWORK_OVERLAY, and 48 in ADMIN_V2_NETWORK_SECTION,
	 * UPSELL_EN_CLUSTERING and CONNECTION_TEST.
	 */
	TransformedImage ADMIN_RESTRICTION = new ImageSpec("images/svg/computing/network.svg");
	TransformedImage ADMIN_RESTRICTION_LARGE = new ImageSpec("images/svg/general/lock-open.svg", 48);
	TransformedImage ADMIN_BLOCK_IP_LARGE = new ImageSpec(LOCK_INTERNAL, 48);
	TransformedImage ADMIN_PASSWORD = LOCK_INTERNAL;

	TransformedImage ADMIN_FEATURE_ONLINEINFO = new ImageSpec("images/svg/general/book.svg");
	TransformedImage ADMIN_FEATURE_GETTRIAL = new ImageSpec("images/svg/general/clock-darker.svg");

	TransformedImage ADMIN_TECH = TECHNICIAN_INTERNAL;

	TransformedImage ADMIN_GROUP = new ImageSpec("images/svg/users/group.svg");

	/**
	 * group-rw.svg appears here unsized and at 48 in ADMIN_TECHNICIANS_RW_LARGE and
	 * UPSELL_RW_GROUP, each as its own spec.
	 */
	TransformedImage ADMIN_GROUP_RW = new ImageSpec("images/svg/users/group-rw.svg");

	/**
	 * ADD is Icons.ADD_INTERNAL itself. ADMIN_INSTALL_LICENSE, ADD_NEW_FILTER, CERT_ADD,
	 * INVITATION_CREATE_NEW, PROFILE_ACCOUNT_ADD and PROFILE_APP_ADD all point to it, and
	 * PROFILE_ADD_TECH overlays it unscaled. Each of these must be declared after this line.
	 */
	TransformedImage ADD = ClientSharedIcons.ADD_INTERNAL;
	TransformedImage ADMIN_INSTALL_LICENSE = ADD;

	/**
	 * REMOVE is inherited, so the textual-order rule for this interface's own constants does not
	 * apply to it. DELETE and everything built on DELETE resolve to this same object, and
	 * ALERT_REMOVE_TRIGGER_LARGE lays it unscaled on its flag.
	 */
	TransformedImage ADMIN_REMOVE_LICENSE = REMOVE;
	TransformedImage ADMIN_UPGRADE_LICENSE = new ImageSpec("images/svg/commerce/basket-add.svg");
	/**
	 * Same basket-add.svg as ADMIN_UPGRADE_LICENSE, but a separate spec, so the upgrade and update
	 * entries can be given different pictures independently.
	 */
	TransformedImage ADMIN_UPDATE_LICENSE = new ImageSpec("images/svg/commerce/basket-add.svg");
	/**
	 * world.svg has no shared base. ADMIN_MANAGE_LICENSE, ACCESS_AVAILABLE, MON_DETAIL_WAN,
	 * PORT_CONNECTED, PORTFORWARD_CONNECTED and a TOOL_IMAGES entry are unsized, WAITING_PRESENT
	 * is 24 and DISCONNECTED_IMAGE is 48. REMOTE_SCREEN and REMOTE_SCREEN_SMALL lay it as a mark,
	 * unsized and at 12.
	 */
	TransformedImage ADMIN_MANAGE_LICENSE = new ImageSpec("images/svg/general/world.svg");

	TransformedImage ADMIN_GET_TRIAL = new ImageSpec("images/svg/general/clock-simple.svg");
	TransformedImage ADMIN_GET_TRIAL_LARGE = new ImageSpec("images/svg/general/clock-darker.svg", 48);
	/**
	 * Inherited ERROR_INTERNAL is rescaled to 48 here and in CHECK_VERSION_ERROR and
	 * CERTIFICATE_BAD, to 32 in MDP_ERROR, and to 24 as the REMOTE_WORK_ERROR_LARGE badge.
	 * INVITATION_DELETE and PORT_NOT_CONNECTED hold it as it is.
	 */
	TransformedImage ADMIN_GET_TRIAL_ERROR = new ImageSpec(ERROR_INTERNAL, 48);
	/**
	 * right-blue.svg loads as separate specs: here and in GRID_CONNECT with no size, at 12 in
	 * TOOLBOX_IMPORT_OVERLAY, and at 16 in FILE_TRANSFER_TRANS_RIGHT.
	 */
	TransformedImage ADMIN_GET_TRIAL_GO = new ImageSpec("images/svg/arrows/right-blue.svg");

	TransformedImage ADMIN_TECH_CONFIGURE = new ImageSpec("images/svg/general/gear.svg");

	/**
	 * Names the inherited ADD_INTERNAL directly rather than ADD. ADD holds that same object, so
	 * both spellings give one instance.
	 */
	TransformedImage ADD_NEW_FILTER = ClientSharedIcons.ADD_INTERNAL;

	/**
	 * Inherited SH_LOGO_INTERNAL is rescaled to 48 here and again, as a second object, in
	 * ADMIN_APP_PROFILE_GROUP_LARGE. It is rescaled to 96 in SH_BLUE_96 and held as it is by
	 * ADMIN_APP_PROFILE_GROUP_SMALL.
	 */
	TransformedImage SH_LOGO_DIALOG = new ImageSpec(SH_LOGO_INTERNAL, 48);

	TransformedImage PRINT_DIALOG = new ImageSpec("images/svg/computing/print.svg", 48);

	TransformedImage ADMIN_APP_PROFILE_GROUP_SMALL = SH_LOGO_INTERNAL;
	TransformedImage ADMIN_APP_PROFILE_GROUP_LARGE = new ImageSpec(SH_LOGO_INTERNAL, 48);
	/**
	 * ADMIN_V2_EMAIL loads the same email.svg at the same 48 as a separate spec. INVITATION_SEND
	 * and a TOOL_IMAGES entry hold unsized ones.
	 */
	TransformedImage ADMIN_EMAIL_SEND = new ImageSpec("images/svg/computing/email.svg", 48);

	/**
	 * The ADMIN_SUB_TAB_ icons carry no size. ADMIN_SUB_TAB_PERMISSIONS holds LOCK_INTERNAL
	 * itself, and the other six each load a path. ADMIN_SUB_TAB_FILTER's funnel-abstract-blue.svg
	 * is a different file from the plain funnel.svg of the member filter.
	 */
	TransformedImage ADMIN_SUB_TAB_TECH_GROUPS = new ImageSpec("images/svg/users/group.svg");
	TransformedImage ADMIN_SUB_TAB_CONFIGURE = new ImageSpec("images/svg/general/preferences.svg");
	TransformedImage ADMIN_SUB_TAB_PERMISSIONS = LOCK_INTERNAL;
	TransformedImage ADMIN_SUB_TAB_AUTHENTICATION = new ImageSpec("images/svg/security/key.svg");
	TransformedImage ADMIN_SUB_TAB_ADMINISTRATION = new ImageSpec("images/svg/computing/algorithm.svg");
	TransformedImage ADMIN_SUB_TAB_FILTER = new ImageSpec("images/svg/general/funnel-abstract-blue.svg");
	TransformedImage ADMIN_SUB_TAB_SESSIONS = new ImageSpec("images/svg/general/help.svg");

	TransformedImage ADMIN_TECHNICIANS_LARGE = new ImageSpec("images/svg/users/group.svg", 48);
	TransformedImage ADMIN_TECHNICIANS_RW_LARGE = new ImageSpec("images/svg/users/group-rw.svg", 48);

	/**
	 * The five permission glyphs load from glyph/permissions with no size. PERMISSION_CONTROL2
	 * loads control.svg, a different file from the request_control.svg behind PERMISSION_CONTROL,
	 * so the two constants do not draw alike.
	 */
	TransformedImage PERMISSION_CONTROL = new ImageSpec("images/svg/glyph/permissions/request_control.svg");
	TransformedImage PERMISSION_SCREEN = new ImageSpec("images/svg/glyph/permissions/request_screen.svg");
	TransformedImage PERMISSION_CONNECT = new ImageSpec("images/svg/glyph/permissions/request_connect.svg");
	TransformedImage PERMISSION_VIEW = new ImageSpec("images/svg/glyph/permissions/view.svg");
	TransformedImage PERMISSION_CONTROL2 = new ImageSpec("images/svg/glyph/permissions/control.svg");

	/**
	 * funnel.svg is loaded unsized here and in SERVER_EVENT_FILTER_TAB, at 24 in ALERTS_FILTER,
	 * and at 28 in HISTORY_FILTER, each as its own spec.
	 */
	TransformedImage ADMIN_TECH_MEMBER_FILTER = new ImageSpec("images/svg/general/funnel.svg");

	/**
	 * Inherited GOOD_INTERNAL is rescaled to 48 here and in CERTIFICATE_OK and SUCCESS_DIALOG, and
	 * to 32 in MDP_OK. SERVER_SAVE holds it as it is.
	 */
	TransformedImage UP_TO_DATE = new ImageSpec(GOOD_INTERNAL, 48);
	/**
	 * DOWNLOAD and DOWNLOAD_LIGHT are two files at one size rather than a two-path spec, so code
	 * that wants one or the other must name the constant it needs. TOOLBOX_RESOURCE_DOWNLOAD and
	 * FILE_TRANSFER_DLQUEUE load download.svg again with no size.
	 */
	TransformedImage DOWNLOAD = new ImageSpec("images/svg/computing/download.svg", 48);
	TransformedImage DOWNLOAD_LIGHT = new ImageSpec("images/svg/computing/download-light.svg", 48);

	TransformedImage CHECK_VERSION_ERROR = new ImageSpec(ERROR_INTERNAL, 48);

	/**
	 * Inherited MAGNIFYING_GLASS_INTERNAL is held as it is by CERT_SEARCH, REPORT_SAVE,
	 * PORTFORWARD_PICK_EXE and a TOOL_IMAGES entry. It is rescaled to 28 for HISTORY_SEARCH and 48
	 * for SCREENS_MAGNIFY.
	 */
	TransformedImage CERT_SEARCH = MAGNIFYING_GLASS_INTERNAL;
	TransformedImage CERT_ADD = ADD;
	TransformedImage CERT_RENEW = REFRESH_INTERNAL;

	TransformedImage SSL_CONF = SPANNER_INTERNAL;

	/**
	 * REFRESH_INTERNAL is the base of these refresh icons: 48 here and in TEST_SWITCHING, 33 in
	 * TECHUI_RECONNECT_DIALOG, 24 in TEST_UPGRADE_OVERLAY, 20 through northButtonScale, and 16 in
	 * FILE_TRANSFER_REFRESH. It is unscaled in CERT_RENEW, APP_TUNNEL_RECONNECT,
	 * TECHUI_RECONNECT_RECONNECT and DIAG_REFRESH.
	 */
	TransformedImage REFRESH_DIALOG = new ImageSpec(REFRESH_INTERNAL, 48);

	/**
	 * Both certificate results rescale an inherited base to the same 48, so switching between
	 * CERTIFICATE_OK and CERTIFICATE_BAD swaps the picture without changing its size.
	 */
	TransformedImage CERTIFICATE_OK = new ImageSpec(GOOD_INTERNAL, 48);
	TransformedImage CERTIFICATE_BAD = new ImageSpec(ERROR_INTERNAL, 48);

	/**
	 * Same reboot.svg at the same 48 as REBOOT_DIALOG further down, built as a separate spec.
	 * TOOLS_REBOOT, SERVICE_RESTART and a TOOL_IMAGES entry use it unsized.
	 */
	TransformedImage DARK_MODE_RESTART = new ImageSpec("images/svg/arrows/reboot.svg", 48);

	TransformedImage ADMIN_TECH_ENABLED = LOCK_INTERNAL;
	/**
	 * key.svg has no shared base. It is unsized here and in ADMIN_SUB_TAB_AUTHENTICATION,
	 * REGISTRY_KEY and a TOOL_IMAGES entry, 24 in DIAG_TAB_REGISTRY, and 48 in
	 * ADMIN_V2_LOGIN_SECURITY, UPSELL_EN_RADIUS and REGISTRY_NEY_KEY_LARGE, each its own spec.
	 */
	TransformedImage ADMIN_TECH_LOCALAUTHENTICATION = new ImageSpec("images/svg/security/key.svg");
	TransformedImage ADMIN_TECH_APP_PROFILE = new ImageSpec("images/svg/general/cube.svg");
	TransformedImage ADMIN_TECH_NOVARTIS_ADMIN = new ImageSpec("images/svg/users/group-admin.svg");

	TransformedImage DESCRIPTION_POPUP = new ImageSpec("images/svg/general/cube.svg");
	TransformedImage URL_REPORT = new ImageSpec("images/svg/general/magnifying-glass-files.svg");

	/**
	 * account.svg appears in three specs: 24 here and in TECH_TAB, and 32 in TECH_PROFILE. The two
	 * at 24 are separate objects built by identical calls.
	 */
	TransformedImage SUPPORT_TECH_PROFILE = new ImageSpec("images/svg/users/account.svg", 24);
	TransformedImage SUPPORT_SHOW_DETAILS = new ImageSpec("images/svg/computing/east-panel.svg");

	TransformedImage WAITING_INVITE = new ImageSpec("images/svg/general/invite.svg", 20);
	TransformedImage WAITING_INVITE_STANDARD = new ImageSpec("images/svg/general/magic.svg", 20);
	/**
	 * Inherited LOGIN_LOGIN_INTERNAL is rescaled to 20 here, 24 for MOVE_MACHINES_OVR and 16 for
	 * FILE_TRANSFER_MIRROR_RIGHT. The two invite icons above load their own paths at the same 20.
	 */
	TransformedImage WAITING_INVITE_CREATE = new ImageSpec(LOGIN_LOGIN_INTERNAL, 20);

	TransformedImage INVITATION_CREATE = new ImageSpec("images/svg/general/invite.svg");
	TransformedImage INVITATION_CREATE_NEW = ADD;
	TransformedImage INVITATION_DELETE = ERROR_INTERNAL;
	TransformedImage INVITATION_EDIT = new ImageSpec("images/svg/general/pencil.svg");
	TransformedImage INVITATION_SEND = new ImageSpec("images/svg/computing/email.svg");

	/**
	 * queue.svg, the WAITING_TAB file, is reused here at 48 as its own spec. SESSIONS_NOINFO does
	 * the same with help.svg.
	 */
	TransformedImage CUSTOMERS_NOINFO = new ImageSpec("images/svg/users/queue.svg", 48);
	TransformedImage SESSIONS_NOINFO = new ImageSpec("images/svg/general/help.svg", 48);

	TransformedImage TECH_PROFILE = new ImageSpec("images/svg/users/account.svg", 32);
	TransformedImage TECH_TAB = new ImageSpec("images/svg/users/account.svg", 24);
	/**
	 * NOTIFICATIONS, VISUAL_PROPERTIES, TOOLS_PROPERTIES and TAGS_PROPERTIES share the 32 of
	 * TECH_PROFILE above. bell.svg also loads at 20 for NOTIFICATION_BELL and unsized in a
	 * TOOL_IMAGES entry, each as its own spec.
	 */
	TransformedImage NOTIFICATIONS = new ImageSpec("images/svg/general/bell.svg", 32);
	TransformedImage VISUAL_PROPERTIES = new ImageSpec("images/svg/computing/window.svg", 32);
	TransformedImage TOOLS_PROPERTIES = new ImageSpec("images/svg/computing/sliders.svg", 32);
	TransformedImage TAGS_PROPERTIES = new ImageSpec("images/svg/general/tags-stack.svg", 32);

	TransformedImage GLYPH_AUDIO_JACK = new ImageSpec("images/svg/glyph/settings/audio-jack.svg");
	TransformedImage GLYPH_RESTART = new ImageSpec("images/svg/glyph/settings/restart.svg");

	/**
	 * The five HISTORY_ icons in this group all use 28, a size used nowhere else in this
	 * interface. HISTORY_SEARCH and HISTORY_REPORT reach it by rescaling MAGNIFYING_GLASS_INTERNAL
	 * and SHARE_INTERNAL. calendar.svg also loads unsized for DATE_PICKER_POPUP.
	 */
	TransformedImage HISTORY_CALENDAR = new ImageSpec("images/svg/general/calendar.svg", 28);
	TransformedImage HISTORY_SEARCH = new ImageSpec(MAGNIFYING_GLASS_INTERNAL, 28);
	TransformedImage HISTORY_METRICS = new ImageSpec("images/svg/charts/bar.svg", 28);
	TransformedImage HISTORY_REPORT = new ImageSpec(SHARE_INTERNAL, 28);
	TransformedImage HISTORY_FILTER = new ImageSpec("images/svg/general/funnel.svg", 28);

	TransformedImage RECORDING_LOCAL = new ImageSpec(Icons.SCREEN_INTERNAL, 48);
	TransformedImage RECORDING_SERVER = new ImageSpec("images/svg/computing/server.svg", 48);
	TransformedImage RECORDING_UPLOAD = new ImageSpec("images/svg/computing/cloud-upload.svg");

	TransformedImage RECORDINGS_SHARE = SHARE_INTERNAL;
	TransformedImage RECORDINGS_QUEUE = new ImageSpec("images/svg/av/queue-add.svg");

	TransformedImage HISTORY_EXPORT = SHARE_INTERNAL;
	TransformedImage HISTORY_DELETE = REMOVE_INTERNAL;
	/**
	 * The clock is scaled to 48 first and REMOVE_INTERNAL is stacked on it as it is, so only the
	 * base is given a size here. TOOLBOX_REMOVE_CONFIRM and TECHUI_RECONNECT_PERSON follow the
	 * same pattern: a base at 48 with an unscaled mark.
	 */
	TransformedImage HISTORY_DELETE_LARGE = new OverlaySpec(new ImageSpec("images/svg/general/clock-simple.svg", 48),
			REMOVE_INTERNAL);

	TransformedImage HISTORY_INFO = new ImageSpec("images/svg/dialogs/information-square.svg");
	TransformedImage HISTORY_CHAT = new ImageSpec("images/svg/chat/chat.svg");
	/**
	 * Here the base is TECHNICIAN_INTERNAL unscaled and the pencil mark is the part given a size,
	 * 12. This is the opposite of HISTORY_DELETE_LARGE above, where the base is sized and the mark
	 * is not.
	 */
	TransformedImage HISTORY_COMMENTS = new OverlaySpec(TECHNICIAN_INTERNAL,
			new ImageSpec("images/svg/general/pencil.svg", 12));
	TransformedImage HISTORY_LOG = new ImageSpec("images/svg/computing/log.svg");
	TransformedImage HISTORY_ADVANCED = new ImageSpec("images/svg/general/gear.svg");

	/**
	 * Each language flag is its own spec of a file under images/svg/flags at 32. LANGUAGE_EN and
	 * LANGUAGE_GB load different files, en.svg and gb.svg, so they are not aliases of one another.
	 */
	TransformedImage LANGUAGE_EN = new ImageSpec("images/svg/flags/en.svg", 32);
	TransformedImage LANGUAGE_DE = new ImageSpec("images/svg/flags/de.svg", 32);
	TransformedImage LANGUAGE_DA = new ImageSpec("images/svg/flags/da.svg", 32);
	TransformedImage LANGUAGE_ES = new ImageSpec("images/svg/flags/es.svg", 32);
	TransformedImage LANGUAGE_FR = new ImageSpec("images/svg/flags/fr.svg", 32);
	TransformedImage LANGUAGE_IT = new ImageSpec("images/svg/flags/it.svg", 32);
	TransformedImage LANGUAGE_NL = new ImageSpec("images/svg/flags/nl.svg", 32);
	TransformedImage LANGUAGE_PT = new ImageSpec("images/svg/flags/pt.svg", 32);
	TransformedImage LANGUAGE_SV = new ImageSpec("images/svg/flags/sv.svg", 32);
	TransformedImage LANGUAGE_GB = new ImageSpec("images/svg/flags/gb.svg", 32);

	TransformedImage DATE_PICKER_POPUP = new ImageSpec("images/svg/general/calendar.svg");

	TransformedImage REMOTE_WORK = new ImageSpec("images/svg/computing/laptop.svg");
	/**
	 * laptop.svg has no shared base. The 48 versions in REMOTE_WORK_LARGE,
	 * REMOTE_WORK_ERROR_LARGE, ADMIN_V2_REMOTEWORK and ACCESS_REMOTE_WORK_DIALOG are four separate
	 * specs, and PORTFORWARD_INTERNAL is yet another unsized one.
	 */
	TransformedImage REMOTE_WORK_LARGE = new ImageSpec("images/svg/computing/laptop.svg", 48);
	/**
	 * The error badge is scaled to 24, half the 48 of the laptop it sits on.
	 */
	TransformedImage REMOTE_WORK_ERROR_LARGE = new OverlaySpec(new ImageSpec("images/svg/computing/laptop.svg", 48),
			new ImageSpec(ERROR_INTERNAL, 24));

	TransformedImage ACCESS_REPORT = new ImageSpec("images/svg/users/group.svg");
	/**
	 * condenser.svg is loaded unsized here and at 8 as CONDENSER_OVERLAY, each as its own spec.
	 */
	TransformedImage CONDENSER_NODE = new ImageSpec("images/svg/machine-state/condenser.svg");

	TransformedImage NO_ACCESS = new ImageSpec("images/svg/general/accessdenied.svg");
	/**
	 * Unlike the other person overlays, whose base is 48, the base here is scaled to 44, and
	 * OverlaySpec is given a third argument, 48. That three-argument form appears elsewhere only
	 * in TOOLS_VIEW and TOOLS_CONTROL, with 10.
	 */
	TransformedImage NO_ACCESS_LARGE = new OverlaySpec(new ImageSpec(TECHNICIAN_INTERNAL, 44), REMOVE_INTERNAL, 48);

	TransformedImage DOCK_RIGHT = new ImageSpec("images/svg/general/dock-right.svg", 12);

	/**
	 * Magnifying glass icon used for text search
	 * <li>Dark Mode Aware</li>
	 */
	TransformedImage SEARCH_TEXT = new ImageSpec("images/svg/glyph/text-search.svg",
			"images/svg/glyph/text-search-dm.svg");

	/**
	 * Magnifying glass icon used for <b>S</b>MART <b>F</b>ILTERING
	 * <li>Dark Mode Aware</li>
	 */
	TransformedImage SEARCH_SF = new ImageSpec("images/svg/glyph/zoom-search.svg",
			"images/svg/glyph/zoom-search-dm.svg");

	/**
	 * Magnifying glass icon used for tab searches
	 */
	TransformedImage MAGNIFYING_GLASS_INTERNAL_BW = new ImageSpec("images/svg/general/magnifying-glass-bw.svg");
	/**
	 * ACCESS_SEARCH is the _BW glass itself, so it follows MAGNIFYING_GLASS_INTERNAL_BW, not the
	 * inherited MAGNIFYING_GLASS_INTERNAL behind CERT_SEARCH. The two glass specs are independent.
	 */
	TransformedImage ACCESS_SEARCH = MAGNIFYING_GLASS_INTERNAL_BW;
	/**
	 * Same magnifying-glass-files.svg as URL_REPORT and a TOOL_IMAGES entry, each a separate
	 * unsized spec.
	 */
	TransformedImage LDAP_SEARCH = new ImageSpec("images/svg/general/magnifying-glass-files.svg");

	TransformedImage ACCESS_FAVOURITE = new ImageSpec("images/svg/general/star.svg");
	TransformedImage ACCESS_STOP = new ImageSpec("images/svg/computing/power-off.svg");
	/**
	 * star.svg backs separate specs: with no size here and in ACCESS_FAVOURITE,
	 * ACCESS_METADATA_FAVOURITE, TOOLS_SHORTCUT and a TOOL_IMAGES entry, and at 48 in SHORTCUT.
	 */
	TransformedImage TREE_FAVOURITE = new ImageSpec("images/svg/general/star.svg");
	TransformedImage TREE_DIRECT_URL_SG = new ImageSpec("images/svg/general/link.svg");
	TransformedImage LDAP = new ImageSpec("images/svg/computing/database-key.svg", 24);

	/**
	 * Same file and size as LDAP, but a separate instance, so RADIUS and its grab icon can change
	 * without touching LDAP.
	 */
	TransformedImage RADIUS = new ImageSpec("images/svg/computing/database-key.svg", 24);

	TransformedImage OIDC = new ImageSpec("images/svg/computing/cloud-key.svg", 24);
	TransformedImage AZURE = new ImageSpec("images/svg/computing/cloud-ms.svg", 24);
	TransformedImage AD = new ImageSpec("images/svg/os/windows.svg", 24);
	/**
	 * The six icons wrapped by the _GRAB constants below are all 24. PASSWORD reaches that size by
	 * rescaling LOCK_INTERNAL rather than loading a path, so every _GRAB icon starts from the same
	 * size.
	 */
	TransformedImage PASSWORD = new ImageSpec(LOCK_INTERNAL, 24);
	/**
	 * Each _GRAB icon is an LRSpec of the reorder handle at 16, the provider icon declared just
	 * above at 24, and 8. Because the provider constant is reused, resizing LDAP also resizes
	 * LDAP_GRAB. The provider constant has to be declared first, because interface constants
	 * initialise in textual order.
	 */
	TransformedImage LDAP_GRAB = new LRSpec(new ImageSpec("images/svg/general/reorder-narrow.svg", 16), LDAP, 8);

	TransformedImage RADIUS_GRAB = new LRSpec(new ImageSpec("images/svg/general/reorder-narrow.svg", 16), RADIUS, 8);

	/**
	 * Each _GRAB line builds its own handle spec. Changing the handle file or its size means
	 * editing all six lines.
	 */
	TransformedImage OIDC_GRAB = new LRSpec(new ImageSpec("images/svg/general/reorder-narrow.svg", 16), OIDC, 8);
	TransformedImage AZURE_GRAB = new LRSpec(new ImageSpec("images/svg/general/reorder-narrow.svg", 16), AZURE, 8);
	TransformedImage AD_GRAB = new LRSpec(new ImageSpec("images/svg/general/reorder-narrow.svg", 16), AD, 8);
	TransformedImage PASSWORD_GRAB = new LRSpec(new ImageSpec("images/svg/general/reorder-narrow.svg", 16), PASSWORD, 8);

	/**
	 * For clearing the filter panel from text
	 */
	TransformedImage TREE_FILTER_CLEAR = new ImageSpec("images/svg/glyph/remove.svg", "images/svg/glyph/remove-dm.svg");

	/**
	 * Inherited QUESTION_INTERNAL is held as it is here and by TOOLBOX_HELP, and laid unscaled as
	 * the mark on TOOLS_VIEW and TOOLS_CONTROL. ACCESS_PROBLEM_WARNING likewise holds
	 * WARNING_INTERNAL as it is.
	 */
	TransformedImage ACCESS_PROBLEM_MORE_INFO = QUESTION_INTERNAL;
	TransformedImage ACCESS_PROBLEM_WARNING = WARNING_INTERNAL;
	TransformedImage ACCESS_PROBLEM_GO = new ImageSpec("images/svg/arrows/right.svg");

	TransformedImage MON_DETAIL_PROC = new ImageSpec("images/svg/computing/window-2.svg");
	TransformedImage MON_DETAIL_DISK = new ImageSpec("images/svg/computing/disk.svg");
	TransformedImage MON_DETAIL_WIFI_SPEED = new ImageSpec("images/svg/charts/speedometer.svg");
	TransformedImage MON_DETAIL_WIFI_SIGNAL = new ImageSpec("images/svg/computing/wifi.svg");

	/**
	 * Here the second path is a same-named file in a dm subfolder, where the flag specs add a -dm
	 * suffix instead. Each path is spelled out in full, so a new state icon names its second file
	 * explicitly.
	 */
	TransformedImage STATUS_MACHINE_SESSION_BOTH = new ImageSpec("images/svg/machine-state/insession-both.svg",
			"images/svg/machine-state/dm/insession-both.svg");
	/**
	 * upgrade.svg backs four separate unsized specs: ACCESS_UPGRADE, GRID_UPGRADE,
	 * ACCESS_MULTI_UPDATE and STATUS_MACHINE_UPGRADE.
	 */
	TransformedImage ACCESS_UPGRADE = new ImageSpec("images/svg/machine-state/upgrade.svg");
	TransformedImage ACCESS_WINDOW_TOP = new ImageSpec("images/svg/technology/window-top.svg", 12);
	TransformedImage ACCESS_WINDOW_BOTTOM = new ImageSpec("images/svg/technology/window-bottom.svg", 12);
	TransformedImage ACCESS_MACHINE_INFO_MODE = new ImageSpec("images/svg/dialogs/information-square.svg");
	TransformedImage ACCESS_MACHINE_FILE_MODE = new ImageSpec("images/svg/files-folders/folder.svg");
	TransformedImage ACCESS_MACHINE_HISTORY_MODE = new ImageSpec("images/svg/general/clock-simple.svg");
	TransformedImage ACCESS_MACHINE_SOFTWARE = new ImageSpec("images/svg/general/cube.svg");
	TransformedImage ACCESS_MACHINE_APP_TUNNEL_MODE = new ImageSpec("images/svg/computing/app-connection.svg");
	TransformedImage ACCESS_MACHINE_NOTES_MODE = new ImageSpec("images/svg/general/pencil.svg");
	/**
	 * Same pencil file as ACCESS_MACHINE_NOTES_MODE, with a size-8 green bulb laid on top, so the
	 * two modes differ only by the bulb.
	 */
	TransformedImage ACCESS_MACHINE_NOTES_EXISTS_MODE = new OverlaySpec(
			new ImageSpec("images/svg/general/pencil.svg"), new ImageSpec("images/svg/bulbs/bulb-green.svg", 8));

	TransformedImage ACCESS_DETAILS_TECHNICIAN = TECHNICIAN_INTERNAL;
	TransformedImage ACCESS_DETAILS_MOBILE = new ImageSpec("images/svg/computing/tablet.svg");
	TransformedImage ACCESS_DETAILS_APP_TUNNEL = new ImageSpec("images/svg/computing/app-connection.svg");
	TransformedImage ACCESS_DETAILS_TERMINAL = new ImageSpec("images/svg/computing/terminal.svg");
	TransformedImage ACCESS_DETAILS_REMOTE_WORK = new ImageSpec("images/svg/computing/laptop.svg");
	/**
	 * LOGIN_LOGIN is an inherited constant distinct in name from LOGIN_LOGIN_INTERNAL, which
	 * MOVE_MACHINES_OVR, WAITING_INVITE_CREATE and FILE_TRANSFER_MIRROR_RIGHT rescale. This
	 * constant holds LOGIN_LOGIN as it is.
	 */
	TransformedImage ACCESS_DETAILS_APP_TUNNEL_ARROW = LOGIN_LOGIN;

	TransformedImage CMD = new ImageSpec("images/svg/computing/cmd.svg");
	TransformedImage POWERSHELL = new ImageSpec("images/svg/computing/powershell.svg");
	TransformedImage APP_TUNNEL_RECONNECT = REFRESH_INTERNAL;
	TransformedImage APP_TUNNEL_APP_LAUNCH = new ImageSpec("images/svg/technology/window-add.svg");

	/**
	 * Rescales LOGIN_LOGIN_INTERNAL to 24, half the 48 to which both move icons below scale their
	 * screen or flag base.
	 */
	TransformedImage MOVE_MACHINES_OVR = new ImageSpec(LOGIN_LOGIN_INTERNAL, 24);
	/**
	 * MOVE_MACHINES_OVR, declared just above, is the shared overlay for both MOVE_MACHINES and
	 * MOVE_ALERTS. Resizing it changes both icons.
	 */
	TransformedImage MOVE_MACHINES = new OverlaySpec(new ImageSpec(Icons.SCREEN_INTERNAL, 48), MOVE_MACHINES_OVR);
	TransformedImage MOVE_ALERTS = new OverlaySpec(new ImageSpec(YELLOW_FLAG_INTERNAL, 48), MOVE_MACHINES_OVR);
	/**
	 * ACCESS_COMPUTER_SCREEN_SMALLER below takes the same Icons.SCREEN_INTERNAL base at 96, twice
	 * this 48.
	 */
	TransformedImage ACCESS_COMPUTER_SCREEN = new ImageSpec(Icons.SCREEN_INTERNAL, 48);

	/**
	 * Used to represent where the machine will connect on the screen that popups
	 * up.
	 */
	TransformedImage ACCESS_COMPUTER_SCREEN_SMALLER = new ImageSpec(Icons.SCREEN_INTERNAL, 96);

	TransformedImage ACCESS_GRID = new ImageSpec("images/svg/general/grid.svg");
	TransformedImage ACCESS_RW = new ImageSpec("images/svg/general/table-rw.svg", "images/svg/general/table-rw-dm.svg");
	TransformedImage ACCESS_DETAILS = new ImageSpec("images/svg/dialogs/information-square-green.svg");
	TransformedImage ACCESS_TABLE = new ImageSpec("images/svg/general/table.svg");
	TransformedImage ACCESS_ACTION = new ImageSpec("images/svg/general/gear.svg");
	TransformedImage ACCESS_AVAILABLE = new ImageSpec("images/svg/general/world.svg");
	/**
	 * help.svg has no shared base. It is unsized here and in ADMIN_SUB_TAB_SESSIONS, ACCESS_RESCUE
	 * and REMOTE_SUPPORT_SMALL, 24 in ACCESS_TITLE_CUSTOMER, and 48 in ADMIN_V2_SESSION_FEATURES,
	 * SESSIONS_NOINFO and UPSELL_SESSION.
	 */
	TransformedImage ACCESS_CONNECTED = new ImageSpec("images/svg/general/help.svg");
	/**
	 * ACCESS_OFFLINE and ACCESS_ONLINE both hold Icons.SCREEN_INTERNAL, so they draw identically.
	 */
	TransformedImage ACCESS_OFFLINE = ClientSharedIcons.SCREEN_INTERNAL;
	TransformedImage ACCESS_ONLINE = ClientSharedIcons.SCREEN_INTERNAL;

	TransformedImage GROUP_TITLE_PERMISSIONS = new ImageSpec("images/svg/general/preferences.svg");
	TransformedImage MACOS_PERMISSIONS = new ImageSpec("images/svg/general/gear.svg");

	TransformedImage ACCESS_REMOVE_FILTER = ClientSharedIcons.CANCEL;
	/**
	 * The _WHITE constants in this block are separate files, not the two-path form, so nothing
	 * switches between ACCESS_REMOVE_FILTER and this one automatically; the caller names the one
	 * it needs. The plain form is the inherited CANCEL, held as it is.
	 */
	TransformedImage ACCESS_REMOVE_FILTER_WHITE = new ImageSpec("images/svg/general/cancel-white.svg");

	TransformedImage ACCESS_ICON_PICK = new ImageSpec("images/svg/general/menu-dots.svg");
	TransformedImage ACCESS_ICON_PICK_WHITE = new ImageSpec("images/svg/general/menu-dots-white.svg");

	TransformedImage ACCESS_ICON_PIN = new ImageSpec("images/svg/general/pin.svg");
	TransformedImage ACCESS_ICON_PIN_WHITE = new ImageSpec("images/svg/general/pin-white.svg");

	/**
	 * The base is ClientSharedIcons.SCREEN_INTERNAL as it is, with Icons.ADD_INTERNAL scaled to 10
	 * as the mark. CLIENT_MODE_REQUEST uses the same mark size, 10, for its question mark.
	 */
	TransformedImage ACCESS_LAUNCH_PROFILE = new OverlaySpec(ClientSharedIcons.SCREEN_INTERNAL,
			new ImageSpec(Icons.ADD_INTERNAL, 10));

	TransformedImage GRID_CONNECT = new ImageSpec("images/svg/arrows/right-blue.svg");
	/**
	 * GRID_CONNECT_ADVANCED and GLYPH_DOWN_ARROW_SMALL load the same glyph/down-arrow.svg as
	 * separate specs, at 12 here and 10 there.
	 */
	TransformedImage GRID_CONNECT_ADVANCED = new ImageSpec("images/svg/glyph/down-arrow.svg", 12);
	TransformedImage GRID_UPGRADE = new ImageSpec("images/svg/machine-state/upgrade.svg");
	TransformedImage GRID_RESTART = new ImageSpec("images/svg/arrows/repeat.svg");

	TransformedImage GLYPH_POP_WINDOW_OUT = new ImageSpec("images/svg/glyph/window-add.svg");
	TransformedImage GLYPH_POP_WINDOW_IN = new ImageSpec("images/svg/glyph/window-delete.svg");
	TransformedImage GLYPH_POP_WINDOW_OUT_WHITE = new ImageSpec("images/svg/glyph/window-add-white.svg");
	TransformedImage GLYPH_POP_WINDOW_IN_WHITE = new ImageSpec("images/svg/glyph/window-delete-white.svg");

	TransformedImage GLYPH_DOWN_ARROW_SMALL = new ImageSpec("images/svg/glyph/down-arrow.svg", 10);
	TransformedImage GLYPH_UP_ARROW_SMALL = new ImageSpec("images/svg/glyph/up-arrow.svg", 10);

	TransformedImage GLYPH_UNDO = new ImageSpec("images/svg/glyph/undo.svg", 12);
	TransformedImage GLYPH_LINK = new ImageSpec("images/svg/glyph/link.svg", 12);
	TransformedImage GLYPH_WORLD = new ImageSpec("images/svg/glyph/world.svg", 12);
	TransformedImage GLYPH_TAG = new ImageSpec("images/svg/glyph/tag.svg", 12);
	TransformedImage GLYPH_USER = new ImageSpec("images/svg/glyph/user.svg", 12);
	/**
	 * GLYPH_TICK is the only glyph in this group with both a second path and a size, passed as
	 * (path, path, size). ZOOM_IN and ZOOM_OUT are the other uses of that three-argument form,
	 * also at 12.
	 */
	TransformedImage GLYPH_TICK = new ImageSpec("images/svg/glyph/tick.svg", "images/svg/glyph/tick-dm.svg", 12);
	TransformedImage GLYPH_CLIPBOARD = new ImageSpec("images/svg/glyph/clipboard.svg", 12);

	TransformedImage TAG_REMOVE = new ImageSpec("images/svg/glyph/cross.svg", 12);

	TransformedImage SUCCESS = new ImageSpec("images/svg/general/success.svg");
	TransformedImage FAILURE = new ImageSpec("images/svg/general/failure.svg");

	/**
	 * Inherited REMOVE_INTERNAL is held as it is by this constant, HISTORY_DELETE,
	 * ACCESS_MULTI_STOP, ALERT_REMOVE_TRIGGER, FILE_TRANSFER_FS_REMOVE, SERVICE_REMOVE and a
	 * TOOL_IMAGES entry, and laid unscaled on several 48 bases. It is rescaled to 12 for marks, 20
	 * for CLIENT_DISCONNECT_VNC, 24 for TEST_QUIT_OVERLAY and PRESENT_STOP, and 48 for
	 * TOOLBOX_RESOURCE_CONFIRM.
	 */
	TransformedImage ACCESS_REMOVE_OFFLINE = REMOVE_INTERNAL;

	TransformedImage ADMIN_BLOCKED_IP = new ImageSpec("images/svg/computing/network.svg");
	TransformedImage ADMIN_BLOCKED = ClientSharedIcons.SCREEN_INTERNAL;
	TransformedImage ADMIN_EDIT_API = new ImageSpec("images/svg/general/pencil.svg");
	TransformedImage ADMIN_COPY_API = SHARE_INTERNAL;

	TransformedImage ACCESS_RESCUE = new ImageSpec("images/svg/general/help.svg");
	TransformedImage ACCESS_BLOCK = new ImageSpec("images/svg/general/accessdenied.svg");
	TransformedImage ACCESS_MULTI_STOP = REMOVE_INTERNAL;
	TransformedImage ACCESS_MULTI_AUTO_UPDATE = new ImageSpec("images/svg/machine-state/restart.svg");
	TransformedImage ACCESS_MULTI_UPDATE = new ImageSpec("images/svg/machine-state/upgrade.svg");
	TransformedImage ACCESS_MULTI_FORGET = new ImageSpec("images/svg/general/eraser.svg");
	TransformedImage ACCESS_MULTI_MONITOR = new ImageSpec("images/svg/charts/meter.svg");
	TransformedImage ACCESS_CONFIGURE = SPANNER_INTERNAL;
	TransformedImage ACCESS_MIGRATE = new ImageSpec("images/svg/general/truck.svg");
	/**
	 * ACCESS_MIGRATE, ACCESS_RESTART and ACCESS_REBOOT each have a _DIALOG twin that loads the
	 * same path again at 48, so each pair shares a file but not a spec. ACCESS_REMOTE_WORK_DIALOG
	 * below does the same with laptop.svg.
	 */
	TransformedImage ACCESS_MIGRATE_DIALOG = new ImageSpec("images/svg/general/truck.svg", 48);
	TransformedImage ACCESS_RESTART = new ImageSpec("images/svg/general/circle-remove.svg");
	TransformedImage ACCESS_RESTART_DIALOG = new ImageSpec("images/svg/general/circle-remove.svg", 48);
	TransformedImage ACCESS_REBOOT = new ImageSpec("images/svg/computing/power-off-red.svg");
	TransformedImage ACCESS_REBOOT_DIALOG = new ImageSpec("images/svg/computing/power-off-red.svg", 48);
	TransformedImage ACCESS_REMOTE_WORK_DIALOG = new ImageSpec("images/svg/computing/laptop.svg", 48);

	TransformedImage ACCESS_MULTI_REMOTE_WORK = new ImageSpec("images/svg/computing/laptop.svg");

	/**
	 * Inherited CHAT_INTERNAL is held as it is here and by RA_NOTIFY and TOOLS_MESSAGE. The icons
	 * built from chat.svg, such as HISTORY_CHAT, TOOLS_SAVE_CHAT and CHAT_EAST_PANEL, are separate
	 * specs.
	 */
	TransformedImage ACCESS_MULTI_REMOTE_WORK_PROMPT = CHAT_INTERNAL;
	TransformedImage ACCESS_REMOTE_WORK_LINK = new ImageSpec("images/svg/general/link.svg", 32);

	TransformedImage ACCESS_PRINT = new ImageSpec("images/svg/computing/print.svg");

	TransformedImage ACCESS_SERVICE_PADLOCK = LOCK_INTERNAL;
	/**
	 * OK is inherited and held as it is here and by PROFILE_TECH_GROUPS_DONE, SAVED, TOOL_DONE_OK
	 * and FILE_TRANSFER_JOB_DONE. MACHINE_SELECTED, TEST_STEPS_OVERLAY and a TOOL_IMAGES entry
	 * load general/ok.svg through specs of their own.
	 */
	TransformedImage ACCESS_SERVICE_OK = OK;
	TransformedImage ACCESS_SERVICE_ERROR = WARNING_INTERNAL;
	TransformedImage ACCESS_METADATA_COPY = SHARE_INTERNAL;
	TransformedImage ACCESS_METADATA_FAVOURITE = new ImageSpec("images/svg/general/star.svg");

	TransformedImage ACCESS_TITLE_CUSTOMER = new ImageSpec("images/svg/general/help.svg", 24);
	TransformedImage ACCESS_TITLE_DEMO = new ImageSpec(Icons.PRESENTATION_INTERNAL, 24);

	TransformedImage ACCESS_MONITORING_LOCKED = new ImageSpec("images/svg/general/accessdenied.svg");

	//// Flick switch style background toggling
	TransformedImage SWITCH_ON_BLUE = new ImageSpec("images/svg/general/switch-on.svg", 26);
	/**
	 * The flick switches use 26, a size found nowhere else in this interface. MONITORING_ON, _OFF
	 * and _UNDEFINED differ only in file, so a change of state keeps the size. TOOLS_EAST_PANEL_ON
	 * loads switch-on.svg again at 24 as a separate spec.
	 */
	TransformedImage MONITORING_ON = new ImageSpec("images/svg/general/switch-on-green.svg", 26);
	TransformedImage MONITORING_OFF = new ImageSpec("images/svg/general/switch-off-green.svg", 26);
	TransformedImage MONITORING_UNDEFINED = new ImageSpec("images/svg/general/switch-undefined.svg", 26);

	TransformedImage MON_DETAIL_WAN = new ImageSpec("images/svg/general/world.svg");
	TransformedImage MON_DETAIL_LAN = new ImageSpec("images/svg/computing/network.svg");

	TransformedImage ACCESS_DETAILS_RDP = ClientSharedIcons.SCREEN_INTERNAL;

	TransformedImage TECHUI_CONFIGURE = new ImageSpec("images/svg/general/gear.svg");
	TransformedImage RA_NOTIFY = CHAT_INTERNAL;

	TransformedImage ACCESS_THREE_COLUMN = new ImageSpec("images/svg/computing/three_column.svg");
	TransformedImage ACCESS_TWO_COLUMN = new ImageSpec("images/svg/computing/two_column.svg");

	TransformedImage MDP_ERROR = new ImageSpec(ERROR_INTERNAL, 32);
	/**
	 * Typed ImageSpec rather than TransformedImage, so it can be passed where an ImageSpec is
	 * required, such as the ImageSpec overload of northButtonScale. MDP_ERROR and MDP_OK beside it
	 * are exposed only as TransformedImage.
	 */
	ImageSpec SUCCESS_DIALOG = new ImageSpec(GOOD_INTERNAL, 48);
	TransformedImage MDP_OK = new ImageSpec(GOOD_INTERNAL, 32);

	//// Machine State Based Icons
	TransformedImage STATUS_MACHINE_SESSION_RW = new ImageSpec("images/svg/machine-state/insession-rw.svg",
			"images/svg/machine-state/dm/insession-rw.svg");
	TransformedImage STATUS_MACHINE_SESSION_TECH = new ImageSpec("images/svg/machine-state/insession-tech.svg",
			"images/svg/machine-state/dm/insession-tech.svg");
	TransformedImage STATUS_MACHINE_HEADLESS = new ImageSpec("images/svg/machine-state/headless.svg",
			"images/svg/machine-state/dm/headless.svg");

	// "In Session Auto-Restart" Shares image
	TransformedImage MACHINE_RESTART_INTERNAL = new ImageSpec("images/svg/machine-state/restart.svg",
			"images/svg/machine-state/dm/restart.svg");
	/**
	 * The auto-restart status holds MACHINE_RESTART_INTERNAL itself. ACCESS_MULTI_AUTO_UPDATE uses
	 * the same light file as a separate single-path spec, with no dark-mode file.
	 */
	TransformedImage STATUS_MACHINE_AUTORESTART = MACHINE_RESTART_INTERNAL;

	/**
	 * STATUS_MACHINE_OFFLINE and STATUS_MACHINE_UPGRADE give one path, while the session,
	 * headless, online and in-use states give a second file under dm.
	 */
	TransformedImage STATUS_MACHINE_OFFLINE = new ImageSpec("images/svg/machine-state/offline.svg");
	TransformedImage STATUS_MACHINE_UPGRADE = new ImageSpec("images/svg/machine-state/upgrade.svg");
	TransformedImage STATUS_MACHINE_WARNING = WARNING_INTERNAL;
	TransformedImage STATUS_MACHINE_ONLINE = new ImageSpec("images/svg/machine-state/online.svg",
			"images/svg/machine-state/dm/online.svg");
	TransformedImage STATUS_MACHINE_INUSE = new ImageSpec("images/svg/machine-state/inuse.svg",
			"images/svg/machine-state/dm/inuse.svg");
	TransformedImage CONDENSER_OVERLAY = new ImageSpec("images/svg/machine-state/condenser.svg", 8);

	/**
	 * The _C states load their own -condenser files with a single path each. They are not built by
	 * stacking CONDENSER_OVERLAY on the plain states, so the two sets change separately.
	 */
	TransformedImage STATUS_MACHINE_HEADLESS_C = new ImageSpec("images/svg/machine-state/headless-condenser.svg");
	TransformedImage STATUS_MACHINE_OFFLINE_C = new ImageSpec("images/svg/machine-state/offline-condenser.svg");
	TransformedImage STATUS_MACHINE_ONLINE_C = new ImageSpec("images/svg/machine-state/online-condenser.svg");
	TransformedImage STATUS_MACHINE_INUSE_C = new ImageSpec("images/svg/machine-state/inuse-condenser.svg");

	//// Alert Type Flags

	ImageSpec GREY_FLAG_INTERNAL = new ImageSpec("images/svg/alert-flags/grey.svg", "images/svg/alert-flags/grey-dm.svg");
	/**
	 * The four FLAG_ icons rescale the grey, yellow, green and red two-path specs to 32. No FLAG_
	 * constant is built from the blue or orange specs.
	 */
	TransformedImage FLAG_GREY = new ImageSpec(GREY_FLAG_INTERNAL, 32);

	TransformedImage FLAG_YELLOW = new ImageSpec(YELLOW_FLAG_INTERNAL, 32);

	ImageSpec GREEN_FLAG_INTERNAL = new ImageSpec("images/svg/alert-flags/green.svg",
			"images/svg/alert-flags/green-dm.svg");
	TransformedImage FLAG_GREEN = new ImageSpec(GREEN_FLAG_INTERNAL, 32);

	ImageSpec RED_FLAG_INTERNAL = new ImageSpec("images/svg/alert-flags/red.svg", "images/svg/alert-flags/red-dm.svg");
	TransformedImage FLAG_RED = new ImageSpec(RED_FLAG_INTERNAL, 32);

	TransformedImage ALERT_TABLE_EXPAND = new ImageSpec("images/svg/arrows/blue-down.svg", 12);

	/**
	 * A second grey flag spec with the same light file as GREY_FLAG_INTERNAL but no -dm path.
	 * ALERT_NAME_TRIGGERED is built from this one, not from GREY_FLAG_INTERNAL.
	 */
	ImageSpec GREY_FLAG = new ImageSpec("images/svg/alert-flags/grey.svg");
	TransformedImage ALERT_NAME_TRIGGERED = new ImageSpec(GREY_FLAG, 24);

	ImageSpec YELLOW_FLAG_DOWN_INTERNAL = new ImageSpec("images/svg/alert-flags/yellow-down.svg",
			"images/svg/alert-flags/yellow-down-dm.svg");
	/**
	 * Each ALERT_NAME_RESET_ icon rescales the -down spec of its colour to 24, the size of
	 * ALERT_NAME_TRIGGERED. Each -down spec is declared just above its first use, as the
	 * textual-order rule requires.
	 */
	TransformedImage ALERT_NAME_RESET_YELLOW = new ImageSpec(YELLOW_FLAG_DOWN_INTERNAL, 24);

	ImageSpec BLUE_FLAG_DOWN_INTERNAL = new ImageSpec("images/svg/alert-flags/blue-down.svg",
			"images/svg/alert-flags/blue-down-dm.svg");
	TransformedImage ALERT_NAME_RESET_BLUE = new ImageSpec(BLUE_FLAG_DOWN_INTERNAL, 24);

	ImageSpec RED_FLAG_DOWN_INTERNAL = new ImageSpec("images/svg/alert-flags/red-down.svg",
			"images/svg/alert-flags/red-down-dm.svg");
	TransformedImage ALERT_NAME_RESET_RED = new ImageSpec(RED_FLAG_DOWN_INTERNAL, 24);

	ImageSpec ORANGE_FLAG_DOWN_INTERNAL = new ImageSpec("images/svg/alert-flags/orange-down.svg",
			"images/svg/alert-flags/orange-down-dm.svg");
	TransformedImage ALERT_NAME_RESET_ORANGE = new ImageSpec(ORANGE_FLAG_DOWN_INTERNAL, 24);

	/**
	 * This is the unscaled GREY_FLAG_INTERNAL, with its -dm path, not GREY_FLAG.
	 */
	TransformedImage ALERT_TRIGGERED_GREY = GREY_FLAG_INTERNAL;
	TransformedImage ALERT_TRIGGERED_YELLOW = YELLOW_FLAG_INTERNAL;

	/**
	 * Declared as TransformedImage rather than ImageSpec, and used here only as it is.
	 * ALERT_TRIGGERED_BLUE, ALERT_RESET_BLUE and the TOOL_IMAGES entry all hold this same object,
	 * so it must come before the first of them.
	 */
	TransformedImage BLUE_FLAG_INTERNAL = new ImageSpec("images/svg/alert-flags/blue.svg",
			"images/svg/alert-flags/blue-dm.svg");
	TransformedImage ALERT_TRIGGERED_BLUE = BLUE_FLAG_INTERNAL;

	TransformedImage ALERT_TRIGGERED_RED = RED_FLAG_INTERNAL;

	/**
	 * Used here only as it is. ALERT_TRIGGERED_ORANGE and ALERT_RESET_ORANGE both hold this
	 * object.
	 */
	TransformedImage ORANGE_FLAG_INTERNAL = new ImageSpec("images/svg/alert-flags/orange.svg",
			"images/svg/alert-flags/orange-dm.svg");
	TransformedImage ALERT_TRIGGERED_ORANGE = ORANGE_FLAG_INTERNAL;

	/**
	 * Each reset constant holds the same object as the triggered constant of its colour, so the
	 * two draw alike. Within this interface, the -down specs appear only in the ALERT_NAME_RESET_
	 * icons and ALERT_RESET_BLUE_TINY.
	 */
	TransformedImage ALERT_RESET_YELLOW = YELLOW_FLAG_INTERNAL;
	TransformedImage ALERT_RESET_BLUE = BLUE_FLAG_INTERNAL;
	TransformedImage ALERT_RESET_RED = RED_FLAG_INTERNAL;
	TransformedImage ALERT_RESET_ORANGE = ORANGE_FLAG_INTERNAL;

	// Smaller versions
	TransformedImage ALERT_TRIGGERED_YELLOW_TINY = new ImageSpec(YELLOW_FLAG_INTERNAL, 8);
	/**
	 * Built from BLUE_FLAG_DOWN_INTERNAL at 8. ALERT_TRIGGERED_YELLOW_TINY above is built from
	 * YELLOW_FLAG_INTERNAL at the same size.
	 */
	TransformedImage ALERT_RESET_BLUE_TINY = new ImageSpec(BLUE_FLAG_DOWN_INTERNAL, 8);

	TransformedImage ALERT_FLIP = new ImageSpec("images/svg/computing/and.svg");
	TransformedImage ALERT_DELETE = RUBBISH_BIN_INTERNAL;
	TransformedImage ALERT_FOLDER = new ImageSpec("images/svg/files-folders/folder.svg");
	TransformedImage ALERT_TOOLBOX = new ImageSpec("images/svg/general/box.svg");
	TransformedImage ALERT_TRIGGER_DISK_EXCLUDE = new ImageSpec("images/svg/general/exclude.svg");
	TransformedImage ALERT_TRIGGER_DISK_INCLUDE = new ImageSpec("images/svg/general/include.svg");

	TransformedImage ALERT_CONF_TAB = SPANNER_INTERNAL;
	TransformedImage ALERT_HISTORY_TAB = new ImageSpec("images/svg/general/clock-simple.svg");
	TransformedImage ALERT_MACHINES_TAB = ClientSharedIcons.SCREEN_INTERNAL;

	/**
	 * Inherited RUNNER_INTERNAL is held as it is here and by SERVER_EVENT_ACTION_TAB, TOOLBOX_RUN,
	 * TOOLS_LAUNCH_COMMAND and a TOOL_IMAGES entry. It is rescaled to 24 only for ALERTS_TARGET.
	 */
	TransformedImage ALERT_ACTIONS = RUNNER_INTERNAL;

	TransformedImage ALERT_MACHINE_NAME = ClientSharedIcons.SCREEN_INTERNAL;
	TransformedImage ALERT_TRIGGERED_MACHINES = ClientSharedIcons.SCREEN_INTERNAL;
	/**
	 * The base is ALERT_TRIGGERED_MACHINES, which is Icons.SCREEN_INTERNAL itself. That gives the
	 * same picture as MACHINE_TRIGGERED below, but as a separate instance.
	 */
	TransformedImage ALERT_TRIGGERED_MACHINES_ON = new OverlaySpec(ALERT_TRIGGERED_MACHINES,
			new ImageSpec(YELLOW_FLAG_INTERNAL, 12));

	TransformedImage ALERTS_SERVER_EVENTS = new ImageSpec("images/svg/computing/database.svg");
	TransformedImage ALERTS_MONITORING = new ImageSpec("images/svg/charts/meter.svg");

	TransformedImage ALERTS_FILTER = new ImageSpec("images/svg/general/funnel.svg", 24);
	TransformedImage ALERTS_TARGET = new ImageSpec(RUNNER_INTERNAL, 24);

	TransformedImage SERVER_EVENT_ACTION_TAB = RUNNER_INTERNAL;
	TransformedImage SERVER_EVENT_FILTER_TAB = new ImageSpec("images/svg/general/funnel.svg");

	TransformedImage MACHINE_TRIGGERED = new OverlaySpec(ClientSharedIcons.SCREEN_INTERNAL,
			new ImageSpec(YELLOW_FLAG_INTERNAL, 12));

	TransformedImage ALERTS_DIALOG = new ImageSpec(YELLOW_FLAG_INTERNAL, 48);
	/**
	 * The base is ALERTS_DIALOG, already at 48, so ALERTS_DIALOG must be declared above. REMOVE is
	 * laid on top unscaled.
	 */
	TransformedImage ALERT_REMOVE_TRIGGER_LARGE = new OverlaySpec(ALERTS_DIALOG, REMOVE);
	TransformedImage ALERT_NEW_TRIGGER = new ImageSpec(Icons.ADD_INTERNAL, 12);
	TransformedImage ALERT_REMOVE_TRIGGER = REMOVE_INTERNAL;

	//// Upsell icons
	TransformedImage UPSELL_SESSION = new ImageSpec("images/svg/general/help.svg", 48);
	/**
	 * Every upsell icon is 48. Those built from a shared base (Icons.SCREEN_INTERNAL,
	 * Icons.PRESENTATION_INTERNAL, YELLOW_FLAG_INTERNAL, PROVIDER_INTERNAL and
	 * PORTFORWARD_INTERNAL) follow changes to that base. The rest load their own paths.
	 */
	TransformedImage UPSELL_ACCESS = new ImageSpec(Icons.SCREEN_INTERNAL, 48);
	TransformedImage UPSELL_PRESENT = new ImageSpec(Icons.PRESENTATION_INTERNAL, 48);
	TransformedImage UPSELL_ALERT = new ImageSpec(YELLOW_FLAG_INTERNAL, 48);
	TransformedImage UPSELL_TOOLBOX = new ImageSpec("images/svg/general/box.svg", 48);
	TransformedImage UPSELL_PROVIDER = new ImageSpec(PROVIDER_INTERNAL, 48);
	/**
	 * Declared in the middle of the upsell block because a constant may only name ones above it,
	 * and UPSELL_PF on the next line rescales it to 48. It loads the same laptop.svg as
	 * REMOTE_WORK, but as its own spec.
	 */
	ImageSpec PORTFORWARD_INTERNAL = new ImageSpec("images/svg/computing/laptop.svg");
	TransformedImage UPSELL_PF = new ImageSpec(PORTFORWARD_INTERNAL, 48);
	/**
	 * Same Icons.SCREEN_INTERNAL at the same 48 as UPSELL_ACCESS, but a separate object, so the
	 * two upsell entries can diverge.
	 */
	TransformedImage UPSELL_MLIMIT = new ImageSpec(Icons.SCREEN_INTERNAL, 48);
	TransformedImage UPSELL_EN_RADIUS = new ImageSpec("images/svg/security/key.svg", 48);
	TransformedImage UPSELL_EN_HAF = new ImageSpec("images/svg/computing/server.svg", 48);
	TransformedImage UPSELL_EN_CLUSTERING = new ImageSpec("images/svg/computing/network.svg", 48);
	TransformedImage UPSELL_RW_GROUP = new ImageSpec("images/svg/users/group-rw.svg", 48);
	TransformedImage REMOTE_WORK_UPSELL_SCREENS = new ImageSpec("images/svg/general/screens-tick.svg", 48);

	TransformedImage PROFILE_ACCOUNT_ADD = ADD;
	/**
	 * DELETE is the inherited REMOVE itself. PROFILE_ACCOUNT_DELETE, TOOLBOX_RESOURCE_DELETE and
	 * SERVER_REMOVE all resolve to that same object, and each must come after this line.
	 */
	TransformedImage DELETE = REMOVE;
	TransformedImage PROFILE_ACCOUNT_DELETE = DELETE;
	TransformedImage PROFILE_APP_ADD = ADD;

	TransformedImage PROFILE_TECH_GROUPS_EDIT = new ImageSpec("images/svg/general/pencil.svg");
	TransformedImage PROFILE_TECH_GROUPS_DONE = OK;

	TransformedImage PROFILE_ADD_TECH = new OverlaySpec(new ImageSpec(TECHNICIAN_INTERNAL, 48), ADD);
	TransformedImage PROFILE_CLOSE = BACK_ARROW;

	//// Profile shared images
	TransformedImage PROFILE_SETTINGS = new ImageSpec("images/svg/computing/sliders.svg");
	TransformedImage PROFILE_TECHS = new ImageSpec("images/svg/users/group.svg");
	TransformedImage PROFILE_JUMP_GROUP = new ImageSpec("images/svg/users/group.svg");

	//// Common
	TransformedImage SHARE_LINKS = new ImageSpec(SHARE_INTERNAL, 16);

	//// CLIENT
	TransformedImage GLYPH_USER_THIN = new ImageSpec("images/svg/glyph/user-2.svg", 16);

	/**
	 * sliders.svg has no shared base. It is unsized in PROFILE_SETTINGS, TOOLBOX_TAB_EDIT,
	 * TOOLBOX_EDIT and a TOOL_IMAGES entry, 24 here, and 32 in TOOLS_PROPERTIES.
	 */
	TransformedImage CONN_SETTINGS = new ImageSpec("images/svg/computing/sliders.svg", 24);

	//// Presentation dialog
	TransformedImage WAITING_PRESENT = new ImageSpec("images/svg/general/world.svg", 24);

	//// SS menu for technician shorthand

	TransformedImage SHARE_SCREEN_START = new OverlaySpec(new ImageSpec(Icons.SCREEN_INTERNAL, 24),
			new ImageSpec("images/svg/av/play.svg"));
	/**
	 * Both screen-share icons put an unsized play or stop glyph on a 24 screen base. The stop
	 * glyph is a fresh stop.svg spec, not STOP_INTERNAL, which is declared further down and so
	 * cannot be named here by its simple name.
	 */
	TransformedImage SHARE_SCREEN_STOP = new OverlaySpec(new ImageSpec(Icons.SCREEN_INTERNAL, 24),
			new ImageSpec("images/svg/av/stop.svg"));

	TransformedImage LOCAL_SCREEN = new ImageSpec(Icons.SCREEN_INTERNAL, 24);

	/**
	 * REMOTE_SCREEN lays world.svg on the 24 screen with no size. REMOTE_SCREEN_SMALL below does
	 * the reverse, keeping the screen unscaled and sizing the globe to 12.
	 */
	TransformedImage REMOTE_SCREEN = new OverlaySpec(new ImageSpec(Icons.SCREEN_INTERNAL, 24),
			new ImageSpec("images/svg/general/world.svg"));

	TransformedImage LOCAL_SCREEN_SMALL = ClientSharedIcons.SCREEN_INTERNAL;

	TransformedImage REMOTE_SCREEN_SMALL = new OverlaySpec(ClientSharedIcons.SCREEN_INTERNAL,
			new ImageSpec("images/svg/general/world.svg", 12));

	TransformedImage PRESENT = new ImageSpec(Icons.PRESENTATION_INTERNAL, 24);
	/**
	 * The three presenter actions are 24. PRESENT_STOP gets there by rescaling REMOVE_INTERNAL,
	 * and PRESENT_REGISTER by loading clock-simple.svg.
	 */
	TransformedImage PRESENT_STOP = new ImageSpec(REMOVE_INTERNAL, 24);
	TransformedImage PRESENT_REGISTER = new ImageSpec("images/svg/general/clock-simple.svg", 24);

	//// Toolbox shared bits
	TransformedImage SAVED = OK;
	TransformedImage TOOLBOX_REMOVE_CONFIRM = new OverlaySpec(new ImageSpec("images/svg/general/box.svg", 48),
			REMOVE_INTERNAL);
	TransformedImage TOOLBOX = new ImageSpec("images/svg/general/box.svg");
	/**
	 * TOOLBOX, TOOLBOX_MEDIUM and TOOLBOX_PLAIN are built by identical calls yet are three
	 * objects, so a size added to one of them affects only that constant.
	 */
	TransformedImage TOOLBOX_MEDIUM = new ImageSpec("images/svg/general/box.svg");
	TransformedImage TOOLBOX_PLAIN = new ImageSpec("images/svg/general/box.svg");
	TransformedImage TOOLBOX_PROPERTIES = new ImageSpec("images/svg/general/box.svg", 48);

	TransformedImage TOOLBOX_IMPORT_OVERLAY = new ImageSpec("images/svg/arrows/right-blue.svg", 12);
	TransformedImage TOOL_DONE_OK = OK;
	TransformedImage TOOL_DONE_ERROR = WARNING_INTERNAL;
	TransformedImage TOOLBOX_TAB_EDIT = new ImageSpec("images/svg/computing/sliders.svg");
	TransformedImage TOOLBOX_TAB_NOTES = new ImageSpec("images/svg/general/page.svg");
	TransformedImage TOOLBOX_DUPLICATE = new ImageSpec("images/svg/general/duplicate.svg");
	TransformedImage TOOLBOX_EDIT = new ImageSpec("images/svg/computing/sliders.svg");
	TransformedImage TOOLBOX_ITEM = SPANNER_INTERNAL;
	TransformedImage TOOLBOX_HELP = QUESTION_INTERNAL;

	TransformedImage TOOLBOX_RESOURCE_DELETE = DELETE;
	/**
	 * EDIT is one of many separate pencil.svg specs, alongside INVITATION_EDIT, ADMIN_EDIT_API,
	 * PROFILE_TECH_GROUPS_EDIT, FILE_TRANSFER_FS_RENAME and EDIT_INTERNAL unsized,
	 * COMMENTS_EAST_PANEL at 20 and FILE_TRANSFER_NAME_LEFT at 16. Only TOOLBOX_RESOURCE_RENAME
	 * shares this object.
	 */
	TransformedImage EDIT = new ImageSpec("images/svg/general/pencil.svg");
	TransformedImage TOOLBOX_RESOURCE_RENAME = EDIT;
	TransformedImage TOOLBOX_RESOURCE_DOWNLOAD = new ImageSpec("images/svg/computing/download.svg");
	TransformedImage TOOLBOX_RESOURCE_CONFIRM = new ImageSpec(REMOVE_INTERNAL, 48);

	TransformedImage TOOLBOX_RUN = RUNNER_INTERNAL;

	TransformedImage TOOLBOX_MORE = new ImageSpec("images/svg/general/menu-dots-gs.svg");
	TransformedImage TOOLBOX_MENU_SHARE = new ImageSpec("images/svg/glyph/toolboxes/sharing.svg");
	TransformedImage TOOLBOX_MENU_FORGET = new ImageSpec("images/svg/glyph/toolboxes/delete.svg");
	/**
	 * TOOLBOX_MENU_FORGET and TOOLBOX_MENU_REMOVE load the same delete.svg as separate specs, so
	 * they draw alike until one path changes.
	 */
	TransformedImage TOOLBOX_MENU_REMOVE = new ImageSpec("images/svg/glyph/toolboxes/delete.svg");
	TransformedImage TOOLBOX_MENU_DUPLICATE = new ImageSpec("images/svg/glyph/toolboxes/copy.svg");

	//// CLIENT MINI-BAR
	TransformedImage NOTIFICATION_UNREAD = new ImageSpec("images/svg/bulbs/bulb-blue.svg", 12);
	/**
	 * The three unread bulbs are all 12, so swapping among them changes the file but not the size.
	 */
	TransformedImage NOTIFICATION_UNREAD_WARNING = new ImageSpec("images/svg/bulbs/bulb-yellow.svg", 12);
	TransformedImage NOTIFICATION_UNREAD_ERROR = new ImageSpec("images/svg/bulbs/bulb-red.svg", 12);

	//// CLIENT UI, modes tab
	TransformedImage CLIENT_MODE_RDESKTOP = new ImageSpec(Icons.SCREEN_INTERNAL, 20);
	/**
	 * These modes-tab icons are built at 20 directly rather than through northButtonScale, so
	 * changing the size inside northButtonScale leaves them as they are.
	 */
	TransformedImage CLIENT_MODE_FTRANSFER = new ImageSpec("images/svg/files-folders/copy-files.svg", 20);
	TransformedImage CLIENT_MODE_DIAGNOSTICS = new ImageSpec("images/svg/charts/meter.svg", 20);

	/**
	 * chat-question.svg loads at 48 here and, through northButtonScale, at 20 as the base of
	 * CLIENT_MODE_REQUEST. The two are separate specs.
	 */
	TransformedImage REQUEST_ACCESS_DIALOG = new ImageSpec("images/svg/chat/chat-question.svg", 48);

	//// VNC options
	TransformedImage ZOOM_IN = new ImageSpec("images/svg/computing/zoom-in.svg", "images/svg/computing/zoom-in-light.svg",
			12);
	TransformedImage ZOOM_OUT = new ImageSpec("images/svg/computing/zoom-out.svg",
			"images/svg/computing/zoom-out-light.svg", 12);

	TransformedImage ELEVATION_DIALOG = new ImageSpec(LOCK_INTERNAL, 48);

	//// Client tools
	TransformedImage KEYB_MAP_KEYS = new ImageSpec("images/svg/computing/keyboard.svg");
	TransformedImage KEYB_MAP_CHARS = new ImageSpec("images/svg/text/text-arrow.svg");

	TransformedImage CLIPB_SEND_MITEM = new ImageSpec("images/svg/arrows/export.svg");
	TransformedImage CLIPB_GET_MITEM = new ImageSpec("images/svg/arrows/import.svg");
	TransformedImage CLIPB_PASTE_CLIPBOARD = new ImageSpec("images/svg/computing/key_send.svg");

	//// TECH UI
	TransformedImage TECHUI_RECONNECT_DIALOG = new ImageSpec(REFRESH_INTERNAL, 33);

	TransformedImage TECHUI_RECONNECT_TERMINATE = ClientSharedIcons.CANCEL;
	TransformedImage TECHUI_RECONNECT_RECONNECT = REFRESH_INTERNAL;
	TransformedImage TECHUI_RECONNECT_PERSON = new OverlaySpec(new ImageSpec(TECHNICIAN_INTERNAL, 48), REMOVE_INTERNAL);
	TransformedImage TECHUI_RECONNECT_SLEEP = new ImageSpec("images/svg/general/sleep.svg", 48);
	/**
	 * One of several separate rescales of Icons.SCREEN_INTERNAL to 48. The others are
	 * RECORDING_LOCAL, ACCESS_COMPUTER_SCREEN, UPSELL_ACCESS, UPSELL_MLIMIT, SCREEN_DIALOG and the
	 * bases of MOVE_MACHINES, SERVICE_STOP_DIALOG and TECHHELPUI_CLOSE_WARNING_LARGE: same input,
	 * distinct objects.
	 */
	TransformedImage TECHUI_RECONNECT_REMOTE = new ImageSpec(Icons.SCREEN_INTERNAL, 48);

	TransformedImage TECHHELPUI_CLOSE_WARNING = new OverlaySpec(new ImageSpec(Icons.SCREEN_INTERNAL, 24),
			new ImageSpec(WARNING_INTERNAL, 12));

	/**
	 * The large form doubles the screen base to 48 but lays WARNING_INTERNAL on unscaled, where
	 * the small form above sizes the warning to 12 on a 24 base.
	 */
	TransformedImage TECHHELPUI_CLOSE_WARNING_LARGE = new OverlaySpec(new ImageSpec(Icons.SCREEN_INTERNAL, 48),
			WARNING_INTERNAL);

	/**
	 * Loads technology/screens.svg, not the inherited SCREEN_INTERNAL. It is typed ImageSpec and
	 * declared just above TECHHELPUI_MULTI_CLOSE_WARNING, which rescales it to 48 as its base.
	 */
	ImageSpec SCREENS_INTERNAL = new ImageSpec("images/svg/technology/screens.svg");

	TransformedImage TECHHELPUI_MULTI_CLOSE_WARNING = new OverlaySpec(new ImageSpec(SCREENS_INTERNAL, 48),
			WARNING_INTERNAL);

	//// License icons

	TransformedImage REMOTE_SUPPORT_SMALL = new ImageSpec("images/svg/general/help.svg");
	TransformedImage REMOTE_ACCESS_SMALL = ClientSharedIcons.SCREEN_INTERNAL;
	TransformedImage PRESENT_SMALL = ClientSharedIcons.PRESENTATION_INTERNAL;

	TransformedImage SESSIONS_SMALL = new ImageSpec("images/svg/outlines/key.svg", 14);
	TransformedImage REMOTE_WORK_SMALL = new ImageSpec("images/svg/outlines/laptop.svg", 14);
	/**
	 * Wraps an unsized monitor.svg spec and rescales it to 14 through the (spec, size) form, where
	 * SESSIONS_SMALL and REMOTE_WORK_SMALL pass their outline paths and 14 directly. All three end
	 * up at 14.
	 */
	TransformedImage ACCESS_LIMIT_MACHINE = new ImageSpec(new ImageSpec("images/svg/outlines/monitor.svg"), 14);
	TransformedImage ALERTS_SMALL = YELLOW_FLAG_INTERNAL;
	TransformedImage ALERTS_MEDIUM = new ImageSpec(YELLOW_FLAG_INTERNAL, 20);
	/**
	 * YELLOW_FLAG_INTERNAL backs ALERTS_SMALL unscaled, ALERTS_MEDIUM at 20 and this one at 48.
	 * ALERTS_DIALOG, UPSELL_ALERT and TEST_ALERTS are further rescales to 48, each a separate
	 * object.
	 */
	TransformedImage ALERT_LARGE_FLAG = new ImageSpec(YELLOW_FLAG_INTERNAL, 48);

	TransformedImage REBOOT_DIALOG = new ImageSpec("images/svg/arrows/reboot.svg", 48);
	TransformedImage TRASH_DIALOG = new ImageSpec(RUBBISH_BIN_INTERNAL, 48);

	//// CLIENT eastPanel
	TransformedImage TOOLBOX_EAST_PANEL = new ImageSpec("images/svg/general/box.svg", 20);
	TransformedImage TOOLBOX_EMPTY = new ImageSpec("images/svg/general/box.svg", 32);
	/**
	 * The east-panel tab icons are each 20. switch.svg here is a different file from the switch-on
	 * and switch-off files of the TOOLS_EAST_PANEL pair at 24.
	 */
	TransformedImage SESSION_SETTINGS_EAST_PANEL = new ImageSpec("images/svg/general/switch.svg", 20);
	TransformedImage CHAT_EAST_PANEL = new ImageSpec("images/svg/chat/chat.svg", 20);
	TransformedImage CUSTOMER_EAST_PANEL = new ImageSpec("images/svg/users/profile.svg", 20);
	TransformedImage COMMENTS_EAST_PANEL = new ImageSpec("images/svg/general/pencil.svg", 20);

	TransformedImage TOOLS_EAST_PANEL_ON = new ImageSpec("images/svg/general/switch-on.svg", 24);
	TransformedImage TOOLS_EAST_PANEL_OFF = new ImageSpec("images/svg/general/switch-off.svg", 24);

	TransformedImage TOOLS_LAUNCH_COMMAND = RUNNER_INTERNAL;
	/**
	 * The file loaded here also backs AD at 24, CAD at 20 through northButtonScale, and a
	 * TOOL_IMAGES entry, each as a separate spec.
	 */
	TransformedImage TOOLS_SEND_CAD = new ImageSpec("images/svg/os/windows.svg");
	TransformedImage TOOLS_ELEVATE = LOCK_INTERNAL;

	TransformedImage TOOLS_SAVE_CHAT = new ImageSpec("images/svg/chat/chat.svg");
	TransformedImage TOOLS_EXPORT_SCREEN = new ImageSpec("images/svg/general/camera.svg");
	TransformedImage TOOLS_DUPLICATE_CONNECT = new ImageSpec("images/svg/arrows/split.svg");
	/**
	 * The install and uninstall pair share one construction, an unsized screen.svg base with a
	 * size-12 mark, and differ only in the mark, ADD_INTERNAL or REMOVE_INTERNAL. Each builds its
	 * own base spec.
	 */
	TransformedImage TOOLS_INSTALL_SG = new OverlaySpec(new ImageSpec("images/svg/technology/screen.svg"),
			new ImageSpec(Icons.ADD_INTERNAL, 12));
	TransformedImage TOOLS_UNINSTALL_SG = new OverlaySpec(new ImageSpec("images/svg/technology/screen.svg"),
			new ImageSpec(REMOVE_INTERNAL, 12));

	TransformedImage TOOLS_SHORTCUT = new ImageSpec("images/svg/general/star.svg");
	TransformedImage TOOLS_CALLINGCARD = new ImageSpec("images/svg/users/profile.svg");
	TransformedImage TOOLS_GET_DEBUG_INFO = new ImageSpec("images/svg/files-folders/file-info.svg");
	TransformedImage TOOLS_REBOOT = new ImageSpec("images/svg/arrows/reboot.svg");
	TransformedImage TOOLS_SEND_KEY = new ImageSpec("images/svg/computing/keyboard.svg");
	TransformedImage TOOLS_TRACKING = new ImageSpec("images/svg/general/alarm.svg");
	TransformedImage TOOLS_MESSAGE = CHAT_INTERNAL;
	TransformedImage TOOLS_VIEW = new OverlaySpec(new ImageSpec("images/svg/technology/screen.svg"), QUESTION_INTERNAL,
			10);
	/**
	 * TOOLS_VIEW and TOOLS_CONTROL pass QUESTION_INTERNAL unscaled and give 10 as OverlaySpec's
	 * third argument, instead of wrapping the mark in a sized ImageSpec as TOOLS_INSTALL_SG does.
	 */
	TransformedImage TOOLS_CONTROL = new OverlaySpec(new ImageSpec("images/svg/computing/pointer.svg"),
			QUESTION_INTERNAL, 10);

	TransformedImage VIEW_TERMINATE = ClientSharedIcons.CANCEL;

	/**
	 * DUPLICATE_SESSION_DIALOG, CALLING_CARD and SHORTCUT repeat the files of
	 * TOOLS_DUPLICATE_CONNECT, TOOLS_CALLINGCARD and TOOLS_SHORTCUT at 48, each as a separate
	 * spec.
	 */
	TransformedImage DUPLICATE_SESSION_DIALOG = new ImageSpec("images/svg/arrows/split.svg", 48);
	TransformedImage CALLING_CARD = new ImageSpec("images/svg/users/profile.svg", 48);
	TransformedImage SHORTCUT = new ImageSpec("images/svg/general/star.svg", 48);

	TransformedImage FILE_CHOOSE = new ImageSpec("images/svg/files-folders/folder.svg");
	TransformedImage FILE_TRANSFER_REFRESH = new ImageSpec(REFRESH_INTERNAL, 16);
	/**
	 * STOP_INTERNAL must precede FILE_TRANSFER_STOP, PROCESS_KILL, PROCESS_KILLING, SERVICE_STOP
	 * and SERVICE_STOP_DIALOG, which all reuse it. FILE_TRANSFER_JOB_STOP and the stop entry in
	 * TOOL_IMAGES are separate specs of the same file.
	 */
	ImageSpec STOP_INTERNAL = new ImageSpec("images/svg/av/stop.svg");
	TransformedImage FILE_TRANSFER_STOP = new ImageSpec(STOP_INTERNAL, 16);
	TransformedImage FILE_TRANSFER_REDX = new ImageSpec("images/svg/general/trash.svg", 16);
	/**
	 * FILE_TRANSFER_REFRESH, _STOP, _REDX, _PLAY and _REMOVE are all 16. The FILE_TRANSFER_JOB_
	 * icons further down load play, pause and stop with no size.
	 */
	TransformedImage FILE_TRANSFER_PLAY = new ImageSpec("images/svg/av/play.svg", 16);
	TransformedImage FILE_TRANSFER_REMOVE = new ImageSpec("images/svg/general/trash.svg", 16);
	TransformedImage FTP_SHORTCUT = new ImageSpec("images/svg/general/menu.svg");

	//// FileTransfer
	TransformedImage FILE_TRANSFER_FS_RENAME = new ImageSpec("images/svg/general/pencil.svg");
	TransformedImage FILE_TRANSFER_FS_SHOW = FOLDER_OPEN_INTERNAL;
	TransformedImage FILE_TRANSFER_FS_REMOVE = REMOVE_INTERNAL;
	TransformedImage FILE_TRANSFER_FS_NEW = FOLDER_INTERNAL;

	TransformedImage FILE_TRANSFER_FS_CONFIG = new ImageSpec("images/svg/glyph/folder.svg", 12);
	TransformedImage FILE_TRANSFER_FS_ZIP = new ImageSpec("images/svg/files-folders/zip.svg");
	TransformedImage FILE_TRANSFER_DLQUEUE = new ImageSpec("images/svg/computing/download.svg");

	TransformedImage SYNC_DL = new ImageSpec("images/svg/files-folders/sync-files.svg", 32);
	TransformedImage ZIP_DL = new ImageSpec("images/svg/files-folders/zip.svg", 32);
	TransformedImage FILES_DL = new ImageSpec("images/svg/files-folders/folder.svg", 32);

	/**
	 * At 38, a size used nowhere else in this interface, against the 32 of FILES_DL and the two
	 * FILES_DL_ overlays. It is another separate folder.svg spec.
	 */
	TransformedImage FILES_DL_LRG = new ImageSpec("images/svg/files-folders/folder.svg", 38);

	/**
	 * Both download variants put a size-12 badge on a size-32 folder. FILES_DL above is the same
	 * folder at 32 with no badge.
	 */
	TransformedImage FILES_DL_SECURE = new OverlaySpec(new ImageSpec("images/svg/files-folders/folder.svg", 32),
			new ImageSpec("images/svg/general/shield.svg", 12));

	TransformedImage FILES_DL_PLAIN = new OverlaySpec(new ImageSpec("images/svg/files-folders/folder.svg", 32),
			new ImageSpec("images/svg/general/plainfile.svg", 12));

	TransformedImage FILE_SPACE_REPORT = new ImageSpec("images/svg/charts/bar.svg");
	/**
	 * A lone add mark at 8, the smallest rescale of Icons.ADD_INTERNAL in this interface. It is
	 * its own constant, not an OverlaySpec stacked on FILE_SPACE_REPORT.
	 */
	TransformedImage FILE_SPACE_REPORT_READY = new ImageSpec(Icons.ADD_INTERNAL, 8);

	TransformedImage FILE_TRANSFER_TRANS_LEFT = new ImageSpec("images/svg/arrows/left-blue.svg", 16);
	TransformedImage FILE_TRANSFER_TRANS_RIGHT = new ImageSpec("images/svg/arrows/right-blue.svg", 16);
	TransformedImage FILE_TRANSFER_MIRROR_LEFT = new ImageSpec("images/svg/arrows/left-moving.svg", 16);
	/**
	 * The mirror pair mixes sources: the left arrow loads left-moving.svg, while this right one
	 * rescales the inherited LOGIN_LOGIN_INTERNAL to 16. Changing either leaves the other as it
	 * is.
	 */
	TransformedImage FILE_TRANSFER_MIRROR_RIGHT = new ImageSpec(LOGIN_LOGIN_INTERNAL, 16);
	TransformedImage FILE_TRANSFER_NEW_LEFT = new ImageSpec(FOLDER_INTERNAL, 16);
	/**
	 * The right-hand icon is the left-hand object itself. The two panes share one new-folder icon
	 * unless this is split into its own spec.
	 */
	TransformedImage FILE_TRANSFER_NEW_RIGHT = FILE_TRANSFER_NEW_LEFT;
	TransformedImage FILE_TRANSFER_NAME_LEFT = new ImageSpec("images/svg/general/pencil.svg", 16);
	/**
	 * As with the new-folder pair, the rename icon for the right pane is the same object as for
	 * the left pane.
	 */
	TransformedImage FILE_TRANSFER_NAME_RIGHT = FILE_TRANSFER_NAME_LEFT;

	TransformedImage FILE_TRANSFER_JOB_DONE = OK;
	TransformedImage FILE_TRANSFER_JOB_STOP = new ImageSpec("images/svg/av/stop.svg");
	TransformedImage FILE_TRANSFER_JOB_PLAY = new ImageSpec("images/svg/av/play.svg");
	TransformedImage FILE_TRANSFER_JOB_PAUSE = new ImageSpec("images/svg/av/pause.svg");

	/**
	 * Like REMOTE_WORK_ERROR_LARGE and FTP_RENAME_DIALOG, this dialog overlay pairs a 48 base with
	 * a 24 mark, half its size, and both parts are sized explicitly.
	 */
	TransformedImage NEW_FOLDER_DIALOG = new OverlaySpec(new ImageSpec(FOLDER_INTERNAL, 48),
			new ImageSpec(Icons.ADD_INTERNAL, 24));

	TransformedImage FTP_DELETE_WARNING = new ImageSpec(WARNING_INTERNAL, 48);
	TransformedImage SPACE_REPORT_WARNING = new ImageSpec("images/svg/charts/bar.svg", 48);

	TransformedImage FTP_RENAME_DIALOG = new OverlaySpec(new ImageSpec("images/svg/text/text.svg", 48),
			new ImageSpec("images/svg/general/pencil.svg", 24));
	/**
	 * FTP_DELETE_WARNING, FTP_EXISTS_WARNING, SERVICE_DELETE_WARNING, PROCESS_KILL_WARNING and
	 * LOGOUT_DIALOG each rescale WARNING_INTERNAL to 48 through their own call. They match in size
	 * but are distinct objects.
	 */
	TransformedImage FTP_EXISTS_WARNING = new ImageSpec(WARNING_INTERNAL, 48);

	//// TUNING
	TransformedImage TUNING_PIN_CONN = new ImageSpec("images/svg/general/pin.svg");

	//// DIAGNOSTIC MODE
	TransformedImage DIAG_TAB_STATS = new ImageSpec("images/svg/charts/bar.svg", 24);
	TransformedImage DIAG_TAB_PROCS = new ImageSpec("images/svg/computing/window.svg", 24);
	/**
	 * DIAG_TAB_INFO loads the same bar.svg at the same 24 as DIAG_TAB_STATS, so the two tabs draw
	 * alike while being separate specs. bar.svg also appears at 28, 48 and unsized elsewhere.
	 */
	TransformedImage DIAG_TAB_INFO = new ImageSpec("images/svg/charts/bar.svg", 24);
	TransformedImage DIAG_TAB_CONSOLE = new ImageSpec("images/svg/computing/terminal.svg", 24);
	TransformedImage DIAG_TAB_CUSTOMER = new ImageSpec("images/svg/users/profile.svg", 24);
	TransformedImage DIAG_TAB_SERVICES = new ImageSpec("images/svg/general/table.svg", 24);
	TransformedImage DIAG_TAB_PORTS = new ImageSpec("images/svg/arrows/left-right.svg", 24);
	TransformedImage DIAG_TAB_REGISTRY = new ImageSpec("images/svg/security/key.svg", 24);

	TransformedImage DIAG_REFRESH = REFRESH_INTERNAL;

	TransformedImage REGISTRY_NEY_KEY_LARGE = new ImageSpec("images/svg/security/key.svg", 48);

	TransformedImage REGISTRY_KEY_FOLDER = FOLDER_INTERNAL;
	/**
	 * Both folder overlays stack on REGISTRY_KEY_FOLDER, which is FOLDER_INTERNAL itself. Each
	 * size-12 add or remove mark is a new spec.
	 */
	TransformedImage REGISTRY_KEY_FOLDER_REMOVE = new OverlaySpec(REGISTRY_KEY_FOLDER,
			new ImageSpec(REMOVE_INTERNAL, 12));
	TransformedImage REGISTRY_KEY_FOLDER_ADD = new OverlaySpec(REGISTRY_KEY_FOLDER,
			new ImageSpec(Icons.ADD_INTERNAL, 12));
	TransformedImage REGISTRY_KEY = new ImageSpec("images/svg/security/key.svg");
	/**
	 * Unlike the folder overlays, whose base is the shared FOLDER_INTERNAL, REGISTRY_KEY is a new
	 * unsized key.svg spec declared just above. Both key overlays stack their size-12 marks on
	 * that one object.
	 */
	TransformedImage REGISTRY_KEY_REMOVE = new OverlaySpec(REGISTRY_KEY, new ImageSpec(REMOVE_INTERNAL, 12));
	TransformedImage REGISTRY_KEY_ADD = new OverlaySpec(REGISTRY_KEY, new ImageSpec(Icons.ADD_INTERNAL, 12));

	TransformedImage SYSINFO_GO = new ImageSpec("images/svg/charts/chart-partial.svg", 20);

	TransformedImage PROCESS_KILL = STOP_INTERNAL;
	TransformedImage PROCESS_KILL_REPEAT = new ImageSpec("images/svg/av/stop-repeat.svg");
	TransformedImage PROCESS_KILL_NAME = new ImageSpec("images/svg/av/stop-list.svg");
	TransformedImage PROCESS_KILLING = STOP_INTERNAL;

	TransformedImage SERVICE_STOP = STOP_INTERNAL;
	/**
	 * A 48 screen base with STOP_INTERNAL laid on as it is, so this dialog follows any change to
	 * that shared stop spec, as PROCESS_KILL and SERVICE_STOP do.
	 */
	TransformedImage SERVICE_STOP_DIALOG = new OverlaySpec(new ImageSpec(Icons.SCREEN_INTERNAL, 48), STOP_INTERNAL);
	TransformedImage SERVICE_START = new ImageSpec("images/svg/av/play.svg");
	TransformedImage SERVICE_RESTART = new ImageSpec("images/svg/arrows/reboot.svg");
	TransformedImage SERVICE_REMOVE = REMOVE_INTERNAL;
	TransformedImage SERVICE_SETMODE = new ImageSpec("images/svg/general/switches.svg");
	TransformedImage SERVICE_DELETE_WARNING = new ImageSpec(WARNING_INTERNAL, 48);
	/**
	 * switches.svg at 48, matching ADMIN_V2_SERVER_FEATURES in file and size but as a separate
	 * spec. SERVICE_SETMODE is the unsized form, and NOTIFICATION_PERMISSION_MAC is the 20 one.
	 */
	TransformedImage SERVICE_MODE_ICON = new ImageSpec("images/svg/general/switches.svg", 48);

	TransformedImage PROCESS_KILL_WARNING = new ImageSpec(WARNING_INTERNAL, 48);
	TransformedImage PORT_REDIRECT_RIGHT = new ImageSpec("images/svg/arrows/right.svg");
	TransformedImage PORT_CONNECTED = new ImageSpec("images/svg/general/world.svg");
	TransformedImage PORT_NOT_CONNECTED = ERROR_INTERNAL;
	TransformedImage PORT_PROXY_RIGHT = new ImageSpec("images/svg/arrows/right.svg", 24);
	TransformedImage PORT_PROXY_LEFT = new ImageSpec("images/svg/arrows/left.svg", 24);

	//// client audio visuals
	TransformedImage RECORD_TINY = new ImageSpec("images/svg/av/record.svg", 12);
	TransformedImage PLAY = new ImageSpec("images/svg/av/play.svg");
	/**
	 * AUDIO_PLAY is PLAY itself. play.svg also loads as separate specs: unsized in ADMIN_SIM_RUN,
	 * SERVICE_START, FILE_TRANSFER_JOB_PLAY, the SHARE_SCREEN_START mark and a TOOL_IMAGES entry,
	 * and at 16 and 24 in FILE_TRANSFER_PLAY and TEST_LAUNCH_OVERLAY.
	 */
	TransformedImage AUDIO_PLAY = PLAY;
	TransformedImage SKIP_BACK = new ImageSpec("images/svg/av/skip-back-30.svg");
	TransformedImage SKIP_FORWARD = new ImageSpec("images/svg/av/skip-forward-30.svg");

	TransformedImage AUDIO_NOTIFICATION_LARGE = new ImageSpec("images/svg/av/sound_light.svg");

	TransformedImage AUDIO_NOTIFICATION = new ImageSpec("images/svg/av/sound.svg", 12);
	TransformedImage CHAT_NOTIFICATION = new ImageSpec("images/svg/chat/chat-notification.svg", 12);

	TransformedImage WARNING_NOTIFICATION = new ImageSpec("images/svg/dialogs/warning-notification.svg", 12);

	TransformedImage ICONNED_LIST_UP = new ImageSpec("images/svg/arrows/up.svg");
	TransformedImage ICONNED_LIST_DOWN = new ImageSpec("images/svg/arrows/down.svg");

	/**
	 * OVERLAY_WARNING loads dialogs/warning.svg by path, while OVERLAY_ADD and OVERLAY_REMOVE
	 * rescale Icons.ADD_INTERNAL and Icons.REMOVE_INTERNAL. All three are 12.
	 */
	TransformedImage OVERLAY_WARNING = new ImageSpec("images/svg/dialogs/warning.svg", 12);
	TransformedImage OVERLAY_ADD = new ImageSpec(Icons.ADD_INTERNAL, 12);
	TransformedImage OVERLAY_REMOVE = new ImageSpec(Icons.REMOVE_INTERNAL, 12);
	TransformedImage SCREEN_DIALOG = new ImageSpec(Icons.SCREEN_INTERNAL, 48);

	TransformedImage INFO_CIRCLE_SMALL = new ImageSpec("images/svg/dialogs/information-circle.svg", 12);
	TransformedImage INFO_CIRCLE = new ImageSpec("images/svg/dialogs/information-circle.svg", 16);
	TransformedImage INFO_CIRCLE_BW = new ImageSpec("images/svg/dialogs/information-circle-bw.svg", 16);
	/**
	 * Holds the inherited WARNING_SMALL as it is, not a rescale of WARNING_INTERNAL, so it follows
	 * that constant rather than the warning specs built here.
	 */
	TransformedImage WARNING_CIRCLE = WARNING_SMALL;
	TransformedImage TECHNICIAN_GROUP = new ImageSpec("images/svg/users/group.svg");
	TransformedImage TECHNICIAN_MEDIUM = new ImageSpec(TECHNICIAN_INTERNAL, 32);
	TransformedImage AVATAR_DEFAULT_LARGE = new ImageSpec(TECHNICIAN_INTERNAL, 128);

	/**
	 * database.svg is also loaded unsized by ALERTS_SERVER_EVENTS and a TOOL_IMAGES entry, as
	 * separate specs.
	 */
	TransformedImage AD_SERVER = new ImageSpec("images/svg/computing/database.svg");

	//// VNC
	TransformedImage VNC = ClientSharedIcons.SCREEN_INTERNAL;
	TransformedImage VNC_PASSWORD_DIALOG = new ImageSpec(LOCK_INTERNAL, 48);

	//// Report
	TransformedImage REPORT_SAVE = MAGNIFYING_GLASS_INTERNAL;

	//// Shared
	TransformedImage EDIT_INTERNAL = new ImageSpec("images/svg/general/pencil.svg");
	/**
	 * SERVER_EDIT and PORTFORWARD_CONFIGURE share EDIT_INTERNAL. EDIT, declared earlier with the
	 * same file, is a separate instance, so changing one does not change the other.
	 */
	TransformedImage SERVER_EDIT = EDIT_INTERNAL;
	TransformedImage SERVER_REMOVE = DELETE;
	TransformedImage SERVER_SAVE = GOOD_INTERNAL;

	//// Window where socket connect isn't up
	TransformedImage DISCONNECTED_IMAGE = new ImageSpec("images/svg/general/world.svg", 48);

	//// PORT FORWARD
	TransformedImage PORTFORWARD_CONFIGURE = EDIT_INTERNAL;
	TransformedImage PORTFORWARD_CONNECTED = new ImageSpec("images/svg/general/world.svg");
	TransformedImage PORTFORWARD_PICK_EXE = MAGNIFYING_GLASS_INTERNAL;

	//// Client FILE SPACE
	TransformedImage FSPACE_OPEN = new ImageSpec("images/svg/files-folders/folder-up.svg");

	// Example icon
	TransformedImage EXAMPLE_ANIM = new ImageSpec("images/svg/bulbs/bulb-blue.svg", 30);

	/**
	 * These load PNG files, unlike the SVG paths used everywhere else in this interface.
	 */
	TransformedImage POINTER_LARGE = new ImageSpec("images/pointer_large.png");
	TransformedImage POINTER_SMALL = new ImageSpec("images/pointer_small.png");

	/**
	 * A third PNG-based spec, with no size or second path, like the two pointer images above.
	 */
	TransformedImage HALO = new ImageSpec("images/halo.png");

	TransformedImage CONNECTION_TEST = new ImageSpec("images/svg/computing/network.svg", 48);

	TransformedImage SCREENS_LEFT = new ImageSpec("images/svg/arrows/left.svg", 32);
	TransformedImage SCREENS_RIGHT = new ImageSpec("images/svg/arrows/right.svg", 32);
	TransformedImage SCREENS_MAGNIFY = new ImageSpec(MAGNIFYING_GLASS_INTERNAL, 48);

	TransformedImage MACHINE_UNSELECTED = new ImageSpec("images/svg/general/accessdenied.svg");
	TransformedImage MACHINE_SELECTED = new ImageSpec("images/svg/general/ok.svg");
	TransformedImage MACHINE_NONE = new ImageSpec("images/svg/general/emptybox.svg",
			"images/svg/general/emptybox-dark.svg");
	/**
	 * The _LIGHT forms are separate white files, so the selected and unselected marks switch by
	 * constant. MACHINE_NONE above carries both of its files in one two-path spec.
	 */
	TransformedImage MACHINE_UNSELECTED_LIGHT = new ImageSpec("images/svg/general/accessdenied-white.svg");
	TransformedImage MACHINE_SELECTED_LIGHT = new ImageSpec("images/svg/general/ok-white.svg");

	/**
	 * The two-path form takes right-sign-light.svg first and right-sign.svg second, so here the
	 * file without a suffix is the second path.
	 */
	TransformedImage GROUP_SEPARATOR = new ImageSpec("images/svg/arrows/right-sign-light.svg",
			"images/svg/arrows/right-sign.svg");

	TransformedImage TEST_SWITCHING = new ImageSpec(REFRESH_INTERNAL, 48);
	TransformedImage TEST_UPGRADE_OVERLAY = new ImageSpec(REFRESH_INTERNAL, 24);
	TransformedImage WARNING_MEDIUM = new ImageSpec(WARNING_INTERNAL, 24);
	TransformedImage TEST_ALERTS = new ImageSpec(YELLOW_FLAG_INTERNAL, 48);
	TransformedImage TEST_STABILITY = new ImageSpec("images/svg/security/shield.svg", 48);
	TransformedImage TEST_LONG = new ImageSpec("images/svg/general/hourglass.svg", 48);
	TransformedImage TEST_DESKTOPS = new ImageSpec("images/svg/computing/window.svg", 48);
	TransformedImage TEST_RASERVICE = new ImageSpec("images/svg/technology/screen.svg", 48);
	TransformedImage TEST_SERVER = new ImageSpec("images/svg/computing/monolith.svg", 48);
	TransformedImage TEST_CPU = new ImageSpec("images/svg/charts/meter.svg", 48);

	/**
	 * The test overlay icons are 24, half the 48 of the test icons above. That matches
	 * TEST_QUIT_OVERLAY and TEST_UPGRADE_OVERLAY.
	 */
	TransformedImage TEST_STABILITY_OVERLAY = new ImageSpec("images/svg/security/shield.svg", 24);
	TransformedImage TEST_LOTS_OVERLAY = new ImageSpec("images/svg/general/table.svg", 24);
	TransformedImage TEST_STEPS_OVERLAY = new ImageSpec("images/svg/general/ok.svg", 24);
	TransformedImage TEST_LAUNCH_OVERLAY = new ImageSpec("images/svg/av/play.svg", 24);
	TransformedImage TEST_NETWORK_OVERLAY = new ImageSpec("images/svg/computing/network.svg", 24);
	TransformedImage TEST_HOURGLASS_OVERLAY = new ImageSpec("images/svg/general/hourglass.svg", 24);

	TransformedImage SH_BLUE_96 = new ImageSpec(SH_LOGO_INTERNAL, 96);
	/**
	 * The size is part of the constant name here, so changing 96 or 256 means renaming the
	 * constant as well.
	 */
	TransformedImage SH_PURPLE_256 = new ImageSpec("images/svg/logos/quanevik-purple.svg", 256);

	/**
	 * Each toolbar constant from here down calls northButtonScale during interface initialisation,
	 * like any other initializer. Its body only wraps its argument in a new spec and reads no
	 * constant of this interface, so calling it this late in the order is safe for the toolbar
	 * icons.
	 */
	TransformedImage CLIENT_ECHOING = northButtonScale("images/svg/text/text-shadow.svg");

	TransformedImage SHOW_ALL_SCREENS = northButtonScale("images/svg/computing/screen-pick.svg");

	/**
	 * Same file as SHOW_ALL_SCREENS, but a separate spec made by its own northButtonScale call.
	 */
	TransformedImage SCREEN_CONTROLS = northButtonScale("images/svg/computing/screen-pick.svg");

	TransformedImage RESOLUTION_FIT_ALL = northButtonScale("images/svg/computing/screen-fit-all.svg");
	TransformedImage RESOLUTION_FIT_HEIGHT = northButtonScale("images/svg/computing/screen-fit-height.svg");
	TransformedImage RESOLUTION_ONE_2_ONE = northButtonScale("images/svg/computing/screen-one-to-one.svg");
	TransformedImage CLIENT_MODE_VNC = northButtonScale("images/svg/general/layers.svg");
	/**
	 * northButtonScale returns an ImageSpec, so its result can serve directly as an OverlaySpec
	 * base. Here a size-10 question mark sits on a base of 20.
	 */
	TransformedImage CLIENT_MODE_REQUEST = new OverlaySpec(northButtonScale("images/svg/chat/chat-question.svg"),
			new ImageSpec("images/svg/dialogs/question.svg", 10));
	/**
	 * Goes through the ImageSpec overload of northButtonScale, so Icons.SCREEN_INTERNAL keeps the
	 * size-20 scale of the toolbar.
	 */
	TransformedImage CLIENT_MODE_VIEW_ONLY = northButtonScale(Icons.SCREEN_INTERNAL);
	TransformedImage CLIENT_MODE_TERMINAL = northButtonScale("images/svg/computing/terminal.svg");
	TransformedImage CLIENT_TOOLS = northButtonScale("images/svg/general/gear.svg");
	TransformedImage CLIENT_TEXTUAL = northButtonScale("images/svg/computing/keyboard.svg");
	TransformedImage CLIENT_REFRESH = northButtonScale(REFRESH_INTERNAL);
	/**
	 * The base is the already scaled CLIENT_REFRESH, so this badge follows any change to the
	 * toolbar size. The question mark is 12 here, against 10 in CLIENT_MODE_REQUEST.
	 */
	TransformedImage CLIENT_REFRESH_OFF_REQUEST = new OverlaySpec(CLIENT_REFRESH,
			new ImageSpec("images/svg/dialogs/question.svg", 12));
	TransformedImage CLIENT_CONTROL_ON = northButtonScale("images/svg/computing/pointer.svg");
	/**
	 * Like CLIENT_REFRESH_OFF_REQUEST, this reuses the scaled CLIENT_CONTROL_ON as its base.
	 * CLIENT_CONTROL_ON must therefore be declared first.
	 */
	TransformedImage CLIENT_CONTROL_OFF_REQUEST = new OverlaySpec(CLIENT_CONTROL_ON,
			new ImageSpec("images/svg/dialogs/question.svg", 12));
	TransformedImage CLIENT_CLIP = northButtonScale("images/svg/computing/clipboard.svg");
	TransformedImage CAD = northButtonScale("images/svg/os/windows.svg");
	TransformedImage CLIENT_FULLSCREEN = northButtonScale("images/svg/arrows/fullscreen.svg");
	TransformedImage CLIENT_MINIMIZE = northButtonScale("images/svg/computing/window-minimize.svg");
	TransformedImage CLIENT_CHAT = northButtonScale("images/svg/computing/east-panel.svg");
	TransformedImage CLIENT_DISCONNECT_VNC = northButtonScale(REMOVE_INTERNAL);

	/**
	 * bulb-green.svg loads here at 16 and, as a separate spec at 8, as the mark on
	 * ACCESS_MACHINE_NOTES_EXISTS_MODE.
	 */
	TransformedImage GREEN_SMALL = new ImageSpec("images/svg/bulbs/bulb-green.svg", 16);

	/**
	 * Entries carry no names, so each image is identified only by its position. Inserting or
	 * removing an entry shifts the index of everything after it. Most entries are fresh unsized
	 * specs. RUBBISH_BIN_INTERNAL, FOLDER_INTERNAL, LOCK_INTERNAL, MAGNIFYING_GLASS_INTERNAL and
	 * the five flag specs are the same objects the named constants above use, so changing one of
	 * those also changes its entry here.
	 */
	TransformedImage[] TOOL_IMAGES = { TOOL_OPTION_ITEM, TOOL_OPTION_SCRIPT, ClientSharedIcons.SCREEN_INTERNAL,
			new ImageSpec("images/svg/computing/terminal.svg"), TOOL_OPTION_BOX, RUNNER_INTERNAL,
			new ImageSpec("images/svg/general/eraser.svg"), RUBBISH_BIN_INTERNAL, ClientSharedIcons.ADD_INTERNAL, REMOVE_INTERNAL,
			new ImageSpec("images/svg/general/ok.svg"), ClientSharedIcons.CROSS_INTERNAL,
			new ImageSpec("images/svg/computing/power-off.svg"),
			new ImageSpec("images/svg/computing/power-off-red.svg"), new ImageSpec("images/svg/general/gear.svg"),
			new ImageSpec("images/svg/computing/sliders.svg"), new ImageSpec("images/svg/arrows/reboot.svg"),
			new ImageSpec("images/svg/av/stop.svg"), new ImageSpec("images/svg/av/play.svg"),
			new ImageSpec("images/svg/av/pause.svg"), new ImageSpec("images/svg/computing/file-download.svg"),
			new ImageSpec("images/svg/computing/file-upload.svg"),
			new ImageSpec("images/svg/computing/cloud-download.svg"),
			new ImageSpec("images/svg/computing/cloud-upload.svg"), new ImageSpec("images/svg/general/replace.svg"),
			new ImageSpec("images/svg/computing/network.svg"), new ImageSpec("images/svg/computing/wifi.svg"),
			new ImageSpec("images/svg/computing/print.svg"), new ImageSpec("images/svg/computing/printer.svg"),
			new ImageSpec("images/svg/computing/server.svg"), new ImageSpec("images/svg/computing/keyboard.svg"),
			new ImageSpec("images/svg/computing/window.svg"), new ImageSpec("images/svg/files-folders/files.svg"),
			FOLDER_INTERNAL, new ImageSpec("images/svg/files-folders/zip.svg"),
			new ImageSpec("images/svg/general/truck.svg"), new ImageSpec("images/svg/general/home.svg"),
			new ImageSpec("images/svg/general/hospital.svg"), new ImageSpec("images/svg/general/goal.svg"),
			new ImageSpec("images/svg/computing/database.svg"), new ImageSpec("images/svg/security/shield.svg"),
			new ImageSpec("images/svg/computing/memory.svg"), new ImageSpec("images/svg/os/windows.svg"),
			new ImageSpec("images/svg/os/linux.svg"), new ImageSpec("images/svg/os/mac.svg"),
			new ImageSpec("images/svg/computing/email.svg"), LOCK_INTERNAL,
			new ImageSpec("images/svg/general/lock-open.svg"), new ImageSpec("images/svg/security/key.svg"),
			new ImageSpec("images/svg/general/sensor.svg"), MAGNIFYING_GLASS_INTERNAL,
			new ImageSpec("images/svg/general/magnifying-glass-files.svg"), new ImageSpec("images/svg/chat/chat.svg"),
			new ImageSpec("images/svg/chat/chat-single.svg"), new ImageSpec("images/svg/general/cube.svg"),
			new ImageSpec("images/svg/general/bell.svg"), new ImageSpec("images/svg/general/world.svg"),
			new ImageSpec("images/svg/charts/bar.svg"), new ImageSpec("images/svg/charts/meter.svg"),
			new ImageSpec("images/svg/dialogs/information-square.svg"), ClientSharedIcons.WARNING_INTERNAL,
			new ImageSpec("images/svg/dialogs/error.svg"), new ImageSpec("images/svg/general/at.svg"),
			new ImageSpec("images/svg/general/star.svg"), new ImageSpec("images/svg/general/heart.svg"),
			new ImageSpec("images/svg/general/magic.svg"), new ImageSpec("images/svg/general/heartbeat.svg"),
			new ImageSpec("images/svg/general/tag.svg"), GREY_FLAG_INTERNAL, YELLOW_FLAG_INTERNAL,
			GREEN_FLAG_INTERNAL, BLUE_FLAG_INTERNAL, RED_FLAG_INTERNAL, new ImageSpec("images/svg/numbers/zero.svg"),
			new ImageSpec("images/svg/numbers/one.svg"), new ImageSpec("images/svg/numbers/two.svg"),
			new ImageSpec("images/svg/numbers/three.svg"), new ImageSpec("images/svg/numbers/four.svg"),
			new ImageSpec("images/svg/numbers/five.svg"), new ImageSpec("images/svg/numbers/six.svg"),
			new ImageSpec("images/svg/numbers/seven.svg"), new ImageSpec("images/svg/numbers/eight.svg"),
			new ImageSpec("images/svg/numbers/nine.svg")

	};
}
