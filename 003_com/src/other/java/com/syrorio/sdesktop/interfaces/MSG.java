/*
 * Holds the integer and string codes that tag protocol messages, handshake replies, commands and
 * gateway traffic. The low-range codes are grouped by their upper 16 bits, so a type can be ANDed
 * with TYPEMASK and the result compared with a group base such as KEY, MOUSE or SCREEN before the
 * exact value is examined. Other families use fixed upper words of their own, such as 0xC0C0 for
 * diagnostic commands, 0x5EC1 for proxy-to-machine messages and 0x034DCB for gateway transports,
 * and some MU families are bracketed by FIRST and LAST markers. Every field is a compile-time
 * constant, so Java copies its value into each class that uses it, and those classes must be
 * recompiled if a value changes.
 */
package com.syrorio.sdesktop.interfaces;

public interface MSG {

    /**
     * The eight PROTOCOL and prePROTOCOL values are all distinct. From try_UDP_NAT onward they run
     * in sequence with the low digits written like decimal, so 0x47411459 is followed by
     * 0x47411460 rather than 0x4741145A.
     */
    public static final int PROTOCOL_NATIVE = 0x47415641;
    public static final int PROTOCOL_HTTP = 0x504F5354;
    public static final int PROTOCOL_WEB = 0x47455420;
    public static final int PROTOCOL_try_UDP_NAT = 0x47411456;
    public static final int PROTOCOL_skip_UDP_NAT = 0x47411457;
    public static final int prePROTOCOL_UNENCRYPTED_Bits = 0x47411458;
    public static final int prePROTOCOL_TOOLS_MESSAGE = 0x47411459;
    public static final int prePROTOCOL_BASIC_CONN = 0x47411460;

    // socket response messages
    public static final int SOCKET_FIRST = 0xFFBB11AA;
    /**
     * Several socket replies, such as SOCKET_FIRST, SOCKET_OTHER and SOCKET_ENCRYPTION, have the
     * top bit set, so as Java ints they are negative. Test them with equality rather than
     * ordering. Widening one to long sign-extends it, so SOCKET_OTHER becomes 0xFFFFFFFFCC880000.
     */
    public static final int SOCKET_OTHER = 0xCC880000;
    public static final int SOCKET_COUNTOK = 0xEEEEAABB;
    public static final int SOCKET_BADCOUNT = 0x1122EEEE;
    public static final int SOCKET_ENCRYPTION = 0xFEEEEEEF;
    public static final int SOCKET_NOENCRYPTION = 0x0AAAAAA0;
    /**
     * Each success reply here has its own failure value (USEROK/BADUSER, HOSTOK/BADHOST,
     * PASSWORDOK/BADPASSWORD), so one int compare tells the outcomes apart. No two socket replies
     * share a value.
     */
    public static final int SOCKET_USEROK = 0x1122AABB;
    public static final int SOCKET_BADUSER = 0xBBAA2211;
    public static final int SOCKET_USERDISALLOWED = 0xCCCC2211;
    public static final int SOCKET_HOSTOK = 0xFFEE4455;
    public static final int SOCKET_BADHOST = 0x5544EEFF;
    public static final int SOCKET_MUSTWAIT = 0xBEEBBEEB;
    public static final int SOCKET_PASSWORDOK = 0xABCD1234;
    public static final int SOCKET_BADPASSWORD = 0x4321DCBA;
    public static final int SOCKET_FIRST_MACHINEPASSWORD = 0xDDDDDDDD;

    // license response messages
    public static final int LICENSE_OK = 0x1ECE1ECE;
    /**
     * The license replies use upper words outside the masked groups, so TYPEMASK maps each one to
     * a value that no group constant names; for example, LICENSE_OK & TYPEMASK is 0x1ECE0000.
     */
    public static final int LICENSE_MUSTWAIT = 0x1EA11EA1;
    public static final int LICENSE_BAD = 0xEE66EE66;

    // errors
    public static final int ERROR = 0xEEEE0000;
    /**
     * The error codes have zero low halves, so each one masks to itself. ERROR_PERMISSION &
     * TYPEMASK is 0xE5E50000, not ERROR, which means a mask test against ERROR matches ERROR alone
     * and none of the more specific error codes.
     */
    public static final int ERROR_PERMISSION = 0xE5E50000;
    public static final int ERROR_ELEVATION_REQUIRED = 0xE6E60000;
    public static final int ERROR_UNRECOGNISED = 0xE7E70000;

    //
    // mask for message command, e.g. '(<msg> type & TYPEMASK == KEY)'...
    //
    public static final int TYPEMASK = 0xFFFF0000;

    //
    // keys (and special keys messages)
    //
    public static final int KEY = 0x00010000;
    /**
     * Every code from KEY_LOCK to KEY_LAYOUT_DESCRIPTION, including RUN_COMMAND and the
     * SIMPLEGATEWAY pair, masks to KEY; for example, INPUT_BATCH 0x00010012 & 0xFFFF0000 gives
     * 0x00010000. The low digits go from 0x0009 to 0x0010, skipping 0x000A to 0x000F, so the
     * numeric value is not a count of entries.
     */
    public static final int KEY_LOCK = 0x00010003;
    public static final int KEY_CTRLALTDEL = 0x00010004;
    public static final int KEY_ALTGRPRINT = 0x00010005;
    public static final int KEY_ALTTAB = 0x00010006;
    public static final int RUN_COMMAND = 0x00010007;
    public static final int WIGGLE_ALLOWED = 0x00010008;
    public static final int DUPLICATE_CONNECTION = 0x00010009;
    public static final int INSTALL_SIMPLEGATEWAY = 0x00010010;
    public static final int UNINSTALL_SIMPLEGATEWAY = 0x00010011;
    public static final int INPUT_BATCH = 0x00010012;
    public static final int KEY_CHARACTER = 0x00010013;
    public static final int MMOVE_ATTEMPED_BUT_FAILED = 0x00010014;
    public static final int REQUEST_ELEVATION = 0x00010015;
    public static final int REQUEST_ELEVATION_AND_RUN = 0x00010016;
    public static final int KEY_TYPED_TEXT = 0x00010017;
    public static final int KEY_LAYOUT_NAME = 0x00010018;
    public static final int KEY_COMBINATION = 0x00010019;
    public static final int DOUBLE_CLICK_TIME = 0x00010020;
    public static final int SET_REMOTE_DEFAULT_KEYMAP = 0x00010021;
    public static final int ALTER_NUMLOCK_STATE = 0x00010022;
    public static final int KEY_LAYOUT_DESCRIPTION = 0x00010023;

    // Specialised result messages
    public static final int KEY_SUCCESS = 0x0001FFFF;
    /**
     * These result codes reuse the KEY upper word with high low halves such as 0xFFFF and 0xEEEE.
     * They therefore also mask to KEY, and only the full 32-bit value separates a result from a
     * key request.
     */
    public static final int INPUT_DISABLED = 0x0001EEEE;
    public static final int INPUT_SERVER_DISABLED = 0x0001DDDD;
    public static final int INPUT_SYNC = 0x0001CCCC;
    public static final int RDP_NOT_ALLOWED = 0x0001BBBB;
    public static final int MOBILE_CONNECTION = 0x0001BBBC;
    public static final int SG_INSTALL_INFO = 0x0001AAAA;
    public static final int CAN_UNINSTALL_SG = 0x00019999;
    public static final int ASYNC_CMDS_NOT_ALLOWED = 0x00018888;

    // mouse (and special mouse messages)
    public static final int MOUSE = 0x00020000;
    /**
     * Every mouse code masks to MOUSE (0x00020000), including MOUSE_SUCCESS 0x0002FFFF.
     */
    public static final int MOUSE_MOVE = 0x00020001;
    public static final int MOUSE_DOWN = 0x00020002;
    public static final int MOUSE_UP = 0x00020003;
    public static final int MOUSE_WHEEL = 0x00020004;
    public static final int MOUSE_DOWN_DOUBLE = 0x00020005;
    public static final int MOUSE_UP_DOUBLE = 0x00020006;
    public static final int MOUSE_SUCCESS = 0x0002FFFF;

    // mouse (in specialised VNC format)
    public static final int VNC_MOUSE_MOVE = 0x00020011;
    /**
     * Each VNC-format code adds 0x0010 to the matching plain mouse code, so VNC_MOUSE_DOWN is
     * 0x00020012 against MOUSE_DOWN 0x00020002, and all of them stay in the MOUSE group. VNC_KEY
     * 0x00020020 also masks to MOUSE, not KEY.
     */
    public static final int VNC_MOUSE_DOWN = 0x00020012;
    public static final int VNC_MOUSE_UP = 0x00020013;
    public static final int VNC_MOUSE_WHEEL = 0x00020014;
    public static final int VNC_MOUSE_DOWN_DOUBLE = 0x00020015;
    public static final int VNC_MOUSE_UP_DOUBLE = 0x00020016;
    public static final int VNC_KEY = 0x00020020;

    // screen (and special screen capture messages)
    public static final int SCREEN = 0x00030000;
    /**
     * All screen codes mask to SCREEN. The low digits run in decimal style with 0x0014 left out.
     * SLOW_CAPTURE_WARNING and RAS_ID below take 0x0025 and 0x0026, between
     * SCREEN_PACKET_SIMPLE_IMAGE and SCREEN_AS_PNGS_BYTES, so a new screen code must be checked
     * against both blocks.
     */
    public static final int SCREEN_GRAB = 0x00030001;
    public static final int SCREEN_PACKETS_START = 0x00030002;
    public static final int SCREEN_PACKET = 0x00030003;
    public static final int SCREEN_PACKETS_END = 0x00030004;
    public static final int SCREEN_SIZE_PACKET = 0x00030005;
    public static final int SCREEN_CLEAR = 0x00030006;
    public static final int SCREEN_FLUSH = 0x00030007;
    public static final int SCREEN_PACKET_PAINTNOW = 0x00030008;
    public static final int SCREEN_PACKET_BATCH = 0x00030009;
    public static final int SCREEN_CONTINUOUS = 0x00030010;
    public static final int SCREEN_CONTINUOUS_FAKE_SEND = 0x00030011;
    public static final int SCREEN_PACKETS_EMPTY = 0x00030012;
    public static final int SCREEN_FORCE_RESEND_ALL = 0x00030013;
    public static final int SCREEN_WINDOWS_NOT_CONSOLE_SESSION = 0x00030015;
    public static final int SCREEN_AS_PNGS = 0x00030016;
    public static final int SCREEN_PACKET_AS_PNG = 0x00030017;
    public static final int SCREEN_LAG_ECHO = 0x00030018;
    public static final int SCREEN_SET_POINTER_LOC = 0x00030019;
    public static final int SCREEN_LOAD_CHUNK_FROM_CACHE = 0x00030020;
    public static final int SCREEN_TRANSLATE_AREA = 0x00030021;
    public static final int SCREEN_CLEAR_CACHED_CHUNKS = 0x00030022;
    public static final int SCREEN_IS_WINDOWS_CONSOLE = 0x00030023;
    public static final int SCREEN_PACKET_SIMPLE_IMAGE = 0x00030024;
    public static final int SCREEN_AS_PNGS_BYTES = 0x00030027;
    public static final int SCREEN_PACKET_AS_BYTES = 0x00030028;

    // specialised screen message responses
    public static final int SLOW_CAPTURE_WARNING = 0x00030025;
    /**
     * RAS_ID and SLOW_CAPTURE_WARNING also mask to SCREEN, so a test on the group alone counts
     * them as screen messages.
     */
    public static final int RAS_ID = 0x00030026;

    // clipboard
    public static final int CLIP = 0x00040000;
    /**
     * Clipboard codes mask to CLIP (0x00040000). The value 0x00040008 is not taken between
     * CLIP_PACKET_STRING and CLIP_GETSTRING.
     */
    public static final int CLIP_SAVE = 0x00040001;
    public static final int CLIP_PACKETS_START = 0x00040002;
    public static final int CLIP_PACKET_FILENAME = 0x00040003;
    public static final int CLIP_PACKET_DATA = 0x00040004;
    public static final int CLIP_PACKETS_END = 0x00040005;
    public static final int CLIP_PACKETS_FAIL = 0x00040006;
    public static final int CLIP_PACKET_STRING = 0x00040007;
    public static final int CLIP_GETSTRING = 0x00040009;
    public static final int CLIP_PUTSTRING = 0x00040010;
    public static final int CLIP_PUTSTRING_AND_PASTE = 0x00040011;

    // messages
    public static final int MESSAGE = 0x00050000;
    /**
     * The MESSAGE codes mask to 0x00050000 and step from 0x0001 to 0x0003.
     */
    public static final int MESSAGE_SEND = 0x00050001;
    public static final int MESSAGE_USERLIST = 0x00050002;
    public static final int MESSAGE_CHATDISABLED = 0x00050003;

    // wb
    public static final int WBRD = 0x00060000;
    /**
     * WBRD_SEND is the only code in the 0x00060000 group and masks to WBRD.
     */
    public static final int WBRD_SEND = 0x00060001;

    // file transfer
    public static final int FTP = 0x00070000;
    /**
     * All FTP codes mask to FTP (0x00070000). Their values are decimal-style from 0x0001 to
     * 0x0031, so FTP_ENDSESSION 0x0009 is followed by FTP_EXITDIR 0x0010.
     */
    public static final int FTP_VOLUMES = 0x00070001;
    public static final int FTP_SEP = 0x00070002;
    public static final int FTP_DIR = 0x00070003;
    public static final int FTP_BASEDIR = 0x00070004;
    public static final int FTP_INTODIR = 0x00070005;
    public static final int FTP_FILENAME = 0x00070006;
    public static final int FTP_FILEDAT = 0x00070007;
    public static final int FTP_FILEEND = 0x00070008;
    public static final int FTP_ENDSESSION = 0x00070009;
    public static final int FTP_EXITDIR = 0x00070010;
    public static final int FTP_REQUESTFILE = 0x00070011;
    public static final int FTP_CANCELDOWNLOAD = 0x00070012;
    public static final int FTP_GETCRC = 0x00070013;
    public static final int FTP_DELETEFILE = 0x00070014;
    public static final int FTP_APPENDFILE = 0x00070015;
    public static final int FTP_GETVERSION = 0x00070016;
    public static final int FTP_RETURNVERSION = 0x00070017;
    public static final int FTP_FILEDAT_GZ = 0x00070018;
    public static final int FTP_PASTE = 0x00070019;
    public static final int FTP_TEMPHOMEFOLDER = 0x00070020;
    public static final int FTP_CLIPBOARD_FILES = 0x00070021;
    public static final int FTP_GET_REMOTE_CLIPB_FILES = 0x00070022;
    public static final int FTP_NEWFOLDER = 0x00070023;
    public static final int FTP_RENAMEFILE = 0x00070024;
    public static final int FTP_GETCRCS_SAMEDIR = 0x00070025;
    public static final int FTP_REQUESTFILE_FROMSTART = 0x00070026;
    public static final int FTP_GETSIZE = 0x00070027;
    public static final int FTP_NOTIFY_ME_WHEN_FINISHED = 0x00070028;
    public static final int FTP_REPORT_SIZE = 0x00070029;
    public static final int FTP_EXCEEDS_FILE_LIMIT = 0x00070030;
    public static final int FTP_GET_REMOTE_ENV = 0x00070031;

    // async commands
    public static final int ASYNC_COMMAND = 0x00080000;
    /**
     * ASYNC_RESPONSE masks to ASYNC_COMMAND, because the base value serves as the group value, so
     * a request and its response are told apart only by the full code.
     */
    public static final int ASYNC_RESPONSE = 0x00080001;

    // file/clip transfer proxy
    public static final int REDIRECT_CREATE_INST = 0x00090000;
    /**
     * The first redirect code, 0x00090000, equals the masked value of every other REDIRECT_ code;
     * for example, REDIRECT_SHUTDOWN 0x00090008 & TYPEMASK is 0x00090000.
     */
    public static final int REDIRECT_WRITE_INST = 0x00090001;
    public static final int REDIRECT_CLOSE_INST = 0x00090002;
    public static final int REDIRECT_ADD = 0x00090003;
    public static final int REDIRECT_REMOVE = 0x00090004;
    public static final int REDIRECT_REMOVE_ALL = 0x00090005;
    public static final int REDIRECT_SET_COMPRESSED = 0x00090006;
    public static final int REDIRECT_SET_SECURED = 0x00090007;
    public static final int REDIRECT_SHUTDOWN = 0x00090008;

    // audio
    public static final int SOUND_DATA = 0x000A0001;
    /**
     * The terminal codes share the 0x000A upper word with the sound codes, so TYPEMASK puts
     * TERMINAL_COMMAND, TERMINAL_OUTPUT and TERMINAL_WIN_SIZE in the same group as SOUND_DATA. No
     * constant here names 0x000A0000.
     */
    public static final int TERMINAL_COMMAND = 0x000A0002;
    public static final int TERMINAL_OUTPUT = 0x000A0003;
    public static final int TERMINAL_WIN_SIZE = 0x000A0004;
    public static final int SOUND_FORMAT = 0x000A0005;
    public static final int SOUND_DATA_OPUS = 0x000A0006;
    public static final int SOUND_DATA_ACCEPTED = 0x000A0007;
    public static final int SOUND_DATA_BULK = 0x000A0008;

    // diagnostics
    public static final String CONV_SYSINFO = "sysinfo";                         // info/diagnostics for remote to tech conversations

    /**
     * The 0xC0C0 command codes all have the top bit set, so each is a negative int. Each masks to
     * 0xC0C00000, a value no constant names, so only the full code selects a command.
     */
    public static final int COMMAND_SYSINFO = 0xC0C00001;                       // get machine/browser sys/info
    public static final int COMMAND_CONSOLE = 0xC0C00002;                       // windows console commands
    public static final int COMMAND_CONSOLE_FAIL = 0xC0C00003;                  // windows console commands
    public static final String CONV_STATS = "stats";                             //info/diagnostics for machine to remote conversations

    /**
     * For stats and console, the failure code is the request plus one (0x0004/0x0005 and
     * 0x0002/0x0003). The two terminate-process failures instead come after both requests, at
     * 0x0010 and 0x0011.
     */
    public static final int COMMAND_STATS = 0xC0C00004;                         // send machine stats etc

    public static final int COMMAND_STATS_FAIL = 0xC0C00005;

    public static final int COMMAND_SEND_STATS = 0xC0C00006;
    public static final int COMMAND_STOP_SENDING_STATS = 0xC0C00007;
    public static final int COMMAND_TERMINATE_PROCESS = 0xC0C00008;
    public static final int COMMAND_TERMINATE_PROCESS_MULTI = 0xC0C00009;
    public static final int COMMAND_TERMINATE_PROCESS_FAIL = 0xC0C00010;
    public static final int COMMAND_TERMINATE_PROCESS_MULTI_FAIL = 0xC0C00011;
    public static final int COMMAND_GETOS = 0xC0C00012;
    public static final int COMMAND_SERVICES = 0xC0C00013;
    public static final int COMMAND_WMIC_CONSOLE = 0xC0C00014;
    public static final int COMMAND_GET_DEBUG_INFO = 0xC0C00015;
    public static final int COMMAND_SWITCH_RDP_CONSOLE = 0xC0C00016;
    public static final int COMMAND_SWITCH_BACKGROUND = 0xC0C00017;
    public static final int COMMAND_SWITCH_AERO = 0xC0C00018;
    public static final int COMMAND_SWITCH_GDRIVER = 0xC0C00019;
    public static final int COMMAND_SWITCH_USEHWACCEL = 0xC0C00020;
    public static final int COMMAND_REBOOT = 0xC0C00021;
    public static final int COMMAND_GET_MACHINE_INFO = 0xC0C00022;
    public static final int COMMAND_NO_RECONNECTS = 0xC0C00023;
    public static final int COMMAND_DO_CONTROL_ALT_DELETE = 0xC0C00024;
    public static final int COMMAND_GET_CONNECTION_DIAGNOSIS = 0xC0C00025;
    public static final int COMMAND_GET_SESSION_STATS = 0xC0C00026;
    public static final int COMMAND_BLANK_SCREEN = 0xC0C00027;
    public static final int COMMAND_BLOCK_CONTROL = 0xC0C00028;
    public static final int COMMAND_SET_TECH_AVATAR = 0xC0C00029;

    /**
     * Command values go from 0x0029 to 0x0030 in decimal style, and 0x0031 is not taken before
     * COMMAND_LAUNCH_DEBUGGER at 0x0032.
     */
    public static final int COMMAND_DO_PERMISSIONS_REQUEST = 0xC0C00030;
    public static final int COMMAND_LAUNCH_DEBUGGER = 0xC0C00032;
    public static final int COMMAND_SWITCH_USEHIGHPRIORITY = 0xC0C00033;
    public static final int COMMAND_UDP_REESTABLISH = 0xC0C00034;
    public static final int COMMAND_SWITCH_VNC = 0xC0C00035;
    public static final int COMMAND_LOGIN_VNC = 0xC0C00036;
    public static final int COMMAND_DISCONNECT_VNC = 0xC0C00037;
    public static final int COMMAND_CURSOR_CHANGE = 0xC0C00038;
    public static final int COMMAND_CURSOR_LOCATION_CHANGE = 0xC0C00039;

    /**
     * Registry commands occupy 0x0040 to 0x0044, audio capture takes 0x0045, and the status
     * notifications below run from 0x0050 to 0x0055.
     */
    public static final int COMMAND_REG_GETCHILDREN = 0xC0C00040;
    public static final int COMMAND_REG_DELETEKEY = 0xC0C00041;
    public static final int COMMAND_REG_CREATEKEY = 0xC0C00042;
    public static final int COMMAND_REG_DELETEVALUE = 0xC0C00043;
    public static final int COMMAND_REG_SETVALUE = 0xC0C00044;
    public static final int COMMAND_CAPTURE_AUDIO = 0xC0C00045;

    public static final int COMMAND_STATUS_WILLLOGOUT = 0xC0C00050;
    public static final int COMMAND_STATUS_WILLSLEEP = 0xC0C00051;
    public static final int COMMAND_STATUS_DIDACTIVATE = 0xC0C00052;
    public static final int COMMAND_STATUS_WILLDEACTIVATE = 0xC0C00053;
    public static final int COMMAND_STATUS_DIDWAKE = 0xC0C00054;
    public static final int COMMAND_STATUS_USER_TERMINATE = 0xC0C00055;

    public static final int COMMAND_ALERT_USER = 0xC0C00060;
    public static final int COMMAND_INSTALL_CALLING_CARD = 0xC0C00061;
    public static final int COMMAND_RUN_TOOLBOX_ITEM = 0xC0C00065;

    /**
     * COMMAND_MONITOR_OFF starts the 0x0070 run, which continues through COMMAND_RTT_ECHO 0x0079
     * and then COMMAND_LOCK_DESKTOP 0x0080 in decimal style.
     */
    public static final int COMMAND_MONITOR_OFF = 0xC0C00070;
    public static final int COMMAND_CHAT_IS_TYPING = 0xC0C00071;
    public static final int COMMAND_NON_UDP_REESTABLISH = 0xC0C00072;
    //these next 2 are used by the tech client to ask cust client to run a band-check
    public static final int COMMAND_UPLOAD_BW_CHECK = 0xC0C00073;
    public static final int COMMAND_DOWNLOAD_BW_CHECK = 0xC0C00074;
    public static final int COMMAND_POOR_CONNECTION = 0xC0C00075; //<< and so not receiving updates as they occur...
    public static final int COMMAND_GET_SERVER_URL = 0xC0C00076;
    public static final int COMMAND_FAILOVER = 0xC0C00077;
    public static final int COMMAND_FIXED_BANDWIDTH = 0xC0C00078;
    public static final int COMMAND_RTT_ECHO = 0xC0C00079;

    public static final int COMMAND_LOCK_DESKTOP = 0xC0C00080;
    public static final int COMMAND_BANDWIDTH_LIMIT = 0xC0C00081;
    public static final int COMMAND_TCPDIRECT_REESTABLISH = 0xC0C00082;
    public static final int COMMAND_SIMULATION = 0xC0C00083;
    /**
     * COMMAND_REQUEST_SCREEN and COMMAND_SESSION_INFO use the upper word 0xD0D0, so they mask to
     * 0xD0D00000 rather than 0xC0C00000.
     */
    public static final int COMMAND_REQUEST_SCREEN = 0xD0D00000;
    public static final int COMMAND_SESSION_INFO = 0xD0D00001;
    // security protocol versions
    public static final int SEC_PROTOCOL_V1 = 0;
    /**
     * SEC_PROTOCOL_V2 is 512 (0x200) while V1 is 0. SEC_PROTOCOL_CUR is fixed to V2 at compile
     * time, so a change to CUR reaches other classes only once they are recompiled.
     */
    public static final int SEC_PROTOCOL_V2 = 512;
    public static final int SEC_PROTOCOL_CUR = SEC_PROTOCOL_V2;

    /**
     * The lossy-transport codes share the upper word 0x105E. They step through 0x0201 to 0x0203,
     * then 0x0250, 0x025C, 0x025D and 0x0299, so their numeric order is not contiguous.
     */
    public static final int LOSSY_RENEGOTIATE_SECURITY_X = 0x105E0201;          // (3) switch transmit/receive security
    public static final int LOSSY_RENEGOTIATE_SECURITY_OK_X = 0x105E0202;       // (4) switch complete
    public static final int LOSSY_RENEGOTIATION_MESSAGE_X = 0x105E0203;         // (5) data is (ip,port) packet, encrypted
    public static final int LOSSY_SECURE_MESSAGE_UC_X = 0x105E0250;             // (6 - unconnected streams) data is encrypted
    public static final int LOSSY_SECURE_MESSAGE_CO_X = 0x105E025C;             // (connected streams) data is encrypted
    public static final int LOSSY_RENEGOTIATE_SECURITY_MUSTWAIT_X = 0x105E025D; // (7) computation not ready, wait a little
    public static final int LOSSY_RENEGOTIATION_REQUIRED_X = 0x105E0299;        // (8) sequence lost, requires a general renegotiation

    // messages used between proxy and a unique machine (<UM>MSG-(\d{4}))...
    public static final int MU_CLAIM_THIS_ID_OLD = 0x5EC10001;
    /**
     * MU_ codes share the upper word 0x5EC1 and, unlike the command codes, are positive ints. The
     * basic list runs from 0x0001 to 0x0009 and then continues at 0x0010.
     */
    public static final int MU_NO_SPOOFING = 0x5EC10002;
    public static final int MU_CLAIM_OK = 0x5EC10003;
    public static final int MU_REQ_BASIC_INFO = 0x5EC10004;
    public static final int MU_SG_BASIC_INFO = 0x5EC10005;
    public static final int MU_SET_MONITORING = 0x5EC10006;
    public static final int MU_MONITORING_SETTINGS = 0x5EC10007;
    public static final int MU_GET_SG_CONFIG = 0x5EC10008;
    public static final int MU_SET_SG_CONFIG = 0x5EC10009;

    public static final int MU_PROXY_TO_MACHINE = 0x5EC10010;
    public static final int MU_WAKE_ON_LAN = 0x5EC10011;
    public static final int MU_SET_MACHINENAME = 0x5EC10012;
    /**
     * MU_CLAIM_THIS_ID_NEW (0x0013) has a separate value from MU_CLAIM_THIS_ID_OLD (0x0001), so
     * the two claim forms are told apart by code alone.
     */
    public static final int MU_CLAIM_THIS_ID_NEW = 0x5EC10013;
    public static final int MU_GET_LOGS = 0x5EC10014;
    public static final int MU_CLAIM_DUP_SPLIT = 0x5EC10015;
    public static final int MU_RECOVERY_KEY = 0x5EC10016;
    public static final int MU_NO_RECOVERY = 0x5EC10017;
    public static final int MU_MACHINE_MIGRATE = 0x5EC10018;
    public static final int MU_UPDATE_ALERTS = 0x5EC10019;
    /**
     * From MU_ALERTS_CLOCK the low digits use hex A to F (0x001A to 0x001F) before
     * MU_CONSOLE_CHECK at 0x0020, unlike the decimal-style jump earlier in this list. Every value
     * stays unique, but the spacing is uneven.
     */
    public static final int MU_ALERTS_CLOCK = 0x5EC1001A;
    public static final int MU_RUN_RESPOND_ALL = 0x5EC1001B;
    public static final int MU_RUN_RESPOND = 0x5EC1001C;
    public static final int MU_MACHINE_RUN_RESPONSE = 0x5EC1001D;
    public static final int MU_ONE_CLOCK = 0x5EC1001E;
    public static final int MU_SG_IS_UPDATING = 0x5EC1001F;
    public static final int MU_CONSOLE_CHECK = 0x5EC10020;
    public static final int MU_STATE_DUMP = 0x5EC10021;
    public static final int MU_ALERT_STRUCTURE = 0x5EC10022;
    public static final int MU_ALERT_REG_RESET = 0x5EC10023;
    public static final int MU_SHOW_NOTIFICATION = 0x5EC10024;
    public static final int MU_USE_FAST_TRANSPORT = 0x5EC10025;
    public static final int MU_TOOL_STATUS_UPDATE = 0x5EC10026;
    public static final int MU_GENSTORE_TICKET = 0x5EC10027;
    public static final int MU_GENSTORE_UPLOAD_BLOCK = 0x5EC10028;
    public static final int MU_GENSTORE_UPLOAD_BLOCK_MULTI = 0x5EC10029;

    public static final int MU_GENSTORE_MON_PASSTHROUGH = 0x5EC10030;
    public static final int MU_SHFTP_PASSTHROUGH = 0x5EC10031;
    public static final int MU_RETRY_REFUSED_UPDATE = 0x5EC10032;
    public static final int MU_RESTART_SERVICE = 0x5EC10033;
    public static final int MU_REBOOT_COMPUTER = 0x5EC10034;
    public static final int MU_SERVER_INSTANCE = 0x5EC10035;
    public static final int MU_SERVER_INSTANCE_CLEAR = 0x5EC10036;
    public static final int MU_CROSS_TRANSFER = 0x5EC10037; //data got 'switched' to it's correct home server
    //filesystem sessions
    public static final int MU_FSYNC_FIRST = 0x5ec14000;
    /**
     * Every filesystem code, from MU_FS_READ 0x5ec14015 through MU_FMIRROR_CANCEL 0x5ec14040, lies
     * between MU_FSYNC_FIRST 0x5ec14000 and MU_FSYNC_LAST 0x5ec14fff, so a range check on those
     * bounds takes them all in. A new filesystem code keeps that property only if it stays inside
     * this range.
     */
    public static final int MU_FS_READ = 0x5ec14015;
    public static final int MU_FS_WRITE = 0x5ec14016;
    public static final int MU_FS_DELETE = 0x5ec14017;
    public static final int MU_FS_RENAME = 0x5ec14018;
    public static final int MU_FS_LIST_DIR = 0x5ec14019;
    public static final int MU_FS_LIST_ROOTS = 0x5ec14020;
    public static final int MU_FS_MKDIR = 0x5ec14021;
    public static final int MU_FS_MKDIR_IN = 0x5ec14022;
    public static final int MU_FS_PARENT = 0x5ec14023;
    public static final int MU_FS_JOURNAL = 0x5ec14024;
    public static final int MU_FS_STOP_JOURNAL = 0x5ec14025;
    public static final int MU_FS_NOTIFY_CREATED = 0x5ec14026;
    public static final int MU_FS_NOTIFY_DELETED = 0x5ec14027;
    public static final int MU_FS_GET_EVENTS = 0x5ec14028;
    public static final int MU_FS_OK = 0x5ec14029;
    public static final int MU_FS_ERROR = 0x5ec14030;
    public static final int MU_FS_CLOSE = 0x5ec14031;
    public static final int MU_FS_GET_SIZE = 0x5ec14032;
    public static final int MU_FS_LAST_MOD = 0x5ec14033;
    public static final int MU_FS_GET_HASHES = 0x5ec14034;
    public static final int MU_FS_LAST_MOD_SET = 0x5ec14035;
    public static final int MU_FS_TIME = 0x5ec14036;
    public static final int MU_FMIRROR_UPLOAD = 0x5ec14037;
    public static final int MU_FMIRROR_DOWNLOAD = 0x5ec14038;
    public static final int MU_FS_LENGTH_SET = 0x5ec14039;
    public static final int MU_FMIRROR_CANCEL = 0x5ec14040;
    /**
     * MU_FSYNC_LAST 0x5ec14fff is just below MU_MONITORING_FIRST 0x5EC15000, so the filesystem and
     * monitoring ranges do not overlap.
     */
    public static final int MU_FSYNC_LAST = 0x5ec14fff;
    //normal
    public static final int MU_MONITORING_FIRST = 0x5EC15000;
    /**
     * Monitoring codes run from 0x5EC15001 to 0x5EC15030, inside the range from
     * MU_MONITORING_FIRST to MU_MONITORING_LAST. The values 0x5EC15002 and 0x5EC15003 are not
     * taken here.
     */
    public static final int MU_MONITORING_USERNAME = 0x5EC15001;
    public static final int MU_OS_INFO = 0x5EC15004;
    public static final int MU_UPLOAD_DETAILS_120 = 0x5EC15005;
    public static final int MU_UPLOAD_THUMBNAIL_120 = 0x5EC15006;
    public static final int MU_THUMB = 0x5EC15007;
    public static final int MU_BIGSCREEN = 0x5EC15008;
    public static final int MU_OS_BASIC_STATS = 0x5EC15009;
    public static final int MU_OS_DETAILED_STATS = 0x5EC15010;
    public static final int MU_UPLOAD_BIGSCREEN = 0x5EC15011;
    public static final int MU_HOSTNAME = 0x5EC15012;
    public static final int MU_SHUTDOWN = 0x5EC15013;
    public static final int MU_RDP_SESSIONS = 0x5EC15014;
    public static final int MU_RUN_TOOL = 0x5EC15015;
    public static final int MU_MULTIPLE = 0x5EC15016;
    public static final int MU_UPTIME = 0x5EC15017;
    public static final int MU_CHANGE_SCREEN = 0x5EC15018;
    public static final int MU_HARDWARE_DETAILS = 0x5EC15019;
    public static final int MU_OS_LOAD_AVERAGE = 0x5EC15020;
    public static final int MU_DUMP_STATE_NOW = 0x5EC15021;
    public static final int MU_CENTRAL_CLOCK = 0x5EC15022;
    public static final int MU_POPUP = 0x5EC15023;
    public static final int MU_POPUPS_COMPLETE = 0x5EC15024;
    public static final int MU_RESTART_MONITORING = 0x5EC15025;
    public static final int MU_MACHINE_STREAM_PATCHED = 0x5EC15026;
    public static final int MU_MACHINE_STREAM_DIRECT = 0x5EC15027;
    public static final int MU_MACHINE_STREAM_SYNC = 0x5EC15028;
    public static final int MU_CANCEL_TOOL_RUN = 0x5EC15029;
    public static final int MU_SOFTWARE = 0x5EC15030;

    /**
     * The alert range from 0x5EC16014 to 0x5EC16500 sits inside the monitoring range, which ends
     * at MU_MONITORING_LAST 0x5EC17000, so a monitoring-range test also matches every alert code.
     * Test the alert range first if alerts need different handling.
     */
    public static final int MU_ALERT_FIRST = 0x5EC16014;
    /**
     * SG_MU_ALERTS_UPDATE has the value 0x5EC16015, so it falls in the MU alert range, not the
     * 0x034DCB gateway block.
     */
    public static final int SG_MU_ALERTS_UPDATE = 0x5EC16015;
    public static final int MU_ALERT_TRIGGERED = 0x5EC16016;
    public static final int MU_ALERT_RESET = 0x5EC16017;
    public static final int MU_ALERT_END = 0x5EC16500;
    public static final int MU_MONITORING_LAST = 0x5EC17000;

    // responses
    public static final String CONV_SERVICES = "services";

    /**
     * Each CONV_ key in this file has distinct text, so string equality alone tells the keys
     * apart.
     */
    public static final String CONV_NORESPONSE = "ignored";

    public static final String OOB_KEY_NATHP_RULE = "NATHPRule";

    public static final String CONV_RTT_ECHO = "rttecho";

    public static final String CONV_SIMULATION = "simulation";

    // messages for fancy gateway transports
    public static final int SG_MACHINE = 0x034DCB70;                 // our transport data
    /**
     * The gateway transport codes step by one through 0x034DCB70 to 0x034DCB7F in true hex, unlike
     * the decimal-style blocks above. 0x034DCB7F is the top of that byte, so a further code would
     * move on to 0x034DCB80.
     */
    public static final int SG_CONNECT = 0x034DCB71;                 // just get started
    public static final int SG_UDP_PINGME = 0x034DCB72;              // start UDP NAT discovery
    public static final int SG_UDP_TEST = 0x034DCB73;                // test received packet
    public static final int NL_UDP_FORWARD = 0x034DCB74;             // reply to pingme, choose port
    public static final int NL_UDP_REGISTER = 0x034DCB75;            // reply to pingme, choose port
    public static final int SG_HTTP_CONNECTION_NOT_REQUIRED = 0x034DCB76;
    public static final int SG_SEND_LOGS = 0x034DCB77;
    public static final int SG_UDP_SEND_SERVER_VERSION = 0x034DCB78; //sent to self
    public static final int SG_MULTIPLE_LOSSY_MESSAGES = 0x034DCB79;
    /**
     * The NTRANS_ and WTRANS_ codes continue the same 0x034DCB sequence, so they share one value
     * space with the SG_ and NL_ codes and must stay distinct from them.
     */
    public static final int NTRANS_NATHP_RULE_CONV = 0x034DCB7A;             // conversations are changing
    public static final int NTRANS_NATHP_RULE_CREATE = 0x034DCB7B;           // only have to sort out the ntrans,
    public static final int NTRANS_FWD_RULE_CANCEL = 0x034DCB7C;             // rest is done
    public static final int WTRANS_TOKEN = 0x034DCB7D;
    public static final int WTRANS_REQUEST = 0x034DCB7E;
    public static final int WTRANS_ENC = 0x034DCB7F;   // encode headers... encode websocket header, decode them in JS.etc!
}
