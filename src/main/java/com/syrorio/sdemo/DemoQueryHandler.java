/*
 * Serves the web side of live presentations: a public page that lists open presentations, the join
 * flow for each presentation, and a registry of running presentation handlers keyed by
 * presentation name. handleSDemoQuery routes each HTTP request by its "name" parameter. Without a
 * name it returns the list or the picker page. With a name it hands the request to the matching
 * SDemoHandler. That handler asks for details or a passcode, registers the attendee with cookies,
 * and then forwards to the lightweight UI. Handlers enter the shared demos map from their own
 * constructors and leave it on deletePresentation, when their link dies, or by pruning. demos_LOCK
 * guards the map and each handler's ids lock guards its attendee lists; where both are held, the
 * map lock or the proxy concurrency lock is taken before the ids lock.
 */
package com.syrorio.sdemo;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.proxy.DemoInfo;
import com.syrorio.shelp.proxy.HttpResponse;
import com.syrorio.shelp.proxy.LicenseConfig;
import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.ServerLanguageCollection;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.presentation.AttendeeJoined;
import com.syrorio.shelp.proxy.logging.presentation.PresentationEnd;
import com.syrorio.shelp.proxy.logging.presentation.PresentationRegistered;
import com.syrorio.shelp.proxy.logging.presentation.PresentationStart;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientListener;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.DemoSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.PresentationMachine;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.tech.authentication.TwoTierCodeEntryGlassDialog;
import com.syrorio.shelp.tech.gstarted.TrialUtils;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import utils.loggingframework.LoggingFramework;
import valriza.message.Message;
import utils.site.StringEscaper;

public class DemoQueryHandler {
    /**
     * Form field names for the attendee's name and email; registerAttendee reads the submitted
     * values back under the same keys, so the form and the reader must stay in agreement.
     */
    private static final String DETAIL_NAME = "detail_name";
    private static final String DETAIL_EMAIL = "detail_email";

    /**
     * Get the name of the cookie that specifies the attendee ID of the visitor
     * for the given demo. It doesn't matter if the attendee ID doesn't match a
     * current attendee ID being used for this presentation - we will fall
     * through to the registration screen.
     */
    public static String getDemoAttendeeCookieName(String demoID) {
        // The cookie name is built from the handler's demoUID, not from the presentation name; for
        // demoUID "12345" it is "12345_aid". A customer handler inherits demoUID from an earlier
        // handler with the same name, so cookies issued before the takeover still match.
        return demoID + "_aid";
    }

    /**
     * Replaces & first so that the entities produced by the later replacements are not escaped a
     * second time; a"b<c becomes a&quot;b&lt;c. A null value becomes the text "null" through
     * String.valueOf.
     */
    private static String escapeAttribute(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Routes a demo request. With no "name" parameter it answers either with the list of public
     * presentation names (when "getlist" is present) or with the HTML picker page that polls for
     * that list. With a name it looks up the running handler and either delegates to it or reports
     * that the presentation is finished or not found. The cookie and isSsl arguments are only
     * passed on to the handler.
     */
    public HttpResponse handleSDemoQuery(String fullResource, String cookie, HashMap paramsMap, boolean isSsl) throws FileNotFoundException {
        /*
         * There should be a query parameter telling us which SDemo we want
         */
        final String demo = (String) paramsMap.get("name");
        if (demo == null) {
            if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                Debugger.info("[DemoQueryHandler] incoming request, no demo specified");
            }
            /*
             * This is a request for either the list of demos for ajax or the page itself
             */
            String getlist = (String) paramsMap.get("getlist");
            // Only the presence of getlist matters; the page script sends the current time as its
            // value, so each poll has a distinct URL.
            if (getlist != null) {
                if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                    Debugger.info("[DemoQueryHandler] (ajax) request for list contents, building");
                }
                /*
                 * This is a request for a list of running demos
                 */
                final StringBuffer sb = new StringBuffer();
                // The reply is a bracketed array wrapped in parentheses, for example
                // (["Alpha","Beta"]); for two public demos and ([]); for none. The page script
                // turns it back into an array with eval.
                sb.append("([");
                final ArrayList list = new ArrayList();

                // Handlers are copied out under demos_LOCK and private ones are dropped. The text
                // is built after the lock is released, so the lock is not held while names are
                // escaped and appended.
                synchronized (demos_LOCK) {
                    final Collection col = demos.values();

                    // All this copying shenanigans is to prevent
                    // concurrent modification exceptions on iterating over the
                    // collection.
                    final Object objs[] = new Object[col.size()];
                    col.toArray(objs);

                    for (int j = 0; j < objs.length; j++) {
                        final SDemoHandler handler = (SDemoHandler) objs[j];
                        if (!handler.isPrivate()) {
                            list.add(handler);
                        }
                    }
                }
                for (int i = 0; i < list.size(); i++) {
                    final SDemoHandler handler = (SDemoHandler) list.get(i);
                    sb.append('"');
                    // Names are escaped as JavaScript string contents because the reply is
                    // evaluated as script on the picker page.
                    sb.append(StringEscaper.escapeToJavascriptString(handler.presentationName));
                    sb.append('"');
                    if (i < list.size() - 1) {
                        sb.append(',');
                    }
                }
                sb.append("]);");
                if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                    Debugger.info("[DemoQueryHandler] responding with list " + sb.toString());
                }
                return new HttpResponse(sb.toString(), "text/plain");
            } else {
                if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                    Debugger.info("[DemoQueryHandler] no demo and no getlist params, defaulting to HTML presentation page");
                }
                /*
                 * This is a request for the page itself
                 */
                int size = 10;
                String width = (String) paramsMap.get("width");
                if (width == null) {
                    width = "300px";
                }
                try {
                    size = Integer.parseInt(((String) paramsMap.get("size")).trim());
                } catch (Exception e) {
                }
                if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                    Debugger.info("[DemoQueryHandler] width=" + width + ", size=" + size);
                }

                final StringBuffer sb = new StringBuffer();
                sb.append("<html>");
                sb.append("<head>");

                sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap, "QUANEVIK"), true));
                sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
                sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));

                // The script polls the getlist URL every checkTimeout milliseconds, which is
                // fifteen seconds. Each reply replaces every option in the sdemoList select. The
                // next poll is scheduled only from inside the handler of a reply with status 200.
                sb.append("\n<script>");
                sb.append("\nvar checkTimeout = 15000;");
                sb.append("\nvar xmlhttp;");
                sb.append("\nif (window.XMLHttpRequest) {");
                sb.append("\n xmlhttp = new XMLHttpRequest();");
                sb.append("\n} else {");
                sb.append("\n if (window.ActiveXObject) {");
                sb.append("\n  xmlhttp = new ActiveXObject('MSXML2.XMLHTTP.3.0');");
                sb.append("\n }");
                sb.append("\n}");
                sb.append("\nfunction checkForUpdates() {");
                sb.append("\nxmlhttp.onreadystatechange = populateSDemoList;");
                sb.append("\nvar url = '/demo?getlist='+(new Date()).getTime();");
                sb.append("\nxmlhttp.open('GET',url,true);");
                sb.append("\nxmlhttp.send(null);");
                sb.append("\n}");

                sb.append("\nfunction populateSDemoList() {");
                sb.append("\nif (xmlhttp.readyState != 4) return;");
                sb.append("\nif (xmlhttp.status == 200) {");
                sb.append("\ndocument.getElementById('sdemoList').options.length = 0;");
                sb.append("\nvar allPublicDemos = eval(xmlhttp.responseText);");
                sb.append("\nfor (var curDemo=0; curDemo < allPublicDemos.length; curDemo++) {");
                sb.append("\ndocument.getElementById('sdemoList').options[curDemo] = new Option(allPublicDemos[curDemo],allPublicDemos[curDemo],false,false);");
                sb.append("\n");
                sb.append("\n}");
                sb.append("\nsetTimeout('checkForUpdates();',checkTimeout);");
                sb.append("\n}");
                sb.append("\n}");

                // joinSelectedDemo opens the current URL with name=<selected demo> appended, using
                // ? or & depending on whether the URL already has a query. The window is named
                // after the demo with non-alphanumeric characters removed, so choosing the same
                // demo again reuses that window.
                sb.append("\nfunction joinSelectedDemo() {");
                sb.append("\n var demoName = document.getElementById('sdemoList').options[document.getElementById('sdemoList').selectedIndex].value;");
                sb.append("\n var noSpaceName = demoName.replace(/[^a-zA-Z0-9]+/g, '');");
                sb.append("\n if (document.location.href.indexOf('?') == -1) {");
                sb.append("\n  window.open(encodeURI(document.location.href)+'?name='+encodeURIComponent(demoName),noSpaceName,'');");
                sb.append("\n } else {");
                sb.append("\n  window.open(encodeURI(document.location.href)+'&name='+encodeURIComponent(demoName),noSpaceName,'');");
                sb.append("\n }");
                sb.append("\n}");

                sb.append("\ncheckForUpdates();");
                sb.append("\n</script>");

                sb.append("</head>");
                sb.append("<body>");
                SDemoHtml.addSHTitleBranding(sb, true);
                sb.append("<div align=\"center\">");
                // Both places where width reaches an attribute go through escapeAttribute, because
                // width comes straight from the request; size is an int and is written as digits.
                sb.append("<table width=\"" + escapeAttribute(width) + "\" border=\"0px\">");
                sb.append("<tr><td width=\"100%\" class=\"sh_blockBorder sh_presentationlist\" align=\"center\">");
                sb.append("<H3>" + ServerLanguageCollection.getString(paramsMap, "OPEN_PRESENTATIONS") + "</H3>");
                sb.append(ServerLanguageCollection.getString(paramsMap, "SELECT_PRESENTATION"));
                sb.append("<br>");
                // The connect button starts with class sh_disabled, and this onChange handler
                // switches it to sh_up once an option is selected. The button's own handlers
                // ignore hover and clicks while its class is sh_disabled.
                sb.append("\n<select onChange=\"if (this.selectedIndex == -1) document.getElementById('connectButton').className = 'sh_disabled'; else document.getElementById('connectButton').className = 'sh_up';\" id='sdemoList' style='width:" + escapeAttribute(width) + "' size='" + size + "' multiple>");

                // The list is filled in by the script above
                sb.append("\n</select><br>");

                sb.append("<br>");
                sb.append("<br>");
                sb.append("<span id=\"connectButton\" class=\"sh_disabled\" onmouseout=\"if (this.className=='sh_disabled') return; this.className='sh_up';\" onmouseover=\"if (this.className=='sh_disabled') return; this.className='sh_over';\" onclick=\"if (this.className=='sh_disabled') return false; joinSelectedDemo();\" >\n");
                sb.append(ServerLanguageCollection.getString(paramsMap, "CONNECT_PRESENTATION"));
                sb.append("</span>\n");
                sb.append("<br>");
                sb.append("<br>");

                sb.append("</td></tr>");
                sb.append("</table>");
                sb.append("</div>");
                sb.append("\n</body>");
                sb.append("\n</html>");
                if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                    Debugger.info("[DemoQueryHandler] returning HTML presentation page");
                }
                return new HttpResponse(sb.toString(), "text/html");
            }
        } else {
            if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                Debugger.info("[DemoQueryHandler] demo specified '" + demo + "'");
            }
            /*
             * Get the SDemoUI handler for this demo
             */
            SDemoHandler handler = null;
            synchronized (demos_LOCK) {
                handler = (SDemoHandler) demos.get(demo);
            }
            if (handler == null) {
                // A request that names an unknown presentation and carries a finished parameter
                // gets an end page linking back to the demo list. Without that parameter it gets a
                // short plain-text reply carrying SDemoHtml.NOT_FOUND_MARKER and the requested
                // name.
                final String fin = (String) paramsMap.get("finished");
                if (fin != null) {
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] no handler found for '" + demo + "' but finished param present, showing presentation finished page");
                    }
                    /*
                     * The presentation is finished and the client wants to know that!
                     * Send down a special page to the client acknowledging this
                     */
                    final StringBuffer sb = new StringBuffer();
                    sb.append("<html>");
                    sb.append("<head>");

                    sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap, "QUANEVIK"), true));
                    sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
                    sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));

                    sb.append("</head>");
                    sb.append("<body>");
                    SDemoHtml.addSHTitleBranding(sb, true);
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("<div class=\"sh_logout\">\n");
                    sb.append("<br>");
                    sb.append("<H3>").append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_FINISHED_TITLE")).append("</H3>");
                    sb.append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_FINISHED_MESSAGE"));
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("<a href='demo'>");
                    sb.append("<span id=\"connectButton\" class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" >\n");
                    sb.append(ServerLanguageCollection.getString(paramsMap, "GO_TO_DEMOS"));
                    sb.append("</a>");
                    sb.append("</span>\n");
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("</div>\n");
                    sb.append("</body>");
                    sb.append("</html>");
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] responding with 'presentation finished' HTML page");
                    }
                    // Only the HTML pages pass the UTF-8 flag from the request language; the list
                    // and not-found text replies use the two-argument constructor.
                    return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
                } else {
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] no handler found for '" + demo + "' and client not asking for end page, returning 'Presentation Not Found' plain text");
                    }
                    /*
                     * No running demo with this name
                     */
                    return new HttpResponse("Presentation" + SDemoHtml.NOT_FOUND_MARKER + " (" + demo + ")", "text/plain");
                }
            } else {
                // Everything past this point happens inside the handler, including attendee
                // registration, cookies and the secure-page check.
                if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                    Debugger.info("[DemoQueryHandler] handler found for '" + demo + "'");
                }
                /*
                 * The demo is still alive!  Pass handling to the handler.  This will get a resource
                 * page, or something for a session
                 */
                return handler.handleQuery(fullResource, cookie, paramsMap, isSsl);
            }
        }
    }

    /**
     * Called for a new presenter connection. The SDemoHandler constructor puts itself into demos,
     * taking over any placeholder with the same name. start() then runs its run method on a new
     * thread, which connects to the proxy and builds the UI.
     */
    public void incomingSDemoConnection(Customer customer) {
        Debugger.info("[SDemo] New presentation session started");
        final SDemoHandler handler = new SDemoHandler(customer);
        handler.start();
    }

    /**
     * True only once the named handler's run method has created its UI; a registered placeholder
     * that has not connected counts as not started.
     */
    public boolean presentationHasStarted(String name) {
        synchronized (demos_LOCK) {
            final SDemoHandler info = (SDemoHandler) demos.get(name);
            if (info != null && info.hasStarted()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The entry is always removed, but only a started handler is terminated. Only run creates the
     * controller and socket that terminate shuts down.
     */
    public void deletePresentation(String name) {
        System.out.println("[SDemo] Deleting demo " + name);
        synchronized (demos_LOCK) {
            final SDemoHandler demo = (SDemoHandler) demos.remove(name);
            if (demo != null && demo.hasStarted()) {
                demo.terminate();
            }
        }
    }

    /**
     * Registers a placeholder presentation before its presenter connects. It returns false if a
     * started presentation already uses the name. It returns true, leaving the existing entry
     * unchanged, if an unstarted placeholder already exists, and true after creating a new one.
     */
    public boolean addDummyDemoHandler(String name, String desc, String pass, boolean isSecure, boolean acceptDetails, boolean isPrivate, TechUser techUser) {
        synchronized (demos_LOCK) {
            final SDemoHandler info = (SDemoHandler) demos.get(name);
            if (info != null) {
                if (info.hasStarted()) {
                    return false;
                }
                return true;
            }

            // We don't add the new demo here; the handler adds itself to the
            // demos map in its ctor
            new SDemoHandler(name, desc, pass, isSecure, acceptDetails, isPrivate, techUser);
            // The registration event is logged while demos_LOCK is still held. Any Throwable from
            // creating or logging the event is printed and does not undo the registration.
            try {
                final PresentationRegistered event = PresentationRegistered.createEvent(techUser, name);
                LoggingFramework.INSTANCE.logEvent(event);
            } catch (final Throwable t) {
                t.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Appends one DemoInfo message to ret for each public, live handler, including its password
     * and attendee count. Handlers whose socket exists but is no longer alive are removed from
     * demos along the way; handlers with no socket yet, such as placeholders, are kept. Removing
     * entries inside the loop is possible because the loop walks an array copy of the map values.
     */
    public void getPresentationList(Message ret) {
        synchronized (demos_LOCK) {
            final Object dems[] = demos.values().toArray();
            for (int i = 0; i < dems.length; i++) {
                final SDemoHandler handler = (SDemoHandler) dems[i];
                boolean add = true;

                // Prune any dead handlers
                if (handler.sock != null && !handler.sock.isAlive()) {
                    demos.remove(handler.presentationName);
                    add = false;
                }

                if (add && !handler.isPrivate()) {
                    final DemoInfo info = new DemoInfo();
                    info.name = handler.presentationName;
                    info.desc = handler.presentationDesc;
                    info.pass = handler.presentationPassword;
                    info.secure = handler.isSecure;
                    info.started = handler.hasStarted();
                    info.details = handler.acceptDetails;
                    // The attendee count is read under the handler's own ids lock, taken inside
                    // demos_LOCK, which matches the lock order used elsewhere.
                    synchronized (handler.ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
                        info.attendeeCount = handler.allDetails.size();
                    }
                    ret.append(info.toMessage());
                }
            }
        }
    }

    /**
     * Returns an array copied under the handler's ids lock, so later joins or kicks do not change
     * it; an unknown name gives an empty array.
     */
    public AttendeeInfo[] getAttendeeList(String demoName) {
        final SDemoHandler demoHandler = getDemoHandler(demoName);
        if (demoHandler == null) {
            return new AttendeeInfo[0];
        }
        synchronized (demoHandler.ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
            final AttendeeInfo info[] = new AttendeeInfo[demoHandler.allDetails.size()];
            demoHandler.allDetails.toArray(info);
            return info;
        }
    }

    /**
     * Forwards to the named handler's ProxiedClientController, which only run creates; the name
     * must refer to a handler currently in demos.
     */
    public Message handleProxiedControllerMessage(String demoName, Message m) {
        return getDemoHandler(demoName).handleProxiedControllerMessage(m);
    }

    public SDemoHandler getDemoHandler(String name) {
        synchronized (demos_LOCK) {
            return (SDemoHandler) demos.get(name);
        }
    }

    /**
     * Guards demos. Code here that also needs a handler's ids lock takes this lock first.
     */
    Object demos_LOCK = new Object();
    /**
     * Maps each presentation name to its SDemoHandler. Entries are added only by SDemoHandler
     * constructors, and a newer handler with the same name replaces the older entry.
     */
    HashMap demos = new HashMap();

    /**
     * One presentation: its settings, its attendee registry, and, once run has connected, the
     * controller, socket and lightweight UI that serve its pages. It is a Thread so that
     * connecting to the proxy in run happens off the caller's thread. It listens to the TechClient
     * and to the link so that it can clean up when the link dies.
     */
    class SDemoHandler extends Thread implements TechClientListener, NodeLinkStatusListener {
        Customer customer;
        NodeLink sock;
        LightweightClientUserInterface sdui;
        Controller con;
        String demoUID;
        String presentationName;
        String presentationPassword;
        String presentationDesc;

        String accessCode;
        boolean isPrivate;
        boolean isSecure;
        boolean acceptDetails;

        /**
         * Guards allDetails, allIds, nextID and lastConcCheck. Where the proxy concurrency lock is
         * also needed, that lock is taken before this one.
         */
        Object ids_LOCK_DO_NOT_EXIT_THIS_CLASS = new Object();
        /**
         * AttendeeInfo entries in join order; kickAttendee is the only code here that removes one.
         * The list's size is the attendee count used for licensing, the history record and the
         * lists returned to callers.
         */
        ArrayList allDetails = new ArrayList(); // All details are only added
        HashMap allIds = new HashMap(); // Pointers to the arraylist above

        /**
         * Number appended to the localized attendee word for attendees who join without a name,
         * giving for example "Attendee 1" and then "Attendee 2". It advances only for such
         * nameless joins.
         */
        int nextID = 1;

        // Variables for tracking concurrent connections
        int lastConcCheck = -1;

        /**
         * con and pcon are created in run, so handleProxiedControllerMessage and terminate rely on
         * run having reached that point.
         */
        ProxiedClientController pcon;

        /**
         * Customer ID of the presenter's connection, set in run after the TechClient is created.
         * While it is null, handleQuery and registerAttendee skip the session-count and license
         * checks.
         */
        String connectedSessionId;

        private TechUser techUser;
        private PresentationMachine machine;
        private DemoSession session;

        /**
         * Placeholder constructor used by addDummyDemoHandler. It records the settings and puts
         * the handler into demos, but it has no customer, connection or DemoSession. An empty or
         * null password means no passcode. Otherwise a fresh random access code is issued, and
         * that code becomes the value of the passcode cookie.
         */
        public SDemoHandler(String demoName, String demoDesc, String pass, boolean isSecure, boolean acceptDetails, boolean isPrivate, TechUser techUser) {
            // demoUID names the attendee cookie, so each handler takes a new value from the shared
            // counter unless it later inherits one.
            demoUID = DemoQueryHandler.this.nextDemoUID() + "";
            this.connectedSessionId = null;
            this.isPrivate = false;
            this.isSecure = false;
            this.acceptDetails = true;
            presentationName = demoName;
            presentationDesc = demoDesc;
            presentationPassword = pass;
            this.isSecure = isSecure;
            this.acceptDetails = acceptDetails;
            this.techUser = techUser;
            this.isPrivate = isPrivate;
            if (presentationPassword == null) {
                presentationPassword = "";
            }
            if (presentationPassword.length() == 0) {
                accessCode = null;
            } else {
                accessCode = Long.toString(SecurityUtil.nextSecureID());
            }

            synchronized (demos_LOCK) {
                demos.put(presentationName, this);
            }
        }

        /**
         * Constructor for an incoming presenter connection, with settings read from the customer's
         * SDemo values. Each flag becomes true only when its value equals "true", ignoring case.
         */
        public SDemoHandler(Customer customer) {
            this.demoUID = DemoQueryHandler.this.nextDemoUID() + "";
            this.customer = customer;
            this.connectedSessionId = null;             // For concurrent session tracking
            this.isPrivate = false;
            this.isSecure = false;
            this.acceptDetails = true;

            presentationName = customer.getValue("SDemoName", true);
            presentationPassword = customer.getValue("SDemoPass", true);
            presentationDesc = customer.getValue("SDemoDesc", true);
            isPrivate = customer.getValue("SDemoPrivate", true).equalsIgnoreCase("true");
            isSecure = customer.getValue("SDemoSecure", true).equalsIgnoreCase("true");
            acceptDetails = customer.getValue("SDemoDetails", true).equalsIgnoreCase("true");
            if (presentationPassword == null) {
                presentationPassword = "";
            }
            // A missing name is stored as the empty string, and the handler is still registered
            // under that name below.
            if (presentationName == null) {
                presentationName = "";
            }
            if (presentationName.length() == 0) {
                Debugger.info("[SDemo] Invalid presentation name (" + presentationName + ")");
                if (sock != null) {
                    sock.stop("closing sd attempt due to invalid presentation name");
                }
            }
            if (presentationPassword.length() == 0) {
                accessCode = null;
            } else {
                accessCode = Long.toString(SecurityUtil.nextSecureID());
            }

            // If a handler with this name is already registered, such as the placeholder from
            // addDummyDemoHandler, this handler takes over its attendees, tech user, access code
            // and demoUID. Cookies for attendees and passcodes issued earlier therefore stay
            // valid, and registered attendees need not sign up again.
            synchronized (demos_LOCK) {
                final SDemoHandler oldHandler = (SDemoHandler) demos.get(presentationName);
                if (oldHandler != null) {
                    allIds.putAll(oldHandler.allIds);
                    allDetails.addAll(oldHandler.allDetails);
                    techUser = oldHandler.techUser;
                    accessCode = oldHandler.accessCode;
                    demoUID = oldHandler.demoUID;
                }
                demos.put(presentationName, this);
            }

            // The DemoSession built here is completed with the attendee count and duration in
            // createEventInHistory when the link dies; run resets its start time once connected.
            // techUser must be non-null at this point, so a presenter connection depends on an
            // earlier handler with the same name having supplied one.
            final PresentationMachine machine = PresentationMachine.createFrom(customer);
            session = new DemoSession(machine, demoUID);
            session.setTechnicianDisplayName(techUser.getDefaultName());
            session.setTechnicianUsername(techUser.getLogin());
            session.setDesc(presentationDesc);
            session.setName(presentationName);
            session.setStartTime(System.currentTimeMillis());
        }

        public Message handleProxiedControllerMessage(Message m) {
            return pcon.handleProxiedControllerMessage(m);
        }

        public boolean isPrivate() {
            return isPrivate;
        }

        /**
         * run creates the UI after the TechClient has connected, so a non-null sdui marks a live
         * presentation; placeholders never have one.
         */
        public boolean hasStarted() {
            return sdui != null;
        }

        /**
         * Each shutdown step sits in its own try block, so a failure or a missing field in one
         * step does not stop the others. The handler is not removed from demos here;
         * deletePresentation removes it before calling this.
         */
        public void terminate() {
            System.out.println("[SDemo] Demo " + presentationName + " terminating");
            try {
                con.closeConnection();
            } catch (final Throwable e) {
            }
            try {
                con.terminate();
            } catch (final Throwable e) {
            }
            try {
                sock.stop("shutting down demo " + presentationName);
            } catch (final Throwable e) {
            }
        }

        /**
         * Joins cookie strings with ", ". An empty or null existing value returns just the new
         * part, so appending "a=1" and then "b=2" gives "a=1, b=2".
         */
        private String appendToCookie(String existingCookie, String newContent) {
            if (existingCookie == null || existingCookie.length() == 0) {
                return newContent;
            }
            return existingCookie + ", " + newContent;
        }

        /**
         * Removes the attendee from both allIds and allDetails under the ids lock. It stops at the
         * first matching list entry and does nothing when the ID is absent.
         */
        private void kickAttendee(String attendeeID) {
            synchronized (ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
                allIds.remove(attendeeID);
                for (int i = 0; i < allDetails.size(); i++) {
                    final AttendeeInfo info = (AttendeeInfo) allDetails.get(i);
                    if (info.id.equals(attendeeID)) {
                        allDetails.remove(i--);
                        return;
                    }
                }
            }
        }

        // Escapes user supplied text before it is written back into an HTML attribute
        private String escapeHtml(Object value) {
            // Uses the same replacements as escapeAttribute but accepts any object, so a missing
            // parameter prints as "null" and other values print as their text.
            return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#39;");
        }

        /***************************************************************************
         * ALGORITHM FOR PASSWORDS/DETAILS:
         ***************************************************************************
         1. Password protection is handled together with the passing of attendee
         details.
         */
        public HttpResponse handleQuery(String fullResource, String cookie, HashMap paramsMap, boolean isSsl) {
            // setCookie collects every cookie produced on this request, such as the passcode
            // cookie and a new attendee ID. It is attached only to the final resource response, so
            // the early HTML replies return without it.
            String setCookie = null;

            /*
             * 2. The handler parses the cookie header into the params, and then
             * checks if there is an attendee ID.
             */
            parseCookieIntoParamsMap(cookie, paramsMap);

            // Cookie values were merged into paramsMap above, so the attendee cookie is found
            // there. The ID is accepted only if it is still in allIds; otherwise attendeeID is
            // null and the visitor is treated as new.
            String attendeeID = getAttendeeID(demoUID, paramsMap);

            /*
             * 3. If we need to ask details or passcode, we do that and then
             * register the new attendee further down
             */

            if (acceptDetails || accessCode != null) {
                // The gate is entered when details are collected or a passcode is set. Two
                // shortcuts pass it. The first is the access code appearing anywhere in the raw
                // cookie header, whether or not the visitor is registered. The second, for
                // details-only presentations, is being an already registered attendee. When a
                // passcode is set, a registered attendee still needs the passcode cookie.
                boolean skip = false;
                if (accessCode != null && cookie != null && cookie.indexOf(accessCode) != -1) {
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] passcode required, but cookie OK");
                    }
                    /*
                     * a.  If there is a passcode, and the right passcode cookie has been set,
                     * we can skip asking for the passcode
                     */
                    skip = true;
                }
                if (accessCode == null && attendeeID != null) {
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] details (not passcode) required, but already a registered attendee");
                    }
                    /*
                     * b.  If accessCode must be null (HENCE WE ONLY NEED DETAILS), but the
                     * attendee ID exists, then we DO NOT NEED TO ASK FOR DETAILS.
                     */
                    skip = true;
                }
                // skip now means the gate is passed. It is set again below when this request
                // carries the form submission.
                if (!skip) {
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] passcode or details required, needDetails=" + acceptDetails + ", needPass=" + (accessCode != null));
                    }

                    /*
                     * 4. Searching for the user's name, or the password input field.  However,
                     * we have to first see if we need to print an error message because
                     * the passcode is wrong.
                     */
                    boolean invalidPassword = false;
                    boolean reprintDetails = false;
                    // A posted name or password means this request is the form submission. With no
                    // passcode, any submission is accepted, even an empty one. With a passcode,
                    // only an exact match with presentationPassword passes, and a missing pw never
                    // matches.
                    final String attname = (String) paramsMap.get(DETAIL_NAME);
                    final String attpass = (String) paramsMap.get("pw");
                    if (attname != null || attpass != null) {
                        if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                            Debugger.info("[DemoQueryHandler] details being posted in this request");
                        }
                        // skip is set first and cleared again only when the passcode is wrong.
                        skip = true;
                        if (accessCode != null) {
                            if (presentationPassword.equals(attpass)) {
                                /*
                                 * If password is OK, I need to set the accesscode cookie
                                 */
                                if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                                    Debugger.info("[DemoQueryHandler] demo password accepted, setting access code cookie");
                                }
                                // The cookie value is the random accessCode, never the password
                                // itself, and the shortcut check above looks for it in later
                                // requests.
                                setCookie = appendToCookie(setCookie, "shelp_demo_access=" + accessCode);
                            } else { // The passcode was wrong, SKIP MUST END UP FALSE
                                if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                                    Debugger.info("[DemoQueryHandler] bad password, will re-request");
                                }
                                invalidPassword = true;
                                /*
                                 * I have to restore what people typed in
                                 */
                                reprintDetails = true;
                                skip = false;
                            }
                        }
                    }

                    // Renders the form when nothing was submitted or the passcode was wrong. The
                    // form posts back to the same resource and carries the presentation name and
                    // language as hidden fields, so the next request is routed back to this
                    // handler in the same language.
                    if (!skip) {
                        if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                            Debugger.info("[DemoQueryHandler] prompting for details and/or password");
                        }
                        final StringBuffer sb = new StringBuffer();
                        sb.append("<html>");
                        sb.append("<head>");
                        sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap, "QUANEVIK"), true));
                        sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
                        sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
                        sb.append("</head>");
                        sb.append("<body>");

                        SDemoHtml.addSHTitleBranding(sb, true);

                        sb.append("<div align=\"center\">");
                        sb.append("<table class=\"sh_passwordTable\" border=\"0px\">");
                        sb.append("<tr><td width=\"100%\" class=\"sh_blockBorder\" align=\"center\">");
                        // The presentation name comes from the presenter's settings, so it is
                        // escaped before being placed in the page.
                        sb.append("<h3>" + escapeHtml(presentationName) + "</h3>");

                        if (invalidPassword) {
                            /*
                            * Print the invalid password message
                            */
                            if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                                Debugger.info("[DemoQueryHandler] password was bad last time");
                            }
                            sb.append("<div class=\"sh_invalidPassword\">");
                            sb.append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_INVALID_PASSWORD"));
                            sb.append("</div>");
                            sb.append("<br>");
                        }
                        if (acceptDetails) {
                            if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                                Debugger.info("[DemoQueryHandler] requesting details");
                            }
                            sb.append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_DETAILS")).append(":");
                            sb.append("<br>");
                            sb.append("<br>");
                        }
                        sb.append("<form name=\"detailsForm\" method=\"post\" action=\"" + escapeHtml(fullResource) + "\">");
                        sb.append("<table border='0' cellspacing='5' cellpadding='0'>");
                        if (acceptDetails) {
                            final FormInputLine lines[] = new FormInputLine[]{new FormInputLine(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_INPUT_NAME"), DETAIL_NAME), new FormInputLine(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_INPUT_EMAIL"), DETAIL_EMAIL)};
                            for (int i = 0; i < lines.length; i++) {
                                sb.append("<tr>");
                                sb.append("<td class=\"sh_labelcell\">");
                                sb.append(lines[i].label).append(":");
                                sb.append("</td>");
                                sb.append("<td class=\"sh_fieldcell\">");
                                // After a wrong passcode, the name and email are written back from
                                // the submitted parameters, escaped, so the attendee need not type
                                // them again; the password field is always left empty.
                                if (reprintDetails) {
                                    sb.append("<input class='sh_details' size='30' type='text' name='").append(lines[i].variableName).append("' value='").append(escapeHtml(paramsMap.get(lines[i].variableName))).append("'/>");
                                } else {
                                    sb.append("<input class='sh_details' size='30' type='text' name='").append(lines[i].variableName).append("'/>");
                                }
                                sb.append("</td>");
                                sb.append("</tr>");
                            }
                        }
                        // The password row appears only when a passcode is set, and the name and
                        // email rows only when details are accepted, so the form may show either
                        // set or both.
                        if (accessCode != null) {
                            if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                                Debugger.info("[DemoQueryHandler] requesting password");
                            }
                            sb.append("<tr>");
                            sb.append("<td class=\"sh_labelcell\">");
                            sb.append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_INPUT_PASSWORD")).append(":");
                            sb.append("</td>");
                            sb.append("<td class=\"sh_fieldcell\">");
                            sb.append("<input class='sh_details' size='30' type='password' name='pw'/>");
                            sb.append("</td>");
                            sb.append("</tr>");
                        }
                        final String lang = (String) paramsMap.get("language");
                        if (lang != null) {
                            sb.append("<input type='hidden' name='language' value='").append(escapeHtml(lang)).append("'/>");
                        }
                        sb.append("<input type='hidden' name='name' value='").append(escapeHtml(presentationName)).append("'/>");
                        sb.append("</table>");

                        //Hidden submit button - does nothing but if pressed, supports submiting the form
                        sb.append("<input type=\"submit\" style=\"visibility:hidden;width: 0px;height: 0px;border: none\">");

                        sb.append("</form>");
                        sb.append("<br>");
                        sb.append("<br>");
                        // Clicking the styled span submits the form from script.
                        sb.append("<span id=\"connectButton\" class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"return; this.className='sh_over';\" onclick=\"document.detailsForm.submit();\" >\n");
                        sb.append(ServerLanguageCollection.getString(paramsMap, "CONNECT_PRESENTATION"));
                        sb.append("</span>\n");
                        sb.append("<br>");
                        sb.append("<br>");

                        sb.append("</td></tr>");
                        sb.append("</table>");
                        sb.append("</div>");

                        sb.append("</body>");
                        sb.append("</html>");
                        if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                            Debugger.info("[DemoQueryHandler] responding with user input HTML for details and/or password");
                        }
                        final HttpResponse resp = new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
                        return resp;
                    }
                }
            }

            // Rechecks the proxy session claim for a registered attendee on a connected
            // presentation, but only when the attendee count has changed since the last check.
            // Under licence plan version 1 the claim is one extra session per three attendees
            // beyond the first: (n - 1) / 3 gives 0 for 1 to 3 attendees, 1 for 4 to 6, and 2 for
            // 7. Other plan versions claim no extra sessions.
            if (attendeeID != null && connectedSessionId != null) {
                synchronized (ProxyServer.INSTANCE.INTERNAL_getConcLock()) {
                    synchronized (ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
                        // This might be a new user who needs an additional session - so let's see
                        // We only do this if the number of attendees changes
                        if (allDetails.size() != lastConcCheck) {
                            lastConcCheck = allDetails.size();
                            int extraSessionsRequired;
                            if (LicenseConfig.get().getLicense().getLicensePlanVersion() == 1) {
                                extraSessionsRequired = Math.max(0, (allDetails.size() - 1) / 3);
                            } else {
                                extraSessionsRequired = 0;
                            }
                            // If the proxy refuses the claim, the attendee making this request is
                            // removed. The attendeeExists check further down then fails, and this
                            // visitor receives the full page.
                            if (!ProxyServer.INSTANCE.sessionSetClaimedSessionCount(connectedSessionId, extraSessionsRequired)) {
                                if (allDetails.size() > 0) {
                                    kickAttendee(attendeeID);
                                    System.out.println("[DemoQueryHandler] Presentation too full, kicking attendee");
                                }
                            }
                        }
                    }
                }
            }
            /*
             * 6. If there is still no attendee ID, we have to register the user now.
             */
            if (attendeeID == null) {
                if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                    Debugger.info("[DemoQueryHandler] user authenticated but does not have ID yet");
                }
                // A new ID is a random number from SecurityUtil passed through Math.abs and
                // written as decimal text; it becomes the attendee cookie value.
                attendeeID = Long.toString(Math.abs(SecurityUtil.nextSecureID()));
                /*
                 * a.  If a name is specified, use that, otherwise generate a numbered attendee name
                 */
                final boolean succeed = registerAttendee(paramsMap, attendeeID);
                // Registration fails only when the license or the proxy refuses another attendee.
                // The visitor then gets the full page and no cookie is set.
                if (!succeed) {
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] couldn't register attendee, presentation was full");
                    }
                    /*
                     * Sorry, could not join the presentation!
                     */
                    final StringBuffer sb = new StringBuffer();
                    sb.append("<html>");
                    sb.append("<head>");

                    sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap, "QUANEVIK"), true));
                    sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
                    sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
                    sb.append("</head>");
                    sb.append("<body>");
                    SDemoHtml.addSHTitleBranding(sb, true);
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("<div class=\"sh_logout\">\n");
                    sb.append("<br>");
                    sb.append("<H3>").append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_FULL_TITLE")).append("</H3>");
                    sb.append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_FULL_MESSAGE"));
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("<a href='demo'>");
                    sb.append("<span id=\"connectButton\" class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" >\n");
                    sb.append(ServerLanguageCollection.getString(paramsMap, "GO_TO_DEMOS"));
                    sb.append("</a>");
                    sb.append("</span>\n");
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("</div>\n");
                    sb.append("</body>");
                    sb.append("</html>");
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] responding with 'presentation full' HTML page");
                    }
                    return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
                }
                /*
                 * b.  Write the ID as a cookie
                 */
                setCookie = appendToCookie(setCookie, DemoQueryHandler.getDemoAttendeeCookieName(demoUID) + "=" + attendeeID);
            } else {
                // getAttendeeID already required this ID to be in allIds, so the check fails only
                // if the attendee was removed since then, for example by kickAttendee in the
                // session check above. Such visitors see the same page as for a full presentation.
                final boolean doesExist = attendeeExists(attendeeID);
                if (!doesExist) {    //the attendee is unknown or was removed from this demo
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] fake or bannned attendee, will respond with presentation full message");
                    }
                    //we mimic the presentation is full response to the user
                    final StringBuffer sb = new StringBuffer();
                    sb.append("<html>");
                    sb.append("<head>");

                    sb.append(SDemoHtml.getApplicationNameTitleTag(ServerLanguageCollection.getString(paramsMap, "QUANEVIK"), true));
                    sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
                    sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
                    sb.append("</head>");
                    sb.append("<body>");
                    SDemoHtml.addSHTitleBranding(sb, true);
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("<div class=\"sh_logout\">\n");
                    sb.append("<br>");
                    sb.append("<h3>").append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_FULL_TITLE")).append("</h3>");
                    sb.append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_FULL_MESSAGE"));
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("<a href='demo'>");
                    sb.append("<span id=\"connectButton\" class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" >\n");
                    sb.append(ServerLanguageCollection.getString(paramsMap, "GO_TO_DEMOS"));
                    sb.append("</a>");
                    sb.append("</span>\n");
                    sb.append("<br>");
                    sb.append("<br>");
                    sb.append("</div>\n");
                    sb.append("</body>");
                    sb.append("</html>");
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] responding with 'presentation full' HTML page");
                    }
                    return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
                }
            }

            /*
             * 7. We've now done everything, including checking stuff and such.  The attendee
             * is completely registered.  Let's go into the authenticated thing, and show the
             * authenticated resource!
             */
            final HttpResponse resp = handleQueryAuthenticated(fullResource, paramsMap, isSsl);
            /*
             * Attach any cookie set above
             */
            if (setCookie != null) {
                // Any passcode or attendee cookie is attached only here, to the response for the
                // resource itself.
                resp.cookie = setCookie;
            }
            return resp;
        }

        /**
         * Splits the Cookie header on ';' and each part at its first '='. Names and values are
         * trimmed and stored in paramsMap, so a cookie replaces any request parameter with the
         * same name. For "1234_aid=99; shelp_demo_access=55" it adds 1234_aid -> 99 and
         * shelp_demo_access -> 55.
         */
        private void parseCookieIntoParamsMap(String cookie, HashMap paramsMap) {
            if (cookie == null || cookie.length() == 0) {
                return;
            }
            final String[] cookieParams = cookie.split(";");
            for (int i = 0; i < cookieParams.length; i++) {
                final int firstEquals = cookieParams[i].indexOf('=');
                if (firstEquals != -1 || firstEquals == cookieParams[i].length() - 1) {
                    final String name = cookieParams[i].substring(0, firstEquals);
                    final String value = cookieParams[i].substring(firstEquals + 1);
                    if (name != null && value != null) {
                        paramsMap.put(name.trim(), value.trim());
                    }
                }
            }
        }

        /**
         * Reads the attendee cookie for this handler's demoUID from the merged parameters. A
         * cookie whose ID is not in allIds, such as one belonging to a kicked attendee, yields
         * null.
         */
        private String getAttendeeID(String demoID, HashMap paramsMap) {
            final String id = (String) paramsMap.get(DemoQueryHandler.getDemoAttendeeCookieName(demoID));
            if (id != null && attendeeExists(id)) {
                return id;
            } else {
                return null;
            }
        }

        private boolean attendeeExists(String id) {
            synchronized (ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
                return allIds.get(id) != null;
            }
        }

        /**
         * Adds or replaces the attendee with this ID and reports whether they may join. A blank
         * name is replaced by the localized attendee word plus nextID, for example "Attendee 3".
         * For a new ID on a connected presentation the license is checked first. Under plan
         * version 1, when the current count is a multiple of three and at least three, one more
         * proxy session must be claimed for the incoming attendee, matching the (n - 1) / 3 rule
         * in handleQuery. Under other plans the count may not exceed getDemoAttendees. A known ID
         * replaces its details without any license check.
         */
        private boolean registerAttendee(HashMap paramsMap, String id) {
            final AttendeeInfo info = new AttendeeInfo();
            info.joined = System.currentTimeMillis();
            info.name = (String) paramsMap.get(DETAIL_NAME);
            info.email = (String) paramsMap.get(DETAIL_EMAIL);
            info.id = id;
            if (info.name != null && info.name.trim().length() == 0) {
                info.name = null;
            }

            // The localized word is fetched before the locks are taken. The number is assigned
            // only under the ids lock, so two concurrent joins never share one.
            String transAttendee = "";
            if (info.name == null) {
                transAttendee = ServerLanguageCollection.getString(paramsMap, "ATTENDEE");
            }

            // The lock order matches handleQuery: the proxy concurrency lock first, then the ids
            // lock, so the session claim and the list change happen together.
            synchronized (ProxyServer.INSTANCE.INTERNAL_getConcLock()) {
                synchronized (ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
                    if (info.name == null) {
                        info.name = transAttendee + " " + nextID++;
                    }
                    final AttendeeInfo replace = (AttendeeInfo) allIds.get(id);
                    if (replace == null) {
                        // If we now have a session then this is a new attendee and we need to create a session for them
                        // If this fails (because there are no sessions available) then tell them the demo is full
                        if (connectedSessionId != null) {
                            info.sessioned = true;
                            // During a trial the method returns success here, before the license
                            // and session checks.
                            if (TrialUtils.amTriallingBizOrEnt()) {
                                // We're a trial, so let anyone in
                                return true;
                            }
                            if (LicenseConfig.get().getLicense().getLicensePlanVersion() == 1) {
                                final int attendeeFactor = 3;
                                // Claim one extra session for every third attendee
                                if ((allDetails.size() >= attendeeFactor) && allDetails.size() % attendeeFactor == 0) {
                                    if (CentralDebugging.PX_SHOW_DEMO_SESSIONS) {
                                        System.out.println("[DemoSessions] Trying to claim for new attendee on " + connectedSessionId);
                                    }
                                    //Attempt to add more sessions
                                    if (!ProxyServer.INSTANCE.sessionClaimOneSession(connectedSessionId)) {
                                        if (CentralDebugging.PX_SHOW_DEMO_SESSIONS) {
                                            System.out.println("[DemoSessions] Failed - no more sessions available");
                                        }
                                        return false;
                                    }
                                }
                            } else {
                                // Before we add this attendee, check we're not over the limit for this license
                                if (allDetails.size() >= LicenseConfig.get().getLicense().getDemoAttendees()) {
                                    System.out.println("[DemoSessions] Failed - license does not allow more presentation attendees");
                                    return false;
                                }
                            }
                        }
                        // Only new IDs are appended, so allDetails holds at most one entry per ID.
                        allDetails.add(info);
                        final AttendeeJoined event = AttendeeJoined.createEvent(techUser, presentationName, info.name, info.email, allIds.size() + 1);// Note - not yet added to allIds, hence the +1
                        LoggingFramework.INSTANCE.logEvent(event);
                    } else {
                        // For a known ID, every matching entry in allDetails is swapped for the
                        // new info, which keeps its place in the join order.
                        for (int i = 0; i < allDetails.size(); i++) {
                            final AttendeeInfo ai = (AttendeeInfo) allDetails.get(i);
                            if (ai.id.equals(id)) {
                                allDetails.set(i, info);
                            }
                        }
                    }
                    // allIds is written in both branches, so the map and the list always refer to
                    // the same AttendeeInfo object.
                    allIds.put(id, info);
                    return true;
                }
            }
        }

        private StringBuffer getRedirectToHTTPSResponse(HashMap paramsMap, String name) {
            final StringBuffer sb = new StringBuffer();
            sb.append("<html>");
            sb.append("<head>");
            sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
            SDemoHtml.appendHttpsRedirectJavascript(sb, ServerConfig.get().portList);
            sb.append(SDemoHtml.getLanguageEncodingMetaTag(paramsMap));
            sb.append("</head>");
            sb.append("<body>");
            SDemoHtml.addSHTitleBranding(sb, true);
            sb.append("<div class=\"sh_logout\">\n");
            sb.append("<H3>").append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_PREFIX") + ": " + escapeHtml(name)).append("</H3>");
            sb.append("<br>");
            sb.append("<br>");
            sb.append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_NEEDS_SECURE"));
            sb.append("<br>");
            sb.append("<br>");
            sb.append("<br>");
            sb.append("<span class=\"sh_up\" onmouseout=\"this.className='sh_up';\" onmouseover=\"this.className='sh_over';\" onclick=\"document.location='https' + document.location.href.substring(4);\" >\n");
            sb.append(ServerLanguageCollection.getString(paramsMap, "REDIRECT_NOW") + "...");
            sb.append("</span>\n");
            sb.append("</div>\n");
            sb.append("</body>");
            sb.append("</html>");
            return sb;
        }

        /**
         * Shown while the presenter has not connected. The refresh meta tag reloads the page every
         * five seconds, so the same request is retried until sdui exists. A non-empty description
         * is escaped before display.
         */
        private StringBuffer getPresentationNotStartedResponse(HashMap paramsMap, String name) {
            final StringBuffer sb = new StringBuffer();
            sb.append("<html>");
            sb.append("<head>");
            sb.append(SDemoHtml.getStandardIosMobilePageHeaders());
            sb.append("<meta http-equiv='refresh' content='5' />");
            sb.append("</head>");
            sb.append("<body>");
            SDemoHtml.addSHTitleBranding(sb, true);
            sb.append("<div class=\"sh_logout\">\n");
            sb.append("<H3>").append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_PREFIX") + ": " + escapeHtml(name)).append("</H3>");
            sb.append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_NOT_STARTED1"));
            sb.append("<br>");
            sb.append(ServerLanguageCollection.getString(paramsMap, "PRESENTATION_NOT_STARTED2"));
            sb.append("<br>");
            sb.append("<br>");

            if (presentationDesc.length() > 0) {
                sb.append("<h3>").append(ServerLanguageCollection.getString(paramsMap, "ATTENDEE_INFORMATION")).append("</h3>");
                sb.append(escapeHtml(presentationDesc));
            }
            sb.append("<br>");
            sb.append("<br>");
            sb.append("</div>\n");
            sb.append("</body>");
            sb.append("</html>");

            return sb;
        }

        /**
         * Final step for an admitted attendee. Secure presentations reached over plain HTTP get
         * the redirect page; started ones are served by the lightweight UI from the merged
         * parameters; all others get the not-started page. This runs after registration, so a new
         * attendee cookie is attached even to the redirect page.
         */
        public HttpResponse handleQueryAuthenticated(String fullResource, HashMap paramsMap, boolean isSsl) {
            if (isSecure && !isSsl) {
                final StringBuffer sb = getRedirectToHTTPSResponse(paramsMap, presentationName);
                if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                    Debugger.info("[DemoQueryHandler] user should be running SSL, responding with SSL redirect");
                }
                return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
            } else {
                if (sdui != null) {
                    if (CentralDebugging.LW_DEBUG_LIGHTWEIGHT_PRIMARY) {
                        Debugger.info("[DemoQueryHandler] passing query to SD Lightweight Client UI");
                    }
                    return sdui.handleQuery(paramsMap);
                } else {
                    final StringBuffer sb = getPresentationNotStartedResponse(paramsMap, presentationName);
                    return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
                }
            }
        }

        /**
         * Connects this presentation to the proxy server and builds its UI. It creates the
         * controller pair, chooses the proxy address, and logs in as the server with a one-time
         * token. It then connects the TechClient and hands its socket and streams to the
         * controller and the lightweight UI. Any failure is logged and the thread ends; a failure
         * before the UI is created leaves the handler registered but not started.
         */
        @Override
        public void run() {
            final long initTime = System.currentTimeMillis();
            try {
                Debugger.info("[SDemo] Initing handler for presentation (" + presentationName + ")");
                con = new Controller(true);
                pcon = new ProxiedClientController(con);
                final ProxyConnectSettings settings = new ProxyConnectSettings();
                settings.retry = false;
                settings.isMachine = false;
                // Uses the first configured ip:port pair, or localhost on the first configured
                // port when no pairs are configured.
                final String[] ips = ServerConfig.get().ipPortPairsList;
                if (ips != null && ips.length > 0) {
                    settings.host = ServerConfig.getHostFromIpAndPort(ips[0]);
                    settings.port = ServerConfig.getPortFromIpAndPort(ips[0]);
                } else {
                    /* Fall back to localhost on the first configured port */
                    settings.host = "localhost";
                    final int ports[] = ServerConfig.get().portList;
                    settings.port = ports[0];
                }

                // A random 16-byte token is registered for the server admin only while the
                // TechClient is created. The finally block deregisters it even if creation throws.
                final byte[] randomSessionToken = new byte[16];
                BCUtil.getSecureRandom().nextBytes(randomSessionToken);
                ProxyServer.INSTANCE.registerSessionID(ServerConfig.get().serverAdmin, randomSessionToken);
                final TechClient tc;
                try {
                    settings.setCredentials("", ServerConfig.get().serverPassword.getDecryptedPassword(), randomSessionToken);
                    settings.customerOrMachineID = customer.getCustomerID();
                    settings.techname = "SimpleDemoProxyServerClient";
                    Debugger.info("[SDemo] Creating TechClient");
                    tc = new TechClient("NO LANGFILE NEEDED", Language.DEFLANG, settings.credentials, true, this, this);
                    // The client's own session ID then replaces the one-time token in the
                    // credentials that connect uses.
                    settings.credentials.setSessionToken(tc.getSessionID());
                } finally {
                    ProxyServer.INSTANCE.deregisterSessionID(ServerConfig.get().serverAdmin, randomSessionToken);
                }

                // Setting connectedSessionId turns on the session-count and license checks for
                // attendees from this point on.
                connectedSessionId = settings.customerOrMachineID;
                Debugger.info("[SDemo] Connecting TechClient");
                final BCUtil sessionBCU = tc.connect(initTime, settings);
                Debugger.info("[SDemo] Getting presentation streams");
                // This socket is the one that terminate and linkDead stop, and it is the link
                // whose death ends the presentation.
                sock = tc.getConnectedSocketAndInvalidateTC();
                sock.setFriendlyName("DemoServCon " + presentationName);
                final OutputStream out = tc.getConnectedOutputStream();
                final InputStream in = tc.getConnectedInputStream();

                // Assigning sdui marks the handler as started. Requests arriving from now on are
                // passed to the UI, even while the controller below is still connecting.
                sdui = new LightweightClientUserInterface(con, presentationName, null, true);
                sdui.setTechPermissions(tc.getTechUser().getPermissions());
                sdui.setTechUser(tc.getTechUser());
                con.setGUI(sdui);

                // The controller is given the already open socket, streams and session BCUtil
                // directly. connectSettings only supplies the tech name, mobile flag, initial
                // mode, host localhost and port -1.
                con.setControlEnabled(false);
                con.setLocalServerAddress(settings.host, settings.port);
                Debugger.info("[SDemo] Launching presentation controller");
                final ProxyConnectSettings connectSettings = new ProxyConnectSettings();
                connectSettings.techname = settings.techname;
                connectSettings.host = "localhost";
                connectSettings.port = -1;
                connectSettings.initialMode = 0;
                connectSettings.isMobile = settings.isMobile;
                con.connectToProxy(connectSettings, null, null, sock, in, out, null, sessionBCU, tc.getTechUser());
                // The link listener is added after the controller is connected, so this handler
                // receives link events from this point on.
                sock.addLinkStatusListener(this);
                final PresentationStart event = PresentationStart.createEvent(techUser, presentationName);
                LoggingFramework.INSTANCE.logEvent(event);

                // The session start time is reset to when the presentation actually began, so the
                // recorded duration leaves out connection setup.
                session.setStartTime(System.currentTimeMillis());
            } catch (final Throwable t) {
                Debugger.info("[SDemo] Failed to handle presentation (" + presentationName + "):");
                t.printStackTrace();
            }
        }

        /**
         * The TechClientListener callbacks that have no use in a presentation handler are left
         * empty. The two authentication requests return empty responses, and
         * requestAppAuthenticationSetup returns 0.
         */
        @Override
        public void customerListChanged() {
        }

        @Override
        public void setWarningMessage(String text) {
        }

        /**
         * Called when the presenter's link dies. It logs the end event, records the session in
         * history, and shuts down the controller and socket, each step in its own try block.
         * Finally it removes this name's entry from demos.
         */
        @Override
        public void linkDead(final NodeLink trans, final String reason) {
            System.out.println("[SDemo] Presentation ended (" + presentationName + ") - " + trans);

            try {
                final PresentationEnd event = PresentationEnd.createEvent(techUser, presentationName);
                LoggingFramework.INSTANCE.logEvent(event);
            } catch (final Throwable t) {
                t.printStackTrace();
            }

            createEventInHistory();

            try {
                con.closeConnection();
            } catch (final Throwable e) {
            }
            try {
                con.terminate();
            } catch (final Throwable e) {
            }
            try {
                sock.stop("demo handler shutting down " + presentationName);
            } catch (final Throwable e) {
            }
            synchronized (demos_LOCK) {
                demos.remove(presentationName);
            }
        }

        /**
         * Counts every attendee still in allDetails and measures the duration from the start time
         * set in run. It is called from linkDead.
         */
        private void createEventInHistory() {
            final int attendeeCount;
            synchronized (ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
                attendeeCount = allDetails.size();
            }
            session.setAttendeeCount(attendeeCount);
            session.setDuration(System.currentTimeMillis() - session.getStartTime());
            ProxyServer.INSTANCE.registerSessionInHistory(session);
        }

        /**
         * Only logged; cleanup happens in linkDead.
         */
        @Override
        public void linkDown(final NodeLink trans, final Throwable t) {
            Debugger.info("[SDemo] Link broken for presentation (" + presentationName + ")");
        }

        @Override
        public void linkOK(final NodeLink trans) {
            Debugger.info("[SDemo] Link ok for presentation (" + presentationName + ")");
        }

        @Override
        public void demoListChanged() {
        }

        @Override
        public void updateSessionCounts(boolean isJoinedSessionCounts, boolean isEvaluation, boolean isPlan2, int totalSessions, int maxSHSessions, int maxSGSessions, int alertedMachines, int alertLimit, int regMachines, int machineLimit) {
        }

        @Override
        public TechClientListener.TwoTierResponse requestTwoTierCode(boolean showIncorrectWarning, String emailAddress, boolean allowRemember) {
            return new TechClientListener.TwoTierResponse();
        }

        @Override
        public TechClientListener.TwoTierResponse processAuthenticationChallenge(boolean showIncorrectWarning, String replyMessage) throws TwoTierCodeEntryGlassDialog.SwitchUserException {
            return new TechClientListener.TwoTierResponse();
        }

        @Override
        public void machineAdded(Machine machine) {
        }

        @Override
        public void machineRemoved(Machine machine) {
        }

        @Override
        public void machinesAdded(Machine[] machine) {
        }

        @Override
        public void machinesRemoved(Machine[] machine) {
        }

        @Override
        public void machineOnline(Machine machine) {
        }

        @Override
        public void machineOffline(Machine machine) {
        }

        @Override
        public void machineDataChanged(Machine machine) {
        }

        @Override
        public void machineFilterableInfoChanged(Machine machine) {
        }

        @Override
        public void sessionAdded(AccessSession session) {
        }

        @Override
        public void sessionRemoved(AccessSession session) {
        }

        @Override
        public void customerLiveListChanged() {
        }

        @Override
        public void peersChanged() {
        }

        @Override
        public void licenseChanged() {
        }

        @Override
        public void alertAdded(ResourceContainer alert) {
        }

        @Override
        public void alertRemoved(ResourceContainer alert) {
        }

        @Override
        public void alertChanged(ResourceContainer alert) {
        }

        @Override
        public void newNotificationReceived(Notification newNotification) {
        }

        @Override
        public long requestAppAuthenticationSetup(String totpKey, String totpUsername, String hostname, int length) {
            return 0;
        }

        @Override
        public void closeAppAuthenticationSetup() {
        }

        @Override
        public void configChanged() {
        }

        @Override
        public void waitingForRemoteUserToAccept() {
        }

        @Override
        public void sgUpdatingDuringConnect() {
        }
    }

    /**
     * Label and form field name for one input row of the details form; variableName is also the
     * key under which the submitted value is read back.
     */
    class FormInputLine {
        String variableName;
        String label;

        public FormInputLine(String label, String variableName) {
            this.label = label;
            this.variableName = variableName;
        }
    }

    /**
     * Shared by all DemoQueryHandler instances. It starts at a clock-seeded random value below
     * 100000 and rises by one per handler, so numbering does not start from the same value on
     * every run.
     */
    static int demoUIDs = Math.abs(new Random(System.currentTimeMillis()).nextInt(100000));
    static Object demoUIDs_LOCK = new Object();

    /**
     * Returns the current value and increments it under a static lock, so two handlers created at
     * the same time get different IDs.
     */
    int nextDemoUID() {
        synchronized (demoUIDs_LOCK) {
            return demoUIDs++;
        }
    }

    /**
     * Sums the attendees of all handlers, placeholders included, holding demos_LOCK throughout and
     * each handler's ids lock in turn.
     */
    public int getTotalAttendeeCount() {
        synchronized (demos_LOCK) {
            final Collection col = demos.values();
            final Iterator it = col.iterator();
            int count = 0;
            while (it.hasNext()) {
                final SDemoHandler handler = (SDemoHandler) it.next();
                synchronized (handler.ids_LOCK_DO_NOT_EXIT_THIS_CLASS) {
                    count += handler.allDetails.size();
                }
            }
            return count;
        }
    }
}
