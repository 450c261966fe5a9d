/*
 * Defines the string specs that the UI hands to its icon loader. Each spec is a resource path
 * under images/. Most SVG paths carry a comma and a trailing number, PNG paths carry none, and
 * some specs use a bracketed O[first | second] pair with " | " between the parts. Most fields are
 * compile-time constants built from literals, from the protected unsized *_INTERNAL paths, from
 * other constants, or from the private int northPanelButtonIconSize. Java copies those values into
 * every class that reads them at compile time. A few fields are computed while Icons initializes,
 * through getLogoOfHeight, which calls leftRight, or through overlay. Their values exist only
 * after class initialization has run.
 */
package com.syrorio.shelp.images;

import utils.swing.cui.CUIIcons;

/**
 * overlay and leftRight are called from static initializers, so they must be static methods
 * visible here without qualification. Static methods of an interface are not inherited by
 * implementing classes, so they cannot come from CUIIcons and must come from IconsCustomer or its
 * superclasses. Any field declared here with the same name as one in IconsCustomer or CUIIcons
 * hides it for code that reads it through Icons.
 */
public class Icons extends IconsCustomer implements CUIIcons {
	// ------------------------------------------------------- System-tray ----------------------------------------------------------------------------------------------------------
	  public static final String SYSTEMTRAY_BLUE_SMALL               = "images/logos/logo/systemtray/SH_Tray_16_Blue.png";
	  /**
	   * The four tray entries are PNG paths with no trailing number, unlike the SVG specs below.
	   * They cover each pairing of blue or red with the two file variants.
	   */
	  public static final String SYSTEMTRAY_RED_SMALL                = "images/logos/logo/systemtray/SH_Tray_16_Red.png";
	  /**
	   * The LARGE pair points at different files from the SMALL pair, so switching between them
	   * swaps the picture itself rather than rescaling one file.
	   */
	  public static final String SYSTEMTRAY_BLUE_LARGE               = "images/logos/logo/systemtray/SH_Tray_36_Blue.png";
	  public static final String SYSTEMTRAY_RED_LARGE                = "images/logos/logo/systemtray/SH_Tray_36_Red.png";
	  /**
	   * Built at class initialization by a method call, so unlike the literal fields this is not a
	   * compile-time constant. It cannot be used as a switch label or annotation value. Any static
	   * initializer that reads it must sit below this line, or it will see null. With height 64
	   * the specs handed to leftRight are "images/svg/logos/quanevik-blue.svg,64" and
	   * "images/svg/logos/quanevik-text.svg,h64".
	   */
	  public static final String SH_LOGO_LARGE                       = getLogoOfHeight(64, 20);
	  /**
	   * BLUE_RIGHT and BLUE_DOWN are literals, so their place below SH_LOGO_LARGE does not matter.
	   * Declaration order only matters for fields that are set by a method call at class
	   * initialization.
	   */
	  public static final String BLUE_RIGHT                          = "images/svg/arrows/blue-right.svg,10";
	  public static final String BLUE_DOWN                           = "images/svg/arrows/blue-down.svg,10";
	  
	  /**
	   * The *_INTERNAL paths carry no trailing number. Other fields append one, so SCREEN_INTERNAL
	   * + ",24" yields "images/svg/technology/screen.svg,24". They are protected, so subclasses
	   * and classes in this package can use them but other code cannot.
	   */
	  protected static final String SCREEN_INTERNAL                  = "images/svg/technology/screen.svg";
	  protected static final String FOLDER_INTERNAL                  = "images/svg/files-folders/folder.svg";
	  protected static final String MACHINE_RESTART_INTERNAL         = "images/svg/machine-state/restart.svg";
	  protected static final String STOP_INTERNAL                    = "images/svg/av/stop.svg";
	  protected static final String PRESENTATION_INTERNAL            = "images/svg/general/bullhorn.svg";
	  protected static final String RUBBISH_BIN_INTERNAL             = "images/svg/general/trash.svg";
	  
	  /**
	   * The general action buttons below all end in ",16". ADMIN_V2_BACK and PROFILE_CLOSE repeat
	   * BACK_ARROW's exact text as separate literals rather than references.
	   */
	  public static final String BACK_ARROW                          = "images/svg/arrows/left.svg,16";
	  public static final String ADD                                 = "images/svg/general/add.svg,16";
	  public static final String REMOVE                              = "images/svg/general/remove.svg,16";
	  /**
	   * DELETE has the same text as REMOVE. Equal constant strings are interned to one String
	   * object, so == cannot tell them apart, a map keyed on them sees one key, and both cannot be
	   * case labels in one switch.
	   */
	  public static final String DELETE                              = "images/svg/general/remove.svg,16";
	  public static final String FOLDER                              = "images/svg/files-folders/folder.svg,16";
	  public static final String CANCEL                              = "images/svg/general/cancel.svg,16";
	  public static final String OK                                  = "images/svg/general/ok.svg,16";
	  /**
	   * LOGIN_LOGIN uses the same right-moving arrow file as WAITING_INVITE_CREATE, which asks for
	   * 20 instead of 16.
	   */
	  public static final String LOGIN_LOGIN                         = "images/svg/arrows/right-moving.svg,16";
	  /**
	   * LOGIN_EXIT is textually equal to CANCEL. Editing either literal leaves the other
	   * unchanged.
	   */
	  public static final String LOGIN_EXIT                          = "images/svg/general/cancel.svg,16";
	  public static final String LOGOUT                              = "images/svg/computing/power-off.svg,16";
	  
	  // Tab icons
	  public static final String WAITING_TAB                         = "images/svg/users/queue.svg,24";
	  /**
	   * Tab entries end in ",24". The same files appear elsewhere at other numbers, for example
	   * queue.svg at 16 for ADMIN_GROUP and at 48 for ADMIN_V2_GROUPS.
	   */
	  public static final String ADMIN_TAB                           = "images/svg/general/gear.svg,24";
	  public static final String AVAILABLE_TAB                       = "images/svg/technology/screen.svg,24";
	  public static final String PRESENT_TAB                         = "images/svg/general/bullhorn.svg,24";
	  public static final String ACCOUNT_PREFERENCES_TAB             = "images/svg/general/preferences.svg,24";
	  public static final String ALERT_TAB                           = "images/svg/alert-flags/yellow.svg,24";
	  /**
	   * HISTORY has no _TAB suffix but uses the tab number 24. ACCESS_MACHINE_HISTORY_MODE asks
	   * for the same clock file at 16.
	   */
	  public static final String HISTORY                             = "images/svg/general/clock-simple.svg,24";
	  public static final String PROVIDER_TAB                        = "images/svg/general/buildings.svg,24";
	  public static final String TOOLBOX_TAB                         = "images/svg/general/box.svg,24";
	  public static final String NOTIFICATION_TAB                    = "images/svg/chat/chat-single.svg,24";
	  
	  // Admin V2 UI
    public static final String ADMIN_V2_BACK                       = "images/svg/arrows/left.svg,16";
	  /**
	   * The Admin V2 entries end in ",48", except ADMIN_V2_BACK above, which is exactly
	   * BACK_ARROW's text at 16.
	   */
	  public static final String ADMIN_V2_LOGIN_SECURITY             = "images/svg/security/key.svg,48";
	  public static final String ADMIN_V2_GROUPS                     = "images/svg/users/queue.svg,48";
	  public static final String ADMIN_V2_TECHNICIANS                = "images/svg/users/technician.svg,48";
	  public static final String ADMIN_V2_SERVER_LOG                 = "images/svg/files-folders/text.svg,48";
	  public static final String ADMIN_V2_ADVANCED_RA                = "images/svg/security/shield.svg,48";
	  public static final String ADMIN_V2_EMAIL                      = "images/svg/computing/email.svg,48";
	  public static final String ADMIN_V2_BRANDING                   = "images/svg/general/palette.svg,48";
	  public static final String ADMIN_V2_SESSION_FEATURES           = "images/svg/general/help.svg,48";
	  /**
	   * ADMIN_V2_NETWORK_SECTION, ALERT_CAT_NETWORK, UPSELL_EN_CLUSTERING and CONNECTION_TEST are
	   * all "images/svg/computing/network.svg,48". As interned constants they are interchangeable
	   * wherever strings are compared.
	   */
	  public static final String ADMIN_V2_NETWORK_SECTION            = "images/svg/computing/network.svg,48";
	  public static final String ADMIN_V2_SERVER_FEATURES            = "images/svg/general/switches.svg,48";
	  public static final String ADMIN_V2_CUSTOMER_DETAILS           = "images/svg/users/profile.svg,48";
	  public static final String ADMIN_V2_STATUS                     = "images/svg/general/heartbeat.svg,48";
	  public static final String ADMIN_V2_END_OF_SESSION             = "images/svg/general/disconnect.svg,48";
	  public static final String ADMIN_V2_STATUSPAGE                 = "images/svg/computing/window-code.svg,48";
	  public static final String ADMIN_V2_PASSWORD                   = "images/svg/general/lock.svg,48";
	  public static final String ADMIN_V2_ENTERPRISE                 = "images/svg/computing/monolith.svg,48";
	  public static final String ADMIN_V2_CLUSTERING                 = "images/svg/computing/clustering.svg,48";
    
	  /**
	   * ADMIN_RESTRICTION and ADMIN_RESTRICTION_LARGE name different files, network.svg and
	   * lock-open.svg. They are two pictures, not one picture at two numbers.
	   */
	  public static final String ADMIN_RESTRICTION                   = "images/svg/computing/network.svg,16";
	  public static final String ADMIN_RESTRICTION_LARGE             = "images/svg/general/lock-open.svg,48";
	  public static final String ADMIN_PASSWORD                      = "images/svg/general/lock.svg,16";
	  public static final String ADMIN_FEATURE_ONLINEINFO            = "images/svg/general/book.svg,16";
	  /**
	   * ADMIN_FEATURE_GETTRIAL and ADMIN_GET_TRIAL spell out the same literal separately, so
	   * changing one does not move the other.
	   */
	  public static final String ADMIN_FEATURE_GETTRIAL              = "images/svg/general/clock-darker.svg,16";
	  public static final String ADMIN_TECH                          = "images/svg/users/technician.svg,16";
	  public static final String ADMIN_GROUP                         = "images/svg/users/queue.svg,16";
	  public static final String ADMIN_FILTER                        = "images/svg/general/funnel-abstract-blue.svg,16";
	  public static final String ADMIN_INSTALL_LICENSE               = "images/svg/general/add.svg,16";
	  /**
	   * ADMIN_UPGRADE_LICENSE and ADMIN_UPDATE_LICENSE resolve to the same basket-add spec at 16.
	   */
	  public static final String ADMIN_UPGRADE_LICENSE               = "images/svg/commerce/basket-add.svg,16";
	  public static final String ADMIN_UPDATE_LICENSE                = "images/svg/commerce/basket-add.svg,16";
	  public static final String ADMIN_GET_TRIAL                     = "images/svg/general/clock-darker.svg,16";
	  public static final String ADMIN_GET_TRIAL_LARGE               = "images/svg/general/clock-darker.svg,48";
	  public static final String ADMIN_GET_TRIAL_ERROR               = "images/svg/dialogs/error.svg,48";
	  public static final String ADMIN_TECH_CONFIGURE                = "images/svg/general/gear.svg,16";
	  /**
	   * This repeats SYSTEMTRAY_BLUE_SMALL's PNG path as its own literal, with no trailing number.
	   * It does not follow a change to the tray constant.
	   */
	  public static final String ADMIN_APP_PROFILE_GROUP             = "images/logos/logo/systemtray/SH_Tray_16_Blue.png";
	  public static final String ADMIN_PASSWORD_DIALOG               = "images/svg/general/lock.svg,48";
	  public static final String ADMIN_EMAIL_SEND                    = "images/svg/computing/email.svg,48";
	  /**
	   * The admin sub-tab entries reuse the queue, preferences, lock, funnel and help files at 16.
	   */
	  public static final String ADMIN_SUB_TAB_TECH_GROUPS          = "images/svg/users/queue.svg,16";
	  public static final String ADMIN_SUB_TAB_CONFIGURE            = "images/svg/general/preferences.svg,16";
	  public static final String ADMIN_SUB_TAB_AUTHENTICATION        = "images/svg/general/lock.svg,16";
	  public static final String ADMIN_SUB_TAB_FILTER                = "images/svg/general/funnel-abstract-blue.svg,16";
	  public static final String ADMIN_SUB_TAB_SESSIONS              = "images/svg/general/help.svg,16";
	  public static final String ADMIN_TECHNICIANS_LARGE             = "images/svg/users/queue.svg,48";
	  /**
	   * The version-check dialogs use the dialogs folder at 48. CHECK_VERSION_ERROR equals
	   * ADMIN_GET_TRIAL_ERROR and MDP_ERROR character for character.
	   */
	  public static final String UP_TO_DATE                          = "images/svg/dialogs/ok.svg,48";
	  public static final String DOWNLOAD                            = "images/svg/computing/download.svg,48";
	  public static final String CHECK_VERSION_ERROR                 = "images/svg/dialogs/error.svg,48";
	  	  
	  /**
	   * The certificate actions at 16 reuse general files. CERT_ADD has the same text as ADD.
	   */
	  public static final String CERT_SEARCH                         = "images/svg/general/magnifying-glass.svg,16";
	  public static final String CERT_ADD                            = "images/svg/general/add.svg,16";
	  public static final String CERT_RENEW                          = "images/svg/arrows/refresh.svg,16";
	  public static final String REFRESH_DIALOG                      = "images/svg/arrows/refresh.svg,48";
	  public static final String CERTIFICATE_OK                      = "images/svg/dialogs/ok.svg,48";
	  /**
	   * TWO_TIER_SECURE has the same text as ADMIN_PASSWORD and ADMIN_TECH_ENABLED, all lock.svg
	   * at 16.
	   */
	  public static final String TWO_TIER_SECURE                     = "images/svg/general/lock.svg,16";
	  public static final String TWO_TIER_SWITCH                     = "images/svg/users/technician.svg,16";
	  /**
	   * reboot.svg appears at 16 here and in TOOLS_REBOOT, and at 48 in REBOOT_DIALOG.
	   */
	  public static final String LANGUAGE_RESTART                    = "images/svg/arrows/reboot.svg,16";
	  public static final String ADMIN_TECH_ENABLED                  = "images/svg/general/lock.svg,16";
	  public static final String ADMIN_TECH_LOCALAUTHENTICATION      = "images/svg/security/key.svg,16";
	  public static final String ADMIN_TECH_APP_PROFILE              = "images/svg/general/cube.svg,16";
	  
	  /**
	   * The waiting-list invite entries ask for 20, while INVITATION_CREATE asks for the same
	   * invite file at 16.
	   */
	  public static final String WAITING_INVITE                      = "images/svg/general/invite.svg,20";
	  public static final String WAITING_INVITE_STANDARD             = "images/svg/general/magic.svg,20";
	  public static final String WAITING_INVITE_CREATE               = "images/svg/arrows/right-moving.svg,20";
	  
	  // Invitations
	  public static final String INVITATION_CREATE                   = "images/svg/general/invite.svg,16";
	  /**
	   * INVITATION_DELETE draws from dialogs/error.svg rather than the remove.svg that DELETE
	   * uses.
	   */
	  public static final String INVITATION_CREATE_NEW               = "images/svg/general/add.svg,16";
	  public static final String INVITATION_DELETE                   = "images/svg/dialogs/error.svg,16";
	  public static final String INVITATION_EDIT                     = "images/svg/general/pencil.svg,16";
	  public static final String INVITATION_SEND                     = "images/svg/computing/email.svg,16";

	  /**
	   * The empty-state pictures for customers and sessions use 48, like the dialog entries.
	   */
	  public static final String CUSTOMERS_NOINFO                    = "images/svg/users/customers.svg,48";
	  public static final String SESSIONS_NOINFO                     = "images/svg/general/help.svg,48";
	  public static final String TECH_PROFILE                        = "images/svg/users/account.svg,48";

	  /**
	   * NOTIFICATIONS uses bell.svg at 48. CHAT_PANEL_NOTIFY asks for the same file at 16.
	   */
	  public static final String NOTIFICATIONS                       = "images/svg/general/bell.svg,48";

	  /**
	   * The properties page headers use 48. sliders.svg also appears at 24 in CONN_SETTINGS.
	   */
	  public static final String VISUAL_PROPERTIES                   = "images/svg/computing/window.svg,48";
	  public static final String TOOLS_PROPERTIES                    = "images/svg/computing/sliders.svg,48";
	  public static final String SESSION_PROPERTIES                  = "images/svg/computing/wifi.svg,48";

	  /**
	   * The five history toolbar entries are the only specs in this class that end in ",28".
	   */
	  public static final String HISTORY_CALENDAR                    = "images/svg/general/calendar.svg,28";
	  public static final String HISTORY_SEARCH                      = "images/svg/general/magnifying-glass.svg,28";
	  public static final String HISTORY_METRICS                     = "images/svg/charts/chart-bars.svg,28";
	  public static final String HISTORY_REPORT                      = "images/svg/arrows/share.svg,28";
	  public static final String HISTORY_FILTER                      = "images/svg/general/funnel.svg,28";
	  /**
	   * HISTORY_GROUP is a PNG glyph with no trailing number, the same text as
	   * ACCESS_NOTES_CONTRACTED.
	   */
	  public static final String HISTORY_GROUP                       = "images/glyph/glyph_rightarrow.png";

	  /**
	   * HISTORY_EXPORT uses share.svg at 16, the file HISTORY_REPORT asks for at 28.
	   */
	  public static final String HISTORY_EXPORT                      = "images/svg/arrows/share.svg,16";
	  public static final String HISTORY_INFO                        = "images/svg/dialogs/information-square.svg,16";
	  public static final String HISTORY_CHAT                        = "images/svg/chat/chat.svg,16";

	  // Logo icon followed by the logo text, both at the given height
	  public static String getLogoOfHeight(int height, int gap) {
		  // Builds two single specs by appending height, plain for the icon part and with an "h"
		  // before it for the text part, then returns whatever leftRight makes of them. With
		  // height 32 the specs are "images/svg/logos/quanevik-blue.svg,32" and
		  // "images/svg/logos/quanevik-text.svg,h32". It runs for every call and caches nothing,
		  // so each call repeats the leftRight work.
		  return leftRight("images/svg/logos/quanevik-blue.svg," + height,
				  "images/svg/logos/quanevik-text.svg,h" + height, 10);
	  }

	  /**
	   * HISTORY_COMMENTS is the result of a method call, so it is not a compile-time constant.
	   * Reading it from another class triggers Icons' initialization. If overlay throws during
	   * initialization, the first use fails with ExceptionInInitializerError and later uses fail
	   * with NoClassDefFoundError. Its arguments are literals, so its position in the file does
	   * not matter.
	   */
	  public static final String HISTORY_COMMENTS                    = overlay("images/svg/users/technician.svg,16", "images/svg/general/pencil.svg,12");
	  /**
	   * HISTORY_ADVANCED has the same text as ADMIN_TECH_CONFIGURE, ACCESS_ACTION and
	   * TECHUI_CONFIGURE, gear.svg at 16.
	   */
	  public static final String HISTORY_ADVANCED                    = "images/svg/general/gear.svg,16";
	  
	  /**
	   * The flag entries are PNG paths with no trailing number. Each file stem is the lowercased
	   * suffix of the field name, so LANGUAGE_SV maps to images/flags/sv.png, and LANGUAGE_EN and
	   * LANGUAGE_GB name different files.
	   */
	  public static final String LANGUAGE_EN                         = "images/flags/en.png";
	  public static final String LANGUAGE_DE                         = "images/flags/de.png";
	  public static final String LANGUAGE_DA                         = "images/flags/da.png";
	  public static final String LANGUAGE_ES                         = "images/flags/es.png";
	  public static final String LANGUAGE_FR                         = "images/flags/fr.png";
	  public static final String LANGUAGE_IT                         = "images/flags/it.png";
	  public static final String LANGUAGE_NL                         = "images/flags/nl.png";
	  public static final String LANGUAGE_PT                         = "images/flags/pt.png";
	  public static final String LANGUAGE_SV                         = "images/flags/sv.png";
	  public static final String LANGUAGE_GB                         = "images/flags/gb.png";

	  /**
	   * The machine-access toolbar and menu entries use 16 unless a line says otherwise.
	   */
	  public static final String ACCESS_GROUP                        = "images/svg/general/machine-group.svg,16";
	  public static final String ACCESS_SEARCH                       = "images/svg/general/magnifying-glass.svg,16";
	  public static final String ACCESS_FAVOURITE                    = "images/svg/general/star.svg,16";
	  public static final String ACCESS_STOP                         = "images/svg/computing/power-off.svg,16";
	  public static final String ACCESS_UPGRADE                      = "images/svg/machine-state/upgrade.svg,16";
	  /**
	   * The window top and bottom pieces ask for 12, smaller than the surrounding access entries.
	   */
	  public static final String ACCESS_WINDOW_TOP                   = "images/svg/technology/window-top.svg,12";
	  public static final String ACCESS_WINDOW_BOTTOM                = "images/svg/technology/window-bottom.svg,12";
	  public static final String ACCESS_MACHINE_INFO_MODE            = "images/svg/dialogs/information-square.svg,16";
	  public static final String ACCESS_MACHINE_FILE_MODE            = "images/svg/files-folders/folder.svg,16";
	  public static final String ACCESS_MACHINE_HISTORY_MODE         = "images/svg/general/clock-simple.svg,16";
	  public static final String ACCESS_MACHINE_APP_TUNNEL_MODE      = "images/svg/computing/app-connection.svg,16";
	  public static final String ACCESS_MACHINE_NOTES_MODE           = "images/svg/general/pencil.svg,16";
	  /**
	   * Written out in the bracketed form as a literal. Its first part is exactly
	   * ACCESS_MACHINE_NOTES_MODE's spec and its second part is bulb-green.svg at 8. Because it is
	   * a literal, it stays a compile-time constant, unlike the fields built with overlay.
	   */
	  public static final String ACCESS_MACHINE_NOTES_EXISTS_MODE    = "O[images/svg/general/pencil.svg,16 | images/svg/bulbs/bulb-green.svg,8]"; 
	  public static final String ACCESS_DETAILS_TECHNICIAN           = "images/svg/users/technician.svg,16";
	  public static final String ACCESS_DETAILS_MOBILE               = "images/svg/computing/tablet.svg,16";
	  /**
	   * The alias takes ACCESS_MACHINE_APP_TUNNEL_MODE's value. The source is a constant, so the
	   * alias is one too. Changing the source changes both, but only in classes compiled after the
	   * change.
	   */
	  public static final String ACCESS_DETAILS_APP_TUNNEL           = ACCESS_MACHINE_APP_TUNNEL_MODE;
	  public static final String ACCESS_DETAILS_TERMINAL             = "images/svg/computing/terminal.svg,16";

	  /**
	   * ACCESS_LIMIT_MACHINE equals MACHINE and several other screen.svg entries at 16.
	   */
	  public static final String ACCESS_LIMIT_MACHINE                = "images/svg/technology/screen.svg,16";
	  
	  /**
	   * MOVE_MACHINES and MOVE_ALERTS pass overlay a base at 48 and a right-moving arrow at 24.
	   * Like HISTORY_COMMENTS, they are set only when Icons initializes.
	   */
	  public static final String MOVE_MACHINES                       = overlay("images/svg/technology/screen.svg,48", "images/svg/arrows/right-moving.svg,24");
	  public static final String MOVE_ALERTS                         = overlay("images/svg/alert-flags/yellow.svg,48", "images/svg/arrows/right-moving.svg,24");
	  
	  
	  /**
	   * These two screen entries ask for 128 and 96. Only WELCOME_MACHINE asks for the same file
	   * at a larger number.
	   */
	  public static final String ACCESS_COMPUTER_SCREEN              = "images/svg/technology/screen.svg,128";
	  public static final String ACCESS_COMPUTER_SCREEN_SMALLER      = "images/svg/technology/screen.svg,96";
	  public static final String ACCESS_GRID                         = "images/svg/general/grid.svg,16";
	  public static final String ACCESS_DETAILS                      = "images/svg/dialogs/information-square-green.svg,16";
	  public static final String ACCESS_TABLE                        = "images/svg/general/table.svg,16";
	  public static final String ACCESS_ACTION                       = "images/svg/general/gear.svg,16";
	  
	  /**
	   * ACCESS_AVAILABLE is the second part of REMOTE_CONNECTION and REMOTE_SCREEN. Changing it
	   * alters both composites.
	   */
	  public static final String ACCESS_AVAILABLE                    = "images/svg/general/world.svg,16";
	  public static final String ACCESS_CONNECTED                    = "images/svg/general/help.svg,16";
	  
	  public static final String ACCESS_OFFLINE                      = "images/svg/technology/screen.svg,16";
	  public static final String ACCESS_ONLINE                       = "images/svg/technology/screen.svg,16";
	  
	  /**
	   * The white variant is a separate file, cancel-white.svg, not a tint of cancel.svg.
	   */
	  public static final String ACCESS_REMOVE_FILTER                = "images/svg/general/cancel.svg,16";
	  public static final String ACCESS_REMOVE_FILTER_WHITE          = "images/svg/general/cancel-white.svg,16";

	  /**
	   * ACCESS_LAUNCH_PROFILE passes overlay the same two parts that TOOLS_INSTALL_SG writes out
	   * as a bracketed literal. This field is computed at class initialization, while
	   * TOOLS_INSTALL_SG is a constant.
	   */
	  public static final String ACCESS_LAUNCH_PROFILE               = overlay("images/svg/technology/screen.svg,16", "images/svg/general/add.svg,12");
	  /**
	   * The glyph entries are PNG paths with no trailing number. GLYPH_CONNECT_ADVANCED names the
	   * same down-arrow file as ACCESS_NOTES_EXPANDED.
	   */
	  public static final String GLYPH_CONNECT                       = "images/glyph/glyph_connect.png";
	  public static final String GLYPH_CONNECT_ADVANCED              = "images/glyph/glyph_downarrow.png";
	  public static final String GLYPH_UPGRADE                       = "images/glyph/glyph_upgrade.png";
	  public static final String GLYPH_RESTART                       = "images/glyph/glyph_restart.png";
	  
	  
	  /**
	   * ACCESS_REMOVE_OFFLINE is an alias of REMOVE and resolves to
	   * "images/svg/general/remove.svg,16".
	   */
	  public static final String ACCESS_REMOVE_OFFLINE               = REMOVE;
	  /**
	   * ADMIN_BLOCKED uses screen.svg, while ACCESS_BLOCK below uses accessdenied.svg.
	   */
	  public static final String ADMIN_BLOCKED                       = "images/svg/technology/screen.svg,16";
	  public static final String ACCESS_BLOCK                        = "images/svg/general/accessdenied.svg,16";
	  public static final String ACCESS_LICENSE                      = "images/svg/computing/laptop.svg,16";
	  
	  /**
	   * ACCESS_MULTI_STOP spells out REMOVE's text as a literal instead of referring to it, so it
	   * will not follow REMOVE if REMOVE changes.
	   */
	  public static final String ACCESS_MULTI_STOP                   = "images/svg/general/remove.svg,16";
	  /**
	   * ACCESS_MULTI_AUTO_UPDATE has the same text as BLOB_YELLOW_REFRESH and UPDATE_UI_UPDATING,
	   * restart.svg at 16.
	   */
	  public static final String ACCESS_MULTI_AUTO_UPDATE            = "images/svg/machine-state/restart.svg,16";
	  public static final String ACCESS_MULTI_UPDATE                 = "images/svg/machine-state/upgrade.svg,16";
	  public static final String ACCESS_MULTI_FORGET                 = "images/svg/general/eraser.svg,16";
	  public static final String ACCESS_MULTI_MONITOR                = "images/svg/charts/meter.svg,16";
	  /**
	   * ACCESS_CONFIGURE is the source that TOOLBOX_ITEM aliases.
	   */
	  public static final String ACCESS_CONFIGURE                    = "images/svg/general/spanner-dark.svg,16";
	  public static final String ACCESS_MIGRATE                      = "images/svg/general/truck.svg,16";
	  /**
	   * The three service-state entries draw from lock.svg, ok.svg and dialogs/warning.svg.
	   */
	  public static final String ACCESS_SERVICE_PADLOCK              = "images/svg/general/lock.svg,16";
	  public static final String ACCESS_SERVICE_OK                   = "images/svg/general/ok.svg,16";
	  public static final String ACCESS_SERVICE_ERROR                = "images/svg/dialogs/warning.svg,16";
	  /**
	   * The notes toggle uses PNG glyphs for its collapsed and expanded states.
	   */
	  public static final String ACCESS_NOTES_CONTRACTED             = "images/glyph/glyph_rightarrow.png";
	  public static final String ACCESS_NOTES_EXPANDED               = "images/glyph/glyph_downarrow.png";
	  
	  /**
	   * ACCESS_TITLE_DEMO below aliases PRESENT_TAB and so resolves to
	   * "images/svg/general/bullhorn.svg,24".
	   */
	  public static final String ACCESS_TITLE_CUSTOMER               = "images/svg/general/help.svg,24";
	  public static final String ACCESS_TITLE_DEMO                   = PRESENT_TAB;
	  public static final String ACCESS_MONITORING_LOCKED            = "images/svg/general/accessdenied.svg,16";

	  /**
	   * The monitoring switch has three states, and these are the only specs that end in ",26".
	   */
	  public static final String MONITORING_ON                       = "images/svg/general/switch-on-green.svg,26";
	  public static final String MONITORING_OFF                      = "images/svg/general/switch-off-green.svg,26";
	  public static final String MONITORING_UNDEFINED                = "images/svg/general/switch-undefined.svg,26";
	  
	  /**
	   * ACCESS_EXPAND_SECTION points at arrows/expand-down.svg at 16.
	   */
	  public static final String ACCESS_EXPAND_SECTION               = "images/svg/arrows/expand-down.svg,16";
	  
	  /**
	   * TREE_FAVOURITE below aliases ACCESS_FAVOURITE, star.svg at 16.
	   */
	  public static final String TREE_FILTER_CLEAR                   = "images/svg/general/cancel.svg,16";
	  public static final String TREE_DIRECT_URL_SG                  = "images/svg/general/link.svg,16";
	  public static final String TREE_FAVOURITE                      = ACCESS_FAVOURITE;
	  
	  /**
	   * The problem entries pair a question, a warning and a right arrow at 16.
	   */
	  public static final String ACCESS_PROBLEM_MORE_INFO            = "images/svg/dialogs/question.svg,16";
	  public static final String ACCESS_PROBLEM_WARNING              = "images/svg/dialogs/warning.svg,16";
	  public static final String ACCESS_PROBLEM_GO                   = "images/svg/arrows/right.svg,16";

	  /**
	   * The monitoring detail rows use 16. MON_DETAIL_WAN has the same text as ACCESS_AVAILABLE.
	   */
	  public static final String MON_DETAIL_DISK                     = "images/svg/computing/disk.svg,16";
	  public static final String MON_DETAIL_PROC                     = "images/svg/computing/window-2.svg,16";
	  public static final String MON_DETAIL_WIFI_SPEED               = "images/svg/charts/speedometer.svg,16";
	  public static final String MON_DETAIL_WIFI_SIGNAL              = "images/svg/computing/wifi.svg,16";
	  public static final String MON_DETAIL_WAN                      = "images/svg/general/world.svg,16";
	  public static final String MON_DETAIL_LAN                      = "images/svg/computing/network.svg,16";
	  /**
	   * ACCESS_DETAILS_RDP has the same text as MACHINE.
	   */
	  public static final String ACCESS_DETAILS_RDP                  = "images/svg/technology/screen.svg,16";

	  /**
	   * UPDATE_UI_UPDATING has the same text as BLOB_YELLOW_REFRESH.
	   */
	  public static final String UPDATE_UI_UPDATING                  = "images/svg/machine-state/restart.svg,16";
	  
	  /**
	   * MIGRATE_DIALOG asks for truck.svg at 48, and ACCESS_MIGRATE asks for it at 16.
	   */
	  public static final String TECHUI_CONFIGURE                    = "images/svg/general/gear.svg,16";
	  public static final String MIGRATE_DIALOG                      = "images/svg/general/truck.svg,48";
	  
	  /**
	   * RA_NOTIFY has the same text as HISTORY_CHAT, TOOLS_SAVE_CHAT and TOOLS_MESSAGE.
	   */
	  public static final String RA_NOTIFY                           = "images/svg/chat/chat.svg,16";
	  
	  /**
	   * MDP_OK and MDP_ERROR use the dialogs folder at 48.
	   */
	  public static final String MDP_ERROR                           = "images/svg/dialogs/error.svg,48";
	  public static final String MDP_OK                              = "images/svg/dialogs/ok.svg,48";

	  // Status flags
	  public static final String BLOB_GREEN                          = "images/svg/machine-state/online.svg,16";
	  /**
	   * The status blobs come from machine-state files at 16, except BLOB_WARNING, which uses
	   * dialogs/warning.svg.
	   */
	  public static final String BLOB_BLUE                           = "images/svg/machine-state/inuse.svg,16";
	  public static final String BLOB_HEADLESS_BLUE                  = "images/svg/machine-state/headless.svg,16";
	  public static final String BLOB_YELLOW_REFRESH                 = "images/svg/machine-state/restart.svg,16";
	  public static final String BLOB_RED                            = "images/svg/machine-state/offline.svg,16";
	  public static final String BLOB_RED_UPGRADE                    = "images/svg/machine-state/upgrade.svg,16";
	  public static final String BLOB_WARNING                        = "images/svg/dialogs/warning.svg,16";

	  /**
	   * The five flag colours each use their own alert-flags file at 32.
	   */
	  public static final String FLAG_GREY                           = "images/svg/alert-flags/grey.svg,32";
	  public static final String FLAG_YELLOW                         = "images/svg/alert-flags/yellow.svg,32";
	  public static final String FLAG_GREEN                          = "images/svg/alert-flags/green.svg,32";
	  public static final String FLAG_BLUE                           = "images/svg/alert-flags/blue.svg,32";
	  public static final String FLAG_RED                            = "images/svg/alert-flags/red.svg,32";

	  /**
	   * ALERT_NAME_OK is the source of ALERT_STATUS_TAB_OK below.
	   */
	  public static final String ALERT_NAME_BAD                      = "images/svg/alert-flags/grey.svg,24";
	  public static final String ALERT_NAME_OK                       = "images/svg/alert-flags/blue-down.svg,24";
	  public static final String ALERT_FLIP	                         = "images/svg/computing/and.svg,16";
	  /**
	   * Appending ",16" to RUBBISH_BIN_INTERNAL yields "images/svg/general/trash.svg,16".
	   * TRASH_DIALOG writes the same path as a literal with 48.
	   */
	  public static final String ALERT_DELETE	                       = RUBBISH_BIN_INTERNAL + ",16";
	  /**
	   * Yields "images/svg/files-folders/folder.svg,16", the same text as FOLDER and FILE_CHOOSE.
	   */
	  public static final String ALERT_FOLDER	                       = FOLDER_INTERNAL + ",16";
	  public static final String ALERT_TOOLBOX	                     = "images/svg/general/box.svg,16";
	  public static final String ALERT_CONF_TAB                      = "images/svg/general/spanner-dark.svg,16";
	  public static final String ALERT_MACHINES_TAB                  = "images/svg/technology/screen.svg,16";
	  /**
	   * This alias stays equal to ALERT_NAME_OK, blue-down.svg at 24.
	   */
	  public static final String ALERT_STATUS_TAB_OK                 = ALERT_NAME_OK;
	  public static final String ALERT_STATUS_TAB_BLUE               = "images/svg/alert-flags/blue.svg,16";
	  public static final String ALERT_STATUS_TAB_BAD                = "images/svg/alert-flags/yellow.svg,16";
	  /**
	   * The two tiny status flags ask for 8.
	   */
	  public static final String ALERT_STATUS_TAB_BAD_TINY           = "images/svg/alert-flags/yellow.svg,8";
	  public static final String ALERT_STATUS_TAB_BLUE_TINY          = "images/svg/alert-flags/blue.svg,8";
	  public static final String ALERT_STATUS_TAB_SH                 = "images/svg/alert-flags/grey.svg,16";
	  public static final String ALERT_ACTIONS                       = "images/svg/users/runner.svg,16";
	  public static final String ALERT_TRIGGERED_MACHINES            = "images/svg/technology/screen.svg,16";
	  /**
	   * Computed by overlay at class initialization. Its first argument is the constant on the
	   * line above, so moving either field does not break initialization. MACHINE_TRIGGERED writes
	   * the same two parts as a bracketed constant instead.
	   */
	  public static final String ALERT_TRIGGERED_MACHINES_ON         = overlay(ALERT_TRIGGERED_MACHINES,"images/svg/alert-flags/yellow.svg,12");
	  /**
	   * The alert category headers use 48.
	   */
	  public static final String ALERT_CAT_RESOURCES                 = "images/svg/technology/screen.svg,48";
	  public static final String ALERT_CAT_PROCESSES                 = "images/svg/computing/window.svg,48";
	  public static final String ALERT_CAT_NETWORK                   = "images/svg/computing/network.svg,48";
	  public static final String ALERT_CAT_FILE                      = "images/svg/files-folders/files.svg,48";
	  public static final String ALERT_CAT_DISK                      = "images/svg/computing/database.svg,48";
	  public static final String ALERT_CAT_SCHEDULE                  = "images/svg/general/clock-simple.svg,48";
	  public static final String ALERT_CAT_CUSTOM                    = "images/svg/users/runner.svg,48";
	  public static final String ALERT_CAT_SECURITY                  = "images/svg/security/shield.svg,48";
	  /**
	   * Despite the OVERLAY names, these are single specs at 24, not bracketed pairs or overlay
	   * results.
	   */
	  public static final String ALERT_OVERLAY_VIRUS                 = "images/svg/security/shield.svg,24";
	  public static final String ALERT_OVERLAY_CPU                   = "images/svg/charts/meter.svg,24";
	  public static final String ALERT_OVERLAY_MEMORY                = "images/svg/computing/memory.svg,24";
	  public static final String ALERT_OVERLAY_DISK                  = "images/svg/computing/database.svg,24";
	  public static final String ALERT_OVERLAY_PLAY                  = "images/svg/av/play.svg,24";
	  public static final String ALERT_OVERLAY_HUB                   = "images/svg/computing/monolith.svg,24";
	  public static final String ALERT_OVERLAY_TICK                  = "images/svg/general/ok.svg,24";
	  public static final String ALERT_OVERLAY_CLOCK                 = "images/svg/general/clock-simple.svg,24";
	  public static final String ALERT_OVERLAY_MEASURE               = "images/svg/general/compass-measure.svg,24";
	  public static final String ALERT_OVERLAY_BLOCK                 = "images/svg/general/accessdenied.svg,24";
	  public static final String ALERT_OVERLAY_HEART                 = "images/svg/general/heartbeat.svg,24";
	  public static final String ALERT_OVERLAY_WINDOWS               = "images/svg/os/windows.svg,24";
	  public static final String ALERT_OVERLAY_HOURGLASS             = "images/svg/general/hourglass.svg,24";
	  public static final String ALERT_OVERLAY_RUNNER                = "images/svg/users/runner.svg,24";
	  public static final String ALERT_OVERLAY_TOOLBOX               = "images/svg/general/box.svg,24";
	  
	  /**
	   * The alert section entries use 16.
	   */
	  public static final String ALERTS_SERVER_EVENTS                = "images/svg/computing/database.svg,16";
	  public static final String ALERTS_MONITORING                   = "images/svg/charts/meter.svg,16";
	  
	  public static final String ALERTS_FILTER                       = "images/svg/general/funnel.svg,16";
	  public static final String ALERTS_TARGET                       = "images/svg/users/runner.svg,16";
	  /**
	   * SERVER_EVENT_ACTION_TAB and SERVER_EVENT_FILTER_TAB alias ALERTS_TARGET and ALERTS_FILTER,
	   * so they follow any change to those two.
	   */
	  public static final String SERVER_EVENT_ACTION_TAB             = ALERTS_TARGET;
	  public static final String SERVER_EVENT_FILTER_TAB             = ALERTS_FILTER;
	  /**
	   * Concatenating constants gives a constant: "O[images/svg/technology/screen.svg,16 |
	   * images/svg/alert-flags/yellow.svg,12]". The " | " separator and the closing bracket are
	   * spelled out by hand here.
	   */
	  public static final String MACHINE_TRIGGERED                   = "O[" + ALERT_TRIGGERED_MACHINES + " | " + "images/svg/alert-flags/yellow.svg,12" + "]";
	  public static final String ALERTS_DIALOG                       = "images/svg/alert-flags/yellow.svg,48";
	  /**
	   * ALERT_NEW_TRIGGER has the same text as OVERLAY_ADD, add.svg at 12.
	   */
	  public static final String ALERT_NEW_TRIGGER                   = "images/svg/general/add.svg,12";
	  
	  /**
	   * The upsell entries use 48. UPSELL_ACCESS and UPSELL_MLIMIT have equal text.
	   */
	  public static final String UPSELL_SESSION                      = "images/svg/general/help.svg,48";
	  public static final String UPSELL_ACCESS                       = "images/svg/technology/screen.svg,48";
	  public static final String UPSELL_PRESENT                      = "images/svg/general/bullhorn.svg,48";
	  public static final String UPSELL_ALERT                        = "images/svg/alert-flags/yellow.svg,48";
	  public static final String UPSELL_TOOLBOX                      = "images/svg/general/box.svg,48";
	  public static final String UPSELL_PROVIDER                     = "images/svg/general/buildings.svg,48";
	  public static final String UPSELL_PF                           = "images/svg/computing/laptop.svg,48";
	  public static final String UPSELL_MLIMIT                       = "images/svg/technology/screen.svg,48";
	  public static final String UPSELL_EN_RADIUS                    = "images/svg/security/key.svg,48";
	  public static final String UPSELL_EN_HAF                       = "images/svg/computing/server.svg,48";
	  public static final String UPSELL_EN_CLUSTERING                = "images/svg/computing/network.svg,48";
	  
	  /**
	   * PROFILE_ACCOUNT_ADD and PROFILE_APP_ADD are equal literals, both the same as ADD.
	   */
	  public static final String PROFILE_ACCOUNT_ADD                 = "images/svg/general/add.svg,16";
	  public static final String PROFILE_ACCOUNT_DELETE              = "images/svg/general/remove.svg,16";
	  public static final String PROFILE_APP_ADD                     = "images/svg/general/add.svg,16";
	  public static final String PROFILE_TECH_GROUPS_EDIT            = "images/svg/general/pencil.svg,16";
	  public static final String PROFILE_TECH_GROUPS_DONE            = "images/svg/general/ok.svg,16";
	  /**
	   * A bracketed pair with technician.svg at 48 and add.svg at 16. TECHUI_RECONNECT_PERSON uses
	   * the same base with remove.svg instead.
	   */
	  public static final String PROFILE_ADD_TECH                    = "O[images/svg/users/technician.svg,48 | images/svg/general/add.svg,16]";
	  
	  /**
	   * PROFILE_CLOSE has BACK_ARROW's text as a separate literal.
	   */
	  public static final String PROFILE_CLOSE                       = "images/svg/arrows/left.svg,16";
	  
	  /**
	   * The UNSIZED entries carry no trailing number. APP_PRESENT_UNSIZED is
	   * "images/svg/general/bullhorn.svg", taken straight from PRESENTATION_INTERNAL.
	   */
	  public static final String APP_PRESENT_UNSIZED                 = PRESENTATION_INTERNAL;
	  /**
	   * This is the same file that getLogoOfHeight uses for the icon part of the logo, here with
	   * no number.
	   */
	  public static final String APP_GROUPACCESS_UNSIZED             = "images/svg/logos/quanevik-blue.svg";
	  public static final String APP_REMOTEACCESS_UNSIZED            = "images/svg/logos/quanevik-green.svg";
	  
	  /**
	   * CONN_SETTINGS and WAITING_PRESENT use 24.
	   */
	  public static final String CONN_SETTINGS                       = "images/svg/computing/sliders.svg,24";
	  public static final String WAITING_PRESENT                     = "images/svg/general/world.svg,24";
	  
	  /**
	   * Resolves to "O[images/svg/technology/screen.svg,24 | images/svg/av/play.svg,16]".
	   * SHARE_SCREEN_STOP differs only in its second part.
	   */
	  public static final String SHARE_SCREEN_START                  = "O[" + SCREEN_INTERNAL + ",24 | " + "images/svg/av/play.svg,16]";
	  public static final String SHARE_SCREEN_STOP                   = "O[" + SCREEN_INTERNAL + ",24 | " + "images/svg/av/stop.svg,16]";

	  /**
	   * LOCAL_CONNECTION and LOCAL_SCREEN both resolve to "images/svg/technology/screen.svg,24".
	   */
	  public static final String LOCAL_CONNECTION                    = SCREEN_INTERNAL + ",24";
	  /**
	   * Resolves to "O[images/svg/technology/screen.svg,24 | images/svg/general/world.svg,16]",
	   * taking its second part from ACCESS_AVAILABLE. REMOTE_SCREEN builds the same text.
	   */
	  public static final String REMOTE_CONNECTION                   = "O[" + SCREEN_INTERNAL + ",24 | " + ACCESS_AVAILABLE + "]";
	  
	  public static final String LOCAL_SCREEN                        = SCREEN_INTERNAL + ",24";
	  public static final String REMOTE_SCREEN                       = "O[" + SCREEN_INTERNAL + ",24 | " + ACCESS_AVAILABLE + "]";
	  
	  public static final String LOCAL_SCREEN_SMALL                  = SCREEN_INTERNAL + ",16";
	  /**
	   * The second part is a world.svg literal at 12, not ACCESS_AVAILABLE, so a change to
	   * ACCESS_AVAILABLE moves the 24 composites but not this one.
	   */
	  public static final String REMOTE_SCREEN_SMALL                 = "O[" + SCREEN_INTERNAL + ",16 | " + "images/svg/general/world.svg,12]";

	  
	  /**
	   * Yields "images/svg/general/bullhorn.svg,24", the same text as PRESENT_TAB.
	   */
	  public static final String PRESENT                             = PRESENTATION_INTERNAL + ",24";

	  public static final String PRESENT_STOP                        = "images/svg/general/remove.svg,24";
	  /**
	   * PRESENT_REGISTER is an alias of ALERT_OVERLAY_CLOCK, clock-simple.svg at 24.
	   */
	  public static final String PRESENT_REGISTER                    = ALERT_OVERLAY_CLOCK;

	  // ----------------------------------------------------- Toolbox --------------------------------------------------
	  public static final String SAVED                               = "images/svg/general/ok.svg,16";
	  /**
	   * TOOLBOX_MEDIUM and TOOLBOX_PLAIN are equal literals at 24. Only TOOLBOX_PLAIN feeds
	   * TOOLBOX_IMPORTED.
	   */
	  public static final String TOOLBOX                             = "images/svg/general/box.svg,16";
	  public static final String TOOLBOX_MEDIUM                      = "images/svg/general/box.svg,24";
	  public static final String TOOLBOX_PLAIN                       = "images/svg/general/box.svg,24";
	  /**
	   * Resolves to "O[images/svg/general/box.svg,24 | images/svg/arrows/right-blue.svg,12]".
	   */
	  public static final String TOOLBOX_IMPORTED                    = "O[" + TOOLBOX_PLAIN + " | " + "images/svg/arrows/right-blue.svg,12]";
	  public static final String TOOLBOX_PROPERTIES                  = "images/svg/general/box.svg,48";
	  
	  /**
	   * The tool result pair uses ok.svg and dialogs/warning.svg at 16.
	   */
	  public static final String TOOL_DONE_OK                        = "images/svg/general/ok.svg,16";
	  public static final String TOOL_DONE_ERROR                     = "images/svg/dialogs/warning.svg,16";
	  /**
	   * TOOLBOX_ITEM aliases ACCESS_CONFIGURE, so it resolves to
	   * "images/svg/general/spanner-dark.svg,16".
	   */
	  public static final String TOOLBOX_ITEM                        = ACCESS_CONFIGURE;
	  public static final String TOOLBOX_ITEM_SCRIPT                 = "images/svg/files-folders/code.svg,16";
	  /**
	   * TOOLBOX_RESOURCE_DELETE aliases REMOVE.
	   */
	  public static final String TOOLBOX_RESOURCE_DELETE             = REMOVE;
	  
	  // ----------------------------------------------------- Notification ---------------------------------------------
	  public static final String NOTIFICATION_UNREAD                 = "images/svg/bulbs/bulb-blue.svg,12";



	  
	  
	  
	  // ****************************************************************************************************************************************************
	  // TECH_UI section
	// ****************************************************************************************************************************************************
	  private static final int northPanelButtonIconSize              = 20;
   	  
   	  /**
   	   * northPanelButtonIconSize is a private static final int set from a literal, so it is a
   	   * constant variable and these concatenations stay compile-time constants. This line yields
   	   * "images/svg/technology/screen.svg,20". Changing the int updates every spec built from it,
   	   * but other classes see the new value only after they are recompiled.
   	   */
   	  public static final String CLIENT_MODE_RDESKTOP                = "images/svg/technology/screen.svg," + northPanelButtonIconSize;
   	  public static final String CLIENT_MODE_FTRANSFER               = "images/svg/files-folders/copy-files.svg," + northPanelButtonIconSize;
   	  public static final String CLIENT_MODE_DIAGNOSTICS             = "images/svg/charts/meter.svg," + northPanelButtonIconSize;
   	  public static final String CLIENT_MODE_VNC                     = "images/svg/general/layers.svg," + northPanelButtonIconSize;
   	  /**
   	   * Resolves to "O[images/svg/chat/chat-question.svg,20 |
   	   * images/svg/dialogs/question.svg,10]". The badge number is fixed at 10 and does not follow
   	   * the int.
   	   */
   	  public static final String CLIENT_MODE_REQUEST                 = "O[images/svg/chat/chat-question.svg," + northPanelButtonIconSize + " | images/svg/dialogs/question.svg,10]";
   	  /**
   	   * CLIENT_MODE_VIEW_ONLY builds the same text as CLIENT_MODE_RDESKTOP.
   	   */
   	  public static final String CLIENT_MODE_VIEW_ONLY               = "images/svg/technology/screen.svg," + northPanelButtonIconSize;
   	  public static final String CLIENT_MODE_TERMINAL                = "images/svg/computing/terminal.svg," + northPanelButtonIconSize;
   	  public static final String CLIENT_TOOLS                        = "images/svg/general/gear.svg," + northPanelButtonIconSize;

   	  public static final String CLIENT_TEXTUAL                      = "images/svg/computing/keyboard.svg," + northPanelButtonIconSize;
   	  public static final String CLIENT_REFRESH                      = "images/svg/arrows/refresh.svg," + northPanelButtonIconSize;
   	  /**
   	   * In the OFF and REQUEST composites, only the base follows northPanelButtonIconSize. The
   	   * badge stays at 12, so raising the int to 32 would give "O[images/svg/arrows/refresh.svg,32
   	   * | images/svg/dialogs/warning.svg,12]".
   	   */
   	  public static final String CLIENT_REFRESH_OFF                  = "O[images/svg/arrows/refresh.svg," + northPanelButtonIconSize + " | " + "images/svg/dialogs/warning.svg,12]";
   	  public static final String CLIENT_REFRESH_OFF_REQUEST          = "O[images/svg/arrows/refresh.svg," + northPanelButtonIconSize + " | " + "images/svg/dialogs/question.svg,12]";
   	  /**
   	   * The control pair uses the pointer.svg base at the panel number, with warning or question
   	   * badges at 12.
   	   */
   	  public static final String CLIENT_CONTROL_ON                   = "images/svg/computing/pointer.svg," + northPanelButtonIconSize;
   	  public static final String CLIENT_CONTROL_OFF                  = "O[images/svg/computing/pointer.svg," + northPanelButtonIconSize +  " | " + "images/svg/dialogs/warning.svg,12]";
   	  public static final String CLIENT_CONTROL_OFF_REQUEST          = "O[images/svg/computing/pointer.svg," + northPanelButtonIconSize + " | " + "images/svg/dialogs/question.svg,12]";
   	  /**
   	   * CLIENT_ECHOING_OFF follows the same pattern as the other OFF composites, with
   	   * text-shadow.svg as its base.
   	   */
   	  public static final String CLIENT_ECHOING                      = "images/svg/text/text-shadow.svg," + northPanelButtonIconSize;
   	  public static final String CLIENT_ECHOING_OFF                  = "O[images/svg/text/text-shadow.svg," + northPanelButtonIconSize+ " | " + "images/svg/dialogs/warning.svg,12]";

   	  /**
   	   * The clipboard, fullscreen and chat buttons are single specs at the panel number.
   	   */
   	  public static final String CLIENT_CLIP                         = "images/svg/computing/clipboard.svg," + northPanelButtonIconSize;
   	  public static final String CLIENT_FULLSCREEN                   = "images/svg/arrows/fullscreen.svg," + northPanelButtonIconSize;
   	  public static final String CLIENT_CHAT                         = "images/svg/computing/east-panel.svg," + northPanelButtonIconSize;
   	  /**
   	   * CLIENT_DISCONNECT_VNC uses remove.svg at the panel number, which is 20 as set.
   	   */
   	  public static final String CLIENT_DISCONNECT_VNC               = "images/svg/general/remove.svg," + northPanelButtonIconSize;

   	  // ---------------------------------------------------------------    // Second Row
   	  public static final String CAD                                 = "images/svg/os/windows.svg," + northPanelButtonIconSize;
   	  /**
   	   * SHOW_ALL_SCREENS and SCREEN_CONTROLS build identical text, screen-pick.svg at the panel
   	   * number.
   	   */
   	  public static final String SHOW_ALL_SCREENS                    = "images/svg/computing/screen-pick.svg," + northPanelButtonIconSize;
   	  public static final String SCREEN_CONTROLS                     = "images/svg/computing/screen-pick.svg," + northPanelButtonIconSize;
   	  
   	  /**
   	   * The zoom entries use a fixed 12 rather than the panel number.
   	   */
   	  public static final String ZOOM_IN                             = "images/svg/computing/zoom-in.svg,12";
   	  public static final String ZOOM_OUT                            = "images/svg/computing/zoom-out.svg,12";

   	  /**
   	   * The three resolution modes use their own screen-fit files at the panel number.
   	   */
   	  public static final String RESOLUTION_FIT_ALL                  = "images/svg/computing/screen-fit-all.svg," + northPanelButtonIconSize;
   	  public static final String RESOLUTION_FIT_HEIGHT               = "images/svg/computing/screen-fit-height.svg," + northPanelButtonIconSize;
   	  public static final String RESOLUTION_ONE_2_ONE                = "images/svg/computing/screen-one-to-one.svg," + northPanelButtonIconSize;

   	  /**
   	   * ELEVATION_DIALOG has the same text as ADMIN_V2_PASSWORD, ADMIN_PASSWORD_DIALOG and
   	   * VNC_PASSWORD_DIALOG.
   	   */
   	  public static final String ELEVATION_DIALOG                    = "images/svg/general/lock.svg,48";
   	  /**
   	   * The key mapping entries pair keyboard.svg with text-arrow.svg at 16.
   	   */
   	  public static final String KEYB_MAP_KEYS                       = "images/svg/computing/keyboard.svg,16";
   	  public static final String KEYB_MAP_CHARS                      = "images/svg/text/text-arrow.svg,16";
   	  /**
   	   * The clipboard menu items use the export and import arrows at 16.
   	   */
   	  public static final String CLIPB_SEND_MITEM                    = "images/svg/arrows/export.svg,16";
   	  public static final String CLIPB_GET_MITEM                     = "images/svg/arrows/import.svg,16";
   	  
   	  /**
   	   * CLIPB_PASTE_CLIPBOARD has the same text as KEYB_MAP_KEYS and TOOLS_SEND_KEY.
   	   */
   	  public static final String CLIPB_PASTE_CLIPBOARD               = "images/svg/computing/keyboard.svg,16";
   	  
   	  /**
   	   * The reconnect dialog entries mix refresh.svg, cancel.svg, sleep.svg and a technician
   	   * composite.
   	   */
   	  public static final String TECHUI_RECONNECT_DIALOG             = "images/svg/arrows/refresh.svg,33";
   	  public static final String TECHUI_RECONNECT_TERMINATE          = "images/svg/general/cancel.svg,16";
   	  public static final String TECHUI_RECONNECT_RECONNECT          = "images/svg/arrows/refresh.svg,16";
   	  /**
   	   * A bracketed pair with technician.svg at 48 and remove.svg at 16.
   	   */
   	  public static final String TECHUI_RECONNECT_PERSON             = "O[images/svg/users/technician.svg,48 | images/svg/general/remove.svg,16]";
   	  public static final String TECHUI_RECONNECT_SLEEP              = "images/svg/general/sleep.svg,48";
   	  /**
   	   * Yields "images/svg/technology/screen.svg,48", the same text as SCREEN_DIALOG and
   	   * VNC_CONNECT_DIALOG.
   	   */
   	  public static final String TECHUI_RECONNECT_REMOTE             = SCREEN_INTERNAL + ",48";
   	  
   	  /**
   	   * CLOSE_SESSION_CANCEL and CLOSE_SESSION_CLOSE reuse cancel.svg and ok.svg at 16.
   	   */
   	  public static final String CLOSE_SESSION_CANCEL                = "images/svg/general/cancel.svg,16";
   	  public static final String CLOSE_SESSION_CLOSE                 = "images/svg/general/ok.svg,16";
   	  public static final String TECHHELPUI_CLOSE_WARNING            = "images/svg/dialogs/warning.svg,48";
   	  
   	  /**
   	   * The small product entries at 16 parallel the larger UPSELL set.
   	   */
   	  public static final String REMOTE_SUPPORT_SMALL                = "images/svg/general/help.svg,16";
   	  public static final String REMOTE_ACCESS_SMALL                 = "images/svg/technology/screen.svg,16";
   	  /**
   	   * Yields "images/svg/general/bullhorn.svg,16".
   	   */
   	  public static final String PRESENT_SMALL                       = PRESENTATION_INTERNAL + ",16";
   	  public static final String SESSIONS_SMALL                      = "images/svg/security/key.svg,16";
   	  public static final String ALERTS_SMALL                        = "images/svg/alert-flags/yellow.svg,16";
   	  /**
   	   * The yellow alert flag appears at 16, 20 and 128 across these three entries.
   	   */
   	  public static final String ALERTS_MEDIUM                       = "images/svg/alert-flags/yellow.svg,20";
   	  public static final String ALERT_LARGE_FLAG                    = "images/svg/alert-flags/yellow.svg,128";

   	  /**
   	   * The command, reboot and trash dialogs use 48.
   	   */
   	  public static final String CMD_DIALOG                          = "images/svg/computing/terminal.svg,48";
   	  public static final String REBOOT_DIALOG                       = "images/svg/arrows/reboot.svg,48";
   	  public static final String TRASH_DIALOG                        = "images/svg/general/trash.svg,48";
   	  
   	  /**
   	   * TOOLBOX_EAST_PANEL has the same text as TOOLBOX_TAB and TOOLBOX_MEDIUM.
   	   */
   	  public static final String TOOLBOX_EAST_PANEL                  = "images/svg/general/box.svg,24";
   	  public static final String TOOLS_EAST_PANEL                    = "images/svg/general/switch.svg,24";
   	  public static final String CHAT_EAST_PANEL                     = "images/svg/chat/chat.svg,24";
   	  
   	  /**
   	   * The on and off switch states are separate files, switch-on.svg and switch-off.svg.
   	   */
   	  public static final String TOOLS_EAST_PANEL_ON                 = "images/svg/general/switch-on.svg,24";
   	  public static final String TOOLS_EAST_PANEL_OFF                = "images/svg/general/switch-off.svg,24";
   	  public static final String CHAT_PANEL_NOTIFY                   = "images/svg/general/bell.svg,16";
   	  /**
   	   * CONNECTION_STARS_QUERY uses dialogs/question.svg at 16.
   	   */
   	  public static final String CONNECTION_STARS_QUERY              = "images/svg/dialogs/question.svg,16";
   	  
   	  /**
   	   * The tools menu entries use 16.
   	   */
   	  public static final String TOOLS_LAUNCH_COMMAND                = "images/svg/users/runner.svg,16";
   	  public static final String TOOLS_SEND_CAD                      = "images/svg/os/windows.svg,16";
   	  public static final String TOOLS_ELEVATE                       = "images/svg/general/lock.svg,16";
   	  public static final String TOOLS_SAVE_CHAT                     = "images/svg/chat/chat.svg,16";
   	  public static final String TOOLS_EXPORT_SCREEN                 = "images/svg/general/camera.svg,16";
   	  public static final String TOOLS_DUPLICATE_CONNECT             = "images/svg/arrows/split.svg,16";
   	  /**
   	   * Written out as a bracketed literal with the same two parts that ACCESS_LAUNCH_PROFILE
   	   * passes to overlay. This field is a constant, while that one is computed at class
   	   * initialization.
   	   */
   	  public static final String TOOLS_INSTALL_SG                    = "O[images/svg/technology/screen.svg,16 | images/svg/general/add.svg,12]";
   	  
   	  /**
   	   * Same base as TOOLS_INSTALL_SG, with remove.svg as the second part.
   	   */
   	  public static final String TOOLS_UNINSTALL_SG                  = "O[images/svg/technology/screen.svg,16 | images/svg/general/remove.svg,12]";
   	  
   	  /**
   	   * TOOLS_SHORTCUT is the source that FTP_SHORTCUT aliases.
   	   */
   	  public static final String TOOLS_SHORTCUT                      = "images/svg/general/star.svg,16";
   	  public static final String TOOLS_CALLINGCARD                   = "images/svg/users/profile.svg,16";
   	  public static final String TOOLS_CONNECTION_TUNING             = "images/svg/general/preferences.svg,16";
   	  public static final String TOOLS_GET_DEBUG_INFO                = "images/svg/files-folders/file-info.svg,16";
   	  public static final String TOOLS_REBOOT                        = "images/svg/arrows/reboot.svg,16";
   	  public static final String TOOLS_SEND_KEY                      = "images/svg/computing/keyboard.svg,16";
   	  public static final String TOOLS_TRACKING                      = "images/svg/general/alarm.svg,16";
   	  public static final String TOOLS_MESSAGE                       = "images/svg/chat/chat.svg,16";

   	  /**
   	   * VIEW_TERMINATE has the same text as CANCEL.
   	   */
   	  public static final String VIEW_TERMINATE                      = "images/svg/general/cancel.svg,16";
 	  /**
 	   * DUPLICATE_SESSION_DIALOG uses split.svg at 48, and TOOLS_DUPLICATE_CONNECT uses it at 16.
 	   */
 	  public static final String DUPLICATE_SESSION_DIALOG            = "images/svg/arrows/split.svg,48";
		
   	  /**
   	   * CALLING_CARD and SHORTCUT are the 48 forms of TOOLS_CALLINGCARD and TOOLS_SHORTCUT.
   	   */
   	  public static final String CALLING_CARD                        = "images/svg/users/profile.svg,48";
   	  public static final String SHORTCUT                            = "images/svg/general/star.svg,48";

   	  // ----------------------------------------------------- File Transfer --------------------------------------
   	  public static final String FILE_CHOOSE                         = "images/svg/files-folders/folder.svg,16";
   	  /**
   	   * The file transfer toolbar uses 24.
   	   */
   	  public static final String FILE_TRANSFER_REFRESH               = "images/svg/arrows/refresh.svg,24";
   	  public static final String FILE_TRANSFER_STOP                  = "images/svg/av/stop.svg,24";
   	  /**
   	   * FILE_TRANSFER_REDX and FILE_TRANSFER_REMOVE are equal literals.
   	   */
   	  public static final String FILE_TRANSFER_REDX                  = "images/svg/general/remove.svg,24";
   	  public static final String FILE_TRANSFER_PLAY                  = "images/svg/av/play.svg,24";
   	  public static final String FILE_TRANSFER_REMOVE                = "images/svg/general/remove.svg,24";
   	  /**
   	   * FILE_TRANSFER_ARROW uses menu.svg at 16.
   	   */
   	  public static final String FILE_TRANSFER_ARROW                 = "images/svg/general/menu.svg,16";
   	  /**
   	   * FTP_SHORTCUT aliases TOOLS_SHORTCUT, star.svg at 16.
   	   */
   	  public static final String FTP_SHORTCUT                        = TOOLS_SHORTCUT;
   	  /**
   	   * The file system operations use 16. FILE_TRANSFER_FS_REMOVE has the same text as REMOVE.
   	   */
   	  public static final String FILE_TRANSFER_FS_RENAME		       = "images/svg/general/pencil.svg,16";
   	  public static final String FILE_TRANSFER_FS_REMOVE			   = "images/svg/general/remove.svg,16";
   	  public static final String FILE_TRANSFER_FS_NEW                = "images/svg/files-folders/folder.svg,16";
   	  public static final String FILE_TRANSFER_FS_ZIP                = "images/svg/files-folders/zip.svg,16";
   	  /**
   	   * The download choices use 32. FILES_DL yields "images/svg/files-folders/folder.svg,32".
   	   */
   	  public static final String SYNC_DL                             = "images/svg/files-folders/sync-files.svg,32";
   	  public static final String ZIP_DL                              = "images/svg/files-folders/zip.svg,32";
   	  public static final String FILES_DL                            = FOLDER_INTERNAL + ",32";
   	  
   	
   	  
   	  /**
   	   * The transfer arrows use the blue variants, and the mirror arrows use the moving variants,
   	   * all at 24.
   	   */
   	  public static final String FILE_TRANSFER_TRANS_LEFT            = "images/svg/arrows/left-blue.svg,24";
   	  public static final String FILE_TRANSFER_TRANS_RIGHT           = "images/svg/arrows/right-blue.svg,24";
   	  public static final String FILE_TRANSFER_MIRROR_LEFT           = "images/svg/arrows/left-moving.svg,24";
   	  public static final String FILE_TRANSFER_MIRROR_RIGHT          = "images/svg/arrows/right-moving.svg,24";
   	  /**
   	   * FILE_TRANSFER_NEW_LEFT and FILE_TRANSFER_NEW_RIGHT both resolve to
   	   * "O[images/svg/files-folders/folder.svg,24 | images/svg/general/add.svg,12]", which is also
   	   * NEW_FOLDER_DIALOG's literal text.
   	   */
   	  public static final String FILE_TRANSFER_NEW_LEFT              = "O[" + FOLDER_INTERNAL + ",24 | " + "images/svg/general/add.svg,12]";
   	  public static final String FILE_TRANSFER_NEW_RIGHT             = "O[" + FOLDER_INTERNAL + ",24 | " +  "images/svg/general/add.svg,12]";
   	  public static final String FILE_TRANSFER_NAME_LEFT             = "O[images/svg/text/text.svg,24 | " + "images/svg/general/pencil.svg,12";
   	  public static final String FILE_TRANSFER_NAME_RIGHT            = "O[images/svg/text/text.svg,24 | " + "images/svg/general/pencil.svg,12";
   	  /**
   	   * The job states use 16, with play, pause and stop taken from the av folder.
   	   */
   	  public static final String FILE_TRANSFER_JOB_DONE              = "images/svg/general/ok.svg,16";
   	  
   	  public static final String FILE_TRANSFER_JOB_STOP              = "images/svg/av/stop.svg,16";
   	  public static final String FILE_TRANSFER_JOB_PLAY              = "images/svg/av/play.svg,16";
   	  public static final String FILE_TRANSFER_JOB_PAUSE             = "images/svg/av/pause.svg,16";
   	  
   	  /**
   	   * NEW_FOLDER_DIALOG repeats the folder-plus-add pair as a literal rather than building it
   	   * from FOLDER_INTERNAL.
   	   */
   	  public static final String NEW_FOLDER_DIALOG                   = "O[images/svg/files-folders/folder.svg,24 | images/svg/general/add.svg,12]";
   	  
   	  /**
   	   * The three FTP warnings are equal strings, dialogs/warning.svg at 48.
   	   */
   	  public static final String FTP_DELETE_WARNING                  = "images/svg/dialogs/warning.svg,48";
   	  public static final String FTP_OVERWRITE_WARNING               = "images/svg/dialogs/warning.svg,48";
   	  /**
   	   * A bracketed pair with text.svg at 48 and pencil.svg at 24.
   	   */
   	  public static final String FTP_RENAME_DIALOG                   = "O[images/svg/text/text.svg,48 | " + "images/svg/general/pencil.svg,24]";
   	  public static final String FTP_EXISTS_WARNING                  = "images/svg/dialogs/warning.svg,48";
   	  
   	  // ----------------------------------------------------- Tuning --------------------------------------------------
   	  public static final String TUNING_MORE_INFO                    = "images/svg/dialogs/question.svg,24";
   	  /**
   	   * The tuning filter entries pair preferences.svg and link.svg at 16.
   	   */
   	  public static final String TUNING_FILTERING_GENERAL            = "images/svg/general/preferences.svg,16";
   	  public static final String TUNING_FILTERING_SESSION            = "images/svg/general/link.svg,16";
   	  
   	  /**
   	   * The colour mode choices use 32.
   	   */
   	  public static final String TUNING_COLOR                        = "images/svg/general/colours.svg,32";
   	  public static final String TUNING_BLACK_AND_WHITE              = "images/svg/general/black-and-white.svg,32";
   	  
   	  /**
   	   * The four failure states map to grey, green, yellow and red bulb files at 32.
   	   */
   	  public static final String FAILURES_AND_CONNECTION_UNKNOWN     = "images/svg/bulbs/bulb-grey.svg,32";
   	  public static final String FAILURES_GOOD                       = "images/svg/bulbs/bulb-green.svg,32";
   	  public static final String FAILURES_OK                         = "images/svg/bulbs/bulb-yellow.svg,32";
   	  public static final String FAILURES_BAD                        = "images/svg/bulbs/bulb-red.svg,32";
   	  /**
   	   * TUNING_PIN_CONN uses pin.svg at 16.
   	   */
   	  public static final String TUNING_PIN_CONN                     = "images/svg/general/pin.svg,16";
   	  
   	  // Diagnostics
   	  public static final String DIAG_TAB_STATS                      = "images/svg/charts/bar.svg,24";
   	  /**
   	   * The diagnostics tabs use 24. DIAG_TAB_INFO has the same text as DIAG_TAB_STATS.
   	   */
   	  public static final String DIAG_TAB_PROCS                      = "images/svg/computing/window.svg,24";
   	  public static final String DIAG_TAB_INFO                       = "images/svg/charts/bar.svg,24";
   	  public static final String DIAG_TAB_CONSOLE                    = "images/svg/computing/terminal.svg,24";
   	  public static final String DIAG_TAB_CUSTOMER                   = "images/svg/users/profile.svg,24";
   	  public static final String DIAG_TAB_SERVICES                   = "images/svg/general/table.svg,24";
   	  public static final String DIAG_TAB_PORTS                      = "images/svg/arrows/left-right.svg,24";
   	  public static final String DIAG_TAB_REGISTRY                   = "images/svg/security/key.svg,24";
   	  /**
   	   * DIAG_REFRESH has the same text as CERT_RENEW and SERVICE_REFRESH.
   	   */
   	  public static final String DIAG_REFRESH                        = "images/svg/arrows/refresh.svg,16";

   	  
   	  /**
   	   * REGISTRY_NEY_KEY_LARGE is key.svg at 48, the same text as ADMIN_V2_LOGIN_SECURITY.
   	   */
   	  public static final String REGISTRY_NEY_KEY_LARGE              = "images/svg/security/key.svg,48";
   	  public static final String REGISTRY_KEY_FOLDER                 = "images/svg/files-folders/folder.svg,16";
   	  /**
   	   * The four registry ADD and REMOVE entries are computed by overlay at class initialization.
   	   * Each uses a constant base and a 12 badge, so declaration order does not affect them.
   	   */
   	  public static final String REGISTRY_KEY_FOLDER_ADD             = overlay(REGISTRY_KEY_FOLDER, "images/svg/general/add.svg,12");
   	  public static final String REGISTRY_KEY_FOLDER_REMOVE          = overlay(REGISTRY_KEY_FOLDER, "images/svg/general/remove.svg,12");
   	  /**
   	   * REGISTRY_KEY is the base for REGISTRY_KEY_ADD and REGISTRY_KEY_REMOVE.
   	   */
   	  public static final String REGISTRY_KEY                        = "images/svg/security/key.svg,16";
   	  public static final String REGISTRY_KEY_ADD                    = overlay(REGISTRY_KEY, "images/svg/general/add.svg,12");
   	  public static final String REGISTRY_KEY_REMOVE                 = overlay(REGISTRY_KEY, "images/svg/general/remove.svg,12");
   	  

   	  
   	  // CustomerInfo And other tables
   	  public static final String CUSTOMER_TABLE_HEADER_UP            = "images/svg/arrows/sort-up.svg,12";
   	  /**
   	   * The sort indicators use sort-up.svg and sort-down.svg at 12.
   	   */
   	  public static final String CUSTOMER_TABLE_HEADER_DOWN          = "images/svg/arrows/sort-down.svg,12";


   	  // SysInfo page
   	  public static final String SYSINFO_GO                          = "images/svg/av/play.svg,24";

   	  // killing process
   	  public static final String PROCESS_KILL                        = "images/svg/av/stop.svg,16";
   	  /**
   	   * PROCESS_KILLING has the same text as PROCESS_KILL, while the REPEAT and NAME variants use
   	   * their own stop files.
   	   */
   	  public static final String PROCESS_KILL_REPEAT                 = "images/svg/av/stop-repeat.svg,16";
   	  public static final String PROCESS_KILL_NAME                   = "images/svg/av/stop-list.svg,16";
   	  public static final String PROCESS_KILLING                     = "images/svg/av/stop.svg,16";
   	  
   	  // Service
   	  public static final String SERVICE_REFRESH				       = "images/svg/arrows/refresh.svg,16";
   	  /**
   	   * SERVICE_REMOVE below aliases REMOVE.
   	   */
   	  public static final String SERVICE_STOP					       = "images/svg/av/stop.svg,16";
   	  public static final String SERVICE_START					       = "images/svg/av/play.svg,16";
   	  public static final String SERVICE_REMOVE					       = REMOVE;
   	  public static final String SERVICE_SETMODE					   = "images/svg/general/switches.svg,16";
   	  /**
   	   * SERVICE_DELETE_WARNING and PROCESS_KILL_WARNING are equal, warning.svg at 48.
   	   */
   	  public static final String SERVICE_DELETE_WARNING                = "images/svg/dialogs/warning.svg,48";
   	  public static final String SERVICE_MODE_ICON                     = "images/svg/general/switches.svg,48";
   	  public static final String PROCESS_KILL_WARNING                  = "images/svg/dialogs/warning.svg,48";
   	  
   	  /**
   	   * The port entries use the right and left arrows at 16 and 24, plus world.svg and error.svg
   	   * for connection state.
   	   */
   	  public static final String PORT_REDIRECT_RIGHT                   = "images/svg/arrows/right.svg,16";
   	  public static final String PORT_CONNECTED                        = "images/svg/general/world.svg,16";
   	  public static final String PORT_NOT_CONNECTED                    = "images/svg/dialogs/error.svg,16";
   	  public static final String PORT_PROXY_RIGHT                      = "images/svg/arrows/right.svg,24";
   	  public static final String PORT_PROXY_LEFT                       = "images/svg/arrows/left.svg,24";

   	  
   	  /**
   	   * The OS entries at 22 are the only specs with that number. WINDOWS_SERVER uses windows.svg,
   	   * while WINDOWS uses windows-10.svg.
   	   */
   	  public static final String WINDOWS_SERVER                        = "images/svg/os/windows.svg,22";
   	  public static final String WINDOWS                               = "images/svg/os/windows-10.svg,22";
   	  public static final String MACOS                                 = "images/svg/os/mac.svg,22";
   	  public static final String LINUX                                 = "images/svg/os/linux.svg,22";
   	  /**
   	   * The small OS entries repeat the same four files at 16.
   	   */
   	  public static final String WINDOWS_SERVER_SMALL                  = "images/svg/os/windows.svg,16";
   	  public static final String WINDOWS_SMALL                         = "images/svg/os/windows-10.svg,16";
      public static final String MACOS_SMALL                           = "images/svg/os/mac.svg,16";
      public static final String LINUX_SMALL                           = "images/svg/os/linux.svg,16";

   	  // Cloud Session
   	  public static final String RECORD_TINY                           = "images/svg/av/record.svg,12";
   	  /**
   	   * The media controls use 16. RECORD_TINY asks for record.svg at 12.
   	   */
   	  public static final String PLAY                                  = "images/svg/av/play.svg,16";
   	  public static final String PAUSE                                 = "images/svg/av/pause.svg,16";
   	  public static final String VIDEO_REWIND                          = "images/svg/av/restart.svg,16";
   	  public static final String RECORD                                = "images/svg/av/record.svg,16";
   	  /**
   	   * AUDIO_PLAY aliases PLAY, av/play.svg at 16.
   	   */
   	  public static final String AUDIO_PLAY                            = PLAY;




   	  // Lists
   	  public static final String TICK_BW                               = "images/svg/general/ok-bw.svg,16";
   	  /**
   	   * The list reorder arrows use up.svg and down.svg at 16.
   	   */
   	  public static final String ICONNED_LIST_UP                       = "images/svg/arrows/up.svg,16";
   	  public static final String ICONNED_LIST_DOWN                     = "images/svg/arrows/down.svg,16";
   	  public static final String STAR_RATING                           = "images/svg/general/star.svg,16";


   	  // Other
   	  public static final String MENU_BUTTON                           = "images/svg/arrows/down.svg,6";
   	  /**
   	   * OVERLAY_WARNING and OVERLAY_ADD match the 12 badges used in several composites. Those
   	   * composites spell out the literal rather than referring to these fields.
   	   */
   	  public static final String OVERLAY_WARNING                       = "images/svg/dialogs/warning.svg,12";
   	  public static final String OVERLAY_ADD                           = "images/svg/general/add.svg,12";
  	
   	  /**
   	   * SCREEN_DIALOG yields "images/svg/technology/screen.svg,48".
   	   */
   	  public static final String QUESTION_DIALOG                       = "images/svg/dialogs/question.svg,48";
   	  public static final String SCREEN_DIALOG                         = SCREEN_INTERNAL + ",48";
   	  public static final String QUESTION_DIALOG_SMALL                 = "images/svg/dialogs/question.svg,16";
   	  public static final String INFO_DIALOG_SMALL                     = "images/svg/dialogs/information.svg,16";
   	  public static final String WARNING_DIALOG_SMALL                  = "images/svg/dialogs/warning.svg,16";
   	  public static final String ERROR_DIALOG_SMALL                    = "images/svg/dialogs/error.svg,16";
   	  /**
   	   * TECHNICIAN and TECHNICIAN_GROUP have the same text as ADMIN_TECH and ADMIN_GROUP.
   	   */
   	  public static final String TECHNICIAN                            = "images/svg/users/technician.svg,16";
   	  public static final String TECHNICIAN_GROUP                      = "images/svg/users/queue.svg,16";
   	  /**
   	   * The avatar default uses technician.svg at 48 and 128.
   	   */
   	  public static final String AVATAR_DEFAULT                        = "images/svg/users/technician.svg,48";
   	  public static final String AVATAR_DEFAULT_LARGE                  = "images/svg/users/technician.svg,128";
   	  public static final String MACHINE                               = "images/svg/technology/screen.svg,16";
   	  public static final String AD_SERVER                             = "images/svg/computing/database.svg,16";
   	  public static final String WARNING_SMALL                         = "images/svg/dialogs/warning.svg,16";
   	  /**
   	   * DONE uses dialogs/ok.svg at 24.
   	   */
   	  public static final String DONE                                  = "images/svg/dialogs/ok.svg,24";
   	  /**
   	   * Yields "images/svg/technology/screen.svg,16".
   	   */
   	  public static final String VNC                                   = SCREEN_INTERNAL + ",16";
   	  public static final String VNC_PASSWORD_DIALOG                   = "images/svg/general/lock.svg,48";
   	  public static final String VNC_CONNECT_DIALOG                    = SCREEN_INTERNAL + ",48";
   	  /**
   	   * REPORT_SAVE uses magnifying-glass.svg at 16.
   	   */
   	  public static final String REPORT_SAVE                           = "images/svg/general/magnifying-glass.svg,16";
   	  /**
   	   * The server list edit, remove and save entries use 16.
   	   */
   	  public static final String SERVER_EDIT                           = "images/svg/general/pencil.svg,16";
   	  public static final String SERVER_REMOVE                         = "images/svg/general/remove.svg,16";
   	  public static final String SERVER_SAVE                           = "images/svg/dialogs/ok.svg,16";
   	  public static final String DISCONNECTED_IMAGE                    = "images/svg/general/world.svg,48";
   	  /**
   	   * The port-forward entries use 16.
   	   */
   	  public static final String PORTFORWARD_CONFIGURE                 = "images/svg/general/pencil.svg,16";
   	  public static final String PORTFORWARD_CONNECTED                 = "images/svg/general/world.svg,16";
   	  public static final String PORTFORWARD_PICK_EXE                  = "images/svg/general/magnifying-glass.svg,16";
   	  public static final String PORTFORWARD_SERVER                    = "images/svg/computing/server.svg,16";
   	  /**
   	   * PORTFORWARD_PORT aliases PORTFORWARD_SERVER, server.svg at 16.
   	   */
   	  public static final String PORTFORWARD_PORT                      = PORTFORWARD_SERVER;
   	  
   	  /**
   	   * The time slider parts are PNG paths with no trailing number.
   	   */
   	  public static final String TIMESLIDER_TRACK                      = "images/timeslider/slider_track.png";
   	  public static final String TIMESLIDER_TRACK_BLUE                 = "images/timeslider/slider_track_blue.png";
   	  public static final String TIMESLIDER_LEFT                       = "images/timeslider/slider_left.png";
   	  public static final String TIMESLIDER_RIGHT                      = "images/timeslider/slider_right.png";
   	  public static final String TIMESLIDER_BALL                       = "images/timeslider/slider_ball.png";
   	  
   	  /**
   	   * Among these examples, only EXAMPLE_ANIM is an SVG spec, bulb-blue.svg at 30.
   	   */
   	  public static final String EXAMPLE_IMG                           = "images/examples/img.png";
   	  public static final String EXAMPLE_UI                            = "images/examples/ui.png";
   	  public static final String EXAMPLE_TEXT                          = "images/examples/text.png";
   	  public static final String EXAMPLE_ANIM                          = "images/svg/bulbs/bulb-blue.svg,30";

   	  /**
   	   * The pointer and halo images are PNG paths with no trailing number.
   	   */
   	  public static final String POINTER_LARGE                         = "images/pointer_large.png";
   	  public static final String POINTER_SMALL                         = "images/pointer_small.png";
   	  public static final String HALO                                  = "images/halo.png";

   	  /**
   	   * The welcome entries at 256 are the largest numbers in this class. WELCOME_MACHINE is built
   	   * from SCREEN_INTERNAL.
   	   */
   	  public static final String WELCOME_SUPPORT                       = "images/svg/general/help.svg,256";
   	  public static final String WELCOME_TECHNICIAN                    = "images/svg/users/account.svg,256";
   	  public static final String WELCOME_MACHINE                       = SCREEN_INTERNAL + ",256";
   	  /**
   	   * CONNECTION_TEST has the same text as ADMIN_V2_NETWORK_SECTION.
   	   */
   	  public static final String CONNECTION_TEST                       = "images/svg/computing/network.svg,48";
  
	  /**
	   * The screen navigation arrows use 32, and the magnifier uses 48.
	   */
	  public static final String SCREENS_LEFT                          = "images/svg/arrows/left.svg,32";
   	  public static final String SCREENS_RIGHT                         = "images/svg/arrows/right.svg,32";
   	  public static final String SCREENS_MAGNIFY                       = "images/svg/general/magnifying-glass.svg,48";
   	  /**
   	   * MACHINE_NONE uses emptybox.svg at 16.
   	   */
   	  public static final String MACHINE_NONE                          = "images/svg/general/emptybox.svg,16";
   	  /**
   	   * GROUP_SEPARATOR uses right-sign.svg at 16.
   	   */
   	  public static final String GROUP_SEPARATOR                       = "images/svg/arrows/right-sign.svg,16";
   	  

}
