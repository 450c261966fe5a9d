package com.syrorio.shelp.common;

import com.syrorio.sdesktop.interfaces.MSG;

/**
 * Implementing this interface brings every constant into scope unqualified. REFS lists PC and MSG
 * as the classes holding the shared protocol constants.
 */
public interface PC
{
	/*
	 * Classes holding the shared protocol constants
	 */
	Class[] REFS = {PC.class, MSG.class};
	
	
	/* Various commands, used in MREQ and MRES and pipe
	 * comms - new commands should only be added to
	 * the end of a group so that existing numbers
	 * stay fixed.
	 */

	/* default value for unset options, make sure it means 'off'
	 */
	int ZERO_UNSET = 0;
	
	// trial period
	long EVAL_DAYS = 21;
	/**
	 * EVAL_DAYS is a long, so the whole product is computed in long: 21 * 24 * 3600 * 1000 =
	 * 1,814,400,000 ms. That would still fit in an int, but 25 days would give 2,160,000,000 and
	 * overflow int arithmetic, so keep the first factor long if this is rewritten.
	 */
	long EVAL_TIME = PC.EVAL_DAYS * 24 * 3600 * 1000; // 1814400000
	
	
	/*
	 * Connection magics of older versions, used to recognise what is connecting
	 * - a technician, a customer or a service.
	 */
	long TECH_MAGIC_v2_OLD = 1994197361387338021L;
	/**
	 * Older connecting software still sends these values, so changing one stops that kind of peer
	 * being recognised.
	 */
	long CUST_MAGIC_v3_OLD = 694539216749094710L;
	long SERVICE_MAGIC_v1_OLD = 9611646359594241L;
	
	/*
	 * connection magics for diagnose and ping tests
	 */
	long DIAGNOSE_CONNECTION_MAGIC_v1 = 944162751881113601L;
	long PINGTEST_CONNECTION_MAGIC_v1 = 653377110706450433L;
	
	long OLD_VERSION_ERROR = 262650737911143L;
	
	// license modes
	int LICMODE_NEW = 0;
	/**
	 * License modes run 0 to 3. LICMODE_NEW shares 0 with ZERO_UNSET, so an unset int reads as a
	 * new licence.
	 */
	int LICMODE_EXPIRED_TRIAL = 1;
	int LICMODE_TOO_OLD = 2;
	int LICMODE_VALID_LICENSE = 3;
	
	// connection magics sent as strings
	String TECH_MAGIC_v0308 = "7925";
	String CUST_MAGIC_v0308 = "6736";
	String SERVICE_MAGIC_v0308 = "6501";
	String PATCH_MAGIC_v0308 = "8141";
	String BIGPIPE_MAGIC_v0403 = "9800";
	String PEERPIPE_MAGIC_v0500 = "9955";
	String ADMINCLIENT_MAGIC_v0500 = "1337";
	
	// live test magics
	long LIVE_TEST = 158865753896782215L;
	long LIVE_TESTS_DONE = 825885312420231L;
	
	//
	// Official types of plane involved, used in commands so that the commands
	// can flip planes when they are talking to each other - usually to stay in
	// the techserver plane.
	//
	int PLANE_TECHSERVER = 0;
	/**
	 * PLANE_TECHSERVER is 0, so an unset plane (ZERO_UNSET) means the techserver plane.
	 */
	int PLANE_TECHNOTIFY = 1;
	int PLANE_USERCONNECT = 2;
	
	
	//
	// Response codes
	//
	// positive values are ok, negative values are errors
	//
	int OK                               = 1;
	/**
	 * Kept positive so it counts as success under the sign rule. The payload just needs unzipping
	 * first.
	 */
	int OK_BEEN_GZIPPED 				 = 2;

	/**
	 * Every error is negative; a new error code must stay below zero or sign checks will read it
	 * as success.
	 */
	int ERROR                            = -1;
	int UNIMPLEMENTED                    = -2;
	int LICENSE									 = -3;
	int PERMISSIONS						 = -4;
	
	// special codes offered by constrained auth
	int OK_TWOTIERREQUIRED               = 100;
	/**
	 * These auth results are positive, so a plain sign test treats them as "ok". Callers must
	 * compare the exact value to notice a further step is needed. Values step by 10, leaving room
	 * between them.
	 */
	int OK_TWOTIERRESENDCODE             = 110;
	int OK_APPCODEREQUIRED				= 120;
	int OK_APPCODERESENDCODE				= 130;
	int OK_APPSETUPREQUIRED				= 140;
	int CHALLENGE_REQUIRED				= 150; // used when a text message and user interaction must be solicited
	int AUTHENTICATION_STATUS_MESSAGE 	= 160; // used to send text which is NOT a challenge as such, but an actual status message
	
	
	/*
	 * MREQ commands - requests for information from the service or used
	 * to set info and generally trigger things.
	 */
	
	int CONNECT_TO                    = 2000; // connect to client side spec
	/**
	 * Request commands mostly step by 1000, leaving room for related commands in between, such as
	 * CONNECT_TO_MACHINE_PRECACHE at 8100.
	 */
	int KICK                          = 3000;
	int KILL                          = 5000; // kills tech connector
	int GET_MACHINE_LIST              = 6000; // old machine list, pre filtering system - use GET_MACHINE_LIST_ADV to get filtering
	int GET_SERVER_MANAGEMENT         = 7000;
	int CONNECT_TO_MACHINE            = 8000; // connect to a managed machine
	int CONNECT_TO_MACHINE_PRECACHE   = 8100; // connect to a managed machine previously entered into the auto-cache
	int SG_KILL						= 10000; // ask the ServiceGuard to close the customer as if a kill command had arrived
	int MARK_LOGIN                  = 11000;
	
	int GET_CUSTOMER_LIST_ADV       = 12000;
	int GET_MACHINE_LIST_ADV        = 13000; // replaces GET_MACHINE_LIST
	// group functionality
	int GET_MACHINE_GROUP_LIST		    = 13010;
	// subscribe to machine list functions
	int GET_MACHINES_LAST_MODIFIED      = 13100;
	int GET_MACHINES_SUBSCRIBE			= 13200;
	/**
	 * One above GET_MACHINES_SUBSCRIBE, the usual way a variant takes the next free number inside
	 * its parent's slot.
	 */
	int GET_MACHINES_SUBSCRIBE_EXPENSIVE	= 13201;
	int GET_MACHINES_SUBSCRIBE_CLEAR    = 13300;
	
	int MACHINE_MANAGE_RENAME           = 13400;
	int MACHINE_MANAGE_MOVE             = 13500;
	int MACHINE_MANAGE_REMOVE           = 13600;
	int MACHINE_SET_NOTES               = 13700;
	int MACHINE_SET_WARNINGS       		= 13701;
	int GET_LICENSE_SOURCE              = 13800;
	int MACHINE_MANAGE_BLOCK               = 13900;
	int GET_LIVE_LIST_ADV               = 14000;
	int GET_CONNECT_ID_FOR_FILTER       = 14100;
	
	// basic alerts
	int GET_ALERT_LIST_ADV              = 14200; // used to fetch known alerts but not generate them 
	
	int ALERT_MANAGE_NEW                = 14500;
	int ALERT_MANAGE_UPDATE             = 14600;
	int ALERT_MANAGE_DELETE             = 14700;
	int ALERT_GET_TRIGGERED_MACHINES    = 14800; // get the full list of warning and alert machines
	int ALERT_GET_ALL_MACHINES			= 14900;
	
	/**
	 * 14901 to 14904 follow ALERT_GET_ALL_MACHINES. Further alert codes can go up to 14999 before
	 * reaching GET_SG_LIVE_LIST_ADV at 15000.
	 */
	int ALERT_TRIGGERED_MACHINES = 14901;
	int BASIC_ALERT	= 14902;
	int ALERT_LOCATION	= 14903;
	int ALERT_GET_ALL_ALERTS = 14904;
	
	int GET_SG_LIVE_LIST_ADV            = 15000;
	
	// tech properties
	int GET_TECH_PROPERTIES             = 16000;
	int GET_SERVER_CONFIG               = 17000;
	int GET_TECHS_TO_ADMIN				= 17050; // used to get only those technicians for which we have admin permission
	
	/**
	 * License commands use 18000 to 18003; the next one would be 18004.
	 */
	int PUT_LICENSE                     = 18000;
	int GET_LICENSE						= 18001;
	int SET_SERVER_TRIAL_MARKER			= 18002;
	int REMOVE_LICENSE					= 18003;
	
	int SET_SERVER_CONFIG               = 19000;
	int SET_TECH_PROPERTIES             = 19100;
	int MERGE_TECH_PROPERTIES			= 19200;
	
	int FETCH_SERVER_LOG                = 20000;
	int FETCH_NEXT_SERVER_LOG_CHUNK		= 20010; // fetch the next part of the server log only
	int FETCH_SERVER_LOGO               = 21000;
	int SET_SERVER_LOGO                 = 22000;
	
	int UPDATE_MACHINES                 = 23000;
	int STOP_DISABLE_V3_MACHINES        = 24000;
	int FETCH_SG_CONFIG                 = 25000;
	int STORE_SG_CONFIG                 = 26000;
	int CLOSE_MINI_SESSION              = 27000; // cleanup after the mini-client
	int MINI_SESSION                    = 28000; // start a mini session
	int MINI_SESSION_TRANSACTION        = 29000;
	int MINI_SESSION_PASSWORD_REQUIRED  = 30000;
	int MINI_SESSION_LOGIN              = 31000;
	/**
	 * 31050 to 31052 fit between MINI_SESSION_LOGIN (31000) and MINI_SESSION_INSTALL_V4 (31100).
	 */
	int STOP_DISABLE_MACHINES_NEXT_REGISTER = 31050;
	int MIGRATE_MACHINES_NEXT_REGISTER = 31051; 
	int RUN_TOOLBOX_NEXT_REGISTER = 31052;
	
	int MINI_SESSION_INSTALL_V4         = 31100;
	int MINI_SESSION_IS_ELEVATED        = 31200;
	int MINI_SESSION_DO_ELEVATE         = 31300; // begin an elevation attempt
	int MINI_SESSION_IS_V3_INSTALLATION = 31400; 
	int MINI_SESSION_UNINSTALL_V4       = 31500;
	int FETCH_BRANDING_SETTINGS			= 31600;
	int SAVE_BRANDING_SETTINGS			= 31601;
	int TEST_EMAIL						= 32000; // test sending an email
	int TEST_LDAP						= 33000;
	int TEST_RADIUS						= 33100;
	int TEST_RADIUS_LOGIN				= 33200;
	int TEST_LDAP_SEARCH				= 34000;
	int TEST_LDAP_LOGIN					= 35000;
	/**
	 * Source order is not numeric order here: TOOLBOX_SAVE (34100) is listed after TEST_LDAP_LOGIN
	 * (35000) but is lower. Check a new value against every constant by value, not by its
	 * neighbours in the file, or two commands will collide.
	 */
	int TOOLBOX_SAVE					= 34100;
	int TOOLBOX_GET						= 34200;
	int TOOLBOX_REMOVE_RESOURCE			= 34500;
	int TOOLBOX_GET_SHARED				= 34600;
	int TWO_TIER_GET_KEYS				= 34700;
	int TWO_TIER_REMOVE_KEY				= 34701;
	
	/**
	 * Starts at 34705, leaving 34702 to 34704 free after the two-tier key commands.
	 */
	int API_GET_KEYS					= 34705;
	int API_REMOVE_KEY					= 34706;
	int API_CREATE_KEY					= 34707;
	int API_SET_KEY						= 34708;
	

	// HTTPS management commands
	int GEN_SELF_SIGNED_CERT			= 36000;
	int UPLOAD_SIGNED_CERT_KEYSTORE		= 37000; // upload a signed keystore
	// let's encrypt
	int GET_KEYSTORE_DETAILS			= 38001;
	int LETS_ENCRYPT_KEYSTORE			= 38002;
	int GET_KEYSTORE_EXPIRY				= 38003;
	int RENEW_LE_CERTIFICATE			= 38004;
		
	// demo mode protocol
	int DEMO_REGISTER_PRESENTATION      = 39000;
	int DEMO_GET_PRESENTATION_LIST		= 40000;
	int DEMO_DELETE_PRESENTATION        = 41000;
	int DEMO_PRESENTATION_STARTED       = 42000;
	int DEMO_PROXIED_CLIENT_CONTROLLER  = 43000;
	int DEMO_GET_PRESENTATION_ATTENDEE_LIST	= 44000;
	int LIC_GET_ATTENDEE_LIMIT = 45000;
	int LIC_GET_REMOTE_MACHINE_LIMIT  = 46000;
	int FSYNC_SEND = 47000;
	int FSYNC_TRANSACT = 48000;
	
	// invitation support
	int INVITATION_REQUEST				= 50000;
	int INVITATION_DELETE				= 51000;
	int INVITATION_UPDATE				= 52000;
	int INVITATION_GETALL				= 53000;
	int INVITATION_FETCH_CONFIGURATION 	= 54000;
	int INVITATION_SEND				 	= 55000;
	int INVITATION_SEND_QUICK		    = 56000;
	
	int LOAD_TEMPLATES_FOR_EVENTS		= 57000;
	// basic customer connection
	int CUSTOMER_CONNECT_STANDARD		= 60000;
	int CUSTOMER_CONNECT_INVITATION		= 61000;
	int BAD_INVITATION_MESSAGE			= 62000;
	int EXPIRED_INVITATION_MESSAGE		= 63000;
	int BAD_PASSWORD_MESSAGE			= 64000;
	int REQUEST_ACCESS					= 64100;
	
	
	/*
	 * tech software controls 
	 */
	int REPAIR_MACHINE					= 65000;
	int TECH_UI_SET_TECH_PASSWORD		= 66000;
	int TECH_UI_SET_CONNECTION_TYPE		= 66100;
	// sg updates
	int AUTO_UPDATE_SG_SERVICES			= 66500;
	int BATCH_FETCH_SIMPLE_REQUESTS		= 67000;
	int BATCH_FETCH_COMPLEX_REQUESTS	= 67500;
	int SESSION_SUMMARY     		    = 68000;
	int REQUEST_CONFIG_BACKUP		    = 68001; // create a new configuration backup of the current server settings
	int GET_LAST_BACKUP			    = 68002; // get info on the most recent backup done
	int SESSION_PERFORMANCE			= 68003;
	
	int FWD_RULE_CREATE				= 68004;
	int FWD_RULE_CANCEL				= 68005;
	
	int REQUEST_SERVER_RESTART		    = 68006;
	int GET_ENCRYPTION_KEYS          = 68007;
	
	int TECH_UI_GET_VISIBLE_TECHS		= 69000;
	int TECH_UI_GET_VISIBLE_GROUPS		= 69001;
	
	/* app profiles
	 */
	int TECH_UI_GET_APP_PROFILES		= 69050;
	int TECH_UI_SAVE_PROFILE			= 69051;
	int TECH_UI_DELETE_PROFILE			= 69052;
	int TECH_UI_CREATE_PROFILE			= 69053;



	/* WEBSERVICE
	 */
	int WEBSERVICE_GET_LATEST_VERSION   = 70000;
	int WEBSERVICE_IS_PUBLIC           	= 71000;
	int WEBSERVICE_GET_PUBLIC_IP        = 72000;
	int LE_AGREEMENT_URL_FETCH			= 72500;
	int TOTP_CODE_CHECK					= 72600;
	int GET_FIREWALL_STATUS             = 73000;
	int REQUEST_PORT_MAPPING            = 74000;
	int REMOVE_PORT_MAPPING             = 75000;
	int IS_PORT_MAPPED                  = 76000;
	int WAKE_ON_LAN						= 77000;
	int GET_LDAP_GROUPS					= 78000;
	int GET_LDAP_BASES					= 78100;
	int GET_SSL_CERTS					= 78500;
	int ADD_SSL_CERT					= 78501;
	int DELETE_SSL_CERT					= 78502;
	
	int SET_SERVER_LANGUAGE				= 79000;
	
	int GET_SERVER_MEMORY				= 79100;
	int SET_SERVER_MEMORY				= 79200;
	int DO_DISK_CLEANUP					= 79300;

	// notifications
	int NOTIFICATION_CLEAR_ALL           = 80000;
	int NOTIFICATION_MARK_READ           = 81000;
	int NOTIFICATION_LOAD_ALL			= 82000;


	/* connector-only commands for diagnostic run options
	 */
	int DIAGNOSE_UPLOAD					= 91000;
	int DIAGNOSE_DOWNLOAD				= 92000;
	int DIAGNOSE_FINISHED				= 93000;
	int DIAGNOSE_UPLOAD_SPEED			= 94000;
	int DIAGNOSE_DOWNLOAD_SPEED			= 95000;
	int DIAGNOSE_LATENCY				= 96000;
	
	
	/*
	 * Technician keyserver
	 */
	int GET_KEY_SERVER_SWITCHES			= 100000;
	int UNENCRYPTED_APPEND_TO_NEXT		= 101000;
	
	/*
	 * Avatar management for technicians
	 */
	int SET_AVATAR						= 103000;
	int GET_AVATAR						= 104000;
	
	
	
	/* micro-service hosting and management
	 */

	int REQUEST_SERVER_FETCH_SERVICE_LOG = 105000;


	int REMOVE_OLD_MACHINES				= 106000;

	int GET_CENTRALISED_DEBUGGING		= 107000;
	int GET_CURRENTLY_CONFIGURED_DETAILS	= 108000;
	int REQUEST_HISTORY_NEW_SEARCH		= 109000;
	int REQUEST_HISTORY_MORE_DATA		= 109001;
	
	int HISTORY_UPLOAD_VIDEO			= 109002;
	int HISTORY_HAS_VIDEO				= 109003;
	int HISTORY_DELETE_VIDEO			= 109004;
	int HISTORY_DOWNLOAD_VIDEO			= 109005;
	int HISTORY_SET_PASSWORD			= 109006;
	
	int GET_VIDEO_FILENAME				= 109007;
	
	int REQUEST_HISTORY_METRICS			= 109008;
	int DELETE_SESSION_HISTORY			= 109009;
	
	int REQUEST_MACHINE_SOFTWARE		= 109010;
	
	int REQUEST_ALERT_NEW_SEARCH		= 109050;
	int REQUEST_ALERT_MORE_DATA			= 109051;
	
	int GET_PERFORMANCE_STATS			= 109100;
	int REQUEST_REPORT			    	= 109200;
	int FETCH_REPORT			    	= 109201;
	
	// monitoring control
	int MONITORING_SWITCH				= 110001;
	int MONITORING_DETAILS_120s			= 110002;
	int MONITORING_BATCH_GET_THUMBNAILS	= 110004;
	int MONITORING_FETCH_BIGSCREEN			= 110005;
	int MONITORING_REQUEST_BIGSCREEN		= 110006;
	int MONITORING_CHANGE_SCREEN			= 110007;

	int INVALIDATE_ME						= 120001;

	int REGISTER_WTOK						= 130001;
	int WTOK_PING							= 130002;
	int WTOK_DEREGISTER						= 130003;
	int WTOK_CLEAR_ACCESS_HANDLERS			= 130004;
	
	int CREATE_SECMSG						= 140001;

	int BIGPIPE_LOSSY_SEND					= 150001;
	int BIGPIPE_SERVICE_PING				= 150002;
	int BIGPIPE_SERVICE_PING_ACTIVITY		= 150003;
	int BIGPIPE_SERVICE_LOSSY_MESSAGE		= 150004;
	int BIGPIPE_CONFIG_FILE					= 150005;
	int BIGPIPE_CONFIG_RESTART				= 150006;
	int BIGPIPE_CONFIG_READY				= 150007;

	int SERVERSTATS_STACKDUMP				= 160001;

	int	RASERVICE_CHECK_CONSOLE				= 170001;
	int RASERVICE_STATE_DUMP				= 170002;

	int	WTRANS_CHECK_EVENTS					= 170003;
	int RASERVICE_NOTIFY_POPUP				= 180000;

	//============================================================================
	// TOTP setup
	//============================================================================

	int TOTP_NEW_KEY						= 190000;
	int TOTP_VERIFY							= 190001;
	
	
	//============================================================================
	// port forwarding
	//============================================================================
	
	int PORT_FORWARD_GET_SPECS				= 191000;
	int PORT_FORWARD_PIN_SPEC				= 191001;
	int PORT_FORWARD_UNPIN_SPEC				= 191002;
	

	//============================================================================
	// centralised peer configuration
	//============================================================================

	int PEERCONFIG_GET_ALL = 192000;
	int PEERCONFIG_SAVE = 192001;
	int PEERCONFIG_NAME = 192002;
	int PEERCONFIG_NAME_SAVE = 192003;
	int PEERCONFIG_DELETE = 192004;

	//============================================================================
	// centralised cluster support
	//============================================================================

	int CLUSTERING_SET_CENTRAL = 193001;

	
	//============================================================================
	// direct patching / deployment operations
	//============================================================================
	int DIRECT_MACHINE_STREAM = 194000;
	int PATCH_MACHINE_STREAM = 194001;
	int PATCH_MACHINE_STREAM_SYNC = 194002;

	//============================================================================
	// server to server transfer operations
	//============================================================================
	
	int CROSS_MACHINE_TRANSFER = 196000;
	int	CROSS_TRANSFER_PROGRESS = 196001; // return status

	
	
	//============================================================================
	// debug and training simulators
	//============================================================================
	int SIMULATION_SAVE = 200001;
	int SIMULATIONS_FETCH = 200002;


	// ****************
	//
	// NOTIFICATIONS - for commuting updates back and forth w/o a necessary request-response aspect.
	//
	// ****************
	
	int NOTIFY_LISTCHANGED              = 10001000;
	int NOTIFY_WARNING                  = 10002000;
	int NOTIFY_CUSTOMER_LIVECHANGED     = 10003000;
	int NOTIFY_SESSIONS					= 10004000;
	int NOTIFY_HISTORY					= 10005000;
	
	/**
	 * 10005200 and 10005500 sit inside the 10005000 to 10006000 step. Further inserts there must
	 * avoid both.
	 */
	int NOTIFY_ALERT_HISTORY			= 10005200;
	
	int NOTIFY_METRICS					= 10005500;
	
	int NOTIFY_BIGSCREEN				= 10006000;
	
	int NOTIFY_MACHINE_ADDED			= 10007000;
	int NOTIFY_MACHINE_ONLINE			= 10008000;
	int NOTIFY_MACHINE_OFFLINE			= 10009000;
	int NOTIFY_MACHINE_REMOVED			= 10010000;
	int NOTIFY_MACHINE_FILTERABLE_CHANGED	= 10011000;
	int NOTIFY_MACHINE_DATA_CHANGED		= 10012000;
	int NOTIFY_SESSION_ADDED			= 10013000;
	int NOTIFY_SESSION_REMOVED			= 10014000;
	int NOTIFY_MINI_SESSION_READY		= 10015000;
	int NOTIFY_SESSION_PROPERTIES_CHANGED	= 10016000;
	int NOTIFY_LICENSE_STATE			= 10017000;
	int NOTIFY_ALERT_ADDED				= 10018000;
	int NOTIFY_ALERT_REMOVED			= 10019000;
	int NOTIFY_ALERT_UPDATED			= 10020000;
	int NOTIFY_ALERT_TARGETS			= 10021000;
	int NOTIFY_NOTIFICATION				= 10022000;
	int NOTIFY_ONECLOCK					= 10023000;
	int NOTIFY_SGUPDATING				= 10024000;
	int NOTIFY_REMOTE_USER_ACCEPT		= 10025000;
	int NOTIFY_BATCH_COMPRESSED			= 10026000;
	int NOTIFY_PEERS_CHANGED			= 10027000;
	int NOTIFY_BATCH_GZIPSTREAM			= 10028000;
	int NOTIFY_CONFIG_CHANGE			= 10029000;
	int NOTIFY_CROSS_TRANSFER_PROGRESS	= 10030000;
	
	/* Lossy messages, used for UDP-based connections
	 */

	int UDP_WHOAMI						= 2001000;
	int UDP_IAMTHIS						= 2002000;
	int UDP_ISEEYOU						= 2003000;
	int UDP_ALLDONE						= 2004000;
	int UDP_USETHISTOCOMMUNICATE		= 2005000;

	int UDP_LOSSY						= 3001000;
	int UDP_LOSSY_RESPONSE				= 3002000;
	int UDP_LOSSY_ECHO					= 3003000;
	int UDP_LOSSY_TEST					= 3004000;
	/**
	 * Holds several lossy commands in one message, so each carries its own code inside it.
	 */
	int LOSSY_MULTIPLE_BATCH			= 3005000; // wrapper to hold multiple lossy commands
	int	UDP_GUARANTEED_ECHO				= 3006000;
	
	/* Peer messages for synchronising hosts
	 */	

	int PEER_ECHO						= 4001000;
	int PEER_ISSUE_LICENSES				= 4002000;
	int PEER_ADD_SESSION_TOKEN			= 4003000;
	int PEER_REMOVE_SESSION_TOKEN		= 4004000;
	int PEER_NOTIFY_HISTORY				= 4005000;
	int PEER_VERSION					= 4006000;
	
	/* admin client commands
	 */	
	int	ADMINC_SHUTDOWN					= 5001000;
	int	ADMINC_LOGIN					= 5002000;
	int ADMINC_PEER_SETUP				= 5003000;

	int ADMINC_BAD_LOGIN				= 5004000;
	int ADMINC_PEER_RELOAD				= 5005000;
	int ADMINC_PEER_SETUP_ERROR			= 5006000;
	int	ADMINC_PEER_GET_NAME			= 5007000;
	int ADMINC_GET_SERVER_KEYS			= 5008000;
	int ADMINC_GET_BP_AUTH_TOKEN		= 5009000;
	
	/* special values returned more as feedback than anything else
	 */
	int SERVERCONFIG_PROFILENAMES		= 9900001;
	int SERVERCONFIG_PROFILETYPES		= 9900002;
	

	// update-based commands
	public static String	ACTIVITY_UPDATE = "ACTIVITY_UPDATE";
	public static String	ACTIVITY_STOP_DISABLE = "ACTIVITY_STOP_DISABLE";
	public static String	ACTIVITY_STOP_ONLY = "ACTIVITY_STOP_ONLY";
	public static String	ACTIVITY_SERVICE_SESSION = "ACTIVITY_SERVICE_SESSION";
	public static String	ACTIVITY_CLEAR_VERSION = "ACTIVITY_CLEAR_VERSION";
	public static String	ACTIVITY_RESTART_SERVICE = "ACTIVITY_RESTART_SERVICE";
}
