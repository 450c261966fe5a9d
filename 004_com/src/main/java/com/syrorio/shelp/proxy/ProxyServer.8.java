package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.profiles.AppProfileRepository;
import com.syrorio.profiles.model.AppProfile;
import com.syrorio.sdemo.AttendeeInfo;
import com.syrorio.sdemo.DemoQueryHandler;
import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.sdesktop.common.OpusConfig;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.history.SearchConfig;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.proxy.alerts.AlertRegistry;
import com.syrorio.shelp.proxy.alerts.AlertStateManager;
import com.syrorio.shelp.proxy.authentication.TOTPAuthenticator;
import com.syrorio.shelp.proxy.authentication.TOTPConfig;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.common.ProxyServerAPI;
import com.syrorio.shelp.proxy.common.TechPrefsFileUtil;
import com.syrorio.shelp.proxy.config.LazyPassword;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechGroup;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.config.TransientTechGroup;
import com.syrorio.shelp.proxy.logging.EmailTemplateLoader;
import com.syrorio.shelp.proxy.logging.access.AccessSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.access.TechJoinAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.access.TechLeaveAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.support.CustJoinSessionEvent;
import com.syrorio.shelp.proxy.logging.support.SupportSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.support.TechJoinSupportSessionEvent;
import com.syrorio.shelp.proxy.reporting.ReportGenerator;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.LocatedResource;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.proxy.types.apptunnel.AppTunnelSpecification;
import com.syrorio.shelp.tech.admin.BrandingSettings;
import com.syrorio.shelp.tech.admin.enterprise.PeerConfig;
import com.syrorio.shelp.tech.reporting.ReportRequest;
import com.syrorio.shelp.tech.reporting.ReportResult;
import com.syrorio.shelp.tech.video.VideoConverterThread;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.shelp.util.PriorityRunner;
import com.syrorio.shelp.util.PropertiesToMessage;
import com.syrorio.shelp.util.WindowsFirewallUtil;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FileUtils;
import com.syrorio.utils.KeyStoreUtility;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.authentication.LDAPAuthenticator;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.authentication.RadiusAuthenticationRequest;
import com.syrorio.utils.authentication.SHRadiusAuthenticator;
import com.syrorio.utils.authentication.ServerAuthenticationHandler;
import com.syrorio.utils.zip.GZIPer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.directory.DirContext;

import utils.ddebug.DDLog;
import utils.email.CommonEmailer;
import utils.email.HtmlEmailer;
import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.files.PathUtil;
import utils.files.ZipUtils;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.ostools.OS;
import utils.progtools.FileCleanup;
import utils.radius.TestLoginChallengeHandler;
import utils.site.transact.TrialUtil;
import utils.string.HexData;
import utils.swing.cui.types.CUIField;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;
import utils.upnp.SimpleUPnP;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener, UnrecognisedPacketHandler,
        LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider, AlertAllocationListener,   NotificationRegistry.NotificationImplementor,
        ProxyServerAPI
{
    public static int rsSessionCount = -1;
    public static int raSessionCount = -1;

    public static int presentationsRegistered = -1;
    public static int diagSessionCount = -1;

    public static int fileSessionCount = -1;
    public static int terminalSessionCount = -1;
    public static int tunnelSessionCount = -1;
    public static int vncSessionCount = -1;
    public static int screenSessionCount = -1;

    //Used as the one instance running
    public static ProxyServer INSTANCE;

    private int machineConnectionId = 0;
    private final Object machineConnectionId_LOCK = new Object();

    private final RemoteFSHandler localFSHandler = new RemoteFSHandler(localFS);
    private final CustomerRegistry customerRegistry = new CustomerRegistry();
    private final MachineRegistry machineRegistry = new MachineRegistry();
    private final MachineDB machineDB = new MachineDB();
    private final MiniSessionRegistry minis = new MiniSessionRegistry();
    private final NodelinkRegistry sgnlregistry = new NodelinkRegistry(machineRegistry);
    private final AlertRegistry alertRegistry = new AlertRegistry();
    private final NotificationRegistry notificationRegistry = new NotificationRegistry(this);
    private final ToolBoxRegistry toolBoxRegistry = new ToolBoxRegistry();
    private final SSLManager sslManager = new SSLManager();

    private final ReloadThread reloadThread = new ReloadThread();
    private final LetsEncryptRequestThread letsEncryptRequestThread = new LetsEncryptRequestThread();

    private final DemoQueryHandler dhandler = new DemoQueryHandler();

    public static final FileCleanup fileCleanup = new FileCleanup();

    private final AppProfileRepository appProfiles = new AppProfileRepository(new File(new File("configuration"), "profiles"));

    private final CustomerOOBDataProcessor customerOOBDataProcessor = new CustomerOOBDataProcessor();
    private final SGSessionOOBDataProcessor sgOOBDataProcessor = new SGSessionOOBDataProcessor();
    private final SessionHistoryRepository historyRepository;
    private final VideoConverterThread videoConverter = new VideoConverterThread();
    private final MonitoringAPI monitoring = new MonitoringAPI();

    private String latestLEAgreementURL = "https://letsencrypt.org/documents/LE-SA-v1.2-November-15-2017.pdf";

    class ServiceNameUpdateThread extends Thread {
        private final Machine machine;
        private final MachineName name;
        public ServiceNameUpdateThread(Machine machine, MachineName name) {
            super("ServiceNameUpdateThread");
            this.machine = machine;
            this.name = name;
            if (machine.isLaterThan(4, 1)) {
                start();
            }
        }

        @Override
        public void run() {
            System.out.println("[ProxyServer] Notifying " + machine.getMachineID() + " of name change.");
            try {
                Message message = new Message(1589706770);
                name.toMessage(message);
                monitoring.sendMessage(machine.getMachineID(), message);
            } catch (Throwable t) {
                System.out.println("[ProxyServer] WARNING: unable to update machine name");
                t.printStackTrace();
            }
        }
    }

    class TechnicianLeaveRemote implements SessionConcurrencyListener {

        private final long since;
        public boolean joined = false;
        private final TechUser techUser;
        private final String name;
        public TechnicianLeaveRemote(TechUser techUser, String name) {
            this.techUser = techUser;
            this.name = name;
            since = System.currentTimeMillis();
        }
        @Override
        public void sessionEnded() {
            long elapsed = System.currentTimeMillis() - since;
            String formatted = new ElapsedTimeFormatter().getCompleteFormattedTime(elapsed);
            TechLeaveAccessSessionEvent event = TechLeaveAccessSessionEvent.createEvent(techUser, name, elapsed, formatted);
            LoggingFramework.INSTANCE.logEvent(event);
            ServerStats.INSTANCE.technicianLeftRemoteSession();
        }
    }

    private final Object live_LOCK = new Object();
    private final HashMap<String, ShConcurrencyPiper> sh_live_map = new HashMap<String, ShConcurrencyPiper>();
    private final LinkedList<ShConcurrencyPiper> sh_live_list = new LinkedList<>();

    private final HashMap<String, SgConcurrencyPiper> sg_live_map = new HashMap<String, SgConcurrencyPiper>();
    private final LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<>();

    private final Object conc_LOCK = new Object();

    /**
     * Process a message from a tech connection and return the response.
     *
     */
    private Message doTechTransaction(Message msg, TechTransactionListener techListener) {
        Message ret;
        int type = msg.getType();
        try {
            if (type == 12000) {
                techListener.markLoginIfNecessary();

                ret = new Message(1);

                Customer[] infos = customerRegistry.getCustomerListAdvanced(techListener.techUser);
                for (Customer info : infos) {
                    long queuedFor = System.currentTimeMillis() - customerRegistry.getConnectedTime(info);
                    info.setWaitingFor(queuedFor);
                    if (techListener.techUser.canLoggedInTechUserSeeCustomer(info, techListener.loggedInContext)) {
                        ret.append(info.toMessage());
                    }
                }

            } else if (type == 13100) {
                //Message requesting number of machines
                ret = new Message(1);
                synchronized (live_LOCK) {
                    ret.append(machineRegistry.getMachineMapSize());
                }
            } else if (type == 67000) {
                ret = new Message(1);
                System.out.println("[ProxyServer] Received batch simple request");
                long start = System.currentTimeMillis();
                for (int i = 0; i < msg.length(); i++) {
                    int messageID = msg.getAsInt(i);
                    Message request = new Message(messageID);

                    Message response = doTechTransaction(request, techListener);

                    ret.append(response);
                }
                System.out.println("[ProxyServer] Responding with batch simple request (took " + (System.currentTimeMillis() - start) + "ms)");
            } else if (type == 67500) {
                ret = new Message(1);
                for (int i = 0; i < msg.length(); i++) {
                    Message request = (Message) msg.get(i);
                    Message response = doTechTransaction(request, techListener);
                    ret.append(response);
                }
            } else if (type == 18001) {
                //Generic License Request
                Message licenseMessage = new Message(1);
                LicenseConfig.get().saveToMessage(licenseMessage);

                ret = new Message(1);
                ret.append(licenseMessage);

            } else if (type == 17050) {
                String xml = ServerConfig.get().getXMLForTechniciansIn(techListener.techUser.groupsUserCanAdmin);

                ret = new Message(1);
                ret.append(xml);

                // Add the groups this user can administer, as it allows their UI to list groups with
                // properly translated descriptions
                for (TechGroup group : ServerConfig.get().getAllTechGroups()) {
                    if (techListener.techUser.canAdministerGroup(group)) {
                        ret.append(TransientTechGroup.fromGroup(group).toMessage());
                    }
                }
            } else if (type == 17000) {
                //Generic Server Config Request
                if (techListener.techUser.isServerAdmin() || techListener.loggedInContext.canAdministerServer() || techListener.techUser.canAdministerGroups()) {
                    Message serverMessage = new Message(1);
                    if (techListener.techUser.isServerAdmin() || techListener.loggedInContext.canAdministerServer()) {
                        //Full admin
                        ServerConfig.get().saveToMessage(this, serverMessage, true);
                    } else {
                        //Partial admin
                        ServerConfig trimmed = ServerConfig.getTrimmedConfig(techListener.techUser.groupsUserCanAdmin);
                        trimmed.saveToMessage(this, serverMessage, true);
                    }

                    Message licenseMessage = new Message(1);
                    LicenseConfig.get().saveToMessage(licenseMessage);

                    Message defaultEmailMessage = new Message(1);
                    defaultEmailMessage.append(Templates.twoTierActivationSubject);
                    defaultEmailMessage.append(Templates.twoTierActivationContent);
                    defaultEmailMessage.append(Templates.adminTwoTierActivationSubject);
                    defaultEmailMessage.append(Templates.adminTwoTierActivationContent);

                    Message keystoreMessage = getKeystoreDetails();

                    ret = new Message(1);
                    ret.append(serverMessage);
                    ret.append(licenseMessage);
                    ret.append(defaultEmailMessage);
                    ret.append(OS.isWindows());
                    ret.append(keystoreMessage);
                } else {
                    ret = new Message(-1);
                    ret.append("Insufficient Privileges");
                }
            } else if (type == 19200) {
                //Technician properties merge
                mergeProperties(techListener.getTechUser(), msg);

                ret = new Message(1);
            } else if (type == 19100) {
                //Technician properties save
                saveProperties(techListener.getTechUser(), msg);

                ret = new Message(1);
            } else if (type == 19000) {
                //Generic Server Config Commit
                if (techListener.techUser.isServerAdmin() || techListener.loggedInContext.canAdministerServer() || techListener.techUser.canAdministerGroups()) {
                    ret = new Message(1);
                    ServerConfig config = new ServerConfig();
                    config.fromMessage(msg, true);

                    if (CentralDebugging.PRINT_SERVER_CONFIG_ON_SAVE)
                        System.out.println(config.printConfig());

                    reloadThread.pauseConfigReloading();
                    try {
                        if (techListener.techUser.isServerAdmin() || techListener.loggedInContext.canAdministerServer()) {
                            config.saveToDefaultFile();
                        } else {
                            ServerConfig.get().overwriteTechniciansInGroups(techListener.techUser.groupsUserCanAdmin, config.technicians, config.anonymousTechnicians);
                            ServerConfig.get().saveToDefaultFile();
                        }
                        reloadConfigFromFile();
                        reloadThread.updateLastModified();
                        notifyConfigChanged(techListener);
                    } finally {
                        reloadThread.enableConfigReloading();
                    }
                } else {
                    ret = new Message(-1);
                    ret.append("Insufficient Privileges");
                }

            } else if (type == 18002) {
                //New Trial Request
                String feature = msg.getNextString();
                byte dat[] = msg.getNextByteArray();
                System.out.println("[Trial] Notified of trial for " + feature);
                TrialUtil tu = new TrialUtil(new File("configuration"));
                tu.setRawLocalTrialMarker(feature, dat);
                System.out.println("[Trial] Feature " + feature + " = " + tu.amTrialling(feature) + ", " + tu.trialDaysLeft(feature));

                ret = new Message(1);

                notifyLicenseState();
                notifyConcurrency();
            } else if (type == 18000) {
                //New License Request
                String licenseData = (String) msg.get(0);

                License lic = License.read(licenseData);

                String filename = "configuration/shlicense.txt";
                File file = new File(filename);
                FileOutputStream fout = new FileOutputStream(file);

                StreamUtils.writeStringISO88591WithoutSize(fout, licenseData);
                fout.close();

                LicenseConfig.get().loadLicense(lic);
                LicenseConfig.get().dumpLicenseDetails();
                assessLicense();

                notifyLicenseState();
                notifyConcurrency();
                ret = new Message(1);
            } else if (type == 38002) {
                //Lets Encrypt request, the agreement URL is updated in the background.
                new Thread() {
                    @Override
                    public void run() {
                        updateLEAgreement();
                    }
                }.start();
                String domain = msg.getNextString();
                String email = msg.getNextString();
                LetsEncryptUtil util = new LetsEncryptUtil();
                KeytoolUtil.KeyStoreResult result = util.requestCertificate(domain, LetsEncryptUtil.DEFAULT_PASSWORD.toCharArray(), email, latestLEAgreementURL);
                ret = new Message(1);
                ret.append(result.success);
                ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
                ret.append(result.errorMessage);
                ret.append(result.expiryDate);
            } else if (type == 37000) {
                byte[] data = (byte[]) msg.get(0);
                String storepass = (String) msg.get(1);
                String keypass = (String) msg.get(2);
                File temporaryKeystore = new File("configuration", "keystore.tmp");
                try {
                    FileUtil.writeFile(temporaryKeystore, data);
                    KeytoolUtil.KeyStoreResult result = KeytoolUtil.testKeystore(temporaryKeystore, storepass, keypass);
                    if (result.success == 0) {
                        File keystoreFile = SslToTcp.KEYSTORE.getKeystoreFile();
                        if (keystoreFile.exists()) {
                            keystoreFile.delete();
                        }
                        temporaryKeystore.renameTo(keystoreFile);
                        reloadKeyStore(keypass.toCharArray(), storepass.toCharArray(), "Uploaded");
                    }

                    ret = new Message(1);
                    ret.append(result.success);
                    ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
                    ret.append(result.errorMessage);
                    ret.append(result.expiryDate);
                } finally {
                    try {
                        if (temporaryKeystore.exists()) {
                            temporaryKeystore.delete();
                        }
                    } catch (Throwable t) {

                    }
                }
            } else if (type == 38004) {
                letsEncryptRequestThread.renewNowAndBlock();

                ret = new Message(1);
            } else if (type == 38003) {
                try {
                    KeyStore openKeystore = KeyStoreUtility.openKeystore(SslToTcp.KEYSTORE.getKeystoreFile(), ServerConfig.get().keystoreStorePassword.getDecryptedPassword(), ServerConfig.get().keystoreKeyPassword.getDecryptedPassword());
                    long expiryDate = KeyStoreUtility.getExpiryDate(openKeystore);

                    ret = new Message(1);
                    ret.append(expiryDate);
                } catch (Throwable t) {
                    t.printStackTrace();
                    ret = new Message(-1);
                    ret.append(t.getMessage());
                }
            } else if (type == 38001) {
                try {
                    KeyStore openKeystore = KeyStoreUtility.openKeystore(SslToTcp.KEYSTORE.getKeystoreFile(), ServerConfig.get().keystoreStorePassword.getDecryptedPassword(), ServerConfig.get().keystoreKeyPassword.getDecryptedPassword());
                    KeyStoreUtility.KeystoreValidationResult validateKeystore = KeyStoreUtility.validateKeystore(openKeystore);

                    ret = new Message(1);
                    ret.append(validateKeystore.toMessage());
                } catch (Throwable t) {
                    t.printStackTrace();
                    ret = new Message(-1);
                    ret.append(t.getMessage());
                }
            } else if (type == 36000) {
                String domain = (String) msg.get(0);
                String org = (String) msg.get(1);
                KeytoolUtil ku = new KeytoolUtil();
                File temporaryKeystore = new File("configuration", "keystore.tmp");
                try {
                    String defaultPassword = SslToTcp.KEYSTORE.getDefaultKeystorePassword();
                    ku.generateSelfSignedCertificate(domain, org, temporaryKeystore.getPath(), defaultPassword);
                    KeytoolUtil.KeyStoreResult result = KeytoolUtil.testKeystore(temporaryKeystore.getPath(), defaultPassword, defaultPassword);

                    ret = new Message(1);
                    ret.append(result.success);
                    ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
                    ret.append(result.errorMessage);
                    ret.append(result.expiryDate);

                    if (result.success == 0) {
                        File keystoreFile = SslToTcp.KEYSTORE.getKeystoreFile();
                        if (keystoreFile.exists()) {
                            keystoreFile.delete();
                        }
                        temporaryKeystore.renameTo(keystoreFile);

                        reloadKeyStore(defaultPassword.toCharArray(), defaultPassword.toCharArray(), "SelfSigned");
                    }
                } finally {
                    try {
                        if (temporaryKeystore.exists()) {
                            temporaryKeystore.delete();
                        }
                    } catch (Throwable t) {

                    }
                }
            } else if (type == 20000) {
                //Full Logs Request
                int sizeToFetch = 1560576;
                File logFile = new File("server.log");
                RandomAccessFile fin = new RandomAccessFile(logFile, "r");

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(bout));

                try {
                    if (logFile.length() < sizeToFetch + 100000) {
                        //Copy file as normal
                        byte[] buf = new byte[0xc350];
                        int n = 0;
                        while (n != -1) {
                            n = fin.read(buf);
                            if (n > 0) {
                                out.write(buf, 0, n);
                            }
                        }
                    } else {
                        //Copy first half
                        int half = sizeToFetch / 2;
                        byte[] buf = new byte[0xc350];
                        int n = 0;
                        int tot = 0;
                        while (n != -1 && tot < half) {
                            n = fin.read(buf);
                            if (n > 0) {
                                out.write(buf, 0, n);
                                tot += n;
                            }
                        }

                        //Seek forward to end
                        fin.seek(fin.length() - half);
                        //Copy last half
                        n = 0;
                        out.write("\n\n\n".getBytes());
                        out.write("------- LOG TRIMMED FOR BREVITY --------\n".getBytes());
                        out.write("\n\n\n".getBytes());
                        while (n != -1 && tot < sizeToFetch) {
                            n = fin.read(buf);
                            if (n > 0) {
                                out.write(buf, 0, n);
                                tot += n;
                            }
                        }

                    }
                } finally {
                    try {
                        fin.close();
                    } catch (Throwable tt) {

                    }
                    FileUtil.robustClose(out);
                }

                ret = new Message(1);
                ret.append(bout.toByteArray());
            } else if (type == 57000) {
                int eventListSize = msg.getAsInt(0);

                ret = new Message(1);
                for (int i = 0; i < eventListSize; i++) {
                    String eventTemplatePath = msg.getAsString(i + 1);

                    File[] templateCandidates = new File[]{
                            new File("configuration/" + eventTemplatePath), //configuration/{event}.template
                            new File("configuration/" + eventTemplatePath + ".default"), //configuration/{event}.template.default
                            new File(eventTemplatePath), //.\{event}.template
                            new File(eventTemplatePath + ".default"), //.\{event}.template.default
                            new File("lib/" + eventTemplatePath), //lib\{event}.template
                            new File("lib/" + eventTemplatePath + ".default")//lib\{event}.template.default
                    };
                    File[] templateBases = new File[]{
                            new File("configuration"),
                            new File("configuration"),
                            new File("."),
                            new File("."),
                            new File("lib"),
                            new File("lib")
                    };
                    ArrayList<File> templateFiles = new ArrayList<>();
                    for (int c = 0; c < templateCandidates.length; c++) {
                        if (isInsideFolder(templateBases[c], templateCandidates[c])) {
                            templateFiles.add(templateCandidates[c]);
                        }
                    }
                    File emailFile = templateFiles.isEmpty() ? null : FileUtils.findFirstExistingFile(templateFiles.toArray(new File[0]));
                    if (emailFile == null) {
                        ret.append("");
                        ret.append("");
                    } else {
                        String result[] = EmailTemplateLoader.processTemplateFile(emailFile);
                        if (result == null || result.length != 2) {
                            ret.append("");
                            ret.append("");
                        } else {
                            ret.append(result[0]);
                            ret.append(result[1]);
                        }
                    }
                }
            } else if (type == 32000) {
                String host = (String) msg.get(0);
                String port = (String) msg.get(1);
                boolean tls = (Boolean) msg.get(2);
                boolean ssl = (Boolean) msg.get(3);
                boolean auth = (Boolean) msg.get(4);
                String username = (String) msg.get(5);
                String password = (String) msg.get(6);
                String fromEmail = (String) msg.get(7);
                String emailAddy = (String) msg.get(8);

                CommonEmailer.Settings settings = new CommonEmailer.Settings(host, port, auth, tls, ssl, ServerConfig.get().emailProperties);

                ret = new Message(1);

                try {
                    System.out.println("[ProxyServer] Sending test email to '" + emailAddy + "'");

                    CommonEmailer emailer = new HtmlEmailer(settings, username, password, fromEmail, "UTF-8");
                    emailer.setConnectionTimeout(0x1388);
                    emailer.setTimeout(0x1388);
                    emailer.send(
                            new String[]{emailAddy},
                            OemBranding.OEM_APPLICATION_NAME + " Test Email",
                            "This is an automated test email sent from " + (OemBranding.OEM_IS_SH ? "QuaneVik" : "XVUE")
                    );
                    ret.append(true);
                } catch (Throwable t) {
                    ret.append(false);
                    if (t.getCause() != null) {
                        ret.append(t.getMessage() + " (" + t.getCause().getMessage() + ")");
                    } else {
                        ret.append(t.getMessage());
                    }
                }
            } else if (type == 108000) {
                CUIField field[] = ServerConfig.get().getDetails();

                ret = new Message(1);
                for (CUIField aField : field) {
                    ret.append(aField.getLabel());
                }
            } else if (type == 34000) {
                String base = (String) msg.get(0);
                String filter = (String) msg.get(1);

                LDAPProperties props = new LDAPProperties();
                props.baseDN = base;
                props.filter = filter;

                ret = new Message(1);
                try {

                    ServerConfig config = ServerConfig.get();
                    LDAPAuthenticator ldap = new LDAPAuthenticator(ServerConfig.get().ldapHostname,
                            config.ldapPort, config.ldapAuthentication, config.ldapEnableSSL, config.ldapUsername, config.ldapPassword.getDecryptedPassword(),
                            config.getLDAPGroupClass(), config.getLDAPLogin(), config.getLDAPMemberAttribute(), config.ldapFollowLinks);
                    ArrayList<LDAPAuthenticator.LDAPUser> result = ldap.getAllMatchingLDAPUsernames(props);

                    ret.append(true);
                    if (result != null) {
                        ret.append(result.size());
                        for (LDAPAuthenticator.LDAPUser user : result) {
                            if (user != null) {
                                ret.append(user.nameInNameSpace);
                            } else {
                                ret.append("");
                            }
                        }
                    } else {
                        ret.append(0);
                    }

                } catch (Throwable tt) {
                    ret.append(false);
                    ret.append(LDAPAuthenticator.getErrorFromException(tt));
                }
            } else if (type == 35000) {
                LDAPProperties props = new LDAPProperties();
                props.baseDN = msg.getNextString();
                props.filter = msg.getNextString();

                String username = msg.getNextString();
                String password = msg.getNextString();

                props.groups = msg.getNextStringArray();
                boolean querySimple = msg.getNextBoolean();
                if (querySimple) {
                    props.setSimple();
                } else {
                    props.setAdvanced();
                }

                ret = new Message(1);
                try {
                    ServerConfig config = ServerConfig.get();
                    LDAPAuthenticator ldap = new LDAPAuthenticator(ServerConfig.get().ldapHostname,
                            config.ldapPort, config.ldapAuthentication, config.ldapEnableSSL, config.ldapUsername, config.ldapPassword.getDecryptedPassword(),
                            config.getLDAPGroupClass(), config.getLDAPLogin(), config.getLDAPMemberAttribute(), config.ldapFollowLinks);
                    LDAPAuthenticator.LDAPUser authenticate = ldap.authenticate(username, password, props);
                    ret.append(authenticate != null);
                } catch (Throwable tt) {
                    ret.append(false);
                    ret.append(LDAPAuthenticator.getErrorFromException(tt));
                }
            } else if (type == 34700) {
                //TwoTier Tokens Listing
                ret = new Message(1);
                ProxyTwoTierKeyManager.getInstance().summaryToMessage(ret);
            } else if (type == 34701) {
                //TwoTier Token Remove
                int techID = msg.getNextInt();
                String hostname = msg.getNextString();

                ProxyTwoTierKeyManager.getInstance().remove(techID, hostname);

                ret = new Message(1);
            } else if (type == 34200) {
                //Personal ToolBox Get
                ToolBox toolBox = toolBoxRegistry.getToolBoxFor(techListener.techUser);

                ret = toolBox.toMessage();
                ret.setType(1);
            } else if (type == 34600) {
                //Unique Shared ToolBoxes Get
                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Request received to fetch all shared toolboxes for user " + techListener.getTechUser());
                }
                ArrayList<ToolBoxGroup> result = new ArrayList<>();

                TechUser allTechnicians[] = ServerConfig.get().technicians;
                TechUser anonTechnicians[] = ServerConfig.get().anonymousTechnicians;
                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Found " + allTechnicians.length + " / " + anonTechnicians.length + " technicians (excluding admin)");
                }
                for (TechUser user : allTechnicians) {
                    appendSharedToolBoxesTo(user, techListener.techUser, result);
                }
                for (TechUser user : anonTechnicians) {
                    appendSharedToolBoxesTo(user, techListener.techUser, result);
                }
                appendSharedToolBoxesTo(ServerConfig.get().serverAdmin, techListener.techUser, result);

                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Received required for all shared toolboxes:");
                    for (ToolBoxGroup group : result) {
                        System.out.println("[ProxyServer] \t " + group.getName() + " - " + group.getSharedOwnerName() + " - " + group.getSharedOwnerID());
                    }
                }

                ret = new Message(1);
                ret.append(result.size());
                for (ToolBoxGroup g : result) {
                    ret.append(g.toMessage(true));
                }
            } else if (type == 34500) {
                //Toolbox Resource Clear
                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Asked to clear toolbox resource");
                }
                String itemID = msg.getNextString();
                ToolBoxResource resource = ToolBoxResource.fromMessage(msg.getNextMessage());
                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Resource is " + resource.getID() + " in item " + itemID);
                }

                ToolBoxResourceRepository.removeResourceData(itemID, resource);

                ret = new Message(1);
            } else if (type == 34100) {
                //Personal ToolBox Save
                ret = new Message();

                if (CentralDebugging.PX_TOOLBOX) {
                    System.out.println("[ProxyServer] Asked to save toolbox");
                }
                ToolBox toolBox = new ToolBox();
                toolBox.fromMessage(msg, true);//Include resources

                ToolBox oldToolBox;
                boolean oldToolBoxExists;
                ArrayList<ToolBoxItem> newItems = toolBox.getAllItems();
                synchronized (toolBoxRegistry) {
                    oldToolBox = toolBoxRegistry.getToolBoxFor(techListener.techUser);//May be null
                    oldToolBoxExists = oldToolBox != null && oldToolBox.getAllItems().size() > 0;

                    if (oldToolBoxExists) {
                        ArrayList<ToolBoxItem> oldItems = oldToolBox.getAllItems();

                        //Remove the new items from the old items.
                        oldItems.removeAll(newItems);

                        //Now, any items left in this list are items which were removed in the new toolbox.
                        System.out.println("[ProxyServer] " + oldItems.size() + " toolbox items have been removed. Cleaning up.");
                        for (ToolBoxItem item : oldItems) {
                            ToolBoxResourceRepository.removeToolBoxItem(item);
                        }
                    }

                    //Find items which need a new ID
                    for (ToolBoxItem item : toolBox.getAllItems()) {
                        if (item.getID() == null || item.getID().startsWith("--")) {
                            String oldID = item.getID();
                            //Unique ID needed for this toolbox item, as it is new or being copied
                            String newID = ToolBoxResourceRepository.getNewUniqueToolBoxItemID();
                            ret.append(oldID);
                            ret.append(newID);

                            item.setID(newID);
                        }
                    }

                    //Set the toolbox
                    toolBoxRegistry.setToolBoxFor(techListener.techUser, toolBox);
                }
                if (oldToolBoxExists) {
                    new ToolBoxSharingUpdater(techListener.techUser, oldToolBox);
                }
                ret.setType(1);
            } else if (type == 33100) {
                //Radius Test
                String hostname = msg.getNextString();
                int port = msg.getNextInt();
                String authentication = msg.getNextString();
                String secret = msg.getNextString();

                ret = new Message(1);

                try {
                    RadiusAuthenticationRequest request = new RadiusAuthenticationRequest(new Object(), ServerConfig.get().radiusAttempts, ServerConfig.get().radiusTimeout);
                    request.authenticationProtocol = authentication;
                    request.username = "test";// throw away username
                    request.password = "test";// throw away password
                    request.port = port;
                    request.secret = secret;
                    request.challengeHandler = null;
                    request.hostname = hostname;
                    SHRadiusAuthenticator.authenticate(request);
                    ret.append(true);
                } catch (Throwable t) {
                    ret.append(false);
                    ret.append(t.getMessage());
                }
            } else if (type == 33200) {
                String username = msg.getNextString();
                String password = msg.getNextString();

                ret = new Message(1);

                try {
                    Object LOCK = new Object();
                    ServerConfig config = ServerConfig.get();

                    RadiusAuthenticationRequest authenticationRequests[] = new RadiusAuthenticationRequest[config.radiusConfigs.length];

                    for (int i = 0; i < config.radiusConfigs.length; i++) {
                        ServerConfig.RadiusConfig rd = ServerConfig.get().radiusConfigs[i];
                        authenticationRequests[i] = new RadiusAuthenticationRequest(LOCK, ServerConfig.get().radiusAttempts, ServerConfig.get().radiusTimeout);
                        authenticationRequests[i].authenticationProtocol = rd.radiusAuthProtocol;
                        authenticationRequests[i].port = rd.radiusPort;
                        authenticationRequests[i].secret = rd.radiusSecret;
                        authenticationRequests[i].hostname = rd.radiusHostname;

                        authenticationRequests[i].username = username;
                        authenticationRequests[i].password = password;

                        authenticationRequests[i].challengeHandler = TestLoginChallengeHandler.INSTANCE;
                    }

                    ServerAuthenticationHandler serverAuthenticationHandler = new ServerAuthenticationHandler(config.radiusStrategy, config.radiusStaggeredTimeout);
                    boolean allowed = serverAuthenticationHandler.authenticateUser(authenticationRequests);

                    ret.append(allowed);
                } catch (Throwable t) {
                    ret.append(false);
                    ret.append(t.getMessage());
                }
            } else if (type == 170002) {
                //Request server state information is dumped in background
                String machineID = msg.getAsString(0);
                System.out.println("[StateDump] State dump requested for " + machineID + ", will dump server state then request");
                alertRegistry.dumpAlertState(this, machineID);
                monitoring.requestStateDump(machineID);
                ret = new Message(1);
            } else if (type == 33000) {
                String ldapHost = (String) msg.get(0);
                String ldapPort = (String) msg.get(1);
                String authentication = (String) msg.get(2);
                boolean ssl = (Boolean) msg.get(3);
                String ldapUsername = (String) msg.get(4);
                String ldapPassword = (String) msg.get(5);

                ret = new Message(1);
                try {
                    int port = Integer.parseInt(ldapPort);
                    LDAPAuthenticator ldap = new LDAPAuthenticator(ldapHost, port, authentication,
                            ssl, ldapUsername, ldapPassword, null, null, null, ServerConfig.get().ldapFollowLinks);

                    ret.append(ldap.testConnectToServer());
                } catch (Throwable tt) {
                    ret.append(false);
                    ret.append(LDAPAuthenticator.getErrorFromException(tt));
                }
            }
            // ========================= BRANDING
            else if (type == 31601) {
                //Branding Save Request
                BrandingSettings settings = BrandingSettings.fromMessage(msg.getNextMessage());
                if (settings.splashImagePNG != null && settings.splashImagePNG.length > 0) {
                    FileUtil.writeFile(new File("configuration/branding/applet_splash.png"), settings.splashImagePNG);
                }
                if (settings.favico != null && settings.favico.length > 0) {
                    FileUtil.writeFile(new File("configuration/branding/favicon.ico"), settings.favico);
                }
                settings.saveToPropertiesFile(new File("configuration/branding/branding.properties"));
                ret = new Message(1);
            } else if (type == 31600) {
                //Branding Get Request
                BrandingSettings settings = new BrandingSettings();
                File imageFile = new File("configuration/branding/applet_splash.png");
                if (!imageFile.exists()) {
                    imageFile = new File("lib/branding/applet_splash.png");
                }
                if (imageFile.exists()) {
                    settings.splashImagePNG = FileUtil.readFile(imageFile);
                }
                File icoFile = new File("configuration/branding/favicon.ico");
                if (!icoFile.exists()) {
                    icoFile = new File("lib/branding/favicon.ico");
                }
                if (icoFile.exists()) {
                    settings.favico = FileUtil.readFile(icoFile);
                }
                File propertiesFile = new File("configuration/branding/branding.properties");
                if (!propertiesFile.exists()) {
                    propertiesFile = new File("lib/branding/branding.properties");
                }

                settings.loadFromProperties(propertiesFile);
                ret = new Message(1);
                ret.append(settings.toMessage());
            } else if (type == 21000) {
                File imageFile = new File("lib/applet_splash.png");
                if (!imageFile.exists()) {
                    imageFile = new File("DEPLOY/branding/applet_splash.png");
                }
                ret = new Message(1);
                if (imageFile.exists()) {
                    InputStream fin = new BufferedInputStream(fileCleanup.get(imageFile));
                    byte data[] = StreamUtils.readAll(fin);
                    fin.close();
                    ret.append(data);
                }
            } else if (type == 100000) {
                ret = new Message(1);
                ret.append(CentralDebugging.VERY_LARGE_SCALE_SG);
                ret.append(ServerConfig.get().feature_showPerformanceMetricsTechConsole);
                if (ServerConfig.get().defaultMaxAudioBitrate > 0) {
                    ret.append(ServerConfig.get().defaultMaxAudioBitrate);
                } else {
                    ret.append(OpusConfig.bitRate);//Default.
                }
            } else if (type == 109007) {
                //Asked to get location of server side video
                long sessionStartTime = msg.getNextLong();
                String id = msg.getNextString();
                String extension = msg.getNextString();
                File filename = VideoUtils.getServerVideoFile(sessionStartTime, id, extension);
                String modifiedPath = PathUtil.makePathForwardSlashes(filename.getPath());
                ret = new Message(1);
                ret.append(modifiedPath);
            } else if (type == 109003) {
                //Asked to get video length and size
                long sessionStartTime = msg.getNextLong();
                String id = msg.getNextString();

                File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");
                File configFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".cfg");

                File htmlVideoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".html");

                ret = new Message(1);
                ret.append(videoFile.exists());
                if (videoFile.exists()) {
                    ret.append(VideoUtils.getTotalSize(videoFile));
                    ret.append(VideoUtils.getPartsCount(videoFile));
                    ret.append(VideoUtils.getVideoDuration(videoFile));
                }

                ret.append(htmlVideoFile.exists());

                SessionHistoryRepository.SessionDescriptor descriptor = new SessionHistoryRepository.SessionDescriptor(sessionStartTime, id);
                String encryptedID = SessionHistoryRepository.getEncryptedName(descriptor);
                ret.append(encryptedID);

                String groupPassword = techListener.loggedInContext != null ? techListener.loggedInContext.getDefaultVideoPassword() : null;

                byte[] password = null;
                if (configFile.exists()) {
                    VideoUtils.VideoConfig config = VideoUtils.loadConfig(configFile);
                    if (config.hasPassword()) {
                        password = config.passwordBytesUTF8;
                    }
                } else {
                    if(groupPassword != null){
                        password = groupPassword.getBytes("UTF8");
                        VideoUtils.VideoConfig config = new VideoUtils.VideoConfig();
                        config.passwordBytesUTF8 = password;
                        VideoUtils.saveConfig(configFile,config);
                    }
                }
                if (password != null) {
                    ret.append(true);
                    ret.append(password);
                } else {
                    ret.append(false);
                }
            } else if (type == 109004) {
                //Asked to delete video
                long sessionStartTime = msg.getNextLong();
                String id = msg.getNextString();
                File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");
                if (videoFile.exists()) {
                    videoFile.delete();
                }
                ret = new Message(1);
            } else if (type == 109006) {
                //Asked to change video password
                long sessionStartTime = msg.getNextLong();
                String id = msg.getNextString();
                String password = msg.getNextString();
                File configFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".cfg");
                VideoUtils.VideoConfig loadConfig = VideoUtils.loadConfig(configFile);
                if (loadConfig == null) {
                    loadConfig = new VideoUtils.VideoConfig();
                }
                loadConfig.passwordBytesUTF8 = password.getBytes("UTF8");
                VideoUtils.saveConfig(configFile, loadConfig);
                ret = new Message(1);
            } else if (type == 109002) {
                //Asked to prepare video for web viewing
                long sessionStartTime = msg.getNextLong();
                String id = msg.getNextString();
                File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");
                videoConverter.addVideoToQueue(videoFile);
                ret = new Message(1);
            } else if (type == 109000) {
                //Asked for history search
                SearchConfig query = SearchConfig.fromMessage(msg.getNextMessage());
                historyRepository.createSearchThread(techListener, query, false);
                ret = new Message(1);
            } else if (type == 109001) {
                int maxResults = msg.getNextInt();
                historyRepository.getMoreData(techListener.notifyOut, maxResults);
                ret = new Message(1);
            } else if (type == 16000) {
                String login = techListener.getTechUser().getLogin();
                try {
                    File sessionPrefs = TechPrefsFileUtil.getPrefsFile(login, "session");
                    File techPrefs = TechPrefsFileUtil.getPrefsFile(login, "techui");

                    ret = new Message(1);
                    byte session[] = new byte[0];
                    byte techui[] = new byte[0];
                    byte server[] = ServerConfig.get().getCommonTechnicianProps();

                    synchronized (techListener.getTechUser()) {
                        if (sessionPrefs.exists()) {
                            session = readFile(sessionPrefs);
                        }
                        if (techPrefs.exists()) {
                            techui = readFile(techPrefs);
                        }
                    }

                    if (techui == null || techui.length == 0) {
                        //Fix based on groups
                        MergedTechGroup group = techListener.getTechLoggedInGroup();
                        if (group != null) {
                            TechProperties props = new TechProperties();
                            if (group.getPermissions().mustUseTCP) {
                                props.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "2");
                                props.setPropNoSave(TechProperties.PROP_UDP, "false");
                                props.setPropNoSave(TechProperties.PROP_DIRECT, "false");
                            } else if (group.getPermissions().mustUseUDP) {
                                props.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "1");
                                props.setPropNoSave(TechProperties.PROP_UDP, "true");
                                props.setPropNoSave(TechProperties.PROP_DIRECT, "false");
                            } else if (group.getPermissions().mustUseUDPDirect) {
                                props.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "0");
                                props.setPropNoSave(TechProperties.PROP_UDP, "true");
                                props.setPropNoSave(TechProperties.PROP_DIRECT, "true");
                            }
                        }
                    }

                    ret.append(techui);
                    ret.append(session);
                    ret.append(server);
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = new Message(1);
                }
            } else if (type == 70000) {
                //version check request
                String version = WebsiteServiceUtil.getLatestVersionFromWebsite(false);
                System.out.println("[ProxyServer] Got latest version (false): " + version);
                ret = new Message(1);
                if (version != null) {
                    ret.append(version);
                } else {
                    ret.append("");
                }
            } else if (type == 71000) {
                int ports[] = ServerConfig.get().portList;
                boolean publicAccessible = false;
                for (int port : ports) {
                    if (WebsiteServiceUtil.isPublicallyAccessible(port)) {
                        publicAccessible = true;
                        break;
                    }
                }
                ret = new Message(1);
                ret.append(publicAccessible);
            } else if (type == 72000) {
                //Ask website what public IP is, string is IP
                String ip = WebsiteServiceUtil.getPublicIP();
                ret = new Message(1);
                ret.append(ip);
            } else if (type == 68002) {
                File f = new File(new File("configuration"), "lastbackup.dat");
                ret = new Message(1);
                if (f.exists()) {
                    ret.append(f.lastModified());
                }
            } else if (type == 68006) {
                System.out.println("[ProxyServer] Restart of server requested by " + techListener.techUser);
                boolean applyRestoredConfig = msg.getNextBoolean();
                byte[] configHash = msg.getNextByteArray();
                System.out.println("[ProxyServer] Apply config? " + applyRestoredConfig);
                if (!techListener.techUser.isServerAdmin()) {
                    System.out.println("[ProxyServer] User is NOT ADMIN, may not restart server");
                    ret = new Message(-4);
                } else {
                    System.out.println("[ProxyServer] User is admin, server will restart now");
                    ret = new Message(1);
                    //Restart
                    ProxyServerUpgrader.restartSelf(applyRestoredConfig, configHash);
                }
            } else if (type == 68001) {
                ret = new Message(1);
                File targetBackup = new File(new File("configuration"), "lastbackup.dat");
                File tmpBackup = new File(new File("configuration"), "lastbackup.new");
                System.out.println("[ProxyServer] Backup requested.");
                long start = System.currentTimeMillis();

                BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(tmpBackup));
                ZipOutputStream zout = new ZipOutputStream(bout);

                try {
                    //Now, build zip file from content
                    ZipUtils.appendAllToZip(zout,
                            new File("."),
                            new File("configuration"),
                            new String[]{".index", "index", "recordings", "lastbackup.dat", "lastbackup.new"});
                } finally {
                    FileUtil.robustClose(zout);
                }
                System.out.println("[ProxyServer] Backup created. Took " + (System.currentTimeMillis() - start) + "ms");
                try {
                    if (targetBackup.exists()) {
                        targetBackup.delete();
                    }
                    tmpBackup.renameTo(targetBackup);
                    targetBackup.setLastModified(System.currentTimeMillis());
                } catch (Exception x) {
                    x.printStackTrace();
                }
            } else if (type == 73000) {
                File localDir = new File(".").getAbsoluteFile();

                WindowsFirewallUtil.FirewallStatus status = WindowsFirewallUtil.getLocalFirewallStatus(ServerConfig.get().ipList, ServerConfig.get().portList, localDir);
                ret = status.toMessage();
                ret.setType(1);
            } else if (type == 7000) {
                ret = new Message(1);
                ret.append(ServerManagement.QUANEVIK);
                ret.append(ServerManagement.SIMPLEGATEWAY);
                ret.append(ServerManagement.SIMPLEDEMO);
            } else if (type == 130001) {
                ret = new Message(1);
                Message wtok = msg.getNextMessage();
                long ref = wtok.getNextLong();
                long auth1 = wtok.getNextLong();
                long auth2 = wtok.getNextLong();

                registerWebTransactionToken(ref, auth1, auth2, techListener.bcu, techListener.techUser);
            } else if (type == 3000) {
                String id = (String) msg.get(0);
                customerRegistry.removeAndClose(id);
                notifyCustomerListChanged();
                ret = new Message(1);
            } else if (type == 14000) {
                techListener.markLoginIfNecessary();
                ret = new Message(1);
                synchronized (live_LOCK) {
                    for (ShConcurrencyPiper cpipe : sh_live_list) {
                        SupportSession sessionType = cpipe.getSessionType();
                        if (!sessionType.getCustomer().isDemo() && techListener.techUser.canLoggedInTechUserSeeCustomer(sessionType.getCustomer(), techListener.loggedInContext)) {
                            sessionType.setDuration(System.currentTimeMillis() - cpipe.t);
                            sessionType.getCustomer().setWaitingFor(cpipe.queuedfor);
                            sessionType.setTechnicianDisplayName(cpipe.techUser.getDefaultName());
                            sessionType.setTechnicianUsername(cpipe.techUser.getLogin());
                            ret.append(sessionType.toMessage());
                        }
                    }
                }
            } else if (type == 15000) {
                ret = new Message(1);
                synchronized (live_LOCK) {
                    for (SgConcurrencyPiper cpipe : sg_live_list) {
                        AccessSession session = cpipe.session;
                        if (techListener.techUser.canLoggedInTechUserSeeMachine(session.getMachine(), techListener.loggedInContext)) {
                            session.setPrevElapsedTime(0);
                            session.setTechnicianDisplayName(cpipe.techUser.getDefaultName());
                            session.setTechnicianUsername(cpipe.techUser.getLogin());
                            session.setDuration(System.currentTimeMillis() - session.getStartTime());
                            ret.append(session.toMessage());
                        }
                    }
                }
            } else if (type == 13010) {
                ret = new Message(1);
                String[][] groups = machineRegistry.getMachineGroupList(techListener.techUser, techListener.loggedInContext);
                for (String s[] : groups) {
                    ret.append(s);
                }
                if (ret.length() > 20) {
                    final Object[] retarray = new Object[]{ret};
                    PriorityRunner.runLowPriority(new PriorityRunner(retarray) {
                        @Override
                        public void run() {
                            try {
                                Message ret = (Message) args[0];

                                Message zip = new Message(2);
                                byte[] orig = MessageUtils.messageToBytes(ret);
                                byte[] zipped = GZIPer.s_compress(orig);
                                zip.append(zipped);
                                System.out.println("[ProxyServer] Zipped group list (x" + ret.length() + ") from " + orig.length + " to " + zipped.length);
                                args[0] = zip;
                            } catch (IOException x) {

                            }
                        }
                    });
                    ret = (Message) retarray[0];
                }
            } else if (type == 14700) {
                ret = new Message(1);
                int count = msg.getNextInt();
                for (int i = 0; i < count; i++) {
                    ResourceContainer la = ResourceSerialiser.resourceContainerFromMessage(msg.getNextMessage());
                    alertRegistry.remove(la);
                    if (la instanceof LocatedAlert) {
                        //Reset the alert on every machine it was triggered on.
                        LocatedAlert locatedAlert = (LocatedAlert) la;
                        ArrayList<String> triggeredMachines = locatedAlert.getTriggeredMachines();
                        for (String machineID : triggeredMachines) {
                            Machine machine = machineRegistry.getMachineByID(machineID);
                            AlertStateManager.setAlertReset(locatedAlert.getID(), machine.getID(), this, "alert deleted");
                        }
                    }
                    Message not = new Message(10019000);
                    not.append(la.toMessage());
                    notifyGeneric(not, null, techListener);
                }
            } else if (type == 14800) {
                ret = new Message(1);
                ResourceContainer la = alertRegistry.get(msg.getNextString());
                if (la instanceof LocatedAlert) {
                    ArrayList<String> machines = ((LocatedAlert) la).getTriggeredMachines();
                    for (String machine : machines) {
                        ret.append(machine);
                    }
                }
            } else if (type == 14904) {
                //asked to find all current alert IDs for a given machine.
                ret = new Message(1);
                Machine machine = machineRegistry.getMachineByID(msg.getNextString());
                if (machine == null) {
                    ret = new Message(-1);
                } else {
                    ArrayList<Machine> machines = new ArrayList<>();
                    machines.add(machine);
                    for (ResourceContainer alert : alertRegistry.getAll()) {
                        if (alert instanceof LocatedResource) {
                            LocatedResource lr = (LocatedResource) alert;
                            String[] targetMachines = lr.getLocation().getTargetMachines(machineRegistry, machines, SafeClock.currentTimeMillis());
                            if (targetMachines.length == 1) {
                                ret.append(alert.getID());
                            }
                        }
                    }
                }
            } else if (type == 14900) {
                ret = new Message(1);
                ResourceContainer la = alertRegistry.get(msg.getNextString());
                if (la instanceof LocatedResource) {
                    LocatedResource lr = (LocatedResource) la;
                    Machine[] allMachines = machineRegistry.getMachineNamesAdvanced();
                    ArrayList<Machine> online = new ArrayList<>();
                    for (Machine machine : allMachines) {
                        if (machine.isAvailable()) {
                            online.add(machine);
                        }
                    }
                    String[] machines = lr.getLocation().getTargetMachines(machineRegistry, online, SafeClock.currentTimeMillis());
                    for (String machine : machines) {
                        ret.append(machine);
                    }
                }
            } else if (type == 14500) {
                ret = new Message(1);
                ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(msg.getNextMessage());
                alertRegistry.add(rc);
                //Notify technicians
                Message not = new Message(10018000);
                not.append(rc.toMessage());
                notifyGeneric(not, null, techListener);
            } else if (type == 14600) {
                ret = new Message(1);
                Message not = new Message(10020000);
                try {
                    for (int i = 0; i < msg.length(); i++) {
                        ResourceContainer la = ResourceSerialiser.resourceContainerFromMessage((msg.getNextMessage()));
                        boolean notify = false; //Do not notify, we notify all technicians instead
                        alertRegistry.update(la, notify);
                        not.append(la.toMessage());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                //Notify technicians
                notifyGeneric(not, null, techListener);
            } else if (type == 14200) {
                //Asked for alert list.
                ret = new Message(1);
                ArrayList<ResourceContainer> alerts = alertRegistry.getAll();
                for (ResourceContainer alert : alerts) {
                    if (alert != null) {
                        ret.append(alert.toMessage());
                    }
                }
                if (ret.length() > 40) {
                    final Object[] retarray = new Object[]{ret};
                    PriorityRunner.runLowPriority(new PriorityRunner(retarray) {
                        @Override
                        public void run() {
                            try {
                                Message ret = (Message) args[0];

                                Message zip = new Message(2);
                                byte[] orig = MessageUtils.messageToBytes(ret);
                                byte[] zipped = GZIPer.s_compress(orig);
                                zip.append(zipped);
                                System.out.println("[ProxyServer] Zipped alert list (x" + ret.length() + ") from " + orig.length + " to " + zipped.length);
                                args[0] = zip;
                            } catch (IOException x) {

                            }
                        }
                    });
                    ret = (Message) retarray[0];
                }
            } else if (type == 13000) {
                ret = new Message(1);
                synchronized (live_LOCK) {
                    Machine[] infos = machineRegistry.getMachineNamesAdvanced();
                    for (Machine info : infos) {
                        //Synchronize to avoid changes in the machine's status while it is
                        //written to the message.
                        if (techListener.techUser.canLoggedInTechUserSeeMachine(info, techListener.loggedInContext)) {
                            ret.append(info.toMessage());
                        }
                    }
                }
                if (ret.length() > 20) {
                    final Object[] retarray = new Object[]{ret};
                    PriorityRunner.runLowPriority(new PriorityRunner(retarray) {
                        @Override
                        public void run() {
                            try {
                                Message ret = (Message) args[0];
                                Message zip = new Message(2);
                                byte[] orig = MessageUtils.messageToBytes(ret);
                                byte[] zipped = GZIPer.s_compress(orig);
                                zip.append(zipped);
                                System.out.println("[ProxyServer] Zipped machine list (x" + ret.length() + ") from " + orig.length + " to " + zipped.length);

                                args[0] = zip;
                            } catch (IOException x) {

                            }
                        }
                    });
                    ret = (Message) retarray[0];
                }
            } else if (type == 5000) {
                String id = (String) msg.get(0);

                System.out.println("[ProxyServer] Asked to terminate QuaneVik connection " + id);

                //Terminate a support session
                synchronized (live_LOCK) {
                    Object o = sh_live_map.get(id);
                    if (!(o instanceof ShConcurrencyPiper)) {
                        throw new Exception();
                    }
                    ShConcurrencyPiper pipe = (ShConcurrencyPiper) o;
                    pipe.killConnections();
                }

                ret = new Message(1);
            } else if (type == 10000) {
                String id = (String) msg.get(0);

                System.out.println("[ProxyServer] Asked to terminate SimpleGateway connection " + id);

                //Terminate an access session
                synchronized (live_LOCK) {
                    SgConcurrencyPiper pipe = sg_live_map.get(id);
                    if (pipe == null) {
                        throw new Exception();
                    }
                    pipe.killConnections();
                }

                ret = new Message(1);
            } else if (type == 160001) {
                String s = CentralDebugging.dumpCondensedCompleteThreadStacks(null);
                ret = new Message(1);
                ret.append(s);
            } else if (type == 103000) {
                String username = msg.getAsString(0);
                byte[] imageBytes = (byte[]) msg.get(1);
                TechUser user = ServerConfig.get().getTechUserByUsername(username);
                user.setAvatar(imageBytes);
                ret = new Message(1);
            } else if (type == 104000) {
                String username = msg.getAsString(0);
                TechUser user = ServerConfig.get().getTechUserByUsername(username);
                ret = new Message(1);
                if(user != null){
                    ret.append(user.getAvatar());
                }else{
                    ret.append((byte[])null);
                }
            } else if (type == 107000) {
                Properties p = new Properties();
                CentralDebugging.saveCentralisedSwitchesToProperties(p);
                ret = PropertiesToMessage.toMessage(p);
                ret.setType(1);
            } else if (type == 40000) {
                ret = new Message(1);
                dhandler.getPresentationList(ret);
            } else if (type == 44000) {
                String demoName = (String) msg.get(0);
                AttendeeInfo infoList[] = dhandler.getAttendeeList(demoName);
                ret = new Message(1);
                ret.append(infoList.length);
                for (AttendeeInfo aInfoList : infoList) {
                    ret.append(aInfoList.toMessage());
                }
            } else if (type == 41000) {
                String demoName = (String) msg.get(0);
                dhandler.deletePresentation(demoName);
                ret = new Message(1);
            } else if (type == 42000) {
                String demoName = (String) msg.get(0);
                ret = new Message(1);
                ret.append(dhandler.presentationHasStarted(demoName));
            } else if (type == 68000) {
                Message subMessage = (Message) msg.get(0);
                SessionDescription sessionDescription = SessionDescription.fromMessage(subMessage);

                if (sessionDescription.isCustomerSession()) {
                    SupportSessionSummaryEvent endSessionEvent = SupportSessionSummaryEvent.createEvent(techListener.techUser, (SessionDescription.SupportSessionDescription) sessionDescription);
                    LoggingFramework.INSTANCE.logEvent(endSessionEvent);
                } else { // access session
                    AccessSessionSummaryEvent endSessionEvent = AccessSessionSummaryEvent.createEvent(techListener.techUser, (SessionDescription.AccessSessionDescription) sessionDescription);
                    LoggingFramework.INSTANCE.logEvent(endSessionEvent);
                }

                historyRepository.addPostSessionDetails(sessionDescription);

                ret = new Message(1);
            } else if (type == 191001) {
                //Machine Specific App Tunnel Storage
                String id = msg.getNextString();
                AppTunnelSpecification spec = AppTunnelSpecification.fromMessage(msg.getNextMessage());

                machineDB.pinSpecificationToMachine(id, spec);
                ret = new Message(1);
            } else if (type == 191002) {
                //Machine Specific App Tunnel Removal
                String id = msg.getNextString();
                AppTunnelSpecification spec = AppTunnelSpecification.fromMessage(msg.getNextMessage());

                machineDB.removeSpecificationFromMachine(id, spec);
                ret = new Message(1);
            } else if (type == 191000) {
                //Machine Specific App Tunnel Request
                String id = msg.getNextString();

                AppTunnelSpecification allSpecifications[] = machineDB.getAllSpecifications(id);
                ret = new Message(1);
                ret.append(allSpecifications.length);
                for (AppTunnelSpecification spec : allSpecifications) {
                    ret.append(spec.toMessage());
                }
            } else if (type == 192004) {
                //Peer Server Delete
                PeerConfig config = PeerConfig.fromMessage(msg.getNextMessage());
                config.deleteConfig();
                PeerPipe.cleanup(config);
                PeerPipe.loadFromConfigs();
                ret = new Message(1);
            } else if (type == 192002) {
                //Peer Server My-Name Request
                ret = new Message(1);
                String name = PeerConfig.getPeerServerName();
                System.out.println("[ProxyServer] Got my peer name '" + name + "'");
                ret.append(name);
            } else if (type == 192003) {
                //Peer Server My-Name Set
                String peerName = msg.getNextString();
                System.out.println("[ProxyServer] Set my peer name '" + peerName + "'");
                PeerConfig.setPeerServerName(peerName);
                ret = new Message(1);
            } else if (type == 192000) {
                //Peer Servers Request List
                ArrayList<PeerConfig> configs = PeerConfig.loadAll();
                PeerConfig.updateToLatest(configs);
                ret = new Message(1);
                for (PeerConfig config : configs) {
                    ret.append(config.toMessage());
                }
            } else if (type == 192001) {
                //Peer Servers Save List
                boolean reload = msg.getNextBoolean();

                while (msg.hasNext()) {
                    PeerConfig config = PeerConfig.fromMessage(msg.getNextMessage());
                    System.out.println("[Peer] Saving peer server config " + config.getIdentity() + " / " + config.getHostname());
                    config.save();
                }

                try {
                    if (reload) {
                        PeerPipe.loadFromConfigs();
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }

                ret = new Message(1);
            } else if (type == 190000) {
                TOTPConfig config = ServerConfig.get().getTOTPConfig();
                TOTPAuthenticator auth = new TOTPAuthenticator(config);
                TOTPAuthenticator.TOTPKey key = auth.createCredentials();

                System.out.println("[ProxyServer] User " + techListener.getTechUser().getLogin() + " requested a new TOTP key (size:" + key.getSecret().length() + ")");
                ret = new Message(1);
                ret.append(key.getSecret());
                ret.append(techListener.getTechUser().getLogin());
                if (ServerConfig.get().hostname != null && ServerConfig.get().hostname.length() != 0) {
                    ret.append(ServerConfig.get().hostname);//Server Hostname
                } else {
                    ret.append(OemBranding.OEM_APPLICATION_NAME);//Server Name if no Hostname
                }
                ret.append(ServerBranding.get().getApplicationName(true));//OEM Branding Name
                ret.append(config.getCodeDigitLength());//Code length requested
            } else if (type == 109201) {
                //(technician, time)->ReportResult
                String filename = msg.getNextString();
                long time = msg.getNextLong();
                File file = ReportGenerator.getReportFile(techListener.techUser.getUserID(), filename, time);
                ReportResult result = ReportResult.loadFrom(file);
                ret = new Message(1);
                result.toMessage(ret);
            } else if (type == 109200) {
                //ReportRequest->ReportResult
                ReportRequest request = ReportRequest.fromMessage(msg);
                System.out.println("[ProxyServer] Report request received from " + techListener.techUser.getLogin() + " (" + request + ")");
                request.serverSideRequestingUser = techListener.techUser;
                request.serverSideRequestingContext = techListener.loggedInContext;
                if (request.historySearchConfig != null) {
                    HistoryDataSearch source = new HistoryDataSearch(request.historySearchConfig, techListener);
                    request.transient_historySource = source;
                }
                ReportResult result = ReportGenerator.createReport(request);
                if (request.notify) {
                    //User has asked to receive a notification when the report is completed
                    try {
                        Notification n = ServerNotificationUtil.getReportCreatedNotification(result);
                        notifyTechnician(n, techListener.techUser.getUserID());
                    } catch (Throwable t) {
                        //Issue notifying - make sure doesn't kill transaction though.
                        t.printStackTrace();
                    }
                }

                ret = new Message(1);
                result.toMessage(ret);
            } else if (type == 109100) {
                //Session Performance Request
                String[] ids = msg.getNextStringArray();
                ret = new Message(1);
                for (String sessionID : ids) {
                    SessionPerformance perfs = getPerformanceMetricsFor(sessionID);
                    if (perfs == null) {
                        ret.append(false);
                    } else {
                        ret.append(true);
                        ret.append(perfs.toMessage());
                    }
                }
            } else if (type == 79000) {
                //Set Server Language
                String language = msg.getNextString();
                ServerConfig.get().setServerLanguage(language);
                ServerConfig.get().saveToDefaultFile();
                ret = new Message(1);
            } else if (type == 66000) {
                //Secondary Password Change Request
                String newPassword = msg.getAsString(0);
                if (techListener.techUser.isServerAdmin()) {
                    //SERVER ADMIN change has to mean the config.server password
                    ServerConfig.get().serverPassword.setDecryptedPassword(newPassword);
                    ServerConfig.get().saveToDefaultFile();
                    ret = new Message(1);
                } else {
                    TechUser user = ServerConfig.get().getTechUserByUsername(techListener.techUser.login);
                    if (user == null) {
                        //For some reason this user does not exist => cannot change password
                        ret = new Message(-1);
                    } else {
                        if (user.techPassword != null) {
                            user.techPassword.setDecryptedPassword(newPassword);
                        } else {
                            //If we don't have a techPassword var then create one with the
                            //new password
                            user.techPassword = new LazyPassword(newPassword);
                        }
                        ServerConfig.get().saveToConfig(new File("configuration/serverconfig.xml"));
                        ret = new Message(1);
                    }
                }
            } else if (type == 50000) {
                //Save invitation
                Invitation requestedInvitation = Invitation.fromMessage((Message) msg.get(0));
                Invitation persistedInvitation = InvitationHandler.INSTANCE.processInvitationRequest(requestedInvitation, techListener.techUser, techListener.loggedInContext);
                ret = new Message(1);
                ret.append(persistedInvitation.toMessage());
            } else if (type == 55000) {
                //Send invitation email
                Invitation requestedInvitation = Invitation.fromMessage((Message) msg.get(0));
                String toAddress = msg.getAsString(1);
                String url = msg.getAsString(2);
                boolean isSA = msg.getAsBoolean(3);
                String fromAddress = techListener.getTechUser().getFullEmailAddress();
                String techName = techListener.getTechUser().getDefaultName();

                InvitationHandler.INSTANCE.sendInvitationEmail(requestedInvitation, toAddress, fromAddress, url, techName, isSA, techListener.loggedInContext);
                ret = new Message(1);
            } else if (type == 56000) {
                //Send quick email
                String name = msg.getAsString(0);
                String toAddress = msg.getAsString(1);
                String url = msg.getAsString(2);
                String fromAddress = techListener.getTechUser().getFullEmailAddress();
                String techName = techListener.getTechUser().getDefaultName();

                InvitationHandler.INSTANCE.sendQuickEmail(name, toAddress, fromAddress, url, techName);
                ret = new Message(1);
            } else if (type == 51000) {
                //Delete invitation
                int count = msg.getAsInt(0);
                for (int i = 0; i < count; i++) {
                    Invitation toDeleteInvitation = Invitation.fromMessage((Message) msg.get(i + 1));
                    InvitationHandler.INSTANCE.deleteInvitation(toDeleteInvitation);
                }
                ret = new Message(1);
            } else if (type == 74000) {
                openPortMapping();
                ret = new Message(1);
            } else if (type == 75000) {
                SimpleUPnP.removeMappings("QuaneVikServer");
                ret = new Message(1);
            } else if (type == 76000) {
                ret = new Message(1);
                if (SimpleUPnP.mappingExists("QuaneVikServer")) {
                    ret.append(true);
                } else {
                    ret.append(false);
                }
            } else if (type == 69000) {
                ret = new Message(1);
                ArrayList<TechUser> users = new ArrayList<TechUser>();
                boolean userIsInGroup = techListener.techUser.groups != null && techListener.techUser.groups.length > 0;
                if (techListener.techUser.equals(ServerConfig.get().serverAdmin)) {
                    TechUser userList[] = ServerConfig.get().technicians;
                    Collections.addAll(users, userList);

                    users.add(ServerConfig.get().serverAdmin);
                } else {
                    if (userIsInGroup) {
                        TechGroup groups[] = techListener.techUser.groups;
                        TechUser userList[] = ServerConfig.get().technicians;
                        for (TechUser user : userList) {
                            for (TechGroup g : groups) {
                                if (user.isInGroup(g)) {
                                    users.add(user);
                                    break;
                                }
                            }
                        }
                    } else {
                        TechUser userList[] = ServerConfig.get().technicians;
                        for (TechUser user : userList) {
                            if (user.groups == null || user.groups.length == 0) {
                                users.add(user);
                            }
                        }
                    }
                }
                LoginType loginType = new LoginType();
                loginType.loginType = 5;
                for (TechUser user : users) {
                    ret.append(user.getTransientProperties(null, loginType).toMessage());
                }
            } else if (type == 69050) {
                String typeID = msg.getNextString();
                AppProfile profilesByType[] = appProfiles.getProfilesByType(typeID);
                ret = new Message(1);
                ret.append(profilesByType.length);
                for (AppProfile profile : profilesByType) {
                    ret.append(profile.toMessage());
                }
            } else if (type == 69053) {
                String typeID = msg.getNextString();
                String name = msg.getNextString();// get app profile name

                AppProfile newProfile = appProfiles.createNewProfile(typeID, name);
                ret = new Message(1);
                ret.append(newProfile.toMessage());
            } else if (type == 69051) {
                int count = msg.getNextInt();// Number of app profiles to be saved
                if (CentralDebugging.PX_APP_PROFILES) {
                    System.out.println("[AppProfiles] Asked to save " + count + " app profiles");
                }
                for (int i = 0; i < count; i++) {
                    AppProfile profileToSave = AppProfile.fromMessage(msg.getNextMessage());
                    if (profileToSave.getLaunchProperties() == null) {
                        if (CentralDebugging.PX_APP_PROFILES) {
                            System.out.println("[AppProfiles] App profile " + i + " : " + profileToSave.getName() + ", no launch props");
                        }
                    } else {
                        if (CentralDebugging.PX_APP_PROFILES) {
                            System.out.println("[AppProfiles] App profile " + i + " : " + profileToSave.getName() + " " + profileToSave.getLaunchProperties().size() + " launch props");
                        }
                    }
                    appProfiles.setProfile(profileToSave);
                }
                ret = new Message(1);
            } else if (type == 78500) {
                //KeyStore Trusted Certificate Added list request
                ret = new Message(1);
                X509Certificate certs[] = sslManager.getAllCertificates();
                for (X509Certificate cert : certs) {
                    ret.append(cert.getSubjectDN().toString());
                    ret.append(cert.getSubjectX500Principal().getName());
                    ret.append(cert.getSerialNumber().toString());
                    ret.append(cert.getNotAfter().getTime());
                }
            } else if (type == 78501) {
                //Add Trusted Certificate Added list request
                byte[] certificateData = msg.getNextByteArray();
                X509Certificate cert = sslManager.addCertificate(certificateData);
                ret = new Message(1);
                ret.append(cert.getSubjectDN().toString());
                ret.append(cert.getSubjectX500Principal().getName());
                ret.append(cert.getSerialNumber().toString());
                ret.append(cert.getNotAfter().getTime());
            } else if (type == 78502) {
                //Remove Trusted Certificate Added list request
                String serial = msg.getNextString();
                sslManager.removeCertificateBySerial(serial);
                ret = new Message(1);
            } else if (type == 78100) {
                //LDAP BaseDN search request on current server configuration
                ServerConfig config = ServerConfig.get();
                LDAPAuthenticator authenticator = new LDAPAuthenticator(config.ldapHostname, config.ldapPort, config.ldapAuthentication, config.ldapEnableSSL, config.ldapUsername, config.ldapPassword.getDecryptedPassword(), config.getLDAPGroupClass(), config.getLDAPLogin(), config.getLDAPMemberAttribute(), config.ldapFollowLinks);
                DirContext dir = authenticator.openConnectionToServer();
                try {
                    String result[] = LDAPAuthenticator.getBaseDNs(dir);
                    ret = new Message(1);
                    ret.append(result);
                } finally {
                    authenticator.closeConnectionToServer(dir);
                }
            } else if (type == 78000) {
                //LDAP group searc with given BaseDN on current server configuration
                String baseDN = msg.getNextString();
                ServerConfig config = ServerConfig.get();
                LDAPAuthenticator authenticator = new LDAPAuthenticator(config.ldapHostname, config.ldapPort, config.ldapAuthentication, config.ldapEnableSSL, config.ldapUsername, config.ldapPassword.getDecryptedPassword(), config.getLDAPGroupClass(), config.getLDAPLogin(), config.getLDAPMemberAttribute(), config.ldapFollowLinks);
                DirContext dir = authenticator.openConnectionToServer();
                try {
                    String groupClass = ServerConfig.get().getLDAPGroupClass();
                    String filter = "(objectclass=group)";
                    if (groupClass != null && groupClass.length() > 0) {
                        String groups[] = groupClass.split(",");
                        if (groups.length > 1) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("(|");
                            for (String group : groups) {
                                stringBuilder.append("(objectclass=").append(group).append(")");
                            }
                            stringBuilder.append(")");
                            filter = stringBuilder.toString();
                        } else {
                            filter = "(objectclass=" + groupClass + ")";
                        }
                    }
                    LDAPAuthenticator.LDAPSearchResult results[] = LDAPAuthenticator.search(dir, baseDN, filter);
                    ret = new Message(1);
                    if (results == null) {
                        ret.append(0);
                    } else {
                        ret.append(results.length);
                        for (LDAPAuthenticator.LDAPSearchResult result : results) {
                            ret.append(result.CN);
                            ret.append(result.DN);
                        }
                    }
                } finally {
                    authenticator.closeConnectionToServer(dir);
                }
            } else if (type == 72600) {
                //2FA Code Check Request
                long code = msg.getNextLong();
                LazyPassword totpKey = techListener.getTechUser().getTOTPKey();
                String key;

                if (msg.hasNext()) {
                    //Provided key to test
                    key = msg.getNextString();
                } else if (totpKey == null || totpKey.isNull()) {
                    //Not available use empty
                    key = null;
                } else {
                    //Use available key
                    key = techListener.techUser.getTOTPKey().getDecryptedPassword();
                }

                boolean codeOK = false;
                if (key != null) {
                    TOTPConfig config = ServerConfig.get().getTOTPConfig();
                    TOTPAuthenticator authenticator = new TOTPAuthenticator(config);
                    codeOK = authenticator.checkCode(key, code, System.currentTimeMillis());
                }
                ret = new Message(1);
                ret.append(codeOK);
            } else if (type == 72500) {
                //Let's Encrypt URL request for agreement version
                ret = new Message(1);
                ret.append(latestLEAgreementURL);
            } else if (type == 193001) {
                //Cluster set request
                if (!techListener.techUser.equals(ServerConfig.get().serverAdmin)) {
                    ret = new Message(-1);
                } else {
                    String hostname = msg.getNextString();
                    int port = msg.getNextInt();
                    String adminPass = msg.getNextString();
                    byte[] keys = msg.getNextByteArray();

                    File configFolder = new File("configuration");
                    File[] files = configFolder.listFiles();
                    for (File file : files) {
                        String name = file.getName();
                        //Anything which doesn't start with sslconfig or not LICENSE
                        if (!name.startsWith("sslconfig") && !name.toLowerCase().contains("license")) {
                            FileUtil.deleteDir(file);
                        }
                    }

                    ServerConfig myconfig = ServerConfig.get();
                    myconfig.condenserForURL = "http://" + hostname + ":" + port;
                    myconfig.serverPassword = new LazyPassword(adminPass);

                    myconfig.saveToDefaultFile();

                    File keysFile = new File(configFolder, "serverkeys.dat");
                    FileUtil.writeFile(keysFile, keys);

                    ret = new Message(1);
                }
            } else if (type == 69052) {
                //Delete app profile request
                AppProfile profileToDelete = AppProfile.fromMessage(msg.getNextMessage());
                appProfiles.deleteProfile(profileToDelete);

                //Find group where name == id
                TechGroup group = ServerConfig.get().getGroupByName(profileToDelete.getID());
                if (group != null) {
                    //Remove this group
                    TechGroup all[] = ServerConfig.get().groups;
                    TechGroup tmp[] = new TechGroup[all.length - 1];
                    int T = 0;
                    for (TechGroup anAll : all) {
                        if (anAll != group) {
                            tmp[T++] = anAll;
                        }
                    }
                    ServerConfig.get().groups = tmp;
                    ServerConfig.get().saveToDefaultFile();
                }

                ret = new Message(1);// empty message
            } else if (type == 69001) {
                // groups this user is in, if they are an admin then all
                // groups are sent in transient form
                ret = new Message(1);

                TechGroup result[];
                if (techListener.techUser.equals(ServerConfig.get().serverAdmin)) {
                    result = ServerConfig.get().groups;
                } else {
                    result = techListener.techUser.groups;
                }

                for (TechGroup g : result) {
                    ret.append(TransientTechGroup.fromGroup(g).toMessage());
                }
            } else if (type == 66100) {
                //Technician group connection type change
                int conType = msg.getNextInt();
                int groupID = msg.getNextInt();
                System.out.println("[ProxyServer] Tech UI set connection type preferences");
                TechUser users[] = ServerConfig.get().getUsersInGroup(groupID);
                for (TechUser user : users) {
                    File techPrefs = TechPrefsFileUtil.getPrefsFile(user.login, "techui");
                    if (techPrefs.exists()) {
                        byte[] techui = readFile(techPrefs);
                        if (techui == null) {
                            continue;
                        }

                        TechProperties newProps = new TechProperties();
                        newProps.reinitFrom(techui);
                        if (conType == 1) {
                            newProps.setPropNoSave(TechProperties.PROP_UDP, "false");
                            newProps.setPropNoSave(TechProperties.PROP_DIRECT, "false");
                        } else if (conType == 2) {
                            newProps.setPropNoSave(TechProperties.PROP_UDP, "true");
                            newProps.setPropNoSave(TechProperties.PROP_DIRECT, "false");
                        } else {
                            newProps.setPropNoSave(TechProperties.PROP_UDP, "true");
                            newProps.setPropNoSave(TechProperties.PROP_DIRECT, "true");
                        }

                        byte[] result = newProps.saveAllPropertiesToBytes();

                        AtomicFileOutputStream fout = new AtomicFileOutputStream(techPrefs);
                        fout.write(result);
                        fout.close();

                        System.out.println("[ProxyServer] Processed technician preference change for " + user.login);

                    }

                    techPrefs = TechPrefsFileUtil.getPrefsFile(user.login, "session");

                    if (techPrefs.exists()) {
                        byte[] techui = readFile(techPrefs);
                        if (techui == null) {
                            continue;
                        }

                        SessionProperties newProps = new SessionProperties();
                        newProps.reinitFrom(techui);
                        if (conType == 1) {
                            // tcp
                            newProps.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "2");
                        } else if (conType == 2) {
                            // udp
                            newProps.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "1");
                        } else {
                            // direct udp
                            newProps.setPropNoSave(SessionProperties.PROP_PINNED_CONN, "0");
                        }

                        byte[] result = newProps.saveAllPropertiesToBytes();

                        AtomicFileOutputStream fout = new AtomicFileOutputStream(techPrefs);
                        fout.write(result);
                        fout.close();

                        System.out.println("[ProxyServer] Processed technician preference change for " + user.login);

                    }
                }
                ret = new Message(1);
            } else if (type == 81000) {
                //Asked to mark a notification as read.
                Notification n = Notification.fromMessage(msg);
                notificationRegistry.markRead(techListener.techUser, n);
                ret = new Message(1);
            } else if (type == 82000) {
                //Asked for all technician notifications.
                Notification notifications[] = notificationRegistry.getAllNotificationsFor(techListener.techUser);
                ret = new Message(1);
                if (notifications == null) {
                    ret.append(0);
                } else {
                    ret.append(notifications.length);
                    for (Notification n : notifications) {
                        ret.append(n.toMessage());
                    }
                }
            } else if (type == 80000) {
                //Asked to clear all notifications for this technician
                notificationRegistry.clearAll(techListener.techUser);
                ret = new Message(1);
            } else if (type == 77000) {
                for (int i = 0; i < msg.length(); i++) {
                    Message tmp = msg.getNextMessage();
                    String machineID = tmp.getNextString();
                    Message WOL = tmp.getNextMessage();
                    if (CentralDebugging.MUPLOAD_WOL) {
                        System.out.println("Asked to WOL from " + machineID + " to " + WOL);
                    }
                    if (CentralDebugging.DDEBUG_PROXYSERVER_WOL) {
                        DDLog.log(machineID, "WOL " + machineID + " -> " + WOL);
                    }
                    if (WOL.getType() == 1589706769) {
                        monitoring.forwardMessage(machineID, WOL);
                    }
                }

                ret = new Message(1);
            } else if (type == 194000) {
                //Start remote service request
                String machineID = msg.getNextString();
                Message hosts = msg.getNextMessage();
                int port = msg.getNextInt();
                String salt = msg.getNextString();
                String secret = msg.getNextString();
                Message MS = new Message(1589727271);

                //append request
                MS.append(hosts);
                MS.append(port);
                MS.append(salt);
                MS.append(secret);

                //Send to daemon and await response
                Message response = monitoring.transactMessage(machineID, MS);

                ret = new Message(1);
                ret.append(response.getNextMessage());
                ret.append(response.getNextInt());
            } else if (type == 194002) {
                //Stop remote service request
                String machineID = msg.getNextString();
                int patchID = msg.getNextInt();

                Message MS = new Message(1589727272);
                MS.append(patchID);
                monitoring.transactMessage(machineID, MS);
                ret = new Message(1);
            } else if (type == 194001) {
                //Register request
                String machineID = msg.getNextString();
                int patchID = msg.getNextInt();
                String salt = msg.getNextString();
                String secret = msg.getNextString();

                Message MS = new Message(1589727270);

                //append request
                MS.append(patchID);
                MS.append(salt);
                MS.append(secret);
                monitoring.forwardMessage(machineID, MS);

                ret = new Message(1);
            } else if (type == 53000) {
                //Get invitation list
                ArrayList<Invitation> invitations = InvitationHandler.INSTANCE.getAllVisibleInvitations(techListener.techUser);
                ret = new Message(1);
                ret.append(invitations.size());
                for (Invitation invitation : invitations) {
                    ret.append(InvitationHandler.canTechnicianEditInvitation(invitation, techListener.techUser));
                    ret.append(invitation.toMessage());
                }
            } else if (type == 54000) {
                //Get get invitation template details
                String emailContent = Templates.invitationEmailContent;
                ret = new Message(1);
                ret.append(emailContent);
                ret.append(ServerConfig.get().getDetailsAsXML());
            } else if (type == 52000) {
                //Update existing
                Invitation requestedInvitation = Invitation.fromMessage((Message) msg.get(0));
                InvitationHandler.INSTANCE.updateInvitation(requestedInvitation);
                ret = new Message(1);
            } else if (type == 105000) {
                ret = new Message(1);
            } else if (type == 45000) {
                ret = new Message(1);
                ret.append(LicenseConfig.get().getMaxSDemoAttendees());
            } else if (type == 39000) {
                presentationsRegistered++;
                String demoName = (String) msg.get(0);//Name (SH only)
                String demoDesc = (String) msg.get(1);//Description (SH only)
                String demoPass = (String) msg.get(2);//Access password (if any)
                boolean isSecure = (Boolean) msg.get(3);//Use secure line
                boolean acceptDetails = (Boolean) msg.get(4); // Whether attendees can make their details known (and download file list)
                boolean isPrivate = (Boolean) msg.get(5); // Should be hidden from the display in the client software

                boolean createdOk = dhandler.addDummyDemoHandler(demoName, demoDesc, demoPass, isSecure, acceptDetails, isPrivate, techListener.techUser);

                ret = new Message(1);
                ret.append(createdOk);
            } else if (type == 43000) {
                //Demo specific proxied request
                //Demo Name
                String demoName = (String) msg.get(0);
                //Proxied message
                Message demoMessage = (Message) msg.get(1);

                demoMessage = dhandler.handleProxiedControllerMessage(demoName, demoMessage);

                ret = new Message(1);
                ret.append(demoMessage);
            } else if (type == 29000) {
                //Get activity, and mini message
                String activity = (String) msg.get(0);
                Message mmsg = (Message) msg.get(1);
                MiniSessionProxy proxy = minis.getMiniSession(activity);
                if (proxy == null) {
                    ret = new Message(-1);
                    ret.append("MINI_SESSION_TIMED_OUT");
                } else {
                    Message rmsg = proxy.doTransaction(mmsg);

                    ret = new Message(1);
                    ret.append(rmsg);
                }
            } else if (type == 1589706779) {
                //Run on group
                int maxSessions = msg.getNextInt();
                double maxRatePerMin = msg.getNextDouble();
                long responseID = msg.getNextLong();
                long sleep;
                if (maxRatePerMin == -1) {
                    sleep = 1000l;
                } else {
                    sleep = (long) Math.max(100, (60 * 1000) / maxRatePerMin);//In ms
                }

                Message toProxy = msg.getNextMessage();

                Message runRespond = new Message(1589706780);
                runRespond.append(toProxy);
                runRespond.append(responseID);
                runRespond.append(techListener.getTechListenerID());

                Message machines = msg.getNextMessage();
                RunPusher pusher = new RunPusher(machines, sleep, runRespond, maxSessions);
                pusher.start();

                ret = new Message(1);
            } else if (type == 1589706768) {
                //Monitoring message forwarding
                String machineID = msg.getNextString();
                Message proxyMessage = msg.getNextMessage();

                ret = monitoring.transactMessage(machineID, proxyMessage);
                if (ret != null) {
                    ret.setType(1);
                } else {
                    ret = new Message(-1);
                }
            } else if (type == 66500) {
                //Update group auto-update
                boolean autoUpdate = msg.getNextBoolean();

                for (int i = 1; i < msg.length(); i++) {
                    String machineID = msg.getNextString();
                    machineRegistry.getMachineByID(machineID).setAutoUpdating(autoUpdate);
                }

                ret = new Message(1);
            } else if (type == 28000) {
                //Start FS service
                long start = System.currentTimeMillis();
                //We start our own mini session, and keep it alive until
                //there is a timeout, or a customer exits.
                //We will transact with the session on the tech thread.
                String machineID = (String) msg.get(0);
                msg.getAsLong(1);
                System.out.println("[ProxyServer] Attempting service session to " + machineID);

                long id = SecurityUtil.nextSecureID();
                String activity = "ACTIVITY_SERVICE_SESSION" + id;
                MiniSessionWait mw = new MiniSessionWait();
                mw.tech = techListener;
                mw.machineID = machineID;
                System.out.println("[ProxyServer] Minisession registerwaiting [" + (System.currentTimeMillis() - start) + "ms]");
                minis.registerWaiting(activity, mw);
                System.out.println("[ProxyServer] Minisession requestMachineAutomatedActivity [" + (System.currentTimeMillis() - start) + "ms]");
                machineRegistry.requestMachineAutomatedActivity(machineID, activity);
                System.out.println("[ProxyServer] Minisession sending back activity [" + (System.currentTimeMillis() - start) + "ms]");
                ret = new Message(1);
                ret.append(activity);
            } else if (type == 23000) {
                //Machines to update
                for (int i = 0; i < msg.length(); i++) {
                    String sgname = (String) msg.get(i);
                    System.out.println("Attempting to update gateway service " + sgname);
                    machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_UPDATE");
                }
                ret = new Message(1);
            } else if (type == 65000) {
                //Machines to repair
                for (int i = 0; i < msg.length(); i++) {
                    String sgname = (String) msg.get(i);
                    System.out.println("Attempting to repair gateway service on " + sgname);
                    machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_CLEAR_VERSION" + Version.getSsuiteFullBuildVersion());
                }
                ret = new Message(1);
            } else if (type == 31052) {
                boolean enable = msg.getNextBoolean();
                Message item = msg.getNextMessage();
                String ids[] = new String[msg.getNextInt()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = msg.getNextString();
                }
                for (String id : ids) {
                    machineRegistry.setRunToolboxOnNextRegistration(id, enable, item);
                }
                ret = new Message(1);
            } else if (type == 31051) {
                boolean enable = msg.getNextBoolean();
                String add = msg.getNextString();
                String remove = msg.getNextString();
                String publicKeyAuthHash = msg.getNextString();
                String ids[] = new String[msg.getNextInt()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = msg.getNextString();
                }
                for (String id : ids) {
                    machineRegistry.setMigrateMachineOnNextRegistration(id, enable, add, remove, publicKeyAuthHash);
                }
                ret = new Message(1);
            } else if (type == 31050) {
                boolean stop = msg.getNextBoolean();

                String ids[] = msg.getNextStringArray();

                for (String id : ids) {
                    machineRegistry.setStopMachineOnNextRegistration(id, stop);
                }
                ret = new Message(1);
            } else if (type == 24000) {
                //Machines to uninstall
                for (int i = 0; i < msg.length(); i++) {
                    String sgname = (String) msg.get(i);
                    System.out.println("[ProxyServer] Attempting to stop and disable gateway service on " + sgname);
                    if (ServerConfig.get().stopButDontRemoveServices) {
                        machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_STOP_ONLY");
                    } else {
                        machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_STOP_DISABLE");
                    }
                }
                ret = new Message(1);
            } else if (type == 110007) {
                String machineID = msg.getNextString();
                boolean next = msg.getNextBoolean();
                boolean big = msg.getNextBoolean();

                monitoring.changeMonitoredScreen(machineID, next, big);

                ret = new Message(1);
            } else if (type == 110001) {
                //Switch monitoring on/off for machines
                boolean on = msg.getNextBoolean();
                while (msg.hasNext()) {
                    String machineID = msg.getNextString();
                    if (CentralDebugging.MUPLOAD_ALL) {
                        System.out.println("[Monitoring] Switching " + (on ? "on" : "off") + " monitoring for " + machineID);
                    }

                    MachineInfo info = machineDB.getInfoFor(machineID);
                    info.setIsMonitoring(on);
                    machineDB.notifyInfoChanged(info);

                    monitoring.switchMonitoring(on, machineID);
                    machineRegistry.switchMonitoring(on, machineID);

                    if (techListener.isSubscribedToExpensiveThumbs(machineID)) {
                        requestThumbInfoIfMonitoring("MSwitch", machineID);
                    }
                }

                ret = new Message(1);
            } else if (type == 110002) {
                String machineID = msg.getNextString();
                monitoring.uploadDetails(machineID);
                ret = new Message(1);
            } else if (type == 110004) {
                //Asked to check out of date thumbnails
                ret = new Message(1);
                while (msg.hasNext()) {
                    String machineID = msg.getNextString();
                    int hash = msg.getNextInt();
                    MachineInfo info = machineDB.getInfoFor(machineID);
                    if (info != null && info.getSmallScreenHash() != hash) {
                        //Send new screenshot!
                        Message sub = new Message();
                        sub.append(machineID);
                        sub.append(hash);
                        sub.append(info.getSmallScreenJpeg());
                        ret.append(sub);
                    } else {
                        ret.append(new Message());
                    }
                }
            } else if (type == 110006) {
                ret = new Message(1);
                String machineID = msg.getNextString();
                if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                    DDLog.log(machineID, "Asked to request big screenshot from " + machineID);
                }
                monitoring.uploadBigScreen(machineID);
            } else if (type == 110005) {
                ret = new Message(1);
                String machineID = msg.getNextString();
                if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                    DDLog.log(machineID, "Asked to send back big screenshot from " + machineID);
                }
                MachineInfo info = machineDB.getInfoFor(machineID);
                if (info != null) {
                    ret.append(info.getBigScreenJpeg());
                }
            } else if (type == 180000) {
                String heading = msg.getNextString();
                String content = msg.getNextString();
                int machineCount = msg.getNextInt();
                if (CentralDebugging.PX_VERBOSE_RA_POPUPS) {
                    System.out.println("[PopupNotify] Asked to send popup notification to " + machineCount + " machines");
                }
                for (int i = 0; i < machineCount; i++) {
                    String id = msg.getNextString();
                    monitoring.showMachineNotification(id, heading, content);
                }
                if (CentralDebugging.PX_VERBOSE_RA_POPUPS) {
                    System.out.println("[PopupNotify] All popup notifications sent");
                }
                ret = new Message(1);
            } else if (type == 8100) {
                //Asked to initiate connection
                String machineID = msg.getNextString();
                boolean retry = msg.getNextBoolean();
                boolean requestAccess = msg.getNextBoolean();
                long requestAccessTimeout = msg.getNextLong();
                String windowsRequestedSessionID = null;
                if (msg.hasNext()) {
                    windowsRequestedSessionID = msg.getNextString();
                }
                if (msg.hasNext()) {
                    int initialSessionMode = msg.getNextInt();
                    if (initialSessionMode == 2 || initialSessionMode == 7) {
                        diagSessionCount++;
                    } else if (initialSessionMode == 1 || initialSessionMode == 6) {
                        fileSessionCount++;
                    } else if (initialSessionMode == 4) {
                        terminalSessionCount++;
                    } else if (initialSessionMode == 5) {
                        tunnelSessionCount++;
                    } else if (initialSessionMode == 3) {
                        vncSessionCount++;
                    } else if (initialSessionMode == 0) {
                        screenSessionCount++;
                    }
                }

                //This will block until the machine connects or the appear
                //timeout passes. If there is no machine connected after the
                //timeout, an error is sent to the technician.
                String ID;
                synchronized (machineConnectionId_LOCK) {
                    ID = (System.currentTimeMillis() + "") + (machineConnectionId + "");
                    machineConnectionId++;
                }
                Machine mach = machineRegistry.getMachineByID(machineID);
                boolean machineExists = mach != null;

                if (!machineExists) {
                    mach = machineRegistry.getMachineByName(machineID);//Might be correct name, tech might not care about version
                    if (mach != null) {
                        machineID = mach.getMachineID();//Generate correct ID
                    }
                }

                if (mach != null && mach.getMachineInfo() != null) {
                    mach.getMachineInfo().setLastSessionTime_Transient(System.currentTimeMillis());
                }

                long APPEAR_TIMEOUT = System.currentTimeMillis() + 30000;
                if (!retry) {
                    APPEAR_TIMEOUT = System.currentTimeMillis() + 7000;//Quick time out
                }
                long tmp = ServerConfig.get().appearWaitMS;
                if (tmp > 0) {
                    APPEAR_TIMEOUT = System.currentTimeMillis() + tmp;
                }

                boolean machineAvailable = true;

                if (requestAccess) {
                    AccessHandler.INSTANCE.requestAccessForMachine(ID, techListener.getTechUser().getDefaultName(), requestAccessTimeout);
                } else {
                    //Specify the ID, we will start the connection for this ID
                    AccessHandler.INSTANCE.requestConnectionsForMachine(ID, techListener.getTechUser().getDefaultName(), requestAccessTimeout);
                }
                MachineRegistry.ConnectRequester connreq = machineRegistry.createMachineConnectionRequester(machineID, ID, windowsRequestedSessionID);
                while (!connreq.makeFirstConnectionRequest()) {
                    Thread.sleep(50);
                    if (System.currentTimeMillis() > APPEAR_TIMEOUT) {
                        machineAvailable = false;
                        break;
                    }
                }

                if (!machineAvailable) {
                    System.out.println("Unable to service request for machine pre-connection " + machineID);
                    ret = new Message(-1);

                    if (Switches.SH_moreUsefulProxyServerTransactionErrorResponses) {
                        ret.append("The requested machine was not found");
                    }
                } else {
                    System.out.println("Requested machine pre-connection of machine " + machineID);
                    ret = new Message(1);

                    ret.append(ID);
                }
            } else if (type == 8000) {
                //Asked to initiate connection
                raSessionCount++;
                String machineID = msg.getNextString();
                boolean retry = msg.getNextBoolean();
                String ID = msg.getNextString();
                msg.getNextLong();
                boolean requestAccess = msg.getNextBoolean();
                long requestAccessTimeout = msg.getNextLong();
                int initialMode = msg.getNextInt();
                String windowsRequestedSessionID = msg.getNextString();
                boolean isMobile = msg.getNextBoolean();
                String appTunnelHostname = msg.getNextString();
                int appTunnelPort = msg.getNextInt();
                msg.getNextBoolean();

                //When no ID is given, this will block until the machine connects
                //or the appear timeout passes. If there is no machine connected
                //after the timeout, an error is sent to the technician.
                boolean machineAvailable = true;
                MachineRegistry.ConnectRequester connreq = null;

                boolean machineExists = machineRegistry.getMachineByID(machineID) != null;
                if (!machineExists) {
                    Machine mach = machineRegistry.getMachineByName(machineID);
                    if (mach != null) {
                        machineID = mach.getMachineID();//Generate correct ID
                    }
                }

                if (ID.isEmpty()) {
                    synchronized (machineConnectionId_LOCK) {
                        ID = (System.currentTimeMillis() + "") + (machineConnectionId + "");
                        machineConnectionId++;
                    }

                    long APPEAR_TIMEOUT = System.currentTimeMillis() + 600000;
                    if (!retry) {
                        APPEAR_TIMEOUT = System.currentTimeMillis() + 7000;
                    }
                    long tmp = ServerConfig.get().appearWaitMS;
                    if (tmp > 0) {
                        APPEAR_TIMEOUT = System.currentTimeMillis() + tmp;
                    }

                    boolean first = true;
                    //Are we to request access from user
                    if (requestAccess) {
                        AccessHandler.INSTANCE.requestAccessForMachine(ID, techListener.getTechUser().getDefaultName(), requestAccessTimeout);
                    }
                    connreq = machineRegistry.createMachineConnectionRequester(machineID, ID, windowsRequestedSessionID);
                    while (!connreq.makeFirstConnectionRequest()) {
                        first = false;
                        Thread.sleep(50);
                        if (System.currentTimeMillis() > APPEAR_TIMEOUT) {
                            machineAvailable = false;
                            break;
                        }
                    }
                }

                Machine machine = machineRegistry.getMachineByID(machineID);

                Customer requestedCustomer = new Customer((byte) 1, ID);
                AccessSession session = new AccessSession(machine, ID);
                session.setSessionMode(initialMode);

                MachineInfo machineInfo = null;
                if (machine != null) {
                    machineInfo = machineDB.getInfoFor(machineID);

                    if (machineInfo.amTemporarilyUpdating_Transient()) {
                        //Temporarily updating, notify technician
                        try {
                            Message not = new Message(10024000);
                            not.append(machineID);
                            not.append(ID);
                            notifySpecific(not, techListener);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }

                if (appTunnelHostname != null && appTunnelHostname.length() > 0) {
                    session.setAppTunnelSessionInfo(appTunnelHostname, appTunnelPort);
                }

                session.setTechnicianDisplayName(techListener.techUser.displayName);
                session.setTechnicianUsername(techListener.techUser.login);
                session.setIsMobile(isMobile);
                session.setIsTerminal(initialMode == 4);

                boolean accessDenied = false;
                if (machineAvailable) {
                    long SESSION_SETUP_TIMEOUT = System.currentTimeMillis() + 600000;
                    long tmp = ServerConfig.get().connectWaitMS;
                    if (tmp > 0) {
                        SESSION_SETUP_TIMEOUT = System.currentTimeMillis() + tmp;
                    }
                    System.out.println("[ProxyServer] Detected connection requested. Waiting for customer to appear in registry...");
                    long techDownSince = 0;
                    boolean notifiedTechnicianOfWaitingForRemoteUser = false;
                    while (!customerRegistry.exists(requestedCustomer)) {
                        if (connreq != null) {
                            connreq.trySubsequentConnectionPoke();//Poke offline machine with protocol to get a connection going
                        }
                        Thread.sleep(50);//Wait for a few ms, re-run check
                        if (System.currentTimeMillis() > SESSION_SETUP_TIMEOUT) {
                            break;
                        }

                        if (AccessHandler.INSTANCE.isAccessDeniedForMachine(ID)) {
                            accessDenied = true;
                            break;
                        }

                        if (!notifiedTechnicianOfWaitingForRemoteUser && AccessHandler.INSTANCE.isWaitingForRemoteUser(ID)) {
                            //Access request has been passed to the remote user. Notify technician.
                            notifiedTechnicianOfWaitingForRemoteUser = true;
                            try {
                                Message not = new Message(10025000);
                                not.append(machineID);
                                not.append(ID);
                                notifySpecific(not, techListener);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }

                        // Don't wait here if the tech connection is dead, fail fast
                        if (techListener.isDead()) {
                            AccessHandler.INSTANCE.cancelRequest(ID);
                            break;
                        }

                        // Fail faster if the tech connection has been down for a while
                        if (!techListener.isDown()) {
                            techDownSince = 0;
                            continue;
                        }

                        if (techDownSince == 0) {
                            techDownSince = SafeClock.currentTimeMillis();
                        }

                        final long tDown = SafeClock.currentTimeMillis() - techDownSince;
                        if (tDown > 120000) { // TECH DOWN for 2 minutes
                            System.out.println("[ProxyServer] NOTE: Tech connection has been down for some time (2 mins), cancelling connection request for ID " + ID);
                            AccessHandler.INSTANCE.cancelRequest(ID);
                            break;
                        }
                    }

                    System.out.println("[ProxyServer] Customer registered.");
                }

                // Handle results.
                if (accessDenied) {
                    ret = new Message(-1);
                    ret.append("REQUEST_ACCESS_DENIED");
                } else if (machineAvailable && (retry || customerRegistry.exists(requestedCustomer))) {
                    if (!techListener.techUser.canLoggedInTechUserSeeMachine(machine, techListener.loggedInContext)) {
                        ret = new Message(-1);

                        if (Switches.SH_moreUsefulProxyServerTransactionErrorResponses) {
                            ret.append("Machine is not visible to this user");
                        }
                    } else {
                        boolean custexists;
                        boolean connectAllowed;
                        String note;

                        //Test and increment concurrency
                        synchronized (conc_LOCK) {
                            String tmp[] = new String[1];
                            connectAllowed = testIncrementSgConcurrency(techListener.techUser, techListener.loggedInContext, tmp);
                            note = tmp[0];
                            if (connectAllowed) {
                                incrementSgConcurrency(techListener.techUser, techListener.loggedInContext);
                            } else {
                                System.out.println("[ProxyServer] A connection was attempted but there are no available sessions at the moment.");
                                System.out.println("[ProxyServer] SH=" + sh_live_map.size() + " SG=" + sg_live_map.size() + " CONC=" + getTotalConcurrency());
                            }
                        }

                        synchronized (conc_LOCK) {

                            try {
                                custexists = customerRegistry.exists(requestedCustomer);
                            } catch (Throwable t) {
                                custexists = false;
                            }

                            if (custexists) {
                                CustomerConnect ccon = null;
                                NodeLink sock = null;
                                BCUtil sessionBCU = null;
                                try {
                                    ccon = customerRegistry.getConnectionAndRemove(requestedCustomer);
                                    sock = ccon.nodelink;
                                    sessionBCU = ccon.bcutil;
                                } catch (Throwable t) {
                                    sock = null;
                                }

                                if (!connectAllowed) {
                                    if (sock != null) {
                                        sock.stop("proxyserver closing session attempt, insufficient session count");
                                    }
                                    ret = new Message(-3);
                                    ret.append(note);
                                } else {
                                    if (!techListener.isAlive()) {
                                        decrementSgConcurrency(techListener.techUser, techListener.loggedInContext);
                                        //Connection was cancelled
                                        throw new Exception("Connection cancelled");
                                    }

                                    if (sock == null) {
                                        decrementSgConcurrency(techListener.techUser, techListener.loggedInContext);
                                        throw new Exception("Failed to connect");

                                    }

                                    InputStream cust_in, tech_in;
                                    OutputStream cust_out, tech_out;
                                    NodeLink tokill[];

                                    try {
                                        notifyCustomerListChanged();//Not strictly necessary, but good GUI practice.

                                        cust_in = sock.getInputStream();
                                        cust_out = sock.getOutputStream();
                                        tech_in = techListener.mxin.getInputStream((short) 2, "User Connect Plane");
                                        tech_out = techListener.mxout.getOutputStream((short) 2);
                                        tokill = new NodeLink[2];
                                        tokill[0] = sock;
                                        tokill[1] = techListener.sock;

                                        // carry on communicating with customer
                                        NodelinkPiper.pipeAsync(techListener.sock, cust_in, tech_out);

                                        sgnlregistry.addNodelink(machineID, sock);

                                        System.out.println("[ProxyServer] Adding OOB customer listener...");
                                        sock.addOutOfBandListener(sgOOBDataProcessor);
                                    } catch(Throwable t)
                                    {
                                        decrementSgConcurrency(techListener.techUser, techListener.loggedInContext);
                                        sgnlregistry.removeNodelink(machineID, sock);
                                        throw t;

                                    }

                                    TechUser techUser = techListener.getTechUser();

                                    SgConcurrencyPiper cpipe = new SgConcurrencyPiper(sock, tech_in, cust_out, tokill, session, techUser, techListener.loggedInContext);

                                    //When connection is lost to either the tech or the customer, so is the other connection.
                                    new ChainedFailureNotifier(sock, techListener.sock);
                                    new ChainedFailureNotifier(techListener.sock, sock);
                                    sock.terminateInTandem(techListener.sock);

                                    synchronized (live_LOCK) {
                                        sg_live_map.put(session.getSessionID(), cpipe);
                                        sg_live_list.add(cpipe);

                                        ServerStats.INSTANCE.addAccessSession(session, cpipe.lastReportedPerformanceStats);
                                    }

                                    notifySessionAdded(session);

                                    final TechJoinAccessSessionEvent event = TechJoinAccessSessionEvent.createEvent(techListener.getTechUser(), machine.getMachineName().toString());
                                    LoggingFramework.INSTANCE.logEvent(event);

                                    ServerStats.INSTANCE.technicianInRemoteSession();
                                    TechnicianLeaveRemote trlog = new TechnicianLeaveRemote(techListener.getTechUser(), machine.getMachineName().toString());
                                    cpipe.addSessionConcurrencyListener(trlog);

                                    ServerStats.INSTANCE.accessSessionsIncrease();

                                    TechGroupPermissions machinePermissions = techListener.getTechLoggedInGroup().getPermissions();
                                    ret = new Message(1);

                                    ret.append(session.toMessage());
                                    ret.append(sessionBCU.writeToBytes());
                                    ret.append(sock.getHumanReadableTransportSpecificRemoteIdentifier());
                                    ret.append(techListener.sock.getHumanReadableTransportSpecificRemoteIdentifier());
                                    ret.append(machinePermissions.toMessage());
                                    if (machineInfo != null) {
                                        machineInfo.setDoneUdpating_Transient();
                                    }
                                }
                            } else {
                                if (connectAllowed) {
                                    //Decrement concurrency
                                    decrementSgConcurrency(techListener.techUser, techListener.loggedInContext);
                                }
                                Debugger.warning("Failed to patch connection to machine " + machineID + ", machine did not respond");
                                ret = new Message(-1);

                                if (Switches.SH_moreUsefulProxyServerTransactionErrorResponses) {
                                    ret.append("The remote machine did not respond");
                                }
                            }
                        }
                    }
                } else {
                    ret = new Message(-1);

                    ret.append("NO_MACHINE_ERROR");
                }
            } else if (type == 2000) {
                //Asked to initiate connection
                rsSessionCount++;
                String connectToID = msg.getNextString();
                msg.getNextBoolean();
                msg.getNextString();
                msg.getNextLong();
                msg.getNextBoolean();
                msg.getNextLong();
                msg.getNextInt();
                msg.getNextString();
                boolean isMobile = msg.getNextBoolean();
                msg.getNextString();
                msg.getNextInt();

                boolean mustWait = false;
                if (msg.hasNext()) {
                    mustWait = msg.getNextBoolean();
                }

                System.out.println("[TechClient] Request to connect to customer " + connectToID);

                Customer customer = customerRegistry.getCustomerInfo(connectToID);

                if (mustWait) {
                    //Allow customer to appear in list
                    long timeout = SafeClock.currentTimeMillis() + 90000;
                    while (customer == null) {
                        Thread.sleep(500);
                        customer = customerRegistry.getCustomerInfo(connectToID);
                        if (SafeClock.currentTimeMillis() > timeout) {
                            break;
                        }
                    }
                }

                if (customer == null) {
                    //No customer
                    System.out.println("[TechClient] Connection to " + connectToID + " requested, but no customer found.");
                    throw new Exception("No customer found with id '" + connectToID + "'");
                } else {
                    long queuedfor = System.currentTimeMillis() - customerRegistry.getConnectedTime(customer);

                    boolean connectAllowed;
                    String note;
                    //Sync, to ensure that the size of hashmaps can be correctly
                    //assessed, to allow clients to connect in simultaneously and
                    //make each decision with full data.
                    NodeLink sock = null;
                    BCUtil sessionBCU = null;
                    CustomerLeaveLog clog = null;
                    synchronized (conc_LOCK) {
                        String tmp[] = new String[1];
                        connectAllowed = testIncrementShConcurrency(techListener.techUser, techListener.loggedInContext, tmp);
                        note = tmp[0];
                        if (connectAllowed) {
                            //Pull the connection out of the customer registry
                            CustomerConnect ccon = customerRegistry.getConnectionAndRemove(customer);
                            sock = ccon.nodelink;
                            sessionBCU = ccon.bcutil;

                            TechUser techUser = techListener.getTechUser();

                            if (customer.isSH()) {
                                //Only log new sessions for SH customers.
                                CustJoinSessionEvent custEvent = CustJoinSessionEvent.createEvent(customer, techUser);
                                LoggingFramework.INSTANCE.logEvent(custEvent);
                                TechJoinSupportSessionEvent techEvent = TechJoinSupportSessionEvent.createEvent(techUser, customer);
                                LoggingFramework.INSTANCE.logEvent(techEvent);
                                ServerStats.INSTANCE.customerInSession(queuedfor);
                                ServerStats.INSTANCE.technicianInSession();
                                ServerStats.INSTANCE.supportSessionsIncrease();
                            }

                            clog = new CustomerLeaveLog(customer, techUser);

                            //Increment concurrency
                            incrementShConcurrency(techListener.techUser, techListener.loggedInContext);
                        }
                    }
                    try {
                        sock.setFriendlyName("CustSession " + techListener.getTechUser().getDefaultName() + "-" + customer.getUsefulHumanReadableName());
                        techListener.sock.setFriendlyName("TechSession " + techListener.getTechUser().getDefaultName() + "-" + customer.getUsefulHumanReadableName());
                    } catch (Exception x) {
                        //No major problem
                        x.printStackTrace();
                    }

                    if (connectAllowed) {
                        InputStream cust_in, tech_in;
                        OutputStream cust_out, tech_out;
                        NodeLink tokill[];

                        try {
                            notifyCustomerListChanged();//Not strictly necessary, but good GUI practice.
                            cust_in = sock.getInputStream();
                            cust_out = sock.getOutputStream();
                            tech_in = techListener.mxin.getInputStream((short) 2, "User Connect Plane");
                            tech_out = techListener.mxout.getOutputStream((short) 2);
                            tokill = new NodeLink[2];
                            tokill[0] = sock;
                            tokill[1] = techListener.sock;

                            NodelinkPiper.pipeAsync(techListener.sock, cust_in, tech_out);

                            System.out.println("[ProxyServer] Adding OOB customer listener...");
                            sock.addOutOfBandListener(customerOOBDataProcessor);
                        } catch(Throwable t)
                        {
                            decrementShConcurrency(techListener.techUser, techListener.loggedInContext);
                            throw t;
                        }

                        SupportSession sessionType = new SupportSession(customer);
                        sessionType.setIsMobile(isMobile);

                        ShConcurrencyPiper cpipe = new ShConcurrencyPiper(sock, tech_in, cust_out, tokill, sessionType, techListener.getTechUser(), queuedfor, techListener.loggedInContext);
                        if (clog != null) {
                            cpipe.addSessionConcurrencyListener(clog);
                        }

                        //When connection is lost to either the tech or the customer, so is the other connection.
                        new ChainedFailureNotifier(sock, techListener.sock);
                        new ChainedFailureNotifier(techListener.sock, sock);
                        sock.terminateInTandem(techListener.sock);

                        synchronized (live_LOCK) {
                            sh_live_map.put(sessionType.getCustomer().getCustomerID(), cpipe);
                            sh_live_list.add(cpipe);

                            ServerStats.INSTANCE.addSupportSession(sessionType, cpipe.lastReportedPerformanceStats);
                        }

                        notifyCustomerLiveChanged();

                        ret = new Message(1);

                        ret.append(sessionType.toMessage());
                        ret.append(sessionBCU.writeToBytes());
                        ret.append(sock.getHumanReadableTransportSpecificRemoteIdentifier());
                        ret.append(techListener.sock.getHumanReadableTransportSpecificRemoteIdentifier());
                    } else {
                        ret = new Message(-3);
                        ret.append(note);
                    }
                }
            } else if (type == 13200) {
                //Subscribe to machine(s)
                while (msg.hasNext()) {
                    String machineID = msg.getNextString();
                    techListener.subscribeTo(machineID);
                }
                ret = new Message(1);
            } else if (type == 13201) {
                //Subscribe to machines with thumbnails, replacing previous thumbnail subscriptions
                techListener.clearExpensiveMachineSubscriptions();
                while (msg.hasNext()) {
                    String machineID = msg.getNextString();
                    techListener.subscribeToExpensive(machineID);
                }
                ret = new Message(1);
            } else if (type == 13800) {
                File license = new File("configuration/shlicense.txt");
                byte contents[] = FileUtil.readFile(license);
                String hexEncoded = HexData.byteArrayToHexString(contents);
                ret = new Message(1);
                ret.append(hexEncoded);
            } else if (type == 47000) {
                //FS Message with reply
                String id = msg.getNextString();
                Message inner = msg.getNextMessage();
                Message back;
                if (id.equals("SG_Server")) {
                    back = localFSHandler.handle(inner, null);
                } else {
                    back = monitoring.transactMessage(id, inner);
                }
                if (back == null) {
                    throw new Exception("No response received for FS message " + inner.getType() + " to " + id);
                }
                if (back.getType() != 1589723177) {
                    throw new Exception(back.getNextString());
                }
                ret = new Message(1);
            } else if (type == 48000) {
                //FS Message
                String id = msg.getNextString();
                Message inner = msg.getNextMessage();
                Message back;
                if (id.equals("SG_Server")) {
                    back = localFSHandler.handle(inner, null);
                } else {
                    back = monitoring.transactMessage(id, inner);
                }

                ret = new Message(1);
                ret.append(back);
            } else if (type == 13300) {
                //Unsubscribe to all machines
                techListener.clearMachineSubscription();
                ret = new Message(1);
            } else if (type == 13400) {
                //Move a machine
                String id = msg.getNextString();
                MachineName name = MachineName.fromMessage(msg);
                Machine machine = machineRegistry.getMachineByID(id);
                System.out.println("[ProxyServer] Technician " + techListener.techUser + " moved " + (machine != null ? machine.getMachineName() : null) + "/" + id + " to " + name);
                if (machine != null) {
                    MachineInfo machineInfo = machineDB.getInfoFor(id);
                    if (machineInfo != null) {
                        MachineName oldName = machineInfo.getMachineName();
                        if (!oldName.equals(name)) {
                            //Will change name if needed
                            machineInfo.setOverwriteName(name);
                            machineDB.notifyInfoChanged(machineInfo);
                            notifyMachineDataChanged(id);
                        }

                        new ServiceNameUpdateThread(machine, name);
                    }
                }
                ret = new Message(1);
            } else if (type == 14100) {
                //Find the first machine or customer matching a filter - leads to a customer/machine ID
                //or error on the client.
                String filter = msg.getNextString();
                boolean isMachine = msg.getNextBoolean();
                System.out.println("[ProxyServer] Received filter request for " + filter + " " + isMachine);
                if (isMachine) {
                    Machine machine = machineRegistry.getFirstMachineMatchingFilter(filter);
                    ret = new Message(1);
                    if (machine != null) {
                        System.out.println("[ProxyServer] Matching machine found " + machine.getMachineName());
                        ret.append(machine.getMachineID());
                    } else {
                        System.out.println("[ProxyServer] No machine was found for this filter");
                        ret.append("No Machine Found");
                    }
                } else {
                    String customerID = customerRegistry.getFirstCustomerMatchingFilter(filter);
                    ret = new Message(1);
                    if (customerID != null) {
                        ret.append(customerID);
                    } else {
                        System.out.println("[ProxyServer] No customer was found for this filter");
                        ret.append("No Customer Found");
                    }
                }
            } else if (type == 13900) {
                //Block a machine
                int count = msg.getNextInt();
                for (int i = 0; i < count; i++) {
                    String id = msg.getNextString();
                    Machine machine = machineRegistry.getMachineByID(id);
                    System.out.println("[ProxyServer] Processing block request for " + machine);
                    ServerConfig.get().addBlockedMachine(machine);
                }
                ServerConfig.get().saveToDefaultFile();
                ret = new Message(1);
            } else if (type == 13600) {
                System.out.println("[ProxyServer] Removing " + msg.length() + " machines");
                for (int i = 0; i < msg.length(); i++) {
                    String machineID = msg.getNextString();
                    forgetMachineByID(machineID);
                }
                ret = new Message(1);
            } else if (type == 13700) {
                //Machine note update event
                String id = msg.getNextString();
                String notes = msg.getNextString();
                MachineInfo info = machineDB.getInfoFor(id);
                if (info != null) {
                    info.setNotes(notes);
                    machineDB.notifyInfoChanged(info);
                }
                ret = new Message(1);
            } else if (type == 13701) {
                //Machine warnings update event
                String id = msg.getNextString();
                String notes = msg.getNextString();
                MachineInfo info = machineDB.getInfoFor(id);
                if (info != null) {
                    info.setWarnings(notes);
                    machineDB.notifyInfoChanged(info);
                }
                ret = new Message(1);
            } else if (type == 13500) {
                //Move group of machines in site panel client side
                int length = msg.getNextInt();
                String ids[] = new String[length];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = msg.getNextString();
                }
                length = msg.getNextInt();
                String group[] = new String[length];
                for (int i = 0; i < group.length; i++) {
                    group[i] = msg.getNextString();
                }
                System.out.println("[ProxyServer] Technician " + techListener.techUser + " moved " + ids.length + " machines to " + Arrays.toString(group));
                for (String id : ids) {
                    Machine machine = machineRegistry.getMachineByID(id);
                    if (machine != null) {
                        MachineName newName = new MachineName(machine.getMachineName().getName(), group);

                        MachineInfo info = machineDB.getInfoFor(id);
                        if (info != null) {
                            MachineName oldName = info.getMachineName();
                            if (!oldName.equals(newName)) {
                                //Will change name if needed
                                info.setOverwriteName(newName);
                                machineDB.notifyInfoChanged(info);
                                notifyMachineDataChanged(id);
                                new ServiceNameUpdateThread(machine, newName);
                            }
                        }
                    }
                }
                ret = new Message(1);
            } else {

                ret = new Message(-2);
            }
        } catch (Throwable t) {
            System.out.println("Transaction failed: " + type);
            t.printStackTrace();
            ret = new Message(-1);
            ret.append(t.getMessage());
        }
        return ret;
    }

    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

   }
