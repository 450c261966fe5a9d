/*
 * Defines the integer and string codes that tag protocol choices, handshake replies, messages and
 * commands, gathered as constants in one interface so any class can refer to them by name.
 * Interface fields are implicitly public static final, and these are initialized with constant
 * expressions, so the compiler copies each value into every class that reads it. A changed number
 * therefore reaches other classes only after they are recompiled. Many message codes share a high
 * 16-bit group value that TYPEMASK isolates, while other families are told apart by distinct
 * prefixes and FIRST/LAST bounds. Two constants with the same value could not be told apart by a
 * receiver that compares numbers.
 */
package com.syrorio.sdesktop.interfaces;

public interface MSG {
	/**
	 * The first three protocol codes are unrelated 32-bit patterns rather than members of a
	 * numbered group, so each can only be matched by exact equality.
	 */
	public static int PROTOCOL_NATIVE = 0x47415641;
	public static int PROTOCOL_HTTP = 0x504F5354;
	public static int PROTOCOL_WEB = 0x47455420;
	/**
	 * These five values count upward from 0x47411456, and after 0x47411459 the next is 0x47411460,
	 * not 0x4741145A. The low digits step like decimal numbers, a pattern repeated through most
	 * groups in this interface.
	 */
	public static int PROTOCOL_try_UDP_NAT = 0x47411456;
	public static int PROTOCOL_skip_UDP_NAT = 0x47411457;
	public static int prePROTOCOL_UNENCRYPTED_Bits = 0x47411458;
	public static int prePROTOCOL_TOOLS_MESSAGE = 0x47411459;
	public static int prePROTOCOL_BASIC_CONN = 0x47411460;

	/**
	 * Several handshake codes exceed Integer.MAX_VALUE when read as unsigned numbers, so as Java
	 * ints they are negative; SOCKET_FIRST 0xFFBB11AA, for example, is -4517462. Match them with
	 * == or bit masks rather than < or >, and use Integer.toUnsignedLong where an unsigned reading
	 * is needed.
	 */
	public static int SOCKET_FIRST = 0xFFBB11AA;
	public static int SOCKET_OTHER = 0xCC880000;
	public static int SOCKET_COUNTOK = 0xEEEEAABB;
	public static int SOCKET_BADCOUNT = 0x1122EEEE;
	public static int SOCKET_ENCRYPTION = 0xFEEEEEEF;
	public static int SOCKET_NOENCRYPTION = 0x0AAAAAA0;
	/**
	 * Each accept/reject pair here uses mirrored values. SOCKET_USEROK 0x1122AABB and
	 * SOCKET_BADUSER 0xBBAA2211 hold the same four bytes in reverse order, as do SOCKET_HOSTOK and
	 * SOCKET_BADHOST, so the two outcomes differ in every byte rather than in a single bit.
	 */
	public static int SOCKET_USEROK = 0x1122AABB;
	public static int SOCKET_BADUSER = 0xBBAA2211;
	public static int SOCKET_USERDISALLOWED = 0xCCCC2211;
	public static int SOCKET_HOSTOK = 0xFFEE4455;
	public static int SOCKET_BADHOST = 0x5544EEFF;
	public static int SOCKET_MUSTWAIT = 0xBEEBBEEB;
	/**
	 * The password pair mirrors by hex digit instead of by byte: 0xABCD1234 read backwards digit
	 * by digit is 0x4321DCBA.
	 */
	public static int SOCKET_PASSWORDOK = 0xABCD1234;
	public static int SOCKET_BADPASSWORD = 0x4321DCBA;
	public static int SOCKET_FIRST_MACHINEPASSWORD = 0xDDDDDDDD;

	/**
	 * License replies fall outside every message group below: 0x1ECE1ECE masked with TYPEMASK
	 * gives 0x1ECE0000, which matches no group constant.
	 */
	public static int LICENSE_OK = 0x1ECE1ECE;
	public static int LICENSE_MUSTWAIT = 0x1EA11EA1;
	public static int LICENSE_BAD = 0xEE66EE66;

	/**
	 * Each error code has zero low 16 bits, so ERROR_PERMISSION & TYPEMASK returns
	 * ERROR_PERMISSION itself. All four are negative ints because their top bit is set.
	 */
	public static int ERROR = 0xEEEE0000;
	public static int ERROR_PERMISSION = 0xE5E50000;
	public static int ERROR_ELEVATION_REQUIRED = 0xE6E60000;
	public static int ERROR_UNRECOGNISED = 0xE7E70000;

	//the upper 16 bits select the message group
	public static int TYPEMASK = 0xFFFF0000;
	/**
	 * KEY is the base of group 0x0001, so any code here masked with TYPEMASK yields KEY; for
	 * example, KEY_ALTTAB 0x00010006 & 0xFFFF0000 = 0x00010000. The group also holds codes that
	 * are not keystrokes, such as RUN_COMMAND, INSTALL_SIMPLEGATEWAY and REQUEST_ELEVATION, so a
	 * group test alone does not separate a key event from these.
	 */
	public static int KEY = 0x00010000;
	public static int KEY_LOCK = 0x00010003;
	public static int KEY_CTRLALTDEL = 0x00010004;
	
	public static int KEY_ALTGRPRINT = 0x00010005;
	public static int KEY_ALTTAB = 0x00010006;

	public static int RUN_COMMAND = 0x00010007;
	public static int WIGGLE_ALLOWED = 0x00010008;
	
	public static int DUPLICATE_CONNECTION = 0x00010009;

	/**
	 * After 0x00010009 the numbering continues at 0x00010010, so 0x0001000A to 0x0001000F are not
	 * assigned in this interface. Any value there would still mask to KEY.
	 */
	public static int INSTALL_SIMPLEGATEWAY = 0x00010010;
	public static int UNINSTALL_SIMPLEGATEWAY = 0x00010011;

	public static int INPUT_BATCH = 0x00010012;
	
	public static int KEY_CHARACTER = 0x00010013;
	public static int MMOVE_ATTEMPED_BUT_FAILED = 0x00010014;

	public static int REQUEST_ELEVATION = 0x00010015;
	public static int REQUEST_ELEVATION_AND_RUN = 0x00010016;

	public static int KEY_TYPED_TEXT = 0x00010017;
	public static int KEY_LAYOUT_NAME = 0x00010018;
	public static int KEY_COMBINATION = 0x00010019;
	public static int DOUBLE_CLICK_TIME = 0x00010020;
	public static int SET_REMOTE_DEFAULT_KEYMAP = 0x00010021;
	
	public static int ALTER_NUMLOCK_STATE = 0x00010022;
	public static int KEY_LAYOUT_DESCRIPTION = 0x00010023;
	
	
	/**
	 * KEY_SUCCESS takes the highest low half in the group, 0xFFFF. The status codes below it count
	 * down with repeated digits (0xEEEE, 0xDDDD, and so on down to 0x8888), which keeps them well
	 * apart from the request codes that count up from 0x0003 to 0x0023.
	 */
	public static int KEY_SUCCESS = 0x0001FFFF;

	public static int INPUT_DISABLED = 0x0001EEEE;
	public static int INPUT_SERVER_DISABLED = 0x0001DDDD;
	public static int INPUT_SYNC = 0x0001CCCC;
	
	public static int RDP_NOT_ALLOWED = 0x0001BBBB;
	
	public static int SG_INSTALL_INFO = 0x0001AAAA;
	public static int CAN_UNINSTALL_SG = 0x00019999;
	
	public static int ASYNC_CMDS_NOT_ALLOWED = 0x00018888;

	/**
	 * MOUSE opens group 0x0002, which follows the same layout as KEY: events count up from 1, and
	 * MOUSE_SUCCESS sits at 0xFFFF.
	 */
	public static int MOUSE = 0x00020000;
	public static int MOUSE_MOVE = 0x00020001;
	public static int MOUSE_DOWN = 0x00020002;
	public static int MOUSE_UP = 0x00020003;
	public static int MOUSE_WHEEL = 0x00020004;
	public static int MOUSE_DOWN_DOUBLE = 0x00020005;
	public static int MOUSE_UP_DOUBLE = 0x00020006;
	public static int MOUSE_SUCCESS = 0x0002FFFF;

	/**
	 * The VNC mouse codes repeat MOUSE_MOVE through MOUSE_UP_DOUBLE with 0x10 added; for example,
	 * MOUSE_WHEEL 0x00020004 becomes VNC_MOUSE_WHEEL 0x00020014. Both variants therefore mask to
	 * MOUSE.
	 */
	public static int VNC_MOUSE_MOVE = 0x00020011;
	public static int VNC_MOUSE_DOWN = 0x00020012;
	public static int VNC_MOUSE_UP = 0x00020013;
	public static int VNC_MOUSE_WHEEL = 0x00020014;
	public static int VNC_MOUSE_DOWN_DOUBLE = 0x00020015;
	public static int VNC_MOUSE_UP_DOUBLE = 0x00020016;

	/**
	 * VNC_KEY lies in group 0x0002, so VNC_KEY & TYPEMASK gives MOUSE, not KEY.
	 */
	public static int VNC_KEY = 0x00020020;
	
	/**
	 * SCREEN opens group 0x0003. After SCREEN_FORCE_RESEND_ALL at 0x00030013 the next code is
	 * 0x00030015, and the decimal-style steps then continue up to 0x00030023.
	 */
	public static int SCREEN = 0x00030000;
	public static int SCREEN_GRAB = 0x00030001;
	public static int SCREEN_PACKETS_START = 0x00030002;
	public static int SCREEN_PACKET = 0x00030003;
	public static int SCREEN_PACKETS_END = 0x00030004;
	public static int SCREEN_SIZE_PACKET = 0x00030005;

	public static int SCREEN_CLEAR = 0x00030006;
	public static int SCREEN_FLUSH = 0x00030007;
	public static int SCREEN_PACKET_PAINTNOW = 0x00030008;
	public static int SCREEN_PACKET_BATCH = 0x00030009;
	public static int SCREEN_CONTINUOUS = 0x00030010;
	public static int SCREEN_CONTINUOUS_FAKE_SEND = 0x00030011;
	public static int SCREEN_PACKETS_EMPTY = 0x00030012;
	public static int SCREEN_FORCE_RESEND_ALL = 0x00030013;
	public static int SCREEN_WINDOWS_NOT_CONSOLE_SESSION = 0x00030015;
	public static int SCREEN_AS_PNGS = 0x00030016;
	public static int SCREEN_PACKET_AS_PNG = 0x00030017;
	public static int SCREEN_LAG_ECHO = 0x00030018;
	public static int SCREEN_SET_POINTER_LOC = 0x00030019;
	
	public static int SCREEN_LOAD_CHUNK_FROM_CACHE = 0x00030020;
	public static int SCREEN_TRANSLATE_AREA = 0x00030021;
	public static int SCREEN_CLEAR_CACHED_CHUNKS = 0x00030022;
	public static int SCREEN_IS_WINDOWS_CONSOLE = 0x00030023;

	public static int CLIP = 0x00040000;
	public static int CLIP_SAVE = 0x00040001;
	public static int CLIP_PACKETS_START = 0x00040002;
	public static int CLIP_PACKET_FILENAME = 0x00040003;
	public static int CLIP_PACKET_DATA = 0x00040004;
	public static int CLIP_PACKETS_END = 0x00040005;
	public static int CLIP_PACKETS_FAIL = 0x00040006;
	public static int CLIP_PACKET_STRING = 0x00040007;
	public static int CLIP_GETSTRING = 0x00040009;
	public static int CLIP_PUTSTRING = 0x00040010;
	public static int CLIP_PUTSTRING_AND_PASTE = 0x00040011;
	
	/**
	 * MESSAGE (0x0005), WBRD (0x0006) and FTP (0x0007) keep the base-plus-offset layout, with each
	 * base holding a zero low half.
	 */
	public static int MESSAGE = 0x00050000;
	public static int MESSAGE_SEND = 0x00050001;
	public static int MESSAGE_USERLIST = 0x00050002;
	public static int MESSAGE_CHATDISABLED = 0x00050003;

	public static int WBRD = 0x00060000;
	public static int WBRD_SEND = 0x00060001;

	/**
	 * FTP codes run up to 0x00070031 in decimal-style steps. Counting FTP_VOLUMES as the first,
	 * FTP_EXITDIR at 0x00070010 is the tenth FTP code, not the sixteenth.
	 */
	public static int FTP = 0x00070000;
	public static int FTP_VOLUMES = 0x00070001;
	public static int FTP_SEP = 0x00070002;
	public static int FTP_DIR = 0x00070003;
	public static int FTP_BASEDIR = 0x00070004;
	public static int FTP_INTODIR = 0x00070005;
	public static int FTP_FILENAME = 0x00070006;
	public static int FTP_FILEDAT = 0x00070007;
	public static int FTP_FILEEND = 0x00070008;
	public static int FTP_ENDSESSION = 0x00070009;
	public static int FTP_EXITDIR = 0x00070010;
	public static int FTP_REQUESTFILE = 0x00070011;
	public static int FTP_CANCELDOWNLOAD = 0x00070012;
	public static int FTP_GETCRC = 0x00070013;
	public static int FTP_DELETEFILE = 0x00070014;
	public static int FTP_APPENDFILE = 0x00070015;
	public static int FTP_GETVERSION = 0x00070016;
	public static int FTP_RETURNVERSION = 0x00070017;
	public static int FTP_FILEDAT_GZ = 0x00070018;
	public static int FTP_PASTE = 0x00070019;
	public static int FTP_TEMPHOMEFOLDER = 0x00070020;
	public static int FTP_CLIPBOARD_FILES = 0x00070021;
	public static int FTP_GET_REMOTE_CLIPB_FILES = 0x00070022;
	public static int FTP_NEWFOLDER = 0x00070023;
	public static int FTP_RENAMEFILE = 0x00070024;
	public static int FTP_GETCRCS_SAMEDIR = 0x00070025;
	public static int FTP_REQUESTFILE_FROMSTART = 0x00070026;
	public static int FTP_GETSIZE = 0x00070027;
	public static int FTP_NOTIFY_ME_WHEN_FINISHED = 0x00070028;
	public static int FTP_REPORT_SIZE = 0x00070029;
	public static int FTP_EXCEEDS_FILE_LIMIT = 0x00070030;
	public static int FTP_GET_REMOTE_ENV = 0x00070031;

	public static int ASYNC_COMMAND = 0x00080000;
	public static int ASYNC_RESPONSE = 0x00080001;

	/**
	 * REDIRECT_CREATE_INST has a zero low half, so it doubles as the value of group 0x0009:
	 * REDIRECT_SHUTDOWN & TYPEMASK equals REDIRECT_CREATE_INST.
	 */
	public static int REDIRECT_CREATE_INST = 0x00090000;
	public static int REDIRECT_WRITE_INST = 0x00090001;
	public static int REDIRECT_CLOSE_INST = 0x00090002;
	
	public static int REDIRECT_ADD = 0x00090003;
	public static int REDIRECT_REMOVE = 0x00090004;
	public static int REDIRECT_REMOVE_ALL = 0x00090005;
	public static int REDIRECT_SET_COMPRESSED = 0x00090006;
	public static int REDIRECT_SET_SECURED = 0x00090007;
	public static int REDIRECT_SHUTDOWN = 0x00090008;
	
	/**
	 * SOUND_DATA and the terminal codes below share group 0x000A, so masking any of them with
	 * TYPEMASK gives 0x000A0000 and cannot separate sound from terminal traffic. The sound codes
	 * resume at SOUND_FORMAT 0x000A0005, after the terminal ones.
	 */
	public static int SOUND_DATA = 0x000A0001;


	public static int TERMINAL_COMMAND = 0x000A0002;
	public static int TERMINAL_OUTPUT = 0x000A0003;
	public static int TERMINAL_WIN_SIZE = 0x000A0004;
	
	public static int SOUND_FORMAT = 0x000A0005;
	public static int SOUND_DATA_OPUS = 0x000A0006;
	public static int SOUND_DATA_ACCEPTED = 0x000A0007;
	public static int SOUND_DATA_BULK = 0x000A0008;
	
	
	/**
	 * Every command code starts with 0xC0C0 and is a negative int. COMMAND_SYSINFO & TYPEMASK is
	 * 0xC0C00000, which no constant here names, so these codes are matched by exact value.
	 */
	public static int COMMAND_SYSINFO = 0xC0C00001;
	public static int COMMAND_CONSOLE = 0xC0C00002;
	public static int COMMAND_CONSOLE_FAIL = 0xC0C00003;
	public static int COMMAND_STATS = 0xC0C00004;
	public static int COMMAND_STATS_FAIL = 0xC0C00005;
	public static int COMMAND_SEND_STATS = 0xC0C00006;
	public static int COMMAND_STOP_SENDING_STATS = 0xC0C00007;
	public static int COMMAND_TERMINATE_PROCESS = 0xC0C00008;
	public static int COMMAND_TERMINATE_PROCESS_MULTI = 0xC0C00009;
	public static int COMMAND_TERMINATE_PROCESS_FAIL = 0xC0C00010;
	public static int COMMAND_TERMINATE_PROCESS_MULTI_FAIL = 0xC0C00011;
	public static int COMMAND_GETOS = 0xC0C00012;
	public static int COMMAND_SERVICES = 0xC0C00013;
	
	public static int COMMAND_WMIC_CONSOLE = 0xC0C00014;

	public static int COMMAND_GET_DEBUG_INFO = 0xC0C00015;
	public static int COMMAND_SWITCH_RDP_CONSOLE = 0xC0C00016;
	public static int COMMAND_SWITCH_BACKGROUND = 0xC0C00017;
	public static int COMMAND_SWITCH_AERO = 0xC0C00018;
	public static int COMMAND_SWITCH_GDRIVER = 0xC0C00019;

	public static int COMMAND_SWITCH_USEHWACCEL = 0xC0C00020;
	public static int COMMAND_REBOOT = 0xC0C00021;
	
	public static int COMMAND_GET_MACHINE_INFO = 0xC0C00022;
	
	public static int COMMAND_NO_RECONNECTS = 0xC0C00023;
	public static int COMMAND_DO_CONTROL_ALT_DELETE = 0xC0C00024;
	public static int COMMAND_GET_CONNECTION_DIAGNOSIS = 0xC0C00025;
	public static int COMMAND_GET_SESSION_STATS = 0xC0C00026;
	
	public static int COMMAND_BLANK_SCREEN = 0xC0C00027;
	public static int COMMAND_BLOCK_CONTROL = 0xC0C00028;
	public static int COMMAND_SET_TECH_AVATAR = 0xC0C00029;
	
	public static int COMMAND_DO_PERMISSIONS_REQUEST = 0xC0C00030;
	
	public static int COMMAND_LAUNCH_DEBUGGER = 0xC0C00032;
	
	public static int COMMAND_SWITCH_USEHIGHPRIORITY = 0xC0C00033;
	public static int COMMAND_UDP_REESTABLISH = 0xC0C00034;
	
	public static int COMMAND_SWITCH_VNC = 0xC0C00035;
	public static int COMMAND_LOGIN_VNC = 0xC0C00036;
	public static int COMMAND_DISCONNECT_VNC = 0xC0C00037;
		
	public static int COMMAND_CURSOR_CHANGE = 0xC0C00038;
	public static int COMMAND_CURSOR_LOCATION_CHANGE = 0xC0C00039;
	
	public static int COMMAND_REG_GETCHILDREN = 0xC0C00040;
	public static int COMMAND_REG_DELETEKEY = 0xC0C00041;
	public static int COMMAND_REG_CREATEKEY = 0xC0C00042;
	public static int COMMAND_REG_DELETEVALUE = 0xC0C00043;
	public static int COMMAND_REG_SETVALUE = 0xC0C00044;
	
	public static int COMMAND_CAPTURE_AUDIO = 0xC0C00045;

	public static int COMMAND_STATUS_WILLLOGOUT = 0xC0C00050;
	public static int COMMAND_STATUS_WILLSLEEP = 0xC0C00051;
	public static int COMMAND_STATUS_DIDACTIVATE = 0xC0C00052;
	public static int COMMAND_STATUS_WILLDEACTIVATE = 0xC0C00053;
	public static int COMMAND_STATUS_DIDWAKE = 0xC0C00054;
	public static int COMMAND_STATUS_USER_TERMINATE = 0xC0C00055;

	public static int COMMAND_ALERT_USER = 0xC0C00060;

	public static int COMMAND_INSTALL_CALLING_CARD = 0xC0C00061;
	public static int COMMAND_RUN_TOOLBOX_ITEM = 0xC0C00065;
	
	public static int COMMAND_MONITOR_OFF = 0xC0C00070;
	public static int COMMAND_CHAT_IS_TYPING = 0xC0C00071;

	public static int COMMAND_NON_UDP_REESTABLISH = 0xC0C00072;
	public static int COMMAND_UPLOAD_BW_CHECK = 0xC0C00073;
	public static int COMMAND_DOWNLOAD_BW_CHECK = 0xC0C00074;
	public static int COMMAND_POOR_CONNECTION = 0xC0C00075;
	
	public static int COMMAND_GET_SERVER_URL = 0xC0C00076;
	public static int COMMAND_FAILOVER = 0xC0C00077;
	public static int COMMAND_FIXED_BANDWIDTH = 0xC0C00078;
	public static int COMMAND_RTT_ECHO = 0xC0C00079;
	public static int COMMAND_LOCK_DESKTOP = 0xC0C00080;
	
	public static int COMMAND_BANDWIDTH_LIMIT = 0xC0C00081;
	
	/**
	 * These two use a separate 0xD0D0 prefix, so they cannot equal any value in the 0xC0C0 command
	 * block.
	 */
	public static int COMMAND_REQUEST_SCREEN = 0xD0D00000;
	public static int COMMAND_SESSION_INFO = 0xD0D00001;
	
	/**
	 * SEC_PROTOCOL_V1 is zero, and SEC_PROTOCOL_V2 sets only bit 9 (0x200).
	 */
	public static int SEC_PROTOCOL_V1 = 0x00000000;
	public static int SEC_PROTOCOL_V2 = 0x00000200;
	/**
	 * SEC_PROTOCOL_CUR is itself a constant expression, so other classes compile in 0x00000200
	 * directly. Pointing it at another version reaches them only after they are recompiled.
	 */
	public static int SEC_PROTOCOL_CUR = SEC_PROTOCOL_V2;
	
	/**
	 * The lossy security codes share the prefix 0x105E, with low values 0x0201 to 0x0203, 0x0250,
	 * 0x025C, 0x025D and 0x0299. They are positive ints, so ordered comparisons on them behave
	 * normally.
	 */
	public static int LOSSY_RENEGOTIATE_SECURITY_X = 0x105E0201;
	public static int LOSSY_RENEGOTIATE_SECURITY_OK_X = 0x105E0202;
	public static int LOSSY_RENEGOTIATION_MESSAGE_X = 0x105E0203;
	public static int LOSSY_SECURE_MESSAGE_UC_X = 0x105E0250;
	public static int LOSSY_SECURE_MESSAGE_CO_X = 0x105E025C;
	public static int LOSSY_RENEGOTIATE_SECURITY_MUSTWAIT_X = 0x105E025D;
	public static int LOSSY_RENEGOTIATION_REQUIRED_X = 0x105E0299;
	
	/**
	 * The MU_ family uses the prefix 0x5EC1. MU_CLAIM_THIS_ID_OLD (0x0001) and
	 * MU_CLAIM_THIS_ID_NEW (0x0013) are separate codes, so both forms can be told apart.
	 */
	public static int MU_CLAIM_THIS_ID_OLD = 0x5EC10001;
	public static int MU_NO_SPOOFING = 0x5EC10002;
	public static int MU_CLAIM_OK = 0x5EC10003;
	public static int MU_REQ_BASIC_INFO = 0x5EC10004;
	public static int MU_SG_BASIC_INFO = 0x5EC10005;
	public static int MU_SET_MONITORING = 0x5EC10006;
	public static int MU_MONITORING_SETTINGS = 0x5EC10007;
	public static int MU_GET_SG_CONFIG = 0x5EC10008;
	public static int MU_SET_SG_CONFIG = 0x5EC10009;
	
	public static int MU_PROXY_TO_MACHINE = 0x5EC10010;
	public static int MU_WAKE_ON_LAN = 0x5EC10011;
	public static int MU_SET_MACHINENAME = 0x5EC10012;
	public static int MU_CLAIM_THIS_ID_NEW = 0x5EC10013;
	public static int MU_GET_LOGS = 0x5EC10014;
	public static int MU_CLAIM_DUP_SPLIT = 0x5EC10015;
	public static int MU_RECOVERY_KEY = 0x5EC10016;
	public static int MU_NO_RECOVERY = 0x5EC10017;
	public static int MU_MACHINE_MIGRATE = 0x5EC10018;
	public static int MU_UPDATE_ALERTS = 0x5EC10019;
	/**
	 * From here the low digits switch to true hex, 0x1A through 0x1F, so MU_ALERTS_CLOCK
	 * 0x5EC1001A sits between MU_UPDATE_ALERTS 0x5EC10019 and MU_CONSOLE_CHECK 0x5EC10020.
	 */
	public static int MU_ALERTS_CLOCK = 0x5EC1001A;
	public static int MU_RUN_RESPOND_ALL = 0x5EC1001B;
	public static int MU_RUN_RESPOND = 0x5EC1001C;
	public static int MU_MACHINE_RUN_RESPONSE = 0x5EC1001D;
	public static int MU_ONE_CLOCK = 0x5EC1001E;
	public static int MU_SG_IS_UPDATING = 0x5EC1001F;
	public static int MU_CONSOLE_CHECK = 0x5EC10020;
	public static int MU_STATE_DUMP = 0x5EC10021;
	public static int MU_ALERT_STRUCTURE = 0x5EC10022;
	public static int MU_ALERT_REG_RESET = 0x5EC10023;
	public static int MU_SHOW_NOTIFICATION = 0x5EC10024;	
	public static int MU_USE_FAST_TRANSPORT = 0x5EC10025;
	public static int MU_TOOL_STATUS_UPDATE = 0x5EC10026;
	public static int MU_GENSTORE_TICKET = 0x5EC10027;

	public static int MU_GENSTORE_UPLOAD_BLOCK = 0x5EC10028;
	public static int MU_GENSTORE_UPLOAD_BLOCK_MULTI = 0x5EC10029;
	public static int MU_GENSTORE_MON_PASSTHROUGH = 0x5EC10030;
	
	
	/**
	 * MU_FSYNC_FIRST and MU_FSYNC_LAST bracket the file codes. Every MU_FS_ and MU_FMIRROR_ value,
	 * from 0x5EC14015 to 0x5EC14039, lies between 0x5EC14000 and 0x5EC14FFF. Because these ints
	 * are positive, a plain first <= code <= last test picks them out.
	 */
	public static int MU_FSYNC_FIRST = 0x5EC14000;
	
	public static int MU_FS_READ = 0x5EC14015;
	public static int MU_FS_WRITE = 0x5EC14016;
	public static int MU_FS_DELETE = 0x5EC14017;
	public static int MU_FS_RENAME = 0x5EC14018;
	public static int MU_FS_LIST_DIR = 0x5EC14019;
	
	public static int MU_FS_LIST_ROOTS = 0x5EC14020;
	public static int MU_FS_MKDIR = 0x5EC14021;
	public static int MU_FS_MKDIR_IN = 0x5EC14022;
	public static int MU_FS_PARENT = 0x5EC14023;
	public static int MU_FS_JOURNAL = 0x5EC14024;
	public static int MU_FS_STOP_JOURNAL = 0x5EC14025;
	public static int MU_FS_NOTIFY_CREATED = 0x5EC14026;
	public static int MU_FS_NOTIFY_DELETED = 0x5EC14027;
	
	public static int MU_FS_GET_EVENTS = 0x5EC14028;
	public static int MU_FS_OK = 0x5EC14029;
	
	public static int MU_FS_ERROR = 0x5EC14030;
	
	public static int MU_FS_CLOSE = 0x5EC14031;
	public static int MU_FS_GET_SIZE = 0x5EC14032;
	public static int MU_FS_LAST_MOD = 0x5EC14033;
	
	public static int MU_FS_GET_HASHES = 0x5EC14034;
	
	public static int MU_FS_LAST_MOD_SET = 0x5EC14035;
	public static int MU_FS_TIME = 0x5EC14036;
	
	public static int MU_FMIRROR_UPLOAD = 0x5EC14037;
	public static int MU_FMIRROR_DOWNLOAD = 0x5EC14038;
	
	public static int MU_FS_LENGTH_SET = 0x5EC14039;
	
	/**
	 * MU_FSYNC_LAST ends one below MU_MONITORING_FIRST (0x5EC14FFF + 1 = 0x5EC15000), so the file
	 * range and the monitoring range meet without overlap.
	 */
	public static int MU_FSYNC_LAST = 0x5EC14FFF;
	/**
	 * The monitoring range reaches MU_MONITORING_LAST 0x5EC17000, so it also contains the alert
	 * codes. MU_ALERT_TRIGGERED 0x5EC16016 passes both the monitoring bounds and the
	 * MU_ALERT_FIRST to MU_ALERT_END bounds.
	 */
	public static int MU_MONITORING_FIRST = 0x5EC15000;
	
	public static int MU_MONITORING_USERNAME = 0x5EC15001;
	public static int MU_OS_INFO = 0x5EC15004;

	public static int MU_UPLOAD_DETAILS_120 = 0x5EC15005;
	public static int MU_UPLOAD_THUMBNAIL_120 = 0x5EC15006;
	public static int MU_THUMB = 0x5EC15007;
	public static int MU_BIGSCREEN = 0x5EC15008;
	public static int MU_OS_BASIC_STATS = 0x5EC15009;
	
	public static int MU_OS_DETAILED_STATS = 0x5EC15010;
	public static int MU_UPLOAD_BIGSCREEN = 0x5EC15011;
	public static int MU_HOSTNAME = 0x5EC15012;
	public static int MU_SHUTDOWN = 0x5EC15013;
	public static int MU_RDP_SESSIONS = 0x5EC15014;
	
	public static int MU_RUN_TOOL = 0x5EC15015;
	public static int MU_MULTIPLE = 0x5EC15016;
	public static int MU_UPTIME = 0x5EC15017;
	public static int MU_CHANGE_SCREEN = 0x5EC15018;
	
	public static int MU_HARDWARE_DETAILS = 0x5EC15019;
	
	public static int MU_OS_LOAD_AVERAGE = 0x5EC15020;
	
	public static int MU_DUMP_STATE_NOW = 0x5EC15021;
	
	public static int MU_CENTRAL_CLOCK = 0x5EC15022;
	
	public static int MU_POPUP = 0x5EC15023;
	public static int MU_POPUPS_COMPLETE = 0x5EC15024;
	public static int MU_RESTART_MONITORING = 0x5EC15025;
	public static int MU_MACHINE_STREAM_PATCHED = 0x5EC15026;
	public static int MU_MACHINE_STREAM_DIRECT = 0x5EC15027;
	public static int MU_MACHINE_STREAM_SYNC = 0x5EC15028;
	
	public static int MU_CANCEL_TOOL_RUN = 0x5EC15029;
	
	public static int MU_ALERT_FIRST = 0x5EC16014;
	/**
	 * SG_MU_ALERTS_UPDATE carries an SG_ prefix yet lies inside the alert bounds 0x5EC16014 to
	 * 0x5EC16500, so a range test on those bounds includes it.
	 */
	public static int SG_MU_ALERTS_UPDATE = 0x5EC16015;
	
	public static int MU_ALERT_TRIGGERED = 0x5EC16016;
	public static int MU_ALERT_RESET = 0x5EC16017;
	
	public static int MU_ALERT_END = 0x5EC16500;
	
	public static int MU_MONITORING_LAST = 0x5EC17000;
	
	/**
	 * The CONV_ strings are lowercase words, and String.equals is case-sensitive, so they match
	 * only exactly as written.
	 */
	public static String CONV_SYSINFO = "sysinfo";
	
	public static String CONV_STATS = "stats";
	
	public static String CONV_SERVICES = "services";
	
	/**
	 * CONV_NORESPONSE holds "ignored", not a form of its own name, so text compared against it
	 * must read "ignored".
	 */
	public static String CONV_NORESPONSE = "ignored";
	
	/**
	 * Unlike the CONV_ strings, this key is in mixed case.
	 */
	public static String OOB_KEY_NATHP_RULE = "NATHPRule";
	
	public static String CONV_RTT_ECHO = "rttecho";
	
	/**
	 * The last block fills 0x034DCB70 to 0x034DCB7F: sixteen consecutive values in true hex,
	 * shared by SG_, NL_, NTRANS_ and WTRANS_ names. Masked with TYPEMASK they give 0x034D0000,
	 * which no group constant names, so each is matched by exact value.
	 */
	public static int SG_MACHINE = 0x034DCB70;
	
	public static int SG_CONNECT = 0x034DCB71;
	public static int SG_UDP_PINGME = 0x034DCB72;
	public static int SG_UDP_TEST = 0x034DCB73;
	
	public static int NL_UDP_FORWARD = 0x034DCB74;
	public static int NL_UDP_REGISTER = 0x034DCB75;
	
	public static int SG_HTTP_CONNECTION_NOT_REQUIRED = 0x034DCB76;
	
	public static int SG_SEND_LOGS = 0x034DCB77;
	public static int SG_UDP_SEND_SERVER_VERSION = 0x034DCB78;
	public static int SG_MULTIPLE_LOSSY_MESSAGES = 0x034DCB79;
	
	public static int NTRANS_NATHP_RULE_CONV = 0x034DCB7A;
	public static int NTRANS_NATHP_RULE_CREATE = 0x034DCB7B;
	public static int NTRANS_FWD_RULE_CANCEL = 0x034DCB7C;

	public static int WTRANS_TOKEN = 0x034DCB7D;
	public static int WTRANS_REQUEST = 0x034DCB7E;
	public static int WTRANS_ENC = 0x034DCB7F;

}
