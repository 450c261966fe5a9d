/*
 * Defines the program's image descriptors as public string constants. Each names a resource under
 * images/ and, for most SVG entries, adds a comma and a size number, from 6 up to 256. A few
 * values are computed rather than written out: the logo through getLogoOfHeight and the inherited
 * leftRight, composites through the inherited overlay or as literal "O[... | ...]" text, and theme
 * variants picked by OEMSwitches.DARK_THEME. Some values splice in the flag paths
 * YELLOW_FLAG_INTERNAL, GREY_FLAG_INTERNAL and BLUE_FLAG_INTERNAL, which come from a supertype.
 * Two size variables, northPanelButtonIconSize and FT_SIZE, feed whole groups. Java rejects a
 * simple-name read of a static field declared further down, so any field built from another must
 * follow it.
 */
package com.syrorio.shelp.images;

import utils.swing.cui.CUIIcons;
import utils.switches.oem.OEMSwitches;

/**
 * Both entries only silence compiler and IDE warnings; adding or removing them changes no value
 * and no run-time behaviour of the class.
 */
@SuppressWarnings({ "unused", "StaticInitializerReferencesSubClass" })
public class Icons extends IconsCustomer implements CUIIcons
{
    // Unlike most fields, this one runs code while the class initializes. The height is 64, so
    // getLogoOfHeight hands leftRight the blue logo path ending ",64" and the text logo path
    // ending ",h64". It is the first static field, so this call happens before any non-constant
    // field below is assigned, and the method must not read any of them.
    public static final String SH_LOGO_LARGE = getLogoOfHeight(64, 20);
    // These two arrow descriptors use size 10, smaller than the 16 used by the general buttons
    // below. They differ only in the file name under images/svg/arrows.
    public static final String BLUE_RIGHT = "images/svg/arrows/blue-right.svg,10";
    public static final String BLUE_DOWN = "images/svg/arrows/blue-down.svg,10";

    // These seven paths carry no size suffix and are protected, so only subclasses and classes in
    // this package can see them. A user completes one by appending a comma and a number. This
    // class applies the same pattern to the inherited flag paths, for example YELLOW_FLAG_INTERNAL
    // plus ",24" in ALERT_TAB.
    protected static final String SCREEN_INTERNAL = "images/svg/technology/screen.svg";
    protected static final String FOLDER_INTERNAL = "images/svg/files-folders/folder.svg";
    protected static final String MACHINE_RESTART_INTERNAL = "images/svg/machine-state/restart.svg";
    protected static final String STOP_INTERNAL = "images/svg/av/stop.svg";
    protected static final String SHARE_INTERNAL = "images/svg/arrows/share.svg";
    protected static final String PRESENTATION_INTERNAL = "images/svg/general/bullhorn.svg";
    protected static final String RUBBISH_BIN_INTERNAL = "images/svg/general/trash.svg";

    // This is the 16 group: each value is a path, a comma and 16. Many later fields repeat these
    // exact literals, for example ADMIN_INSTALL_LICENSE and CERT_ADD both equal ADD. Each is a
    // separate literal, so editing ADD does not change them. DELETE below is the exception,
    // because it refers to REMOVE.
    public static final String BACK_ARROW = "images/svg/arrows/left.svg,16";
    public static final String ADD = "images/svg/general/add.svg,16";
    public static final String REMOVE = "images/svg/general/remove.svg,16";
    // DELETE refers to REMOVE rather than repeating its text, so the two always hold the same
    // string. REMOVE is a constant declared above, which makes DELETE a compile-time constant as
    // well. Java copies such values into the classes that use them, so those classes must be
    // recompiled to see a new value.
    public static final String DELETE = Icons.REMOVE;
    public static final String TRASH = "images/svg/general/trash.svg,16";
    public static final String EDIT = "images/svg/general/pencil.svg,16";
    public static final String SHARE = "images/svg/arrows/share.svg,16";
    public static final String FOLDER = "images/svg/files-folders/folder.svg,16";
    public static final String CANCEL = "images/svg/general/cancel.svg,16";
    public static final String OK = "images/svg/general/ok.svg,16";
    // LOGIN_EXIT spells out the same cancel path and size as CANCEL instead of referring to it. An
    // edit to only one of them makes the two diverge.
    public static final String LOGIN_LOGIN = "images/svg/arrows/right-moving.svg,16";
    public static final String LOGIN_EXIT = "images/svg/general/cancel.svg,16";

    // This uses the power-off file from images/svg/computing. ACCESS_STOP uses the same file at
    // 16, and TOOL_OPTION_POWEROFF holds it without a size.
    public static final String LOGOUT = "images/svg/computing/power-off.svg,16";

    // The tab descriptors use 24, a step between the 16 buttons and the 48 dialog images.
    // AVAILABLE_TAB and PRESENT_TAB use the same files as SCREEN_INTERNAL and
    // PRESENTATION_INTERNAL, but they write the paths out with ",24" instead of building on those
    // fields.
    public static final String WAITING_TAB = "images/svg/users/queue.svg,24";
    public static final String ADMIN_TAB = "images/svg/general/gear.svg,24";
    public static final String AVAILABLE_TAB = "images/svg/technology/screen.svg,24";
    public static final String PRESENT_TAB = "images/svg/general/bullhorn.svg,24";
    public static final String ACCOUNT_PREFERENCES_TAB = "images/svg/general/preferences.svg,24";
    

    // This builds a two-part logo descriptor and returns whatever leftRight makes of it. The mark
    // part gets the height as a bare number, and the text part gets the same number prefixed with
    // h. For height 32 the parts are the blue logo path ending ",32" and the text logo path ending
    // ",h32". The method is public and static, so other classes can request other heights after
    // the class has loaded. Each call concatenates fresh part strings.
    public static String getLogoOfHeight(int height, int gap)
    {
        return leftRight("images/svg/logos/quanevik-blue.svg," + height,
                "images/svg/logos/quanevik-text.svg,h" + height, 10);
    }

    // This value is YELLOW_FLAG_INTERNAL followed by ",24". Whichever supertype declares that path
    // is initialized before its value is read here. If the inherited path were null, Java string
    // concatenation would give "null,24" rather than throwing.
    public static final String ALERT_TAB = Icons.YELLOW_FLAG_INTERNAL+",24";

    // HISTORY and the three tabs beside it use 24, like the tabs above. The clock-simple.svg file
    // in HISTORY appears again further down at 16, 28 and 48.
    public static final String HISTORY = "images/svg/general/clock-simple.svg,24";
    public static final String PROVIDER_TAB = "images/svg/general/buildings.svg,24";
    public static final String TOOLBOX_TAB = "images/svg/general/box.svg,24";
    public static final String NOTIFICATION_TAB = "images/svg/chat/chat-single.svg,24";

    // The ADMIN_V2 block uses 48 for every section image and 16 only for ADMIN_V2_BACK.
    // ADMIN_V2_BACK holds the same string as BACK_ARROW, but as its own literal.
    public static final String ADMIN_V2_BACK = "images/svg/arrows/left.svg,16";
    public static final String ADMIN_V2_LOGIN_SECURITY = "images/svg/security/key.svg,48";
    public static final String ADMIN_V2_GROUPS = "images/svg/users/group.svg,48";
    public static final String ADMIN_V2_TECHNICIANS = "images/svg/users/technician.svg,48";
    public static final String ADMIN_V2_SERVER_LOG = "images/svg/files-folders/text.svg,48";
    public static final String ADMIN_V2_ADVANCED_RA = "images/svg/security/shield.svg,48";
    public static final String ADMIN_V2_EMAIL = "images/svg/computing/email.svg,48";
    public static final String ADMIN_V2_BRANDING = "images/svg/general/palette.svg,48";
    public static final String ADMIN_V2_SESSION_FEATURES = "images/svg/general/help.svg,48";
    public static final String ADMIN_V2_NETWORK_SECTION = "images/svg/computing/network.svg,48";
    public static final String ADMIN_V2_SERVER_FEATURES = "images/svg/general/switches.svg,48";
    public static final String ADMIN_V2_CUSTOMER_DETAILS = "images/svg/users/profile.svg,48";
    public static final String ADMIN_V2_STATUS = "images/svg/general/heartbeat.svg,48";
    public static final String ADMIN_V2_END_OF_SESSION = "images/svg/general/disconnect.svg,48";
    public static final String ADMIN_V2_STATUSPAGE = "images/svg/computing/window-code.svg,48";
    public static final String ADMIN_V2_PASSWORD = "images/svg/general/lock.svg,48";
    public static final String ADMIN_V2_ENTERPRISE = "images/svg/computing/monolith.svg,48";
    public static final String ADMIN_V2_CLUSTERING = "images/svg/computing/clustering.svg,48";
    public static final String ADMIN_V2_SIMULATION = "images/svg/computing/design-color_code-editor.svg,48";
    // This is the same file as ADMIN_V2_SIMULATION with no size suffix, so whoever reads it must
    // supply a size, as with the other NOSIZE and UNSIZED fields.
    public static final String ADMIN_V2_SIMULATION_NOSIZE = "images/svg/computing/design-color_code-editor.svg";
    
    
  

    // Sizes mix from here on: 48 for standalone admin images, 24 for ADMIN_SIM and 16 for inline
    // admin actions. The number after the last comma is the only thing that separates, for
    // example, ADMIN_PASSWORD at 16 from ADMIN_V2_PASSWORD and ADMIN_PASSWORD_DIALOG at 48.
    public static final String ADMIN_SET_MEMORY = "images/svg/general/spanner-dark.svg,48";
    public static final String ADMIN_SIM = "images/svg/computing/design-color_code-editor.svg,24";
    public static final String ADMIN_SIM_RUN = "images/svg/av/play.svg,16";
    public static final String ADMIN_SIM_BLANK_SCREEN = "images/svg/computing/file-upload.svg,48";
    public static final String ADMIN_SIM_SESSIONS_NOSIZE = "images/svg/technology/screen.svg";
    public static final String ADMIN_RESTRICTION = "images/svg/computing/network.svg,16";
    public static final String ADMIN_RESTRICTION_LARGE = "images/svg/general/lock-open.svg,48";
    public static final String ADMIN_PASSWORD = "images/svg/general/lock.svg,16";
    public static final String ADMIN_FEATURE_ONLINEINFO = "images/svg/general/book.svg,16";
    public static final String ADMIN_FEATURE_GETTRIAL = "images/svg/general/clock-darker.svg,16";

    public static final String ADMIN_TECH = "images/svg/users/technician.svg,16";
    public static final String ADMIN_GROUP = "images/svg/users/group.svg,16";

    public static final String ADMIN_FILTER = "images/svg/general/funnel-abstract-blue.svg,16";

    // The install and remove license entries reuse the general add and remove files at 16.
    // ADMIN_UPGRADE_LICENSE and ADMIN_UPDATE_LICENSE hold identical strings, but each is its own
    // literal, so changing one leaves the other as it was.
    public static final String ADMIN_INSTALL_LICENSE = "images/svg/general/add.svg,16";
    public static final String ADMIN_REMOVE_LICENSE = "images/svg/general/remove.svg,16";
    public static final String ADMIN_UPGRADE_LICENSE = "images/svg/commerce/basket-add.svg,16";
    public static final String ADMIN_UPDATE_LICENSE = "images/svg/commerce/basket-add.svg,16";
    // ADMIN_GET_TRIAL also equals ADMIN_FEATURE_GETTRIAL. The _LARGE form changes only the suffix,
    // from 16 to 48, and keeps clock-darker.svg.
    public static final String ADMIN_GET_TRIAL = "images/svg/general/clock-darker.svg,16";
    public static final String ADMIN_GET_TRIAL_LARGE = "images/svg/general/clock-darker.svg,48";
   
    // This holds the same string as CHECK_VERSION_ERROR, the error file at 48. MDP_ERROR and the
    // other 48 error entries further down repeat it as separate literals.
    public static final String ADMIN_GET_TRIAL_ERROR = "images/svg/dialogs/error.svg,48";
    public static final String ADMIN_TECH_CONFIGURE = "images/svg/general/gear.svg,16";
    public static final String ADD_NEW_FILTER = "images/svg/general/add.svg,16";

    // One logo file appears at three sizes, 36, 16 and 48. Each line is written out in full, so
    // renaming that file means editing all three lines, APP_GROUPACCESS_UNSIZED and the path
    // inside getLogoOfHeight.
    public static final String ADMIN_APP_PROFILE_GROUP = "images/svg/logos/quanevik-blue.svg,36";
    public static final String ADMIN_APP_PROFILE_GROUP_SMALL = "images/svg/logos/quanevik-blue.svg,16";
    public static final String ADMIN_APP_PROFILE_GROUP_LARGE = "images/svg/logos/quanevik-blue.svg,48";
    
    public static final String ADMIN_PASSWORD_DIALOG = "images/svg/general/lock.svg,48";
   
    public static final String ADMIN_EMAIL_SEND = "images/svg/computing/email.svg,48";
    
    // The sub-tab entries use 16. They reuse the group, preferences, lock, funnel and help files
    // that other blocks show at 24 or 48.
    public static final String ADMIN_SUB_TAB_TECH_GROUPS = "images/svg/users/group.svg,16";
    public static final String ADMIN_SUB_TAB_CONFIGURE = "images/svg/general/preferences.svg,16";
    public static final String ADMIN_SUB_TAB_AUTHENTICATION = "images/svg/general/lock.svg,16";
    public static final String ADMIN_SUB_TAB_FILTER = "images/svg/general/funnel-abstract-blue.svg,16";
    public static final String ADMIN_SUB_TAB_SESSIONS = "images/svg/general/help.svg,16";
    
    public static final String ADMIN_TECHNICIANS_LARGE = "images/svg/users/group.svg,48";

    // These dialog images use 48. DOWNLOAD and DOWNLOAD_LIGHT differ only in the file,
    // download.svg against download-light.svg, not in size.
    public static final String UP_TO_DATE = "images/svg/dialogs/ok.svg,48";
    public static final String DOWNLOAD = "images/svg/computing/download.svg,48";
    public static final String DOWNLOAD_LIGHT = "images/svg/computing/download-light.svg,48";

    public static final String CHECK_VERSION_ERROR = "images/svg/dialogs/error.svg,48";

    // The certificate actions use 16. CERT_ADD is the same string as ADD, and CERT_RENEW uses
    // refresh.svg, which REFRESH_DIALOG below shows at 48.
    public static final String CERT_SEARCH = "images/svg/general/magnifying-glass.svg,16";
    public static final String CERT_ADD = "images/svg/general/add.svg,16";
    public static final String CERT_RENEW = "images/svg/arrows/refresh.svg,16";

    public static final String REFRESH_DIALOG = "images/svg/arrows/refresh.svg,48";
    public static final String CERTIFICATE_OK = "images/svg/dialogs/ok.svg,48";

    // TWO_TIER_SECURE equals ADMIN_PASSWORD and TWO_TIER_SWITCH equals ADMIN_TECH. Each is kept as
    // a separate literal.
    public static final String TWO_TIER_SECURE = "images/svg/general/lock.svg,16";
    public static final String TWO_TIER_SWITCH = "images/svg/users/technician.svg,16";

    // The same reboot file serves at 16 for LANGUAGE_RESTART and at 48 for DARK_MODE_RESTART. Only
    // the number after the comma changes between them.
    public static final String LANGUAGE_RESTART = "images/svg/arrows/reboot.svg,16";
    public static final String DARK_MODE_RESTART = "images/svg/arrows/reboot.svg,48";

    public static final String ADMIN_TECH_ENABLED = "images/svg/general/lock.svg,16";
    public static final String ADMIN_TECH_LOCALAUTHENTICATION = "images/svg/security/key.svg,16";
    public static final String ADMIN_TECH_APP_PROFILE= "images/svg/general/cube.svg,16";

    // The waiting-invite entries use 20, which is the same number as northPanelButtonIconSize.
    // They write it literally, so a change to that field does not reach them.
    public static final String WAITING_INVITE = "images/svg/general/invite.svg,20";
    public static final String WAITING_INVITE_STANDARD = "images/svg/general/magic.svg,20";
    public static final String WAITING_INVITE_CREATE = "images/svg/arrows/right-moving.svg,20";

    // The invitation actions use 16. INVITATION_DELETE uses the dialogs error file rather than the
    // remove file that most other delete entries in this class use.
    public static final String INVITATION_CREATE = "images/svg/general/invite.svg,16";
    public static final String INVITATION_CREATE_NEW = "images/svg/general/add.svg,16";
    public static final String INVITATION_DELETE = "images/svg/dialogs/error.svg,16";
    public static final String INVITATION_EDIT = "images/svg/general/pencil.svg,16";
    public static final String INVITATION_SEND = "images/svg/computing/email.svg,16";

    // These two empty-state images and TECH_PROFILE use 48, drawn from the queue, help and account
    // files.
    public static final String CUSTOMERS_NOINFO = "images/svg/users/queue.svg,48";

    public static final String SESSIONS_NOINFO = "images/svg/general/help.svg,48";

    public static final String TECH_PROFILE = "images/svg/users/account.svg,48";

    public static final String NOTIFICATIONS = "images/svg/general/bell.svg,48";

    // The property-panel images use 48. SESSION_PROPERTIES uses wifi.svg, which
    // MON_DETAIL_WIFI_SIGNAL shows at 16.
    public static final String VISUAL_PROPERTIES = "images/svg/computing/window.svg,48";
    public static final String TOOLS_PROPERTIES = "images/svg/computing/sliders.svg,48";
    public static final String SESSION_PROPERTIES = "images/svg/computing/wifi.svg,48";

   
    // The history toolbar uses 28, a size no other entry in this class uses. HISTORY_REPORT at 28
    // and HISTORY_EXPORT at 16 share share.svg.
    public static final String HISTORY_CALENDAR = "images/svg/general/calendar.svg,28";
    public static final String HISTORY_SEARCH = "images/svg/general/magnifying-glass.svg,28";
    public static final String HISTORY_METRICS = "images/svg/charts/bar.svg,28";
    public static final String HISTORY_REPORT = "images/svg/arrows/share.svg,28";
    public static final String HISTORY_FILTER = "images/svg/general/funnel.svg,28";

    public static final String HISTORY_EXPORT = "images/svg/arrows/share.svg,16";
    public static final String HISTORY_DELETE = "images/svg/general/remove.svg,16";
    // This composite comes from the inherited overlay and is computed at class initialization: a
    // 48 clock base with a 16 remove badge. Every composite in this class, whether made by overlay
    // or written as literal "O[... | ...]" text, lists the larger part first and the smaller part
    // second.
    public static final String HISTORY_DELETE_LARGE = overlay(
            "images/svg/general/clock-simple.svg,48",
            "images/svg/general/remove.svg,16");
    public static final String HISTORY_INFO = "images/svg/dialogs/information-square.svg,16";
    public static final String HISTORY_CHAT = "images/svg/chat/chat.svg,16";
    // This is a 16 technician base with a 12 pencil badge. It is built by overlay, so unlike the
    // literal composites it is not a compile-time constant, and users read it from this class at
    // run time.
    public static final String HISTORY_COMMENTS = overlay("images/svg/users/technician.svg,16", "images/svg/general/pencil.svg,12");
    public static final String HISTORY_ADVANCED = "images/svg/general/gear.svg,16";

    // The language flags use 32, one per file under images/svg/flags. LANGUAGE_EN and LANGUAGE_GB
    // point at different files, en.svg and gb.svg.
    public static final String LANGUAGE_EN = "images/svg/flags/en.svg,32";
    public static final String LANGUAGE_DE = "images/svg/flags/de.svg,32";
    public static final String LANGUAGE_DA = "images/svg/flags/da.svg,32";
    public static final String LANGUAGE_ES = "images/svg/flags/es.svg,32";
    public static final String LANGUAGE_FR = "images/svg/flags/fr.svg,32";
    public static final String LANGUAGE_IT = "images/svg/flags/it.svg,32";
    public static final String LANGUAGE_NL = "images/svg/flags/nl.svg,32";
    public static final String LANGUAGE_PT = "images/svg/flags/pt.svg,32";
    public static final String LANGUAGE_SV = "images/svg/flags/sv.svg,32";
    public static final String LANGUAGE_GB = "images/svg/flags/gb.svg,32";

    // The MOB_ group uses 32 throughout. MOB_GROUP_LIGHT and MOB_DIR hold the same string, and
    // MOB_DIR_ALT uses the -light variant of that file.
    public static final String MOB_GROUP = "images/svg/general/buildings.svg,32";
    public static final String MOB_GROUP_LIGHT = "images/svg/general/machine-group.svg,32";
    public static final String MOB_DIR = "images/svg/general/machine-group.svg,32";
    public static final String MOB_DIR_ALT = "images/svg/general/machine-group-light.svg,32";
    public static final String MOB_MACHINE = "images/svg/technology/screen-darker.svg,32";
    public static final String MOB_MACHINE_ALT = "images/svg/technology/screen-defined.svg,32";
    public static final String MOB_NEXT = "images/svg/arrows/right.svg,32";
    public static final String MOB_PREV = "images/svg/arrows/left.svg,32";

    public static final String MOB_LOGOUT = "images/svg/dialogs/error.svg,32";
    public static final String MOB_FILTER = "images/svg/general/magnifying-glass.svg,32";
    public static final String MOB_COLOUR = "images/svg/general/colours.svg,32";
    public static final String MOB_REFRESH = "images/svg/arrows/refresh.svg,32";

    // MOB_ONLINE and MOB_OFFLINE differ only in the screen file. MOB_OFFLINE also equals
    // MOB_MACHINE, so a comparison with equals cannot tell those two apart.
    public static final String MOB_ONLINE = "images/svg/technology/screen.svg,32";
    public static final String MOB_OFFLINE = "images/svg/technology/screen-darker.svg,32";
    public static final String MOB_HOSTNAME = "images/svg/general/buildings.svg,32";
    public static final String MOB_USER = "images/svg/users/profile.svg,32";
    public static final String MOB_WAN = "images/svg/general/world.svg,32";
    public static final String MOB_LAN = "images/svg/computing/network.svg,32";

    public static final String MOB_SUPPORT = "images/svg/general/help.svg,32";
    public static final String MOB_CAD = "images/svg/os/windows.svg,32";
    public static final String MOB_CONTROL = "images/svg/computing/pointer.svg,32";

    public static final String MOB_RESTART = "images/svg/arrows/refresh.svg,32";

    public static final String MOB_BACK = "images/svg/arrows/left.svg,32";
    public static final String MOB_CONFIRM = "images/svg/dialogs/question.svg,32";

    // These are the operating-system images at 32. Their unsized counterparts, WINDOWS_NOSIZE,
    // MACOS_NOSIZE and LINUX_NOSIZE, appear further down.
    public static final String MOB_WINDOWS = "images/svg/os/windows-10.svg,32";
    public static final String MOB_MACOS = "images/svg/os/mac.svg,32";
    public static final String MOB_LINUX = "images/svg/os/linux.svg,32";

    public static final String DATE_PICKER_POPUP = "images/svg/general/calendar.svg,16";

    public static final String ACCESS_GROUP = "images/svg/general/machine-group.svg,16";
    public static final String ACCESS_SEARCH = "images/svg/general/magnifying-glass.svg,16";
    public static final String ACCESS_FAVOURITE = "images/svg/general/star.svg,16";
    public static final String ACCESS_STOP = "images/svg/computing/power-off.svg,16";
    public static final String ACCESS_UPGRADE = "images/svg/machine-state/upgrade.svg,16";

    // The window-top and window-bottom entries use 12, the size this class also gives to overlay
    // badges.
    public static final String ACCESS_WINDOW_TOP = "images/svg/technology/window-top.svg,12";
    public static final String ACCESS_WINDOW_BOTTOM = "images/svg/technology/window-bottom.svg,12";

    public static final String ACCESS_MACHINE_INFO_MODE = "images/svg/dialogs/information-square.svg,16";
    public static final String ACCESS_MACHINE_FILE_MODE = "images/svg/files-folders/folder.svg,16";
    public static final String ACCESS_MACHINE_HISTORY_MODE = "images/svg/general/clock-simple.svg,16";
    public static final String ACCESS_MACHINE_SOFTWARE = "images/svg/general/cube.svg,16";

    public static final String ACCESS_MACHINE_APP_TUNNEL_MODE = "images/svg/computing/app-connection.svg,16";
   
    public static final String ACCESS_MACHINE_NOTES_MODE = "images/svg/general/pencil.svg,16";
    // This composite is written directly rather than through overlay: a 16 pencil with an 8 green
    // bulb, the smallest badge used in any composite here. It is a constant expression, so unlike
    // the overlay results it is fixed at compile time and copied into the classes that use it.
    public static final String ACCESS_MACHINE_NOTES_EXISTS_MODE = "O[images/svg/general/pencil.svg,16 | images/svg/bulbs/bulb-green.svg,8]";

    public static final String ACCESS_DETAILS_TECHNICIAN = "images/svg/users/technician.svg,16";
    public static final String ACCESS_DETAILS_MOBILE = "images/svg/computing/tablet.svg,16";
    public static final String ACCESS_DETAILS_APP_TUNNEL = "images/svg/computing/app-connection.svg,16";
    public static final String ACCESS_DETAILS_TERMINAL = "images/svg/computing/terminal.svg,16";
    
    public static final String APP_TUNNEL_RECONNECT= "images/svg/arrows/refresh.svg,16";
    public static final String APP_TUNNEL_APP_LAUNCH = "images/svg/technology/window-add.svg,16";
  

    // Both values come from overlay calls at class initialization, each pairing a 48 base with a
    // 24 right-moving arrow. MOVE_ALERTS takes its base from YELLOW_FLAG_INTERNAL plus ",48", so
    // it follows that inherited path, while MOVE_MACHINES names screen.svg directly.
    public static final String MOVE_MACHINES = Icons.overlay("images/svg/technology/screen.svg,48", "images/svg/arrows/right-moving.svg,24");
    public static final String MOVE_ALERTS = Icons.overlay(Icons.YELLOW_FLAG_INTERNAL+",48", "images/svg/arrows/right-moving.svg,24");

    // These two use the largest screen sizes outside the welcome images, 128 and 96, from the same
    // screen.svg file.
    public static final String ACCESS_COMPUTER_SCREEN = "images/svg/technology/screen.svg,128";
    public static final String ACCESS_COMPUTER_SCREEN_SMALLER = "images/svg/technology/screen.svg,96";

    // ACCESS_OFFLINE and ACCESS_ONLINE hold identical strings, screen.svg at 16. Any distinction
    // between those two states has to come from somewhere other than these values.
    public static final String ACCESS_GRID = "images/svg/general/grid.svg,16";
    public static final String ACCESS_DETAILS = "images/svg/dialogs/information-square-green.svg,16";
    public static final String ACCESS_TABLE = "images/svg/general/table.svg,16";
    public static final String ACCESS_ACTION = "images/svg/general/gear.svg,16";
    public static final String ACCESS_AVAILABLE = "images/svg/general/world.svg,16";
    public static final String ACCESS_CONNECTED = "images/svg/general/help.svg,16";
    public static final String ACCESS_OFFLINE = "images/svg/technology/screen.svg,16";
    public static final String ACCESS_ONLINE = "images/svg/technology/screen.svg,16";
    public static final String GROUP_TITLE_PERMISSIONS = "images/svg/general/preferences.svg,16";
    
    // This overlay puts a 10 add badge on a 16 screen. TOOLS_INSTALL_SG pairs the same two files
    // as a literal with a 12 badge instead.
    public static final String ACCESS_LAUNCH_PROFILE = overlay("images/svg/technology/screen.svg,16",
            "images/svg/general/add.svg,10");

    public static final String ACCESS_REMOVE_FILTER = "images/svg/general/cancel.svg,16";
    public static final String ACCESS_REMOVE_FILTER_WHITE = "images/svg/general/cancel-white.svg,16";
   
    // The PNG glyphs carry no size suffix at all, unlike the SVG entries. GLYPH_CONNECT_ADVANCED
    // and ACCESS_NOTES_EXPANDED name the same glyph_downarrow.png.
    public static final String GLYPH_CONNECT = "images/glyph/glyph_connect.png";
    public static final String GLYPH_CONNECT_ADVANCED = "images/glyph/glyph_downarrow.png";
    public static final String GLYPH_UPGRADE = "images/glyph/glyph_upgrade.png";
    public static final String GLYPH_RESTART = "images/glyph/glyph_restart.png";

    public static final String ACCESS_REMOVE_OFFLINE = "images/svg/general/remove.svg,16";

    public static final String ADMIN_BLOCKED = "images/svg/technology/screen.svg,16";

    // ADMIN_EDIT_API and ADMIN_COPY_API reuse pencil.svg and share.svg at 16, the same strings as
    // EDIT and SHARE.
    public static final String ADMIN_EDIT_API = "images/svg/general/pencil.svg,16";
     public static final String ADMIN_COPY_API = "images/svg/arrows/share.svg,16";

    // The ACCESS_ block uses 16. ACCESS_BLOCK and ACCESS_MONITORING_LOCKED share accessdenied.svg,
    // and ACCESS_MULTI_STOP equals REMOVE.
    public static final String ACCESS_BLOCK = "images/svg/general/accessdenied.svg,16";
    public static final String ACCESS_LICENSE = "images/svg/computing/laptop.svg,16";
    public static final String ACCESS_MULTI_STOP = "images/svg/general/remove.svg,16";
    public static final String ACCESS_MULTI_AUTO_UPDATE = "images/svg/machine-state/restart.svg,16";
    public static final String ACCESS_MULTI_UPDATE = "images/svg/machine-state/upgrade.svg,16";
    public static final String ACCESS_MULTI_FORGET = "images/svg/general/eraser.svg,16";
    public static final String ACCESS_MULTI_MONITOR = "images/svg/charts/meter.svg,16";
    public static final String ACCESS_CONFIGURE = "images/svg/general/spanner-dark.svg,16";
    public static final String ACCESS_MIGRATE = "images/svg/general/truck.svg,16";  
    
    // Each of these actions comes in a 16 form and a 48 _DIALOG form built from the same file:
    // circle-remove.svg for restart and power-off-red.svg for reboot.
    public static final String ACCESS_RESTART = "images/svg/general/circle-remove.svg,16";
    public static final String ACCESS_RESTART_DIALOG = "images/svg/general/circle-remove.svg,48";
    public static final String ACCESS_REBOOT = "images/svg/computing/power-off-red.svg,16";
    public static final String ACCESS_REBOOT_DIALOG = "images/svg/computing/power-off-red.svg,48";

    // The service state entries use 16. ACCESS_SERVICE_OK uses the general ok file, while the
    // error state uses the dialogs warning file.
    public static final String ACCESS_SERVICE_PADLOCK = "images/svg/general/lock.svg,16";
    public static final String ACCESS_SERVICE_OK = "images/svg/general/ok.svg,16";
    public static final String ACCESS_SERVICE_ERROR = "images/svg/dialogs/warning.svg,16";

    // These are two PNG glyphs without a size. The expanded state reuses the down-arrow glyph that
    // GLYPH_CONNECT_ADVANCED names.
    public static final String ACCESS_NOTES_CONTRACTED = "images/glyph/glyph_rightarrow.png";
    public static final String ACCESS_NOTES_EXPANDED = "images/glyph/glyph_downarrow.png";
    public static final String ACCESS_TITLE_CUSTOMER = "images/svg/general/help.svg,24";
    public static final String ACCESS_TITLE_DEMO = "images/svg/general/bullhorn.svg,24";
    public static final String ACCESS_MONITORING_LOCKED = "images/svg/general/accessdenied.svg,16";

    // The three monitoring switch states use 26, a size found only here. MONITORING_UNDEFINED is a
    // separate file, not a variant of the on or off ones.
    public static final String MONITORING_ON = "images/svg/general/switch-on-green.svg,26";
    public static final String MONITORING_OFF = "images/svg/general/switch-off-green.svg,26";
    public static final String MONITORING_UNDEFINED = "images/svg/general/switch-undefined.svg,26";

    public static final String ACCESS_EXPAND_SECTION = "images/svg/arrows/expand-down.svg,16";

    public static final String TREE_FILTER_CLEAR = "images/svg/general/cancel.svg,16";
    public static final String TREE_DIRECT_URL_SG = "images/svg/general/link.svg,16";
    public static final String TREE_FAVOURITE = "images/svg/general/star.svg,16";

    public static final String ACCESS_PROBLEM_MORE_INFO = "images/svg/dialogs/question.svg,16";
    public static final String ACCESS_PROBLEM_WARNING = "images/svg/dialogs/warning.svg,16";
    public static final String ACCESS_PROBLEM_GO = "images/svg/arrows/right.svg,16";

    // The monitoring detail entries use 16. MON_DETAIL_WAN and MON_DETAIL_LAN equal
    // ACCESS_AVAILABLE and ADMIN_RESTRICTION respectively.
    public static final String MON_DETAIL_DISK = "images/svg/computing/disk.svg,16";
    public static final String MON_DETAIL_PROC = "images/svg/computing/window-2.svg,16";
    public static final String MON_DETAIL_WIFI_SPEED = "images/svg/charts/speedometer.svg,16";
    public static final String MON_DETAIL_WIFI_SIGNAL = "images/svg/computing/wifi.svg,16";
    public static final String MON_DETAIL_WAN = "images/svg/general/world.svg,16";
    public static final String MON_DETAIL_LAN = "images/svg/computing/network.svg,16";

    public static final String ACCESS_DETAILS_RDP = "images/svg/technology/screen.svg,16";

    public static final String UPDATE_UI_UPDATING = "images/svg/machine-state/restart.svg,16";

    public static final String TECHUI_CONFIGURE = "images/svg/general/gear.svg,16";

    public static final String MIGRATE_DIALOG = "images/svg/general/truck.svg,48";

    public static final String RA_NOTIFY = "images/svg/chat/chat.svg,16";

    public static final String MDP_ERROR = "images/svg/dialogs/error.svg,48";
    public static final String MDP_OK = "images/svg/dialogs/ok.svg,48";

    // The machine-state indicators use 16, and every one except BLOB_WARNING comes from
    // images/svg/machine-state. BLOB_YELLOW_REFRESH holds the same string as UPDATE_UI_UPDATING
    // and ACCESS_MULTI_AUTO_UPDATE.
    public static final String BLOB_GREEN = "images/svg/machine-state/online.svg,16";
    public static final String BLOB_BLUE = "images/svg/machine-state/inuse.svg,16";
    public static final String BLOB_HEADLESS_BLUE = "images/svg/machine-state/headless.svg,16";
    public static final String BLOB_YELLOW_REFRESH = "images/svg/machine-state/restart.svg,16";
    public static final String BLOB_RED = "images/svg/machine-state/offline.svg,16";
    public static final String BLOB_RED_UPGRADE = "images/svg/machine-state/upgrade.svg,16";
    public static final String BLOB_WARNING = "images/svg/dialogs/warning.svg,16";

    // These flags use 32. Grey, yellow and blue are built from the inherited flag paths, while
    // green and red name files under images/svg/alert-flags directly. A change to the inherited
    // paths therefore moves only three of the five.
    public static final String FLAG_GREY = Icons.GREY_FLAG_INTERNAL+",32";
    public static final String FLAG_YELLOW = Icons.YELLOW_FLAG_INTERNAL+",32";
    public static final String FLAG_GREEN = "images/svg/alert-flags/green.svg,32";
    public static final String FLAG_BLUE = Icons.BLUE_FLAG_INTERNAL+",32";
    public static final String FLAG_RED = "images/svg/alert-flags/red.svg,32";

    // ALERT_NAME_BAD writes a grey.svg path under alert-flags literally instead of using
    // GREY_FLAG_INTERNAL. It does not follow that inherited path.
    public static final String ALERT_NAME_BAD = "images/svg/alert-flags/grey.svg,24";
    public static final String ALERT_NAME_OK = "images/svg/alert-flags/blue-down.svg,24";
    
    public static final String ALERT_FLIP = "images/svg/computing/and.svg,16";
    public static final String ALERT_DELETE = "images/svg/general/trash.svg,16";
    public static final String ALERT_FOLDER = "images/svg/files-folders/folder.svg,16";
    public static final String ALERT_TOOLBOX = "images/svg/general/box.svg,16";

    public static final String ALERT_TRIGGER_DISK_EXCLUDE = "images/svg/general/exclude.svg,16";
    public static final String ALERT_TRIGGER_DISK_INCLUDE = "images/svg/general/include.svg,16";

    public static final String ALERT_CONF_TAB = "images/svg/general/spanner-dark.svg,16";
    public static final String ALERT_HISTORY_TAB = "images/svg/general/clock-simple.svg,16";
    public static final String ALERT_MACHINES_TAB = "images/svg/technology/screen.svg,16";

    // The status flags come in four sizes: OK at 24, BLUE and BAD at 16, and the TINY pair at 8.
    // For the yellow flag, the 16 and 8 values differ only in the suffix, the path plus ",16"
    // against the path plus ",8".
    public static final String ALERT_STATUS_TAB_OK = "images/svg/alert-flags/blue-down.svg,24";
    public static final String ALERT_STATUS_TAB_BLUE = Icons.BLUE_FLAG_INTERNAL+",16";
    public static final String ALERT_STATUS_TAB_BAD = Icons.YELLOW_FLAG_INTERNAL+",16";
    public static final String ALERT_STATUS_TAB_BAD_TINY= Icons.YELLOW_FLAG_INTERNAL+",8";
	public static final String ALERT_STATUS_TAB_BLUE_TINY = Icons.BLUE_FLAG_INTERNAL+",8";

    public static final String ALERT_STATUS_TAB_SH = Icons.GREY_FLAG_INTERNAL+",16";

    public static final String ALERT_ACTIONS = "images/svg/users/runner.svg,16";
    public static final String ALERT_MACHINE_NAME = "images/svg/technology/screen.svg,16";


    

    public static final String ALERT_TRIGGERED_MACHINES = "images/svg/technology/screen.svg,16";
    // ALERT_TRIGGERED_MACHINES has to stay above this line, because it is read here by simple
    // name. The badge argument evaluates to YELLOW_FLAG_INTERNAL followed by ",12". overlay
    // receives the 16 screen first and this 12 flag second.
    public static final String ALERT_TRIGGERED_MACHINES_ON = overlay(ALERT_TRIGGERED_MACHINES,
            "" + Icons.YELLOW_FLAG_INTERNAL + "," + 12);

    // The alert category images use 48. ALERT_CAT_DISK uses database.svg, the same file as
    // AD_SERVER and ALERTS_SERVER_EVENTS at other sizes.
    public static final String ALERT_CAT_RESOURCES = "images/svg/technology/screen.svg,48";
    public static final String ALERT_CAT_PROCESSES = "images/svg/computing/window.svg,48";
    public static final String ALERT_CAT_NETWORK = "images/svg/computing/network.svg,48";
    public static final String ALERT_CAT_FILE = "images/svg/files-folders/files.svg,48";
    public static final String ALERT_CAT_DISK = "images/svg/computing/database.svg,48";
    public static final String ALERT_CAT_SCHEDULE = "images/svg/general/clock-simple.svg,48";
    public static final String ALERT_CAT_CUSTOM = "images/svg/users/runner.svg,48";
    public static final String ALERT_CAT_SECURITY = "images/svg/security/shield.svg,48";

    // The alert overlay choices all use 24. Each is a plain single-file descriptor, not a
    // composite, despite the OVERLAY in the names.
    public static final String ALERT_OVERLAY_VIRUS = "images/svg/security/shield.svg,24";
    public static final String ALERT_OVERLAY_CPU = "images/svg/charts/meter.svg,24";
    public static final String ALERT_OVERLAY_MEMORY = "images/svg/computing/memory.svg,24";
    public static final String ALERT_OVERLAY_DISK = "images/svg/computing/database.svg,24";
    public static final String ALERT_OVERLAY_PLAY = "images/svg/av/play.svg,24";
    public static final String ALERT_OVERLAY_HUB = "images/svg/computing/monolith.svg,24";
    public static final String ALERT_OVERLAY_TICK = "images/svg/general/ok.svg,24";
    public static final String ALERT_OVERLAY_CLOCK = "images/svg/general/clock-simple.svg,24";
    public static final String ALERT_OVERLAY_MEASURE = "images/svg/general/compass-measure.svg,24";
    public static final String ALERT_OVERLAY_BLOCK = "images/svg/general/accessdenied.svg,24";
    public static final String ALERT_OVERLAY_HEART = "images/svg/general/heartbeat.svg,24";
    public static final String ALERT_OVERLAY_WINDOWS = "images/svg/os/windows.svg,24";
    public static final String ALERT_OVERLAY_HOURGLASS = "images/svg/general/hourglass.svg,24";
    public static final String ALERT_OVERLAY_RUNNER = "images/svg/users/runner.svg,24";
    public static final String ALERT_OVERLAY_TOOLBOX = "images/svg/general/box.svg,24";  

    // The sizes mix here: 24 for the server events, filter and target entries, but 16 for
    // ALERTS_MONITORING.
    public static final String ALERTS_SERVER_EVENTS = "images/svg/computing/database.svg,24";
    public static final String ALERTS_MONITORING = "images/svg/charts/meter.svg,16";
    public static final String ALERTS_FILTER = "images/svg/general/funnel.svg,24";
    public static final String ALERTS_TARGET = "images/svg/users/runner.svg,24";

    public static final String SERVER_EVENT_ACTION_TAB = "images/svg/users/runner.svg,16";
    public static final String SERVER_EVENT_FILTER_TAB = "images/svg/general/funnel.svg,16";

    // This builds composite text directly: O[, then the 16 screen path, " | ",
    // YELLOW_FLAG_INTERNAL with ",12", then ]. It uses the same two parts as
    // ALERT_TRIGGERED_MACHINES_ON. Whether the two strings are equal depends on what overlay
    // returns.
    public static final String MACHINE_TRIGGERED = "O[images/svg/technology/screen.svg,16 | "+Icons.YELLOW_FLAG_INTERNAL+"," + 12 + "]";
   
   
    // This value is the yellow flag path plus ",48", the same as UPSELL_ALERT and
    // ALERT_LARGE_FLAG. All three change together if the inherited path changes.
    public static final String ALERTS_DIALOG = Icons.YELLOW_FLAG_INTERNAL+",48";

    public static final String ALERT_NEW_TRIGGER = "images/svg/general/add.svg,12";
    public static final String ALERT_REMOVE_TRIGGER = "images/svg/general/remove.svg,16";

    // The upsell images all use 48. UPSELL_ACCESS and UPSELL_MLIMIT hold the same screen.svg
    // string.
    public static final String UPSELL_SESSION = "images/svg/general/help.svg,48";
    public static final String UPSELL_ACCESS = "images/svg/technology/screen.svg,48";
    public static final String UPSELL_PRESENT = "images/svg/general/bullhorn.svg,48";
    public static final String UPSELL_ALERT = Icons.YELLOW_FLAG_INTERNAL+",48";
    public static final String UPSELL_TOOLBOX = "images/svg/general/box.svg,48";
    public static final String UPSELL_PROVIDER = "images/svg/general/buildings.svg,48";
    public static final String UPSELL_PF = "images/svg/computing/laptop.svg,48";
    public static final String UPSELL_MLIMIT = "images/svg/technology/screen.svg,48";
    public static final String UPSELL_EN_RADIUS = "images/svg/security/key.svg,48";
    public static final String UPSELL_EN_HAF = "images/svg/computing/server.svg,48";
    public static final String UPSELL_EN_CLUSTERING = "images/svg/computing/network.svg,48";

    // The profile actions use 16 and repeat the ADD and REMOVE strings as separate literals.
    public static final String PROFILE_ACCOUNT_ADD = "images/svg/general/add.svg,16";
    public static final String PROFILE_ACCOUNT_DELETE = "images/svg/general/remove.svg,16";

    public static final String PROFILE_APP_ADD = "images/svg/general/add.svg,16";

    public static final String PROFILE_TECH_GROUPS_EDIT = "images/svg/general/pencil.svg,16";
    public static final String PROFILE_TECH_GROUPS_DONE = "images/svg/general/ok.svg,16";
    // people plus
    public static final String PROFILE_ADD_TECH = "O[images/svg/users/technician.svg,48 | images/svg/general/add.svg,16]";
    // PROFILE_CLOSE holds the same string as BACK_ARROW and ADMIN_V2_BACK.
    public static final String PROFILE_CLOSE = "images/svg/arrows/left.svg,16";

    public static final String PROFILE_SETTINGS = "images/svg/computing/sliders.svg,16";

    public static final String PROFILE_TECHS= "images/svg/users/group.svg,16";
    public static final String PROFILE_JUMP_GROUP= "images/svg/users/group.svg,16";

    

    // These three app descriptors have no size suffix. Two of them use the green and blue logo
    // files, which appear elsewhere only through sized entries and getLogoOfHeight.
    public static final String APP_PRESENT_UNSIZED = "images/svg/general/bullhorn.svg";
    public static final String APP_GROUPACCESS_UNSIZED = "images/svg/logos/quanevik-blue.svg";
    public static final String APP_REMOTEACCESS_UNSIZED = "images/svg/logos/quanevik-green.svg";


    // CONN_SETTINGS and WAITING_PRESENT use 24. WAITING_PRESENT reuses world.svg, which also
    // serves as the badge in the remote-screen composites below.
    public static final String CONN_SETTINGS = "images/svg/computing/sliders.svg,24";
    public static final String WAITING_PRESENT = "images/svg/general/world.svg,24";

    // These two literal composites each put a 16 badge on a 24 screen. Start uses play.svg and
    // stop uses stop.svg, and nothing else differs.
    public static final String SHARE_SCREEN_START = "O[images/svg/technology/screen.svg,24 | images/svg/av/play.svg,16]";
    public static final String SHARE_SCREEN_STOP = "O[images/svg/technology/screen.svg,24 | images/svg/av/stop.svg,16]";

    // LOCAL_CONNECTION equals LOCAL_SCREEN and REMOTE_CONNECTION equals REMOTE_SCREEN character
    // for character. The _SMALL pair scales the same pattern down to a 16 screen with a 12 world
    // badge.
    public static final String LOCAL_CONNECTION = "images/svg/technology/screen.svg,24";
    public static final String REMOTE_CONNECTION =  "O[images/svg/technology/screen.svg,24 | images/svg/general/world.svg,16]";

    public static final String LOCAL_SCREEN=  "images/svg/technology/screen.svg,24";
    public static final String REMOTE_SCREEN= "O[images/svg/technology/screen.svg,24 | images/svg/general/world.svg,16]";

    public static final String LOCAL_SCREEN_SMALL=  "images/svg/technology/screen.svg,16";
    public static final String REMOTE_SCREEN_SMALL= "O[images/svg/technology/screen.svg,16 | images/svg/general/world.svg,12]";

    // The presentation entries use 24. PRESENT_STOP uses the general remove file, and
    // PRESENT_REGISTER uses the clock file.
    public static final String PRESENT = "images/svg/general/bullhorn.svg,24";
    public static final String PRESENT_STOP = "images/svg/general/remove.svg,24";
    public static final String PRESENT_REGISTER= "images/svg/general/clock-simple.svg,24";

    public static final String SAVED= "images/svg/general/ok.svg,16";

    // TOOLBOX, TOOLBOX_MEDIUM and TOOLBOX_PLAIN all hold box.svg at 16. Only TOOLBOX_PROPERTIES
    // changes the size, to 48.
    public static final String TOOLBOX = "images/svg/general/box.svg,16";
    public static final String TOOLBOX_MEDIUM = "images/svg/general/box.svg,16";
    public static final String TOOLBOX_PLAIN = "images/svg/general/box.svg,16";
    public static final String TOOLBOX_PROPERTIES = "images/svg/general/box.svg,48";
    // This is a 12 arrow badge stored as a single descriptor rather than a composite. TOOL_DONE_OK
    // and TOOL_DONE_ERROR use 16.
    public static final String TOOLBOX_IMPORT_OVERLAY = "images/svg/arrows/right-blue.svg,12";
    public static final String TOOL_DONE_OK = "images/svg/general/ok.svg,16";
    public static final String TOOL_DONE_ERROR = "images/svg/dialogs/warning.svg,16";

    public static final String TOOLBOX_TAB_EDIT = "images/svg/computing/sliders.svg,16";
    public static final String TOOLBOX_TAB_NOTES = "images/svg/general/page.svg,16";

    public static final String TOOLBOX_EDIT = "images/svg/computing/sliders.svg,16";
    public static final String TOOLBOX_ITEM= "images/svg/general/spanner-dark.svg,16";
    public static final String TOOLBOX_ITEM_SCRIPT= "images/svg/files-folders/code.svg,16";
    public static final String TOOLBOX_RESOURCE_DELETE = "images/svg/general/remove.svg,16";
    public static final String TOOLBOX_RUN = "images/svg/users/runner.svg,16";

    // The notification markers use 12 bulbs in blue, yellow and red. The four-state bulb set
    // further down uses 32.
    public static final String NOTIFICATION_UNREAD = "images/svg/bulbs/bulb-blue.svg,12";
    public static final String NOTIFICATION_UNREAD_WARNING = "images/svg/bulbs/bulb-yellow.svg,12";
    public static final String NOTIFICATION_UNREAD_ERROR = "images/svg/bulbs/bulb-red.svg,12";

    // This is a private compile-time constant, so every concatenation with it below folds at
    // compile time. For example, CLIENT_MODE_RDESKTOP becomes
    // "images/svg/technology/screen.svg,20". Changing the 20 resizes every base that uses it, but
    // other classes must be recompiled to see the change.
    private static final int northPanelButtonIconSize = 20;
  
    // CLIENT_MODE_RDESKTOP and CLIENT_MODE_VIEW_ONLY hold the same string. Nothing in these two
    // values distinguishes the modes.
    public static final String  CLIENT_MODE_RDESKTOP = "images/svg/technology/screen.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_MODE_FTRANSFER = "images/svg/files-folders/copy-files.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_MODE_DIAGNOSTICS = "images/svg/charts/meter.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_MODE_VNC = "images/svg/general/layers.svg,"+northPanelButtonIconSize;
    // This literal composite has a 20 base from northPanelButtonIconSize and a fixed 10 badge.
    // With the current size it reads "O[images/svg/chat/chat-question.svg,20 |
    // images/svg/dialogs/question.svg,10]".
    public static final String  CLIENT_MODE_REQUEST = "O[images/svg/chat/chat-question.svg,"+northPanelButtonIconSize+" | images/svg/dialogs/question.svg,10]";
    public static final String  CLIENT_MODE_VIEW_ONLY = "images/svg/technology/screen.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_MODE_TERMINAL = "images/svg/computing/terminal.svg,"+northPanelButtonIconSize;
    
    
    public static final String  CLIENT_TOOLS = "images/svg/general/gear.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_TEXTUAL = "images/svg/computing/keyboard.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_REFRESH = "images/svg/arrows/refresh.svg,"+northPanelButtonIconSize;
    // The OFF and OFF_REQUEST forms keep the 20 base and add a 12 badge: warning.svg for OFF and
    // question.svg for OFF_REQUEST. CLIENT_CONTROL_OFF and CLIENT_ECHOING_OFF follow the same
    // pairing. Only the base follows northPanelButtonIconSize; the badge stays at 12.
    public static final String  CLIENT_REFRESH_OFF = "O[images/svg/arrows/refresh.svg,"+northPanelButtonIconSize+" | images/svg/dialogs/warning.svg,12]";
    public static final String  CLIENT_REFRESH_OFF_REQUEST = "O[images/svg/arrows/refresh.svg,"+northPanelButtonIconSize+" | images/svg/dialogs/question.svg,12]";

    public static final String  CLIENT_CONTROL_ON = "images/svg/computing/pointer.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_CONTROL_OFF =  "O[images/svg/computing/pointer.svg,"+northPanelButtonIconSize+" | images/svg/dialogs/warning.svg,12]";
    public static final String  CLIENT_CONTROL_OFF_REQUEST =  "O[images/svg/computing/pointer.svg,"+northPanelButtonIconSize+" | images/svg/dialogs/question.svg,12]";

    public static final String  CLIENT_ECHOING = "images/svg/text/text-shadow.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_ECHOING_OFF = "O[images/svg/text/text-shadow.svg,"+northPanelButtonIconSize+" | images/svg/dialogs/warning.svg,12]";

    public static final String  CLIENT_CLIP = "images/svg/computing/clipboard.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_FULLSCREEN = "images/svg/arrows/fullscreen.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_CHAT = "images/svg/computing/east-panel.svg,"+northPanelButtonIconSize;
    public static final String  CLIENT_DISCONNECT_VNC = "images/svg/general/remove.svg,"+northPanelButtonIconSize;

    // CAD uses windows.svg at 20. TOOLS_SEND_CAD and MOB_CAD use the same file at 16 and 32.
    public static final String  CAD = "images/svg/os/windows.svg,"+northPanelButtonIconSize;
    
    // SHOW_ALL_SCREENS and SCREEN_CONTROLS hold identical strings, screen-pick.svg at the north
    // panel size.
    public static final String  SHOW_ALL_SCREENS = "images/svg/computing/screen-pick.svg,"+northPanelButtonIconSize;
    
    public static final String  SCREEN_CONTROLS = "images/svg/computing/screen-pick.svg,"+northPanelButtonIconSize;
    
    // The file is chosen once when the class initializes: the regular file when
    // OEMSwitches.DARK_THEME is false, the -light file when it is true, both at 12. The field is
    // final, so changing the switch after Icons has loaded has no effect. These zoom entries use
    // 12, not northPanelButtonIconSize.
    public static final String  ZOOM_IN = !OEMSwitches.DARK_THEME ? "images/svg/computing/zoom-in.svg,12" : "images/svg/computing/zoom-in-light.svg,12";
    public static final String  ZOOM_OUT = !OEMSwitches.DARK_THEME ? "images/svg/computing/zoom-out.svg,12" : "images/svg/computing/zoom-out-light.svg,12";
    
    // The three resolution entries follow northPanelButtonIconSize, so with the current value each
    // ends ",20".
    public static final String  RESOLUTION_FIT_ALL = "images/svg/computing/screen-fit-all.svg,"+northPanelButtonIconSize;
    public static final String  RESOLUTION_FIT_HEIGHT = "images/svg/computing/screen-fit-height.svg,"+northPanelButtonIconSize;
    public static final String  RESOLUTION_ONE_2_ONE = "images/svg/computing/screen-one-to-one.svg,"+northPanelButtonIconSize;
    

    // ELEVATION_DIALOG uses 48. The keyboard-map and clipboard menu entries use 16, and
    // CLIPB_PASTE_CLIPBOARD shares keyboard.svg with KEYB_MAP_KEYS.
    public static final String ELEVATION_DIALOG = "images/svg/general/lock.svg,48";  
    public static final String KEYB_MAP_KEYS = "images/svg/computing/keyboard.svg,16";
    public static final String KEYB_MAP_CHARS = "images/svg/text/text-arrow.svg,16";
    public static final String CLIPB_SEND_MITEM = "images/svg/arrows/export.svg,16";
    public static final String CLIPB_GET_MITEM = "images/svg/arrows/import.svg,16";
    public static final String CLIPB_PASTE_CLIPBOARD = "images/svg/computing/keyboard.svg,16";



    // The reconnect dialog uses 33, a size no other entry in this class uses. The reconnect
    // buttons next to it use 16, and the person, sleep and remote images use 48.
    public static final String TECHUI_RECONNECT_DIALOG = "images/svg/arrows/refresh.svg,33";
    public static final String TECHUI_RECONNECT_TERMINATE = "images/svg/general/cancel.svg,16";
    public static final String TECHUI_RECONNECT_RECONNECT = "images/svg/arrows/refresh.svg,16";
    // This literal composite puts a 16 remove badge on a 48 technician. PROFILE_ADD_TECH uses the
    // same base with an add badge.
    public static final String TECHUI_RECONNECT_PERSON = "O[images/svg/users/technician.svg,48 | images/svg/general/remove.svg,16]";
    public static final String TECHUI_RECONNECT_SLEEP = "images/svg/general/sleep.svg,48";
    public static final String TECHUI_RECONNECT_REMOTE = "images/svg/technology/screen.svg,48";

    public static final String CLOSE_SESSION_CANCEL = "images/svg/general/cancel.svg,16";
    public static final String CLOSE_SESSION_CLOSE = "images/svg/general/ok.svg,16";

    // This overlay is computed at class initialization: a 48 screen with a 16 warning badge.
    public static final String TECHHELPUI_CLOSE_WARNING = Icons.overlay("images/svg/technology/screen.svg,48", "images/svg/dialogs/warning.svg,16");
    public static final String REMOTE_SUPPORT_SMALL = "images/svg/general/help.svg,16";
    public static final String REMOTE_ACCESS_SMALL = "images/svg/technology/screen.svg,16";
    public static final String PRESENT_SMALL = "images/svg/general/bullhorn.svg,16";
    // SESSIONS_SMALL and ACCESS_LIMIT_MACHINE are the only entries from images/svg/outlines and
    // the only ones at 14.
    public static final String SESSIONS_SMALL = "images/svg/outlines/key.svg,14";
  
    public static final String ACCESS_LIMIT_MACHINE = "images/svg/outlines/monitor.svg,14";
    // These are the yellow flag path at 16 and at 20. ALERT_LARGE_FLAG adds the 48 form.
    public static final String ALERTS_SMALL = Icons.YELLOW_FLAG_INTERNAL+",16";
    public static final String ALERTS_MEDIUM = Icons.YELLOW_FLAG_INTERNAL+",20";

    public static final String ALERT_LARGE_FLAG= Icons.YELLOW_FLAG_INTERNAL+",48";
    
    // The command, reboot and trash dialog images use 48, the large counterparts of
    // TOOLS_LAUNCH_COMMAND-style entries and of TRASH at 16.
    public static final String CMD_DIALOG = "images/svg/computing/terminal.svg,48";
    public static final String REBOOT_DIALOG = "images/svg/arrows/reboot.svg,48";
    public static final String TRASH_DIALOG = "images/svg/general/trash.svg,48";

    // The east-panel entries use 24. TOOLS_EAST_PANEL uses switch.svg, while the on and off states
    // below use separate switch-on and switch-off files.
    public static final String TOOLBOX_EAST_PANEL = "images/svg/general/box.svg,24";
    public static final String TOOLS_EAST_PANEL = "images/svg/general/switch.svg,24";
    public static final String CHAT_EAST_PANEL = "images/svg/chat/chat.svg,24";

    public static final String TOOLS_EAST_PANEL_ON = "images/svg/general/switch-on.svg,24";
    public static final String TOOLS_EAST_PANEL_OFF= "images/svg/general/switch-off.svg,24";

    public static final String CHAT_PANEL_NOTIFY = "images/svg/general/bell.svg,16";
    public static final String CONNECTION_STARS_QUERY = "images/svg/dialogs/question.svg,16";

    // The tool menu entries use 16. TOOLS_SAVE_CHAT and TOOLS_MESSAGE hold the same chat.svg
    // string.
    public static final String TOOLS_LAUNCH_COMMAND = "images/svg/users/runner.svg,16";
    public static final String TOOLS_SEND_CAD = "images/svg/os/windows.svg,16";
    public static final String TOOLS_ELEVATE = "images/svg/general/lock.svg,16";
    public static final String TOOLS_SAVE_CHAT = "images/svg/chat/chat.svg,16";
    public static final String TOOLS_EXPORT_SCREEN = "images/svg/general/camera.svg,16";
    public static final String TOOLS_DUPLICATE_CONNECT = "images/svg/arrows/split.svg,16";
    // These literal composites put a 12 add or remove badge on a 16 screen. They differ only in
    // the badge file.
    public static final String TOOLS_INSTALL_SG = "O[images/svg/technology/screen.svg,16 | images/svg/general/add.svg,12]";
    public static final String TOOLS_UNINSTALL_SG = "O[images/svg/technology/screen.svg,16 | images/svg/general/remove.svg,12]";
    public static final String TOOLS_SHORTCUT = "images/svg/general/star.svg,16";
    public static final String TOOLS_CALLINGCARD = "images/svg/users/profile.svg,16";
    public static final String TOOLS_CONNECTION_TUNING = "images/svg/general/preferences.svg,16";
    public static final String TOOLS_GET_DEBUG_INFO = "images/svg/files-folders/file-info.svg,16";
    public static final String TOOLS_REBOOT = "images/svg/arrows/reboot.svg,16";
    public static final String TOOLS_SEND_KEY = "images/svg/computing/keyboard.svg,16";
    public static final String TOOLS_TRACKING = "images/svg/general/alarm.svg,16";
    public static final String TOOLS_MESSAGE = "images/svg/chat/chat.svg,16";

    // These literal composites put a 10 question badge on a 16 screen or pointer.
    public static final String TOOLS_VIEW = "O[images/svg/technology/screen.svg,16 | images/svg/dialogs/question.svg,10]";
    public static final String TOOLS_CONTROL = "O[images/svg/computing/pointer.svg,16 | images/svg/dialogs/question.svg,10]";

    public static final String VIEW_TERMINATE = "images/svg/general/cancel.svg,16";

    public static final String DUPLICATE_SESSION_DIALOG = "images/svg/arrows/split.svg,48";

    public static final String CALLING_CARD = "images/svg/users/profile.svg,48";
    public static final String SHORTCUT = "images/svg/general/star.svg,48";

    public static final String FILE_CHOOSE = "images/svg/files-folders/folder.svg,16";

    // FT_SIZE is neither private nor final, so the concatenations using it are not compile-time
    // constants. They are evaluated once while Icons initializes and read the value of FT_SIZE at
    // that moment. Assigning FT_SIZE later changes none of the file-transfer fields.
    static int FT_SIZE = 16;

    // With FT_SIZE at 16, FILE_TRANSFER_REFRESH becomes "images/svg/arrows/refresh.svg,16".
    // FILE_TRANSFER_REDX and FILE_TRANSFER_REMOVE end up identical, both trash.svg at that size.
    public static final String FILE_TRANSFER_REFRESH = "images/svg/arrows/refresh.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_STOP = "images/svg/av/stop.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_REDX = "images/svg/general/trash.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_PLAY = "images/svg/av/play.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_REMOVE = "images/svg/general/trash.svg," + FT_SIZE;
    // FILE_TRANSFER_ARROW and the entries after it write 16 literally instead of using FT_SIZE. A
    // new FT_SIZE initializer would resize the fields built from it but not these.
    public static final String FILE_TRANSFER_ARROW = "images/svg/general/menu.svg,16";
    public static final String FTP_SHORTCUT = "images/svg/general/menu.svg,16";
    public static final String FILE_TRANSFER_FS_RENAME = "images/svg/general/pencil.svg,16";
    public static final String FILE_TRANSFER_FS_REMOVE = "images/svg/general/remove.svg,16";
    public static final String FILE_TRANSFER_FS_NEW = "images/svg/files-folders/folder.svg,16";
    public static final String FILE_TRANSFER_FS_ZIP = "images/svg/files-folders/zip.svg,16";
    public static final String FILE_TRANSFER_DLQUEUE= "images/svg/computing/download.svg,16";

	// The download choices use 32, except FILES_DL_LRG at 38, a size used only there.
	// FILES_DL_SECURE and FILES_DL_PLAIN are literal composites that put a 12 badge on the 32
	// folder.
	public static final String SYNC_DL = "images/svg/files-folders/sync-files.svg,32";
    public static final String ZIP_DL = "images/svg/files-folders/zip.svg,32";
    public static final String FILES_DL = "images/svg/files-folders/folder.svg,32";
    public static final String FILES_DL_LRG = "images/svg/files-folders/folder.svg,38";
    public static final String FILES_DL_SECURE = "O[images/svg/files-folders/folder.svg,32 | images/svg/general/shield.svg,12]";
    public static final String FILES_DL_PLAIN= "O[images/svg/files-folders/folder.svg,32 | images/svg/general/plainfile.svg,12]";
   
    
    // These left and right pairs use FT_SIZE. NEW_LEFT and NEW_RIGHT are identical, and so are
    // NAME_LEFT and NAME_RIGHT; only the TRANS and MIRROR pairs use different files per side.
    public static final String FILE_TRANSFER_TRANS_LEFT = "images/svg/arrows/left-blue.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_TRANS_RIGHT = "images/svg/arrows/right-blue.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_MIRROR_LEFT = "images/svg/arrows/left-moving.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_MIRROR_RIGHT = "images/svg/arrows/right-moving.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_NEW_LEFT = "images/svg/files-folders/folder.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_NEW_RIGHT = "images/svg/files-folders/folder.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_NAME_LEFT = "images/svg/general/pencil.svg," + FT_SIZE;
    public static final String FILE_TRANSFER_NAME_RIGHT = "images/svg/general/pencil.svg," + FT_SIZE;

    // The job states use a literal 16, so they do not follow FT_SIZE. JOB_STOP and JOB_PLAY equal
    // SERVICE_STOP and SERVICE_START.
    public static final String FILE_TRANSFER_JOB_DONE = "images/svg/general/ok.svg,16";
    public static final String FILE_TRANSFER_JOB_STOP = "images/svg/av/stop.svg,16";
    public static final String FILE_TRANSFER_JOB_PLAY = "images/svg/av/play.svg,16";
    public static final String FILE_TRANSFER_JOB_PAUSE = "images/svg/av/pause.svg,16";

    // These dialog composites use a 48 base with a 24 badge, a larger badge than the 12 or 16 used
    // elsewhere.
    public static final String NEW_FOLDER_DIALOG = "O[images/svg/files-folders/folder.svg,48 | images/svg/general/add.svg,24]";
    public static final String FTP_DELETE_WARNING = "images/svg/dialogs/warning.svg,48";
    public static final String FTP_OVERWRITE_WARNING = "images/svg/dialogs/warning.svg,48";
    public static final String FTP_RENAME_DIALOG = "O[images/svg/text/text.svg,48 | images/svg/general/pencil.svg,24]";
    public static final String FTP_EXISTS_WARNING ="images/svg/dialogs/warning.svg,48";

    public static final String TUNING_MORE_INFO = "images/svg/dialogs/question.svg,24";

    public static final String TUNING_FILTERING_GENERAL = "images/svg/general/preferences.svg,16";
    public static final String TUNING_FILTERING_SESSION = "images/svg/general/link.svg,16";

    // The two colour-mode choices use 32, the same size as the four failure bulbs below.
    public static final String TUNING_COLOR = "images/svg/general/colours.svg,32";
    public static final String TUNING_BLACK_AND_WHITE = "images/svg/general/black-and-white.svg,32";

    // The failure and connection state uses a bulb set at 32: grey, green, yellow and red.
    public static final String FAILURES_AND_CONNECTION_UNKNOWN = "images/svg/bulbs/bulb-grey.svg,32";
    public static final String FAILURES_GOOD = "images/svg/bulbs/bulb-green.svg,32";
    public static final String FAILURES_OK = "images/svg/bulbs/bulb-yellow.svg,32";
    public static final String FAILURES_BAD = "images/svg/bulbs/bulb-red.svg,32";

   public static final String TUNING_PIN_CONN = "images/svg/general/pin.svg,16";

    // The diagnostic tabs use 24. DIAG_TAB_STATS and DIAG_TAB_INFO hold the same bar.svg string.
    public static final String DIAG_TAB_STATS = "images/svg/charts/bar.svg,24";
    public static final String DIAG_TAB_PROCS = "images/svg/computing/window.svg,24";
    public static final String DIAG_TAB_INFO = "images/svg/charts/bar.svg,24";
    public static final String DIAG_TAB_CONSOLE = "images/svg/computing/terminal.svg,24";
    public static final String DIAG_TAB_CUSTOMER = "images/svg/users/profile.svg,24";
    public static final String DIAG_TAB_SERVICES = "images/svg/general/table.svg,24";
    public static final String DIAG_TAB_PORTS = "images/svg/arrows/left-right.svg,24";
    public static final String DIAG_TAB_REGISTRY = "images/svg/security/key.svg,24";

    public static final String DIAG_REFRESH = "images/svg/arrows/refresh.svg,16";

    // REGISTRY_NEY_KEY_LARGE uses key.svg at 48. REGISTRY_KEY_FOLDER is the plain folder at 16.
    public static final String REGISTRY_NEY_KEY_LARGE = "images/svg/security/key.svg,48";
    public static final String REGISTRY_KEY_FOLDER = "images/svg/files-folders/folder.svg,16";
    // These four overlays are computed at class initialization, each a 16 base with a 12 add or
    // remove badge over either folder.svg or key.svg. They are not compile-time constants, so
    // other classes read their values from this class at run time.
    public static final String REGISTRY_KEY_FOLDER_ADD = overlay(
            "images/svg/files-folders/folder.svg,16", "images/svg/general/add.svg,12");
    public static final String REGISTRY_KEY_FOLDER_REMOVE = overlay(
            "images/svg/files-folders/folder.svg,16", "images/svg/general/remove.svg,12");
    public static final String REGISTRY_KEY = "images/svg/security/key.svg,16";
    public static final String REGISTRY_KEY_ADD = overlay("images/svg/security/key.svg,16",
    		"images/svg/general/add.svg,12");
    public static final String REGISTRY_KEY_REMOVE = overlay("images/svg/security/key.svg,16",
    		"images/svg/general/remove.svg,12");

    // The sort arrows use 12, the same size as the composite badges.
    public static final String CUSTOMER_TABLE_HEADER_UP = "images/svg/arrows/sort-up.svg,12";
    public static final String CUSTOMER_TABLE_HEADER_DOWN = "images/svg/arrows/sort-down.svg,12";

    // The process and service actions use av files at 16, while SYSINFO_GO uses play.svg at 24.
    // PROCESS_KILL and PROCESS_KILLING hold the same stop.svg string.
    public static final String SYSINFO_GO = "images/svg/av/play.svg,24";
    public static final String PROCESS_KILL = "images/svg/av/stop.svg,16";
    public static final String PROCESS_KILL_REPEAT = "images/svg/av/stop-repeat.svg,16";
    public static final String PROCESS_KILL_NAME = "images/svg/av/stop-list.svg,16";
    public static final String PROCESS_KILLING = "images/svg/av/stop.svg,16";
   
    public static final String SERVICE_REFRESH = "images/svg/arrows/refresh.svg,16";

    public static final String SERVICE_STOP = "images/svg/av/stop.svg,16";
    public static final String SERVICE_START = "images/svg/av/play.svg,16";
    public static final String SERVICE_REMOVE = "images/svg/general/remove.svg,16";
    public static final String SERVICE_SETMODE= "images/svg/general/switches.svg,16";

    // The warning and mode dialogs use 48. SERVICE_MODE_ICON is the large form of the switches.svg
    // entry that SERVICE_SETMODE shows at 16.
    public static final String SERVICE_DELETE_WARNING = "images/svg/dialogs/warning.svg,48";
    public static final String SERVICE_MODE_ICON = "images/svg/general/switches.svg,48";
    public static final String PROCESS_KILL_WARNING= "images/svg/dialogs/warning.svg,48";

    // The port entries use 16, while the proxy arrows use 24 and reuse the plain left and right
    // arrow files.
    public static final String PORT_REDIRECT_RIGHT = "images/svg/arrows/right.svg,16";
                                                                                      
    public static final String PORT_CONNECTED = "images/svg/general/world.svg,16";
    public static final String PORT_NOT_CONNECTED= "images/svg/dialogs/error.svg,16";

    public static final String PORT_PROXY_RIGHT = "images/svg/arrows/right.svg,24";
    public static final String PORT_PROXY_LEFT= "images/svg/arrows/left.svg,24";

    // These are operating-system paths without a size, the unsized counterparts of the MOB_ OS
    // entries at 32. WINDOWS_SERVER_NOSIZE uses windows.svg, while WINDOWS_NOSIZE uses
    // windows-10.svg.
    public static final String WINDOWS_SERVER_NOSIZE = "images/svg/os/windows.svg";
    public static final String WINDOWS_NOSIZE = "images/svg/os/windows-10.svg";
    public static final String MACOS_NOSIZE = "images/svg/os/mac.svg";
    public static final String LINUX_NOSIZE = "images/svg/os/linux.svg";

 

    

    // RECORD_TINY and RECORD differ only in size, 12 against 16. PLAY and AUDIO_PLAY hold the same
    // string.
    public static final String RECORD_TINY = "images/svg/av/record.svg,12";
    public static final String PLAY = "images/svg/av/play.svg,16";
    public static final String PAUSE = "images/svg/av/pause.svg,16";
    public static final String VIDEO_REWIND = "images/svg/av/restart.svg,16";
    public static final String RECORD = "images/svg/av/record.svg,16";
    public static final String AUDIO_PLAY = "images/svg/av/play.svg,16";

    public static final String TICK_BW = "images/svg/general/ok-bw.svg,16";

    public static final String ICONNED_LIST_UP = "images/svg/arrows/up.svg,16";
    public static final String ICONNED_LIST_DOWN = "images/svg/arrows/down.svg,16";

    public static final String STAR_RATING="images/svg/general/star.svg,16";

    // This uses size 6, the smallest number used anywhere in this class.
    public static final String MENU_BUTTON="images/svg/arrows/down.svg,6";

    // These standalone badges are sized at 12, matching the badge size most composites here use.
    public static final String OVERLAY_WARNING = "images/svg/dialogs/warning.svg,12";
    public static final String OVERLAY_ADD = "images/svg/general/add.svg,12";
    
    public static final String QUESTION_DIALOG = "images/svg/dialogs/question.svg,48";
    public static final String SCREEN_DIALOG = "images/svg/technology/screen.svg,48";

    public static final String QUESTION_DIALOG_SMALL = "images/svg/dialogs/question.svg,16";
    public static final String INFO_DIALOG_SMALL= "images/svg/dialogs/information.svg,16";
    public static final String WARNING_DIALOG_SMALL = "images/svg/dialogs/warning.svg,16";
    public static final String ERROR_DIALOG_SMALL = "images/svg/dialogs/error.svg,16";

    // The technician file appears at three sizes: 16 for TECHNICIAN, 48 for AVATAR_DEFAULT and 128
    // for AVATAR_DEFAULT_LARGE.
    public static final String TECHNICIAN = "images/svg/users/technician.svg,16";
    public static final String TECHNICIAN_GROUP = "images/svg/users/group.svg,16";
    public static final String AVATAR_DEFAULT = "images/svg/users/technician.svg,48";
    public static final String AVATAR_DEFAULT_LARGE= "images/svg/users/technician.svg,128";

    
    public static final String MACHINE= "images/svg/technology/screen.svg,16";


    public static final String AD_SERVER= "images/svg/computing/database.svg,16";
    public static final String WARNING_SMALL= "images/svg/dialogs/warning.svg,16";
    public static final String DONE= "images/svg/dialogs/ok.svg,24";

    // VNC equals MACHINE and ACCESS_DETAILS_RDP, screen.svg at 16. The two VNC dialogs use 48.
    public static final String VNC= "images/svg/technology/screen.svg,16";
    public static final String VNC_PASSWORD_DIALOG = "images/svg/general/lock.svg,48";
    public static final String VNC_CONNECT_DIALOG = "images/svg/technology/screen.svg,48";

    public static final String REPORT_SAVE = "images/svg/general/magnifying-glass.svg,16";
  
    // The server actions use 16. SERVER_SAVE uses the dialogs ok file, not the general ok file
    // used by OK.
    public static final String SERVER_EDIT = "images/svg/general/pencil.svg,16";
    public static final String SERVER_REMOVE= "images/svg/general/remove.svg,16";
    public static final String SERVER_SAVE = "images/svg/dialogs/ok.svg,16";

    public static final String DISCONNECTED_IMAGE= "images/svg/general/world.svg,48";

    // PORTFORWARD_SERVER and PORTFORWARD_PORT hold the same server.svg string.
    public static final String PORTFORWARD_CONFIGURE = "images/svg/general/pencil.svg,16";
    public static final String PORTFORWARD_CONNECTED= "images/svg/general/world.svg,16";
    public static final String PORTFORWARD_PICK_EXE = "images/svg/general/magnifying-glass.svg,16";
    public static final String PORTFORWARD_SERVER = "images/svg/computing/server.svg,16";
    public static final String PORTFORWARD_PORT = "images/svg/computing/server.svg,16";
  


    // The time-slider parts are PNG files without a size suffix, one for each track, end and ball.
    public static final String TIMESLIDER_TRACK = "images/timeslider/slider_track.png";
    public static final String TIMESLIDER_TRACK_BLUE = "images/timeslider/slider_track_blue.png";
    public static final String TIMESLIDER_LEFT = "images/timeslider/slider_left.png";
    public static final String TIMESLIDER_RIGHT = "images/timeslider/slider_right.png";
    public static final String TIMESLIDER_BALL = "images/timeslider/slider_ball.png";

    // Three of the examples are PNG paths. EXAMPLE_ANIM is an SVG at 30, a size no other entry in
    // this class uses.
    public static final String EXAMPLE_IMG="images/examples/img.png";
    public static final String EXAMPLE_UI="images/examples/ui.png";
    public static final String EXAMPLE_TEXT="images/examples/text.png";
    public static final String EXAMPLE_ANIM="images/svg/bulbs/bulb-blue.svg,30";

    

    // The pointer and halo images are PNG paths with no size suffix.
    public static final String POINTER_LARGE = "images/pointer_large.png";
    public static final String POINTER_SMALL= "images/pointer_small.png";
    
    public static final String HALO=  "images/halo.png";

    // The welcome images use 256, the largest size in this class.
    public static final String WELCOME_SUPPORT = "images/svg/general/help.svg,256";
    public static final String WELCOME_TECHNICIAN = "images/svg/users/account.svg,256";
    public static final String WELCOME_MACHINE = "images/svg/technology/screen.svg,256";

    public static final String CONNECTION_TEST = "images/svg/computing/network.svg,48";

    // The screen navigation arrows use 32, and SCREENS_MAGNIFY uses 48.
    public static final String SCREENS_LEFT = "images/svg/arrows/left.svg,32";
    public static final String SCREENS_RIGHT= "images/svg/arrows/right.svg,32";
    
    public static final String SCREENS_MAGNIFY= "images/svg/general/magnifying-glass.svg,48";
    
    // The selection markers use 16: accessdenied.svg when unselected and the general ok file when
    // selected.
    public static final String MACHINE_UNSELECTED = "images/svg/general/accessdenied.svg,16";
    public static final String MACHINE_SELECTED = "images/svg/general/ok.svg,16";
  
    // Like the zoom entries, this picks emptybox.svg or emptybox-dark.svg once at class
    // initialization from OEMSwitches.DARK_THEME. The choice stays fixed for the life of the
    // class.
    public static final String MACHINE_NONE = !OEMSwitches.DARK_THEME ? "images/svg/general/emptybox.svg,16" : "images/svg/general/emptybox-dark.svg,16";

    // Every TOOL_OPTION_ value from here to the end of the class is a bare path with no comma and
    // size, so whatever displays one must add a size. Many repeat files that sized entries above
    // use, such as gear.svg at 16 and 24.
    public static final String TOOL_OPTION_ITEM = "images/svg/general/spanner-dark.svg";
    public static final String TOOL_OPTION_SCRIPT = "images/svg/files-folders/code.svg";
    public static final String TOOL_OPTION_SCREEN = "images/svg/technology/screen.svg";
    public static final String TOOL_OPTION_TERMINAL = "images/svg/computing/terminal.svg";
    public static final String TOOL_OPTION_BOX = "images/svg/general/box.svg";
    public static final String TOOL_OPTION_RUNNER = "images/svg/users/runner.svg";
    public static final String TOOL_OPTION_ERASER = "images/svg/general/eraser.svg";
    public static final String TOOL_OPTION_BIN = "images/svg/general/trash.svg";
    public static final String TOOL_OPTION_ADD = "images/svg/general/add.svg";
    public static final String TOOL_OPTION_REMOVE = "images/svg/general/remove.svg";
    public static final String TOOL_OPTION_OK= "images/svg/general/ok.svg";
    public static final String TOOL_OPTION_CANCEL = "images/svg/general/cancel.svg";
    public static final String TOOL_OPTION_POWEROFF = "images/svg/computing/power-off.svg";
    public static final String TOOL_OPTION_POWEROFF_RED = "images/svg/computing/power-off-red.svg";
    public static final String TOOL_OPTION_GEAR = "images/svg/general/gear.svg";
    public static final String TOOL_OPTION_SLIDERS = "images/svg/computing/sliders.svg";
    public static final String TOOL_OPTION_REBOOT = "images/svg/arrows/reboot.svg";
    public static final String TOOL_OPTION_STOP = "images/svg/av/stop.svg";
    public static final String TOOL_OPTION_PLAY = "images/svg/av/play.svg";
    public static final String TOOL_OPTION_PAUSE = "images/svg/av/pause.svg";

  
    // The download and upload options come in two pairs, file-based and cloud-based, all under
    // images/svg/computing.
    public static final String TOOL_OPTION_DOWNLOAD = "images/svg/computing/file-download.svg";
    public static final String TOOL_OPTION_UPLOAD = "images/svg/computing/file-upload.svg";
    public static final String TOOL_OPTION_CLOUD_DOWNLOAD = "images/svg/computing/cloud-download.svg";
    public static final String TOOL_OPTION_CLOUD_UPLOAD = "images/svg/computing/cloud-upload.svg";

    public static final String TOOL_OPTION_REPLACE = "images/svg/general/replace.svg";

    public static final String TOOL_OPTION_NETWORK = "images/svg/computing/network.svg";
    public static final String TOOL_OPTION_WIFI = "images/svg/computing/wifi.svg";
    public static final String TOOL_OPTION_SERVER = "images/svg/computing/server.svg";
    public static final String TOOL_OPTION_KEYBOARD = "images/svg/computing/keyboard.svg";
    public static final String TOOL_OPTION_WINDOW = "images/svg/computing/window.svg";
    public static final String TOOL_OPTION_FILE = "images/svg/files-folders/files.svg";
    public static final String TOOL_OPTION_FOLDER = "images/svg/files-folders/folder.svg";
    public static final String TOOL_OPTION_ZIP = "images/svg/files-folders/zip.svg";
    public static final String TOOL_OPTION_TRUCK = "images/svg/general/truck.svg";
    
    public static final String TOOL_OPTION_HOME = "images/svg/general/home.svg";
    public static final String TOOL_OPTION_HOSPITAL = "images/svg/general/hospital.svg";
    public static final String TOOL_OPTION_GOAL = "images/svg/general/goal.svg";

    public static final String TOOL_OPTION_DISK = "images/svg/computing/database.svg";
    public static final String TOOL_OPTION_SHIELD = "images/svg/security/shield.svg";
    public static final String TOOL_OPTION_MEMORY= "images/svg/computing/memory.svg";
  

    public static final String TOOL_OPTION_WINDOWS = "images/svg/os/windows.svg";
    public static final String TOOL_OPTION_LINUX = "images/svg/os/linux.svg";
    public static final String TOOL_OPTION_MACOS = "images/svg/os/mac.svg";
    public static final String TOOL_OPTION_EMAIL = "images/svg/computing/email.svg";

    public static final String TOOL_OPTION_LOCK = "images/svg/general/lock.svg";
    public static final String TOOL_OPTION_LOCK_OPEN = "images/svg/general/lock-open.svg";
    public static final String TOOL_OPTION_KEY = "images/svg/security/key.svg";
    public static final String TOOL_OPTION_SENSOR = "images/svg/general/sensor.svg";

    public static final String TOOL_OPTION_SEARCH = "images/svg/general/magnifying-glass.svg";
    public static final String TOOL_OPTION_SEARCH_FILES = "images/svg/general/magnifying-glass-files.svg";
    public static final String TOOL_OPTION_CHAT = "images/svg/chat/chat.svg";
    public static final String TOOL_OPTION_CHAT_SINGLE = "images/svg/chat/chat-single.svg";

    public static final String TOOL_OPTION_CUBE = "images/svg/general/cube.svg";
    public static final String TOOL_OPTION_BELL = "images/svg/general/bell.svg";
    public static final String TOOL_OPTION_WORLD = "images/svg/general/world.svg";
    public static final String TOOL_OPTION_BAR = "images/svg/charts/bar.svg";
    public static final String TOOL_OPTION_METER = "images/svg/charts/meter.svg";
   

    public static final String TOOL_OPTION_INFO = "images/svg/dialogs/information-square.svg";
    public static final String TOOL_OPTION_WARNING = "images/svg/dialogs/warning.svg";
    public static final String TOOL_OPTION_ERROR = "images/svg/dialogs/error.svg";

    public static final String TOOL_OPTION_AT = "images/svg/general/at.svg";

    public static final String TOOL_OPTION_STAR = "images/svg/general/star.svg";
    public static final String TOOL_OPTION_HEART = "images/svg/general/heart.svg";
    public static final String TOOL_OPTION_HEARTBEAT = "images/svg/general/heartbeat.svg";
   
    public static final String TOOL_OPTION_MAGIC = "images/svg/general/magic.svg";
    public static final String TOOL_OPTION_TAG = "images/svg/general/tag.svg";

    // Three of the five flag options are the inherited paths themselves, so they equal exactly
    // what the supertype declares. Green and red again name their files directly.
    public static final String TOOL_OPTION_FLAG_GREY = Icons.GREY_FLAG_INTERNAL;
    public static final String TOOL_OPTION_FLAG_YELLOW = Icons.YELLOW_FLAG_INTERNAL;
    public static final String TOOL_OPTION_FLAG_GREEN = "images/svg/alert-flags/green.svg";
    public static final String TOOL_OPTION_FLAG_BLUE = Icons.BLUE_FLAG_INTERNAL;
    public static final String TOOL_OPTION_FLAG_RED = "images/svg/alert-flags/red.svg";

    // This is the last theme choice: right-sign.svg or right-sign-light.svg at 16, decided once at
    // class initialization by OEMSwitches.DARK_THEME.
    public static final String GROUP_SEPARATOR = !OEMSwitches.DARK_THEME ? "images/svg/arrows/right-sign.svg,16" : "images/svg/arrows/right-sign-light.svg,16";

   

 

}
