/*
 * Holds the program's feature, fix and debugging switches and a few numeric limits as public
 * static fields that any code can read and assign directly. Most values are literals. Only the
 * derived groups under SH_1468, SH_1446 and SH_1501 copy a master field when the class
 * initializes, so for them the order of declaration matters. No field is final, so none is a
 * compile-time constant, and a read from another class gets the field's current value rather than
 * an inlined copy. There are no methods and no other shared state.
 */
package utils.switches;

/**
 * Feature and debugging switches. Switches are just fields in this class, accessible in code like
 * {@code Switches.MY_SWITCH}.
 */
public class Switches {
  /**
   * Derived switches copy this value once, when the class initializes; assigning SH_1468 later
   * leaves them unchanged. Each master must stay declared above the switches that read it.
   */
  public static boolean SH_1468 = true;
  /**
   * A literal, not copied from SH_1468, so it stays false whatever the master holds.
   */
  public static boolean SH_1468_debugging = false;
  // individual switches default to the SH_1468 master switch
  public static boolean SH_1468_fullDuplexSpaceWaitTimeout = SH_1468;
  /**
   * Like the field above, this takes SH_1468's value at class initialization. With the master
   * true, all five derived switches start true, and turning one off means assigning that field
   * itself.
   */
  public static boolean SH_1468_sslToTcpSocketTimeout = SH_1468;
  public static boolean SH_1468_fullDuplexPacketWaitTimeout = SH_1468;
  public static boolean SH_1468_nlQuietManagerDeadOnQuiet = SH_1468;
  /**
   * This is the last field that copies SH_1468. Later fields with the SH_1468_ prefix are literals
   * and do not follow the master.
   */
  public static boolean SH_1468_liveTestsQuitAfterNlErrorTimeout = SH_1468;

  // individual switches default to the SH_1446 master switch
  public static boolean SH_1446 = false;
  /**
   * An independent literal that the master's value never reaches.
   */
  public static boolean SH_1446_debugging = false;
  /**
   * Both copy SH_1446 at class initialization, so they start off and need setting individually to
   * enable.
   */
  public static boolean SH_1446_sendBatchedHostnameUptime = SH_1446;
  public static boolean SH_1446_showUptimeInUI = SH_1446;

  /**
   * Master for a single derived field only. The four debugging fields below it are literals and
   * ignore it.
   */
  public static boolean SH_1501 = true;
  public static boolean SH_1501_debugging = false;
  public static boolean SH_1501_debuggingTechSizes = false;
  public static boolean SH_1501_debuggingSubscriptionSources = false;
  public static boolean SH_1501_debuggingServerUdpSocketTraces = false;
  /**
   * Copies SH_1501 at class initialization, like the SH_1468 group.
   */
  public static boolean SH_1501_thumbnailThreadUnique = SH_1501;

  /**
   * A standalone switch with no master; it starts off.
   */
  public static boolean TECH_NOTIFY_ACTION = false;

  /**
   * The two SH_1671 fields are separate literals and nothing here links the second to the first,
   * so code that wants both behaviours must set each one.
   */
  public static boolean SH_1671_lossyNoThreadsOnGuaranteed = false;
  public static boolean SH_1671_lossyNoThreadsOnGuaranteedInclLarge = false;

  /**
   * A literal true, not derived from any master.
   */
  public static boolean SH_1509_XP_RDP_SUPPORT = true;

  /**
   * Also a plain literal that starts on.
   */
  public static boolean SH_1531_ALERT_ID_DUPLICATES_FIX = true;

  /**
   * Both aux archive switches start false and are independent of each other in this class.
   */
  public static boolean JW_auxArchives = false;
  public static boolean JW_auxArchives_includingNativeUtils = false;

  public static boolean JW_ARMBUILDS = false;

  // Fixed limits and timings.
  public static int SH_1778_tcpTransportBufferCount = 20000;
  /**
   * These four SH_1778 sizes are plain int literals, unrelated here to each other and to the
   * SH_1778 booleans further down.
   */
  public static int SH_1778_tcpTransportPoolSize = 1000;
  public static int SH_1778_wdsNonRaSelectPoolSize = 20;
  /**
   * Equal to the previous size but set separately, so changing one leaves the other at 20.
   */
  public static int SH_1778_wdsRaSelectPoolSize = 20;
  public static int SH_2210_waitForResetMinutes = 5;
  /**
   * Declared long, unlike the neighbouring ints, so it can hold values past Integer.MAX_VALUE; the
   * literal 5000 widens to 5000L.
   */
  public static long SH_2235_pollThreadClaimTimeout = 5000;
  public static int SH_raGenStoreUploadConcurrency = 50;
  /**
   * 30 * 1000 is an int constant expression evaluated once to 30000, well inside int range.
   */
  public static int SH_raGenStoreUploadTimeout = 30 * 1000;

  // Debugging, development, and switches that loosen security or licensing: off.
  public static boolean SHFTP_noEncryptionOnLocalTransfers = false;
  /**
   * Despite its SH_1468_ prefix, this is a literal false and does not follow the SH_1468 master.
   */
  public static boolean SH_1468_beepOnHttpShutdown = false;
  public static boolean SH_1543_changeTrackingDebugging = false;
  public static boolean SH_1559_centralClockStdout = false;
  public static boolean SH_1566_disableSslTransport = false;
  public static boolean SH_1582_blockingByteInputStreamHashMapCleanupDebugging = false;
  public static boolean SH_DDLogOutputToStdout = false;
  public static boolean SH_XXXX_mxDumpOnWrite = false;
  public static boolean SH_allowAnyPatchVersionToConnect = false;
  public static boolean SH_allowBlockyUpscalingInScreenshots = false;
  public static boolean SH_artificiallyTimeoutBlockingNioSocketReads = false;
  public static boolean SH_disableIOSWebApp = false;
  public static boolean SH_expose_as_a_service_dev_code = false;
  public static boolean SH_internalProxyServerStateTracking = false;
  public static boolean SH_nlBefUseHighGranularityLimiter = false;
  public static boolean SH_use50LicensingDate = false;
  /**
   * Ends the off group; every field from SHFTP_noEncryptionOnLocalTransfers down to here is a
   * literal false.
   */
  public static boolean TECH_RUN_TOOL_ACTION = false;

  // Fixes and features: on.
  public static boolean SH_1468_clearHttpBuffersOnTimeouts = true;
  /**
   * The SH_1468_ fields in this group are literal true and keep that value even when SH_1468 is
   * assigned false.
   */
  public static boolean SH_1468_clearOldNlStatsOnTransportSwitch = true;
  public static boolean SH_1468_nlCloseShellNlOnSwitchFail = true;
  public static boolean SH_1468_nlQuietManagerDetectClearBug = true;
  public static boolean SH_1468_nlQuietManagerDieOnQuiet = true;
  public static boolean SH_1468_nlQuietManagerDisableOnSwitch = true;
  public static boolean SH_1468_nlQuietManagerDownOnQuiet = true;
  public static boolean SH_1468_nlUseQuietManager = true;
  public static boolean SH_1468_quietManagerNotKillAlreadyDead = true;
  public static boolean SH_1468_suppressTemporaryShellNlFailurePrintouts = true;
  public static boolean SH_1468_updateUdpFwdRuleFromIncomingPacket = true;
  public static boolean SH_1543_autoTracking = true;
  public static boolean SH_1555_nlBefAdjustUp100 = true;
  public static boolean SH_1555_nlBefLongerAdjustPeriods = true;
  /**
   * Set independently of SH_1559_centralClockStdout in the off group, so enabling one does not
   * enable the other.
   */
  public static boolean SH_1559_centralClock = true;
  public static boolean SH_1562_resetSessionTimerOnFirstConnectOnly = true;
  public static boolean SH_1563_singlePaneTuneDialog = true;
  public static boolean SH_1566_prioritiseTransportHttpOverSsl = true;
  public static boolean SH_1566_showLocalStarsOnly = true;
  public static boolean SH_1569_sgConfigureUpdateUrlFromServiceLauncher = true;
  public static boolean SH_1575_bigScreensAsap = true;
  public static boolean SH_1582_blockingByteInputStreamHashMapCleanup = true;
  public static boolean SH_1582_trimNlResendsList = true;
  public static boolean SH_1582_useWebTransactorInsteadOfNodeTransactor = true;
  public static boolean SH_1595_largeTccMapPool = true;
  public static boolean SH_1595_nlUseChannelServerSockets = true;
  /**
   * Both channel server socket switches start true and are set separately; nothing in this class
   * makes the second depend on the first.
   */
  public static boolean SH_1595_nlUseChannelServerSocketsNioShim = true;
  public static boolean SH_1595_useNioSelectorsInWds = true;
  public static boolean SH_1638_terminateFailedIncoming = true;
  public static boolean SH_1638_timeoutUnconnectedPatches = true;
  public static boolean SH_1640_limitRaVersionFileReadingFrequency = true;
  public static boolean SH_1670_nlHrtQuitOnDeadNl = true;
  public static boolean SH_1740_attemptFullDuplexOverSsl = true;
  public static boolean SH_1751_sendPubkeyhashWithRecoveryKey = true;
  public static boolean SH_1767_remoteSupportCloseGracefullyOnQueueExit = true;
  public static boolean SH_1778_largerTccMapPool = true;
  public static boolean SH_1778_nioSocketCloseChannelsWithSockClose = true;
  public static boolean SH_1778_tcpCleanupAllSocketsOnFailureToHandle = true;
  public static boolean SH_1778_tcpTransportPacketReaderPool = true;
  /**
   * This is the last SH_1778 boolean that starts on; the next one starts off for the reason given
   * above it.
   */
  public static boolean SH_1778_tcpTransportTimeoutSslMappedSocket = true;
  // Off: a web connection is read on its own thread. Parked on the selector first, an HTTPS one would wait
  // for bytes its NIO SSL socket has already decrypted while the first four were read.
  public static boolean SH_1778_wdsUseSelectorsForNonRa = false;
  /**
   * From here to the end every field is again a literal true with no master.
   */
  public static boolean SH_1827_allSplitOnDup = true;
  public static boolean SH_1829_increaseWdsReadTimeout = true;
  public static boolean SH_1829_useNioSsl = true;
  public static boolean SH_1839_dualPrintStreamNoBufferLimit = true;
  public static boolean SH_1839_machineDbSaveLessOften = true;
  public static boolean SH_1847_closeSocketOnAnyHandlingException = true;
  /**
   * Starts true independently of the switch above, so turning either off leaves the other on.
   */
  public static boolean SH_1847_closeSocketOnFailToHandle = true;
  public static boolean SH_2003_tcpTransportNoLockSocketOnGetHumanID = true;
  public static boolean SH_2018_monitorAllSslPxSocketsForInactivityAndClose = true;
  public static boolean SH_2018_tcpPrPoolSetName = true;
  public static boolean SH_2041_threadPoolCatchExceptions = true;
  public static boolean SH_2054_nullBuffersOnSslSocketClose = true;
  public static boolean SH_2092_useNioHandlerForFDHTTP = true;
  public static boolean SH_Lets_Encrypt_Support = true;
  public static boolean SH_TuneDialogSaysMax = true;
  public static boolean SH_XXXX_fdhttp_read_timeout = true;
  public static boolean SH_XXXX_monitorAllPxSocketsForInactivityAndClose = true;
  public static boolean SH_XXXX_nlBreakLoopOnChannelDied = true;
  public static boolean SH_XXXX_nlKeepaliveReaderConfidentSleep = true;
  public static boolean SH_XXXX_nlSleepOnPacketTimeout = true;
  public static boolean SH_XXXX_nlSleepOnPacketWriteTimeout = true;
  public static boolean SH_XXXX_nlStopAsyncAlways = true;
  public static boolean SH_XXXX_nlSymbioticHonourStopImmediate = true;
  public static boolean SH_XXXX_tcpTransportReturnValidNameIfUnconnected = true;
  public static boolean SH_XXXX_wdsExitHttpLoopOnFullDuplexFailure = true;
  public static boolean SH_addDirectMobileLink = true;
  public static boolean SH_alertTriggerSavesMachineDB = true;
  public static boolean SH_aliasProfileAppsToBaseApps = true;
  public static boolean SH_allowFailoverUrlOverride = true;
  public static boolean SH_allowFsUpgradesToMachineStreams = true;
  public static boolean SH_allowLossyTransportSwitchingInRa = true;
  public static boolean SH_allowRestoreFromBackup = true;
  public static boolean SH_autoForgetServices = true;
  public static boolean SH_batchCompressedNotificationsInServer = true;
  public static boolean SH_batchNotificationsOnTechSide = true;
  public static boolean SH_bumpAlertRegistryClockOnSave = true;
  public static boolean SH_compressTechTransactions = true;
  public static boolean SH_detailsPanelMinMaxSupport = true;
  public static boolean SH_diagnostics_improvements = true;
  public static boolean SH_doubleClickLaunchRequiresProximity = true;
  public static boolean SH_endOfSessionRatings = true;
  public static boolean SH_enhancement_2783401_3_indexedPerfStats = true;
  public static boolean SH_estimateUdpBandwidthOnConnect = true;
  public static boolean SH_failoverCheckAfterOverride = true;
  public static boolean SH_fixShAdminUsernameCase = true;
  public static boolean SH_fspaneZipButton = true;
  public static boolean SH_handleQuotesInAccessFilter = true;
  public static boolean SH_historyPanelFilters = true;
  public static boolean SH_machineAlertUpdatesNotifiedSeparately = true;
  public static boolean SH_massDeploy = true;
  public static boolean SH_minimum_disk_size = true;
  public static boolean SH_moreUsefulProxyServerTransactionErrorResponses = true;
  public static boolean SH_multiControl = true;
  /**
   * Starts true, while SH_nlBefUseHighGranularityLimiter in the off group starts false; the two
   * are separate fields with no link here.
   */
  public static boolean SH_nlBefUseImprovedGranularityLimiter = true;
  public static boolean SH_nlFixedBandwidthLimiting = true;
  public static boolean SH_nlFractionalTcpBandwidthLimiting = true;
  public static boolean SH_nlNoChannelDiedOnWriteDataPacketException = true;
  public static boolean SH_nlNoTraceClosingBufStreams = true;
  public static boolean SH_nlTcpTransportCloseOnTimeout = true;
  public static boolean SH_nlTrackMaxBandwidth = true;
  public static boolean SH_noReportTrustWarningsInitially = true;
  public static boolean SH_noZipDownload = true;
  public static boolean SH_processNotificationsInBatches = true;
  public static boolean SH_raAppProfileShortcut = true;
  public static boolean SH_raGenStore = true;
  public static boolean SH_readOnlyPropertyMaps = true;
  public static boolean SH_reloadServerKeysDat = true;
  public static boolean SH_remoteAccessNotify = true;
  public static boolean SH_remoteAccessReport = true;
  public static boolean SH_service_running_alert = true;
  public static boolean SH_sessionsInTechUiProcess = true;
  public static boolean SH_sgUrlDialogGrabFocusAsync = true;
  public static boolean SH_showToolboxCommonTools = true;
  public static boolean SH_silentReconnect = true;
  public static boolean SH_simpleRegexUseDotall = true;
  public static boolean SH_socketRestrictorAllows3minReconnect = true;
  public static boolean SH_subHistoryPanel = true;
  public static boolean SH_suppressNioSslCloseErrors = true;
  public static boolean SH_syncedSecmsgSaves = true;
  public static boolean SH_tabbedSessions = true;
  public static boolean SH_terminateSocketsOnReadTimeout = true;
  public static boolean SH_tool_schedule_ui = true;
  public static boolean SH_updatedConnectionTuning = true;
  public static boolean SH_uploadDirtyPropertiesOnly = true;
  public static boolean SH_view_all_monitors_button = true;
  public static boolean SH_windows_registry_alert = true;
  public static boolean SH_xxxx_fdhttpNoFullTraceOnClose = true;
  public static boolean SH_xxxx_nlCloneReedSolomon = true;
  public static boolean SLB_audio = true;
  public static boolean SLB_perfomanceEventsViaLoggingFramework = true;
  public static boolean SLB_radiusChallengeSupport = true;
  /**
   * The last switch. Like the rest of this group it is a literal true that any code can reassign
   * at runtime.
   */
  public static boolean v45 = true;
}
