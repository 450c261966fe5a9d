/*
 * Gathers the numeric and string constants that components share, in groups: a trial length, long
 * and four-digit marker values, license modes, reply status codes, message ids, plane numbers and
 * activity names. The interface has no methods and holds no state beyond these fields, which Java
 * makes implicitly public, static and final, so code can read them as PC.NAME or by implementing
 * PC. EVAL_TIME is worked out in long arithmetic because EVAL_DAYS is a long: 21 × 60 × 60 × 24 ×
 * 1000 = 1,814,400,000 ms. Message ids fall into bands: requests run from 2_000 to 194_002,
 * notifications from 10_001_000 to 10_029_000, UDP connection setup from 2_001_000, UDP traffic
 * from 3_001_000, peer traffic from 4_001_000, admin client from 5_001_000, and server config at
 * 9_900_001 and 9_900_002.
 */
package com.syrorio.shelp.common;

import com.syrorio.sdesktop.interfaces.MSG;

/**
 * Protocol Constants for communication between various components with emphasis on protocol versioning
 *
 */
public interface PC
{
	/**
	 * Holds the Class objects of this interface and of MSG, in that order. The array is a static
	 * final field, so the reference is fixed, but its two slots are still ordinary array elements.
	 * Nothing in this interface reads it.
	 */
	public static final Class[]REFS = { PC.class, MSG.class };

	/**
	 * Set a variable to unset if it's needed, E.g. there's no session logintype so "none" .getMode() == 0 == ZERO_UNSET
	 */
	public static final int ZERO_UNSET = 0;

	/**
	 * Trial lasts this long, 3 Weeks.
	 */
	public static final long EVAL_DAYS = 21;

	/**
	 * Trial period in milliseconds
	 */
	public static final long EVAL_TIME = EVAL_DAYS * 60 * 60 * 24 * 1000L;

	/**
	 * The three _OLD longs are compile-time constants. Java copies their values into each class
	 * that reads them when that class is compiled, so changing a value here only takes effect once
	 * those classes are recompiled as well.
	 */
	public static final long TECH_MAGIC_v2_OLD = 1994197361387338021L;
	/**
	 * Differs from every other long marker declared in this interface. Code that tells markers
	 * apart by value depends on that staying true.
	 */
	public static final long CUST_MAGIC_v3_OLD = 694539216749094710L;
	/**
	 * Much smaller than the other _OLD values, but still a long literal. Narrowing it to an int
	 * would change its value.
	 */
	public static final long SERVICE_MAGIC_v1_OLD = 9611646359594241L;

	/**
	 * The diagnose and ping test markers carry a v1 suffix and differ from each other and from the
	 * _OLD markers, so a single long can be matched against each of them in turn without
	 * ambiguity.
	 */
	public static final long DIAGNOSE_CONNECTION_MAGIC_v1 = 944162751881113601L;
	/**
	 * Like the line above, this is inlined into any class that reads it, so callers must be
	 * recompiled after it changes.
	 */
	public static final long PINGTEST_CONNECTION_MAGIC_v1 = 653377110706450433L;

	/**
	 * A long, unlike the int status codes further down, so it cannot be confused with ERROR or the
	 * other int replies even where numbers are compared loosely.
	 */
	public static final long OLD_VERSION_ERROR = 262650737911143L;

	/**
	 * Licensing modes
	 */
	public static final int LICMODE_NEW = 0, LICMODE_EXPIRED_TRIAL = 1, LICMODE_TOO_OLD = 2, LICMODE_VALID_LICENSE = 3;

	/**
	 * The four v0308 markers are four-digit Strings rather than numbers. Compare them with equals:
	 * a string read at runtime is a different object from the literal, so == would be false even
	 * when the characters match.
	 */
	public static final String TECH_MAGIC_v0308 = "7925";
	/**
	 * Differs from every other four-digit marker in this interface.
	 */
	public static final String CUST_MAGIC_v0308 = "6736";
	/**
	 * Read it as text. Parsing it into an int would drop the distinction between a string marker
	 * and an int message id.
	 */
	public static final String SERVICE_MAGIC_v0308 = "6501";
	/**
	 * The fourth member of the v0308 group. Code that checks a received string against the group
	 * has to test all four.
	 */
	public static final String PATCH_MAGIC_v0308 = "8141";

	/**
	 * Carries a v0403 suffix while its neighbours carry v0500. It is still a distinct four-digit
	 * string, so it can sit in the same equals checks as the v0308 group.
	 */
	public static final String BIGPIPE_MAGIC_v0403 = "9800";
	/**
	 * The v0500 peer marker. Its value differs from BIGPIPE_MAGIC_v0403 and from
	 * ADMINCLIENT_MAGIC_v0500.
	 */
	public static final String PEERPIPE_MAGIC_v0500 = "9955";
	/**
	 * The last of the seven four-digit markers. No two of them are equal, so a lookup keyed on the
	 * string finds at most one match.
	 */
	public static final String ADMINCLIENT_MAGIC_v0500 = "1337";

	/**
	 * Paired with LIVE_TESTS_DONE below. The two longs differ, so a reader can tell which one of
	 * the pair it has received.
	 */
	public static final long LIVE_TEST = 158865753896782215L;
	/**
	 * Shorter than LIVE_TEST but still a long literal. It is inlined into callers just like the
	 * other markers.
	 */
	public static final long LIVE_TESTS_DONE = 825885312420231L;

	/**
	 * The plane numbers are 0, 1 and 2 in a row, so they can index a three-element array directly.
	 * PLANE_TECHSERVER shares the value 0 with ZERO_UNSET, so a zero alone cannot show whether a
	 * plane was set to the tech server or never set.
	 */
	public static final int PLANE_TECHSERVER = 0;
	/**
	 * Middle plane. Adding a fourth plane at 3 would keep the values usable as array indexes.
	 */
	public static final int PLANE_TECHNOTIFY = 1;
	/**
	 * The highest plane value, 2. Arrays indexed by plane need a length of at least 3.
	 */
	public static final int PLANE_USERCONNECT = 2;

	/**
	 * The status codes split by sign. OK is 1 and OK_BEEN_GZIPPED is 2; failures run from -1 to
	 * -4; the OK_* follow-up steps go up in tens from 100 to 140; CHALLENGE_REQUIRED is 150. A
	 * plain "> 0" test therefore counts every OK_* step and CHALLENGE_REQUIRED as success, so
	 * callers that need them must check their exact values. Zero is none of these codes. Every
	 * message id starts at 2_000, so no status code equals a message id.
	 */
	public static final int OK = 1,
							OK_BEEN_GZIPPED = 2,
							ERROR = -1,
							UNIMPLEMENTED = -2,
							LICENSE = -3,
							PERMISSIONS = -4,
							OK_TWOTIERREQUIRED = 100,
							OK_TWOTIERRESENDCODE = 110,
							OK_APPCODEREQUIRED = 120,
							OK_APPCODERESENDCODE = 130,
							OK_APPSETUPREQUIRED = 140,
							CHALLENGE_REQUIRED = 150;

	/**
	 * Messages
	 */

	public static final int // Tech Server
						CONNECT_TO					= 2_000,	KICK = 3_000,
						KILL						= 5_000,	GET_MACHINE_LIST = 6_000,
						GET_SERVER_MANAGEMENT		= 7_000,	CONNECT_TO_MACHINE = 8_000,
						CONNECT_TO_MACHINE_PRECACHE = 8_100,	SG_KILL = 10_000,
						MARK_LOGIN					= 11_000,	GET_CUSTOMER_LIST_ADV = 12_000,
						GET_MACHINE_LIST_ADV		= 13_000,   GET_MACHINE_GROUP_LIST = 13_010,
						GET_MACHINES_LAST_MODIFIED	= 13_100,
						GET_MACHINES_SUBSCRIBE		= 13_200,   GET_MACHINES_SUBSCRIBE_EXPENSIVE = 13_201,
						GET_MACHINES_SUBSCRIBE_CLEAR= 13_300,
						MACHINE_MANAGE_RENAME		= 13_400,   MACHINE_MANAGE_MOVE = 13_500,
						MACHINE_MANAGE_REMOVE      = 13_600,    MACHINE_SET_NOTES = 13_700,
						MACHINE_SET_WARNINGS       = 13_701,	GET_LICENSE_SOURCE = 13_800,
						MACHINE_MANAGE_BLOCK       = 13_900,	GET_LIVE_LIST_ADV = 14_000,
						GET_CONNECT_ID_FOR_FILTER = 14_100,

						GET_ALERT_LIST_ADV      = 14_200,
						ALERT_MANAGE_NEW        = 14_500,   ALERT_MANAGE_UPDATE = 14_600,
						ALERT_MANAGE_DELETE     = 14_700,   ALERT_GET_TRIGGERED_MACHINES = 14_800,
						ALERT_GET_ALL_MACHINES  = 14_900,   ALERT_TRIGGERED_MACHINES = 14_901,
						BASIC_ALERT             = 14_902,   ALERT_LOCATION = 14_903,
						ALERT_GET_ALL_ALERTS    = 14_904,

						GET_SG_LIVE_LIST_ADV        = 15_000,	GET_TECH_PROPERTIES = 16_000,
				GET_SERVER_CONFIG           = 17_000,   GET_TECHS_TO_ADMIN = 17_050,
				PUT_LICENSE                 = 18_000,   GET_LICENSE = 18_001,
				SET_SERVER_TRIAL_MARKER     = 18_002,   SET_SERVER_CONFIG = 19_000,
				SET_TECH_PROPERTIES         = 19_100,   MERGE_TECH_PROPERTIES = 19_200,
						FETCH_SERVER_LOG			= 20_000,	FETCH_SERVER_LOGO = 21_000,
						SET_SERVER_LOGO				= 22_000,	UPDATE_MACHINES = 23_000,
						STOP_DISABLE_V3_MACHINES	= 24_000,	FETCH_SG_CONFIG = 25_000,
						STORE_SG_CONFIG				= 26_000,	CLOSE_MINI_SESSION = 27_000,
				MINI_SESSION = 28_000, MINI_SESSION_TRANSACTION = 29_000,
						MINI_SESSION_PASSWORD_REQUIRED = 30_000,
						MINI_SESSION_LOGIN = 31_000,
				STOP_DISABLE_MACHINES_NEXT_REGISTER = 31_050, MIGRATE_MACHINES_NEXT_REGISTER = 31_051,
				RUN_TOOLBOX_NEXT_REGISTER = 31_052, MINI_SESSION_INSTALL_V4        = 31_100,
				MINI_SESSION_IS_ELEVATED = 31_200, MINI_SESSION_DO_ELEVATE = 31_300,
				MINI_SESSION_IS_V3_INSTALLATION = 31_400, MINI_SESSION_UNINSTALL_V4 = 31_500,
				// Branding
				FETCH_BRANDING_SETTINGS		= 31_600, SAVE_BRANDING_SETTINGS = 31_601,
						TEST_EMAIL					= 32_000,
				// LDAP, RADIUS, toolbox and two tier
				TEST_LDAP			= 33_000,	TEST_LDAP_SEARCH = 34_000,
						TEST_LDAP_LOGIN		= 35_000, TEST_RADIUS = 33_100,		TEST_RADIUS_LOGIN = 33_200,
						TOOLBOX_SAVE 		= 34_100, TOOLBOX_GET = 34_200, 		TOOLBOX_REMOVE_RESOURCE = 34_500,
						TOOLBOX_GET_SHARED  = 34_600, TWO_TIER_GET_KEYS = 34_700, 	TWO_TIER_REMOVE_KEY = 34_701,
				// SSL support
				GEN_SELF_SIGNED_CERT		= 36_000, UPLOAD_SIGNED_CERT_KEYSTORE   = 37_000,
						GET_KEYSTORE_DETAILS		= 38_001,
				// Lets Encrypt
				LETS_ENCRYPT_KEYSTORE	= 38_002, GET_KEYSTORE_EXPIRY = 38_003,		RENEW_LE_CERTIFICATE = 38_004,
				// Demo additions
				DEMO_REGISTER_PRESENTATION = 39_000, DEMO_GET_PRESENTATION_LIST = 40_000,
						DEMO_DELETE_PRESENTATION = 41_000, DEMO_PRESENTATION_STARTED = 42_000,
						DEMO_PROXIED_CLIENT_CONTROLLER = 43_000, DEMO_GET_PRESENTATION_ATTENDEE_LIST = 44_000,
				// Limit on attendees
				LIC_GET_ATTENDEE_LIMIT = 45_000,
				// Limit on remote offline machines
				LIC_GET_REMOTE_MACHINE_LIMIT = 46_000,
				//loop back messaging between clients, test that TechServer is functioning
				FSYNC_SEND = 47_000,
				FSYNC_TRANSACT = 48_000,
				// Invitations
				INVITATION_REQUEST       = 50_000,	INVITATION_DELETE = 51_000,
						INVITATION_UPDATE        = 52_000,	INVITATION_GETALL = 53_000,
						INVITATION_FETCH_CONFIGURATION = 54_000,
						INVITATION_SEND = 55_000,	INVITATION_SEND_QUICK = 56_000,
						LOAD_TEMPLATES_FOR_EVENTS = 57_000,
				// Server connect stuff
				CUSTOMER_CONNECT_STANDARD    = 60_000, CUSTOMER_CONNECT_INVITATION	  = 61_000,
						BAD_INVITATION_MESSAGE       = 62_000, EXPIRED_INVITATION_MESSAGE  = 63_000,
						BAD_PASSWORD_MESSAGE         = 64_000,
						REQUEST_ACCESS               = 64_100,
						REPAIR_MACHINE               = 65_000,
				// Add ability to upload a technician password to the server to connect back to self
				TECH_UI_SET_TECH_PASSWORD = 66_000,
				// (auto) Update the connection type from this technician
				TECH_UI_SET_CONNECTION_TYPE = 66_100,
				// (auto) Update the SG Services on the server
				AUTO_UPDATE_SG_SERVICES      = 66_500,
				// Tech Client Side messages for batching.
				BATCH_FETCH_SIMPLE_REQUESTS = 67_000,
						BATCH_FETCH_COMPLEX_REQUESTS = 67_500,
				// Save and fetch Session Summary Data
				SESSION_SUMMARY = 68_000,
				REQUEST_CONFIG_BACKUP = 68_001, GET_LAST_BACKUP = 68_002, SESSION_PERFORMANCE = 68_003,
				FWD_RULE_CREATE = 68_004, FWD_RULE_CANCEL = 68_005,
				REQUEST_SERVER_RESTART = 68_006,
				// more message types for users
				TECH_UI_GET_VISIBLE_TECHS = 69_000, TECH_UI_GET_VISIBLE_GROUPS = 69_001,
				TECH_UI_GET_APP_PROFILES = 69_050, TECH_UI_SAVE_PROFILE = 69_051,
				TECH_UI_DELETE_PROFILE = 69_052, TECH_UI_CREATE_PROFILE = 69_053,
				// Web service queries
				WEBSERVICE_GET_LATEST_VERSION   = 70_000,
						WEBSERVICE_IS_PUBLIC            = 71_000,
						WEBSERVICE_GET_PUBLIC_IP        = 72_000,
				// Let's Encrypt agreement and TOTP code check
				LE_AGREEMENT_URL_FETCH = 72_500, TOTP_CODE_CHECK = 72_600,
				// Upnp support - get whether we're behind a firewall
				GET_FIREWALL_STATUS = 73_000, REQUEST_PORT_MAPPING = 74_000,
						REMOVE_PORT_MAPPING = 75_000, IS_PORT_MAPPED = 76_000,
						WAKE_ON_LAN = 77_000,
				// Get ldap groups and bases
				GET_LDAP_GROUPS = 78_000,		GET_LDAP_BASES = 78_100,
				// Get current SSL certificates in list
				GET_SSL_CERTS = 78_500,
						ADD_SSL_CERT  = 78_501,
						DELETE_SSL_CERT  = 78_502,
				SET_SERVER_LANGUAGE  = 79_000,
				// Notifications
				NOTIFICATION_CLEAR_ALL = 80_000,
						NOTIFICATION_MARK_READ = 81_000,
						NOTIFICATION_LOAD_ALL = 82_000,
				// Diagnose as a user function
				DIAGNOSE_UPLOAD = 91_000, DIAGNOSE_DOWNLOAD = 92_000, DIAGNOSE_FINISHED = 93_000,
						DIAGNOSE_UPLOAD_SPEED = 94_000, DIAGNOSE_DOWNLOAD_SPEED = 95_000,
						DIAGNOSE_LATENCY = 96_000,
				// Encrypted connection communication around servers and switching over
				GET_KEY_SERVER_SWITCHES = 100_000,
				UNENCRYPTED_APPEND_TO_NEXT = 101_000,
				SET_AVATAR = 103_000, GET_AVATAR = 104_000,
				REQUEST_SERVER_FETCH_SERVICE_LOG = 105_000, REMOVE_OLD_MACHINES = 106_000,
				GET_CENTRALISED_DEBUGGING = 107_000, GET_CURRENTLY_CONFIGURED_DETAILS = 108_000,
				REQUEST_HISTORY_NEW_SEARCH = 109_000, REQUEST_HISTORY_MORE_DATA = 109_001,
				HISTORY_UPLOAD_VIDEO = 109_002, HISTORY_HAS_VIDEO = 109_003, HISTORY_DELETE_VIDEO = 109_004,
				HISTORY_DOWNLOAD_VIDEO = 109_005, HISTORY_SET_PASSWORD = 109_006,
				GET_VIDEO_FILENAME = 109_007,
				REQUEST_HISTORY_METRICS = 109_008,
				GET_PERFORMANCE_STATS = 109_100,
				REQUEST_REPORT = 109_200,
				FETCH_REPORT = 109_201,
				// Monitoring
				MONITORING_SWITCH           = 110_001, MONITORING_DETAILS_120s  = 110_002,
						MONITORING_BATCH_GET_THUMBNAILS = 110_004, MONITORING_FETCH_BIGSCREEN = 110_005,
						MONITORING_REQUEST_BIGSCREEN    = 110_006, MONITORING_CHANGE_SCREEN = 110_007,
				// invalidate a ME account
				INVALIDATE_ME = 120_001,
				// WIN Token
				REGISTER_WTOK	   = 130_001,
						WTOK_PING         = 130_002,
						WTOK_DEREGISTER = 130_003,
				// CreateSecureMessage means we can send without necessarily logging in.
				CREATE_SECMSG = 140_001,
						// Bigpipe - Lossy and Guaranteed messaging
				BIGPIPE_LOSSY_SEND          = 150_001, BIGPIPE_SERVICE_PING        = 150_002,
						BIGPIPE_SERVICE_PING_ACTIVITY = 150_003, BIGPIPE_SERVICE_LOSSY_MESSAGE  = 150_004,
						BIGPIPE_CONFIG_FILE           = 150_005, BIGPIPE_CONFIG_RESTART      = 150_006,
						BIGPIPE_CONFIG_READY          = 150_007,
				// Server Stats Stack trace
				SERVERSTATS_STACKDUMP = 160_001,
				// RA service console
				RASERVICE_CHECK_CONSOLE  = 170_001,
						RASERVICE_STATE_DUMP     = 170_002,
				RASERVICE_NOTIFY_POPUP  = 180_000,
				// TOTP Security
				TOTP_NEW_KEY                 = 190_000,
						TOTP_VERIFY                  = 190_001,
				// Port forwarding
				PORT_FORWARD_GET_SPECS      = 191_000,
						PORT_FORWARD_PIN_SPEC       = 191_001,
						PORT_FORWARD_UNPIN_SPEC     = 191_002,
				// Peer Server configuration
				PEERCONFIG_GET_ALL          = 192_000,
						PEERCONFIG_SAVE             = 192_001,
						PEERCONFIG_NAME			    = 192_002,
						PEERCONFIG_NAME_SAVE		= 192_003,
						PEERCONFIG_DELETE		    = 192_004,
				// Clustering
				CLUSTERING_SET_CENTRAL      = 193_001,
				// Streaming and browser sync
				DIRECT_MACHINE_STREAM       = 194_000,
						PATCH_MACHINE_STREAM        = 194_001,
						PATCH_MACHINE_STREAM_SYNC   = 194_002,
				//================ NOTIFY
			NOTIFY_LISTCHANGED              = 10_001_000,
					NOTIFY_WARNING                   = 10_002_000, NOTIFY_CUSTOMER_LIVECHANGED  = 10_003_000,
					NOTIFY_SESSIONS                  = 10_004_000, NOTIFY_HISTORY               = 10_005_000,
					NOTIFY_METRICS				     = 10_005_500,
					NOTIFY_BIGSCREEN				 = 10_006_000,
					NOTIFY_MACHINE_ADDED             = 10_007_000, NOTIFY_MACHINE_ONLINE      = 10_008_000,
					NOTIFY_MACHINE_OFFLINE           = 10_009_000, NOTIFY_MACHINE_REMOVED     = 10_010_000,
					NOTIFY_MACHINE_FILTERABLE_CHANGED= 10_011_000, NOTIFY_MACHINE_DATA_CHANGED= 10_012_000,
					NOTIFY_SESSION_ADDED             = 10_013_000, NOTIFY_SESSION_REMOVED     = 10_014_000,
					NOTIFY_MINI_SESSION_READY		 = 10_015_000, NOTIFY_SESSION_PROPERTIES_CHANGED = 10_016_000,
					NOTIFY_LICENSE_STATE		     = 10_017_000, NOTIFY_ALERT_ADDED			= 10_018_000,
					NOTIFY_ALERT_REMOVED			 = 10_019_000, NOTIFY_ALERT_UPDATED		= 10_020_000,
					NOTIFY_ALERT_TARGETS			 = 10_021_000, NOTIFY_NOTIFICATION		= 10_022_000,
					NOTIFY_ONECLOCK					 = 10_023_000,
					NOTIFY_SGUPDATING				 = 10_024_000, NOTIFY_REMOTE_USER_ACCEPT = 10_025_000,
					NOTIFY_BATCH_COMPRESSED			 = 10_026_000, NOTIFY_PEERS_CHANGED = 10_027_000,
					NOTIFY_BATCH_GZIPSTREAM          = 10_028_000, NOTIFY_CONFIG_CHANGE     = 10_029_000,
					//================ UDP Connections
				UDP_WHOAMI = 2_001_000, UDP_IAMTHIS = 2_002_000, UDP_ISEEYOU = 2_003_000,
					UDP_ALLDONE = 2_004_000, UDP_USETHISTOCOMMUNICATE = 2_005_000,
					//================ UDP Comms
				UDP_LOSSY = 3_001_000,
					UDP_LOSSY_RESPONSE = 3_002_000,
					UDP_LOSSY_ECHO = 3_003_000,
					UDP_LOSSY_TEST = 3_004_000,
					LOSSY_MULTIPLE_BATCH = 3_005_000,
					UDP_GUARANTEED_ECHO = 3_006_000,
					//================ Peer communications
				PEER_ECHO = 4_001_000,
					PEER_ISSUE_LICENSES = 4_002_000,
					PEER_ADD_SESSION_TOKEN = 4_003_000,
					PEER_REMOVE_SESSION_TOKEN = 4_004_000,
					PEER_NOTIFY_HISTORY = 4_005_000,
					PEER_VERSION = 4_006_000,
					//================ Peer Client Communications
				ADMINC_SHUTDOWN = 5_001_000,
					ADMINC_LOGIN = 5_002_000,
					ADMINC_PEER_SETUP = 5_003_000,
					ADMINC_BAD_LOGIN = 5_004_000,
					ADMINC_PEER_RELOAD = 5_005_000,
					ADMINC_PEER_SETUP_ERROR = 5_006_000,
					ADMINC_PEER_GET_NAME = 5_007_000,
					ADMINC_GET_SERVER_KEYS = 5_008_000,
					//================ Server config
				SERVERCONFIG_PROFILENAMES = 9_900_001, SERVERCONFIG_PROFILETYPES = 9_900_002;

	/**
	 * Each activity constant's text is identical to its field name, for example ACTIVITY_UPDATE is
	 * "ACTIVITY_UPDATE". Matching a received string therefore needs equals, and renaming a field
	 * without changing its string leaves the old text on the wire.
	 */
	public static final String
			ACTIVITY_UPDATE = "ACTIVITY_UPDATE",
			ACTIVITY_STOP_DISABLE = "ACTIVITY_STOP_DISABLE",
			ACTIVITY_STOP_ONLY = "ACTIVITY_STOP_ONLY",
			ACTIVITY_SERVICE_SESSION = "ACTIVITY_SERVICE_SESSION",
			ACTIVITY_CLEAR_VERSION = "ACTIVITY_CLEAR_VERSION",
			ACTIVITY_RESTART_SERVICE = "ACTIVITY_RESTART_SERVICE";
}
