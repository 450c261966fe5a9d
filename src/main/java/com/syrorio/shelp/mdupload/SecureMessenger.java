/*
 * Keeps one end of an encrypted message channel over a lossy transport. A BCUtil handshake sets up
 * the keys. Outgoing messages are then serialised, optionally gzipped, wrapped by BCUtil and sent
 * tagged with a routing ID. Incoming ones are looked up by that ID, unwrapped and handed to a
 * listener. A client negotiates synchronously on its own thread after asking the server to
 * renegotiate, while a server runs the handshake on a shared setup pool, meeting the receiving
 * thread through the setupBin and setupBout streams and the volatile serverProcessing flag.
 * Messengers are registered with SecureMessengerDB before negotiation so replies can find them,
 * saved after a successful handshake, and saved again on use once four hours have passed since the
 * last save.
 */
package com.syrorio.shelp.mdupload;

import bcutil.BCUtil;
import bcutil.BCUtilHandshakeMessenger;
import bcutil.ReplaceableByteArrayInputStream;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.shelp.common.PC;
import com.syrorio.utils.zip.GZIPer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import utils.ddebug.DDLog;
import valriza.message.Message;
import utils.message.MessageUtils;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.TimeUtil;
import utils.progtools.arrays.ArrayPrinter;
import utils.string.HexData;

public class SecureMessenger extends Thread implements BCUtilHandshakeMessenger {
    static int VER = 2;
    /**
     * Milliseconds (60 s) the client waits for the server to accept a renegotiation request before
     * giving up.
     */
    private static final int HANDSHAKE_RESPONSE_TIMEOUT = 60000;
    
    BCUtil bcutil;
    LossyClient lossy;
    LossyTransport transport;
    String myName; // the name of the messenger - "server", gmail address, or device name
    /**
     * Refreshed on every send, transact and receive through updateLastUsed.
     */
    long lastUsed = System.currentTimeMillis();
    /**
     * Offset from now by twice TimeUtil.getRandomHourFraction(), which moves when the first
     * four-hour save falls due.
     */
    long lastSaved = System.currentTimeMillis()-(TimeUtil.getRandomHourFraction()*2L); // when it was last saved
    /**
     * Conversation ID that tags every secure message; the client takes it from
     * lossy.createConversation in run, the server from the setup conversation, and
     * SecureMessengerDB maps it back to this instance.
     */
    Long myRoutingID;
    String myMessengerID; // the external ID of this user
    long serverInstanceID; // the server instance ID
    private static boolean COMPRESS = false; // compress all secure messages?
    SecureMessengerListener listener;
    /**
     * Set by run when negotiation throws and cleared at the start of each run; setupAsClient
     * rethrows it and the server wait loops abort on it.
     */
    private Exception setupFailure;
    public LossyTransport getUnderlyingTransport() {
        return transport;
    }
    /**
     * Called at the start of every send, transact and receive. Saves once more than 14,400,000 ms
     * (four hours) have passed since lastSaved; e.g. lastSaved at 0 and a use at 14,400,001 ms
     * triggers a save and moves lastSaved to the current time.
     */
    private void updateLastUsed() {
        lastUsed = System.currentTimeMillis();
        // if lastused is more than 4hrs after last save, save!
        if ((lastUsed-lastSaved)>4*60*60*1000) {
            SecureMessengerDB.saveSecureMessenger(this);
            lastSaved = System.currentTimeMillis();
        } 
    }
    /**
     * Static switch for every messenger in this JVM; even when on, it only affects payloads over
     * 400 bytes in doSendSecure and transactSecure.
     */
    public static void compressAllSends(boolean b) {
        COMPRESS = b;
    }
    /**
     * @param returnChannelID the identifier for uniquely identifying this incoming request. Optional, if you don't care.
     */
    public static SecureMessenger createSecureMessengerAsClient(BCUtil bcutil, LossyClient lossy, LossyTransport transport,
            String messengerID, SecureMessengerListener listener,String returnChannelID) throws Exception {
        // Runs the whole negotiation on the caller's thread before returning, so any setup
        // exception propagates from here.
        SecureMessenger sm = new SecureMessenger(bcutil, lossy, transport,returnChannelID,messengerID);
        sm.setupAsClient(listener,messengerID);
        return sm;
    }

    /**
     * Reports whether the setup pool chosen by getSetupTP can take another negotiation.
     */
    public static boolean canSetupNow() {
        return getSetupTP().canRun();
    }
    
    public static SecureMessenger createSecureMessengerAsServerAsync(BCUtil bcutil, LossyClient lossy, LossyTransport transport,
            String messengerID, SecureMessengerListener listener, Long setupConversation) {
        // Returns at once while the handshake continues on the setup pool, so isReady may still be
        // false when this returns.
        SecureMessenger sm = new SecureMessenger(bcutil, lossy, transport,null,messengerID);
        sm.setupAsyncAsServer(setupConversation,listener,messengerID);
        return sm;
    }

    // NOTE: You should NOT use this constructor - instead, use createSecureMessengerAsClient or
    // createSecureMessengerAsServerAsync, which will create, configure, negotiate and store a secure messaging connection.
    SecureMessenger() {}
    private SecureMessenger(BCUtil bcutil, LossyClient lossy, LossyTransport transport,String returnChannelID,
            String myName) {
        this.bcutil = bcutil;
        this.lossy = lossy;
        this.transport = transport;
        this.returnChannelID = returnChannelID;
        // The name is stored wrapped in single quotes and is used only in log output and toString.
        this.myName = "'"+myName+"'";
    }
    public boolean isReady() {
        // False until BCUtil reports keys usable for sending, which happens only after a completed
        // handshake.
        return bcutil.canSendSecureData();
    }
    /**
     * Chooses the role in run: true for the side that asks to renegotiate and then acts as
     * handshake client.
     */
    private boolean isHandshakeClient = false;
    /**
     * Sent to the server in the renegotiation request; null for server-side messengers.
     */
    private String returnChannelID;
    /**
     * Calls run directly rather than start, so negotiation happens on this thread; run catches its
     * own failures into setupFailure, which is why that field is checked and rethrown afterwards.
     */
    private Long setupAsClient(SecureMessengerListener listener, String myMessengerID) throws Exception {
        this.listener = listener;
        this.myMessengerID = myMessengerID;
        isHandshakeClient = true;
        run();
        if (setupFailure!=null) throw setupFailure;
        return myRoutingID;
    }
    
    /**
     * Three separate setup pools under one name; getSetupTP picks one per call from the debugging
     * flags, so those flags decide how many negotiations may run at once.
     */
    private static final OnDemandThreadPool setupTP1 = new OnDemandThreadPool("SecMsgNegotiations",1,1,10);
    private static final OnDemandThreadPool setupTP5 = new OnDemandThreadPool("SecMsgNegotiations",5,2,5);
    private static final OnDemandThreadPool setupTP50 = new OnDemandThreadPool("SecMsgNegotiations",50,10,5);
    private static OnDemandThreadPool getSetupTP() {
        // The serialise flag wins over the limit flag; with neither set the largest pool is used.
        if (CentralDebugging.PX_SERIALISE_SECMSG_SETUPS) return setupTP1;
        else {
            if (CentralDebugging.PX_LIMIT_SECMSG_SETUPS) return setupTP5;
            return setupTP50;
        }
    }
    
    /**
     * Registers the messenger under the setup conversation before the handshake starts, because
     * handleIncomingSecurityNegotiation finds it by that conversation as the client's handshake
     * data arrives.
     */
    private Long setupAsyncAsServer(Long conversation, SecureMessengerListener listener, String myMessengerID) {
        this.listener = listener;
        this.myRoutingID = conversation;
        this.myMessengerID = myMessengerID;
        // Let SecureMessengerDB handle all incoming messages (ie store and pass on to us)
        if (CentralDebugging.RENEGOTIATION_TRACING) {
            System.out.println("[Server SecMsg Reneg] Server adding new SecMsg "+myMessengerID+" to DB");
        }
        SecureMessengerDB.secureMessengerCreated(myRoutingID, this);
        // now start renegotiation, and return
        if (CentralDebugging.RENEGOTIATION_TRACING) {
            System.out.println("[Server SecMsg Reneg] Server starting negotiations for new SecMsg "+myMessengerID);
        }
        // If the pool refuses, only a trace is printed: the messenger stays registered in
        // SecureMessengerDB but no handshake runs for it.
        if (getSetupTP().runAsync(this)) {
            // started
        } else {
            if (CentralDebugging.RENEGOTIATION_TRACING) {
                System.out.println("[Server SecMsg Reneg] SecMsg negotation was unable to start (too many setups)");
            }
        }
        System.out.println("[SecMsg "+myName+"] Renegotiation started, "+getSetupTP().getLiveCount()+" running");
        return myRoutingID;
    }
    private static final Object pool_LOCK = new Object();
    /**
     * Shared send pool for server JVMs; it is null until createThreadPoolForNonBlocking runs, so
     * that call must come before any send on a server JVM.
     */
    private static OnDemandThreadPool pool;
    /**
     * Pool task carrying one message and an optional conversation to doSendSecure on a pool
     * thread.
     */
    static class MessageSend implements Runnable {
        SecureMessenger secmsg;
        Message m;
        Long conv;
        public MessageSend(SecureMessenger secmsg, Message m) {
            this.secmsg = secmsg;
            this.m = m;
        }
        public MessageSend(SecureMessenger secmsg, Message m, Long conv) {
            this.secmsg = secmsg;
            this.m = m;
            this.conv = conv;
        }
        @Override
        public void run() {
            if (conv!=null) secmsg.doSendSecure(m, conv);
            else secmsg.doSendSecure(m, null);
        }
    }
    public static void createThreadPoolForNonBlocking(int threads, int maxBuffered) {
	    // create the thread pool for this spin!
	    synchronized(pool_LOCK) {
	        // Only the first call creates the pool; later calls keep it and ignore their
	        // arguments, and the lock stops two racing calls from creating two pools.
	        if (pool==null) pool = new OnDemandThreadPool("SecureMessagingSendNBPool",threads,maxBuffered,5);
	    }
    }
    
    /**
     * Counts drops under print_LOCK only when SECMSG_SHOW_ALL_DROPPED is set; every 20th such drop
     * prints a stack trace of the dropping caller and the count restarts at zero.
     */
    private void droppedMessage(Message message) {
    	if (CentralDebugging.SECMSG_SHOW_ALL_DROPPED) {
    		System.out.println("[SecMsg] Had to drop message "+message);
            synchronized (print_LOCK) {
            	droppedRunning++;
                if (droppedRunning>=20) {
                    new Exception("Dropped Message Trace for "+message).printStackTrace();
                    droppedRunning=0;
                }
            }
    	}
    }
    /**
     * Send a message securely, and use non-blocking
     * @param message
     */
    public void secureSendNoBlock(Message message) {
        // On a server JVM the send is queued and this returns before the message is wrapped; if
        // the pool will not take it, the message is dropped, not retried. Elsewhere it is sent on
        // the caller's thread.
        if (ServerManagement.isServerJVM()) {
            if (!pool.runAsync(new MessageSend(this,message))) {
                printPoolFullWarning();
                droppedMessage(message);
            }
        } else doSendSecure(message,null);
    }

    /**
     * Send a message securely
     * @param message
     */
    public void secureSend(Message message) {
        // Takes the same path as secureSendNoBlock: on a server JVM it queues too and does not
        // wait for the send.
        if (ServerManagement.isServerJVM()) {
            if (!pool.runAsync(new MessageSend(this,message))) {
                printPoolFullWarning();
                droppedMessage(message);
            }
        } else doSendSecure(message,null);
    }


    
    /**
     * Logs the plain message with only a hash of the encrypted bytes, not the bytes themselves;
     * does nothing unless DDEBUG_PROXYSERVER_SECMSG is set.
     */
    private static void ddlogMsg(SecureMessenger secmsg, String type, Message sendMsg,byte[] sendDat, LossyTransport transport, Long conversation) {
        if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG) {
            String sb = 
                    type+" secure message:\n"
                    +"\tMessage: "+sendMsg+"\n"
                    +"\tEncrypt: "+ArrayPrinter.createIdentifyingHash(sendDat)+"\n"
                    +"\tTranspt: "+transport+"\n"
                    +"\tSecMsg:  "+secmsg+"\n"
                    +"\tConv:    "+conversation+"\n"
                    ;
            DDLog.log(secmsg,sb);
        }
    }

    /**
     * Send a message securely without blocking
     * @param message
     * @param conv
     */
    public void secureSendNoBlock(Message message, Long conv) {
        // Same as the one-argument form, but the conversation travels in the task so the
        // guaranteed send goes out on that conversation.
        if (ServerManagement.isServerJVM()) {
            if (!pool.runAsync(new MessageSend(this,message,conv))) {
                printPoolFullWarning();
                droppedMessage(message);
            }
        } else doSendSecure(message,conv);
    }
    /**
     * Send a message securely
     * @param message
     * @param conv
     */
    public void secureSend(Message message, Long conv) {
        // Queues with the conversation on a server JVM, exactly like secureSendNoBlock(Message,
        // Long).
        if (ServerManagement.isServerJVM()) {
            if (!pool.runAsync(new MessageSend(this,message,conv))) {
                printPoolFullWarning();
                droppedMessage(message);
            }
        } else doSendSecure(message,conv);
    }
   
    
    ////////////////////////////////////
    //
    // PRIVATES
    //
    ////////////////////////////////////
    
    private static final Object print_LOCK = new Object();
    /**
     * Shared by all messengers and guarded by print_LOCK, though printRequired is also read
     * unlocked in doSendSecure. lastFullPrintout throttles pool-full warnings, dropped counts
     * drops since the last warning, printRequired arms overload logging and droppedRunning counts
     * toward the next drop trace.
     */
    private static long lastFullPrintout=0;
    private static long dropped=0;
    private static int printRequired=0;
    private static int droppedRunning=0;
    /**
     * Prints at most one warning per five seconds. Example: after a quiet spell a drop prints
     * "Dropped x1" and resets; three more drops within five seconds are only counted; the next
     * drop after the window prints "Dropped x4". Each print also sets printRequired to 200, arming
     * load logging for the next 200 sends.
     */
    private static void printPoolFullWarning() {
        synchronized (print_LOCK) {
            long T = System.currentTimeMillis();
            if (T>lastFullPrintout+(5*1000)) {
                dropped++;
                System.out.println("[SecMsg] Dropped x"+dropped+" outgoing messages ("+pool.getStats()+")");
                lastFullPrintout=T;
                dropped=0;
                printRequired=200;
            } else {
                dropped++;
                // don't print anything - too busy
            }
        }
    }

    // actually send the message now
    private void doSendSecure(Message message, Long conv) {
        updateLastUsed();
        byte[] data = MessageUtils.messageToBytes(message);
        // printRequired counts down from 200 after a pool-full warning; a stack trace is printed
        // whenever it lands on a multiple of ten, e.g. at 190, 180 and so on down to 0, giving 20
        // traces per warning.
        if (printRequired>0 && CentralDebugging.SECMSG_SHOW_OVERLOAD) {
        	synchronized(print_LOCK) {
        		printRequired--;
        		if (data.length>400) {
                    System.out.println("[SecMsg] Load info, asked to send LARGE ("+data.length+") "+message);
                } else {
                    System.out.println("[SecMsg] Load info, asked to send ("+data.length+") "+message);
                }
        		if (printRequired%10==0) {
                    new Exception("Message Trace for ("+data.length+") "+message).printStackTrace();
                }
        	}
        }
        int msgType = 274596432; // secure message
        // Compression is tried only above 400 bytes and kept only if it shrinks the data: 1000
        // bytes gzipped to 300 are sent as 300 with the compressed type, while 450 bytes that grow
        // to 470 stay uncompressed with the plain type.
        if (COMPRESS&&data.length>400) {
            try {
                byte[] tmp = new GZIPer().compress(data);
                if (tmp.length<data.length) {
                    data=tmp;
                    msgType = 274596444; // compressed secure message
                }
            } catch (IOException x) {
                // A compression or wrap failure ends the send without telling the caller; nothing
                // is queued or retried.
                x.printStackTrace();
                return;
            }
        }
        try {
            // Wrapping runs after compression, so the receiver must unwrap first and then
            // decompress, as handleSecureMessage does.
            data = bcutil.wrap(data);
        } catch (IOException x) {
            x.printStackTrace();
            return;
        }
        Message m = new Message(msgType);
        m.append(data);
        m.append(myRoutingID);
        if (conv==null) {
            byte[] tosend = MessageUtils.messageToBytes(m);
            ddlogMsg(this,"Sending",message,tosend,transport,conv);
            lossy.sendGuaranteed(transport,tosend);
        } else {
            byte[] tosend = MessageUtils.messageToBytes(m);
            ddlogMsg(this,"Sending",message,tosend,transport,conv);
            lossy.sendGuaranteed(transport,tosend, conv);
        }
    }

    
    // transact message securely, guaranteed
    public Message transactSecure(Message message) throws IOException, SecMsgDecryptionError {
        return transactSecure(message,null);
    }
    /**
     * Blocks until the guaranteed transaction returns. Returns null when compression or wrapping
     * fails, when no reply comes back, or when the unwrapped reply cannot be parsed; throws
     * SecMsgDecryptionError when the peer answers with the decryption-error type or the reply
     * cannot be unwrapped.
     */
    private Message transactSecure(Message message, Long conv) throws IOException, SecMsgDecryptionError {
        updateLastUsed();
        // The type starts as plain secure and is switched on the message object only if
        // compression pays off, by the same 400-byte rule as doSendSecure.
        Message m = new Message(274596432); // secure message
        byte[] data = MessageUtils.messageToBytes(message);
        if (COMPRESS&&data.length>400) {
            try {
                byte[] tmp = new GZIPer().compress(data);
                if (tmp.length<data.length) {
                    data=tmp;
                    m.setType(274596444); // compressed secure message
                }
            } catch (IOException x) {
                x.printStackTrace();
                return null;
            }
        }
        try {
            data = bcutil.wrap(data);
        } catch (IOException x) {
            x.printStackTrace();
            return null;
        }
        m.append(data);
        m.append(myRoutingID);
        byte[] ret;
        if (CentralDebugging.LOSSY_PRINT_USER_MESSAGES||CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) System.out.println("[SecureMessenger] sending (g-trans) message "+message.toPretty(PC.REFS));
        if (conv==null) {
            byte[] tosend = MessageUtils.messageToBytes(m);
            ddlogMsg(this,"Transacting",message,tosend,transport,conv);
            ret = lossy.transactGuaranteed(transport, tosend);
        } else {
            byte[] tosend = MessageUtils.messageToBytes(m);
            ddlogMsg(this,"Transacting",message,tosend,transport,conv);
            ret = lossy.transactGuaranteed(transport, tosend,conv);
        }
        if (ret==null) {
            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
                DDLog.log(this,"No response to message "+message);
            }
            return null;
        }
        m = MessageUtils.bytesToMessage(ret);
        // The error reply type is checked before element 0 is read as wrapped data.
        if (m.getType()==274596505) throw new SecMsgDecryptionError(); // decryption error reply
        byte[] data1 = (byte[])m.get(0);
        ByteArrayInputStream bin = new ByteArrayInputStream(data1);
        DataInputStream din = new DataInputStream(bin);
        // Any Throwable from unwrap becomes SecMsgDecryptionError, so callers see one signal for a
        // channel that needs renegotiating.
        try {
            data1 = bcutil.unwrap(din);
        } catch (Throwable x) { 
            // Maybe no security has been negotiatied - tell client to renegotiate?
            throw new SecMsgDecryptionError(); 
        }
        // The reply's own type decides decompression, independent of whether the request was
        // compressed.
        if (m.getType()==274596444) data1 = new GZIPer().decompress(data1);
        
        try {
        // A null parse is turned into an IOException only to reach the catch below, which prints
        // it and falls through to return null.
        Message recv = MessageUtils.bytesToMessage(data1);
            if (recv==null) {
                throw new IOException("No message found after unwrapping");
            }
            return recv;
        } catch (IOException x) {
            x.printStackTrace();
        }
        return null;
    }


    /**
     * Unwraps element 0 of an incoming secure message, undoes compression if the type says so,
     * parses the result and passes it with the reply conversation and source to the listener.
     * Throws SecMsgDecryptionError for any unwrap failure and IOException when the payload holds
     * no message.
     */
    private void handleSecureMessage(Message m, Long respondConv,Object source) throws IOException, SecMsgDecryptionError {
        updateLastUsed();
        byte[] data = (byte[])m.get(0);
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bin);
        try {
            data = bcutil.unwrap(din);
        } catch (Throwable t) { 
            // Maybe no security has been negotiatied - tell client to renegotiate?
            throw new SecMsgDecryptionError(); 
        }
        if (m.getType()==274596444) data = new GZIPer().decompress(data);
        Message recv = MessageUtils.bytesToMessage(data);
        if (recv==null) {
            throw new IOException("No message found after unwrapping");
        }
        ddlogMsg(this,"Unwrapped",recv,data,transport,respondConv);
        if (CentralDebugging.LOSSY_PRINT_USER_MESSAGES||CentralDebugging.LOSSY_PRINT_ALL_MESSAGES) System.out.println("[SecureMessenger] received (unprompted) message "+recv.toPretty(PC.REFS));
        listener.incomingSecureMessage(this,myMessengerID,recv,respondConv,source);
    }

    // server-side
    public static void handleIncomingSecureMessage(byte[] data, LossyTransport respond, Long respondConversation, boolean updateSecMsgOutgoingTransport,Object source) throws IOException, SecMsgDecryptionError {
        // Entry point for received secure messages: the routing ID read from the message selects
        // the messenger in SecureMessengerDB.
        Message m = MessageUtils.bytesToMessage(data);
        Long routingID = (Long)m.peek();
        SecureMessenger sm = SecureMessengerDB.fetchSecureMessengerForRoutingID(routingID);
        ddlogMsg(sm,"Incoming",m,data,respond,respondConversation);
        if (sm!=null) {
            if (CentralDebugging.SECMSG_HANDLING) System.out.println("Passing on secure message "+m);
            try {
            	// When asked, later outgoing sends for this messenger switch to the transport this
            	// message arrived on.
            	if (updateSecMsgOutgoingTransport) sm.transport = respond;
            	sm.handleSecureMessage(m,respondConversation,source);
            } catch (SecMsgDecryptionError x) {
                // A decryption failure clears the messenger from SecureMessengerDB before
                // rethrowing, so the next exchange must negotiate a new channel.
                System.out.println("[SecMsg] Secure messenger "+sm.myMessengerID+" could not decrypt message for route "+routingID+", will clear for renegotiation");
                SecureMessengerDB.clearSecureMessenger(sm.myMessengerID, "secmsg was unable to decrypt an incoming message "+x);
                throw x;
            } catch (Exception x) {
                if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG) {
                    DDLog.log(routingID,"@"+routingID+" : FAILED to interpret secure message from "+respondConversation+" with "+sm);
                }
                // Other failures, including exceptions from the listener, are rethrown as
                // IOException with the original as cause, and the messenger is kept.
                IOException xx = new IOException("SecureMessenger "+sm+" was unable to interpret message");
                xx.initCause(x);
                throw xx;
            }
        } else {
            if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG) {
                DDLog.log(routingID,"SecMsg not found for routing ID "+routingID);
            }
            // An unknown routing ID is reported as a decryption error, the same signal as a failed
            // unwrap.
            throw new SecMsgDecryptionError("SecureMessenger id "+routingID+" not found");
        }
    }


    //// SECURITY NEGOTIATION STUFF
    
    // server-side
    public static void handleIncomingSecurityNegotiation(byte[] data, LossyTransport respond, Long respondConversation, boolean updateSecMsgOutgoingTransport) {
        if (CentralDebugging.LOSSY_SECURITY) System.out.println("[SecureMsg] Incoming security message for "+respondConversation);
        // Negotiation traffic is routed by the conversation it arrives on, which matches the
        // routing ID the messenger was registered under.
        SecureMessenger sm = SecureMessengerDB.fetchSecureMessengerForRoutingID(respondConversation);
        if (sm!=null) {
            if (CentralDebugging.LOSSY_SECURITY) System.out.println("[SecureMsg] Passing on to relevant SecureMessenger");
            try {
            	if (updateSecMsgOutgoingTransport) sm.transport = respond;
            	// Blocks the delivering thread for up to 60 s while the handshake thread produces
            	// a reply; IOExceptions are only printed, and an unknown conversation is ignored.
            	sm.handleSecurityMessage(data, respond, respondConversation);
            } catch (IOException x) {
                x.printStackTrace();
            }
        } else {
            if (CentralDebugging.LOSSY_SECURITY) System.out.println("[SecureMsg] SecureMessenger not found for "+respondConversation);
        }
    }

    
    // renegotiation stuff
    
    
    private final ReplaceableByteArrayInputStream setupBin = new ReplaceableByteArrayInputStream(new byte[0]);
    /**
     * setupBin holds the latest bytes from the peer and setupBout collects BCUtil's next outgoing
     * handshake bytes; each exchange reloads setupBin and drains and resets setupBout.
     */
    private final ByteArrayOutputStream setupBout = new ByteArrayOutputStream();
    /**
     * Performs one full negotiation: the client first asks the server to renegotiate, then both
     * sides run the BCUtil handshake over setupBin and setupBout with this object as messenger,
     * and the result is saved. Exceptions are caught and stored in setupFailure rather than
     * thrown, so a pool thread ends quietly and setupAsClient must check the field.
     */
    public void run() {
        setupFailure = null;
        try {
        long T_all = System.currentTimeMillis();

        if (CentralDebugging.SECMSG_VERBOSE_HANDSHAKE) System.out.println("[SecureMsg "+myName+"] Renegotiating "+myName+" secure messaging");

        // Reset so a server-side run, which never receives an instance ID, skips
        // replaceBCUtilForRemoteInstance.
        serverInstanceID=0;
        if (isHandshakeClient) {
            // The new conversation becomes the client's routing ID, used for the request, the
            // handshake and all later secure messages.
            myRoutingID = lossy.createConversation();
            System.out.println("[SecureMsg "+myName+"] Client "+returnChannelID+" asking to renegotiate security with "+myMessengerID+" for "+myRoutingID);
            Message m = new Message(274596353); // ask server to renegotiate security
            m.append(returnChannelID);
            // Store me globally, so that requests can be done
            // (ie. any requests coming pon from the "other end" should be passed on to me)
            SecureMessengerDB.secureMessengerCreated(myRoutingID, this);
            byte[] tmp;
            if (CentralDebugging.DEBUG_SECMSG_INITIAL_CHAT) System.out.println("[SecmsgInitial] Secmsg sending renegotiate X additional message");
            // Lossy request with a 60 s wait; no reply raises ServerNotRespondingException, which
            // the catch below reports separately from other failures.
            tmp = lossy.transactLossy(transport,MessageUtils.messageToBytes(m),HANDSHAKE_RESPONSE_TIMEOUT, myRoutingID);
            if (tmp==null) throw new ServerNotRespondingException();
            m = MessageUtils.bytesToMessage(tmp);
            if (CentralDebugging.LOSSY_SECURITY) System.out.println("[SecureMsg "+myName+"] Received response "+m);
            if (m.getType()==274596445) { // server too busy
            	System.out.println("[SecureMsg "+myName+"] Server says TOO BUSY right now, we will wait");
                throw new IOException("Unable to renegotiate security (Server TOO BUSY right now): "+m);
            }
            if (m.getType()!=274596354) { // renegotiation accepted
                System.out.println("[SecureMsg "+myName+"] Server refused to renegotiate security "+m);
                throw new IOException("Unable to renegotiate security: "+m);
            }
            // The accepted reply carries the server instance ID as element 0; a non-zero value
            // later lets SecureMessengerDB replace BCUtil for that instance.
            serverInstanceID = m.getAsLong(0);
            System.out.println("[SecureMsg "+myName+"] Server says OK to renegotiate security (serv inst "+serverInstanceID+"), starting handshake");
            // OK, the server responded - time to handshake!  
        } 
        
        if (CentralDebugging.SECMSG_VERBOSE_HANDSHAKE) System.out.println("[SecureMsg "+myName+"] Starting BCUtil handshake now");
        // Blocks until the handshake finishes; the client drives each exchange through
        // clientSendAndReceive, while the server waits through serverReceive and serverRespond.
        bcutil.handshake(setupBin,setupBout,isHandshakeClient,this);
        if (CentralDebugging.SECMSG_VERBOSE_HANDSHAKE) System.out.println("[SecureMsg "+myName+"] BCUtil handshake completed successfully, messenger ready");
        T_all = System.currentTimeMillis() - T_all;

        if (CentralDebugging.SECMSG_VERBOSE_HANDSHAKE) System.out.println("[SecureMsg "+myName+"] Secure messaging for "+myName+" (inst "+serverInstanceID+") ready ("+T_all+"ms), saving...");
        if (CentralDebugging.SECMSG_VERBOSE_HANDSHAKE) System.out.println("[SecMsg "+myName+"] Renegotiation complete, "+getSetupTP().getLiveCount()+" running");
        // Saving happens only after a completed handshake; a failure skips it.
        SecureMessengerDB.saveSecureMessenger(this);
        if (serverInstanceID!=0) {
            SecureMessengerDB.replaceBCUtilForRemoteInstance(serverInstanceID, this);
        }
        } catch (Exception x) {
            // Storing the failure also stops the polling in serverReceive and
            // handleSecurityMessage, which check setupFailure on each pass.
            setupFailure = x;
            System.out.println("[SecMsg "+myName+"] Renegotiation failed, "+(getSetupTP().getLiveCount()-1)+" running");
            if (bcutil.didClientFailDuringPubkeyCheck()) {
                System.out.println("[SecureMsg] BCUtil handshake to "+myMessengerID+" failed during pubkey check");
            }
            if (x instanceof ServerNotRespondingException) System.out.println("[SecureMsg] server not responding to request - server may be too old?");
            else if (isHandshakeClient) {
                x.printStackTrace();
            } else {
                System.out.println("[SecureMsg] BCUtil handshake failed "+x);
                x.printStackTrace();
            }
        }
    }

    /**
     * Client side of one handshake exchange: takes everything BCUtil wrote to setupBout, resets it
     * for the next round, sends it as handshake data on the routing conversation in a 60 s
     * guaranteed transaction, and loads the reply's first element into setupBin for BCUtil to
     * read. A missing, unparseable or empty reply throws IOException.
     */
    public void clientSendAndReceive() throws IOException {
        byte[] tosend = setupBout.toByteArray();
        setupBout.reset();
        Message m = new Message(274596355); // handshake data
        m.append(tosend);
        byte[] raw;
        // if we are the handshake client, then we send the data
        raw = lossy.transactGuaranteed(transport,MessageUtils.messageToBytes(m),
                myRoutingID,60000L); // 60 seconds
        if (raw==null) throw new IOException("[SecureMessenger] failed to handshake - server did not respond"); 
        m = MessageUtils.bytesToMessage(raw);
        if (m==null) throw new IOException("[SecureMessenger] failed to handshake - server did not respond with valid message ("+raw.length+")");
        if (m.length()==0) throw new IOException("[SecureMessenger] failed to handshake - unexpected message "+m); 
        byte[] toresp = (byte[])m.get(0);
        setupBin.reset(toresp);
    }

    
    
    // we got a message in from the other end - send it up, then return the response when it's ready
    private void handleSecurityMessage(byte[] data, LossyTransport respond, Long respondConversation) throws IOException {
        // Runs on the thread delivering the incoming handshake data, not on the handshake thread;
        // the payload is taken with pop before setupBin is reloaded.
        Message m = MessageUtils.bytesToMessage(data);
        byte[] payload = (byte[])m.pop();
        setupBin.reset(payload);

        if (CentralDebugging.LOSSY_SECURITY) System.out.println("[SecureMsg] BCUtil renegotiation message came in to server, marking for processing by BCUtil now...");

        // Indicate to myself that sth has come in from outside (it will be read by "serverReceive()" - we will mark "processing" as true, then wait
        // 60 seconds for it to be marked as false by serverRespond(), indicating that there is something to push back to the client
        serverProcessing=true;
        // Polls every 10 ms for up to 60,000 ms until serverRespond clears the flag; a timeout or
        // a setupFailure recorded by the handshake thread aborts with IOException.
        long t_Quit = System.currentTimeMillis()+60000;
        while (serverProcessing) {
            try {
                Thread.sleep(10);
            } catch (Exception x) {}
            if (System.currentTimeMillis()>t_Quit) {
                throw new IOException("[SecureMessenger] failed to handshake - internal processor did not respond");
            } else if (setupFailure!=null) {
                IOException xx = new IOException("[SecureMessenger] failed to handshake - "+setupFailure);
                xx.initCause(setupFailure);
                throw xx;
            }
        }
        // OK, serverProcessing is now false - the response is in setupBout
        if (CentralDebugging.LOSSY_SECURITY) System.out.println("[SecureMsg] Response ready, sending now...");
        // The reply is whatever BCUtil wrote since the last drain; resetting before sending keeps
        // those bytes from being sent again next round.
        byte[] tosend = setupBout.toByteArray();
        setupBout.reset();
        m = new Message(274596355); // yeh, I know. It's the same
        m.append(tosend);
        lossy.sendGuaranteed(transport,MessageUtils.messageToBytes(m),respondConversation);
    }
    /**
     * Hand-off flag between the two threads: true means peer data is waiting in setupBin, false
     * means BCUtil's reply is ready in setupBout. It is volatile so each polling loop sees the
     * other thread's write.
     */
    private volatile boolean serverProcessing=false;
    /**
     * Called on the handshake thread; polls every 20 ms for up to 60 s until handleSecurityMessage
     * sets serverProcessing, aborting on timeout or on a recorded setupFailure.
     */
    public void serverReceive() throws IOException {
        if (CentralDebugging.LOSSY_SECURITY) System.out.println("[SecureMsg] Waiting for incoming server message...");
        long t_Quit = System.currentTimeMillis()+60000;
        while (!serverProcessing) {
            try {
                Thread.sleep(20);
            } catch (Exception x) {}
            if (System.currentTimeMillis()>t_Quit) {
                throw new IOException("[SecureMessenger] failed to handshake - client did not respond");
            } else if (setupFailure!=null) {
                IOException xx = new IOException("[SecureMessenger] failed to handshake - "+setupFailure);
                xx.initCause(setupFailure);
                throw xx;
            }
        }
        if (CentralDebugging.LOSSY_SECURITY) System.out.println("[SecureMsg] Got server message, processing now");
    }
    
    public String toString()  {
        // getIdentifyingHash yields two arrays, shown in hex as the E and D parts.
        byte[][] id = bcutil.getIdentifyingHash();
        return "SecMsg("+myName+"/ID:"+myMessengerID+"/^"+myRoutingID+") (E:"+HexData.byteArrayToHexString(id[0])+" / D:"+HexData.byteArrayToHexString(id[1])+")";
    }
    /**
     * Releases the thread waiting in handleSecurityMessage so it sends setupBout; call it only
     * after the reply bytes are written.
     */
    public void serverRespond() {
        serverProcessing = false;
    }
	/**
	 * Cache eviction callback; nothing is released or saved here.
	 */
	public void removedFromCache(Object key, Object value) {
		// Ignore
	}
}
