/*
 * Runs many request-reply exchanges over one reader and writer pair at once by tagging each
 * request with a conversation id and matching replies back by that id. A caller's request goes
 * through doInternalTransaction, which registers a response holder in the shared onetime map and
 * then writes the wrapped message. The single Reader thread reads every incoming message, removes
 * the matching holder, and either completes it or hands it to the callback pool. Every access to
 * onetime synchronizes on the map itself. When reading fails, the reader marks the client dead and
 * fails every pending holder with the last failure text, and later calls are refused.
 */
package utils.transaction.multi;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import utils.progtools.StackTracer;

import utils.progtools.ExceptionNameStripper;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.clock.TimingClock;
import utils.progtools.threads.ThreadUtils;
import utils.transaction.AbstractTransactionReader;
import utils.transaction.AbstractTransactionWriter;

public abstract class AbstractMTTransactionClient<T> implements AutoCloseable{

    //====================================================
    //the external streams
    AbstractTransactionWriter<T> mout;
    AbstractTransactionReader<T> min;
    //====================================================

    //for each conversation, a thread gets to notify...
    final HashMap<Integer, AbstractMTTransactionResponse<T>> onetime = new HashMap<>();

    /**
     * Source of conversation ids; incrementAndGet makes the first id 1, and after
     * Integer.MAX_VALUE the ids wrap to negative values.
     */
    AtomicInteger uid = new AtomicInteger(0);//is a conversation unique!
    /**
     * Set by the reader when its loop ends and by close(); once true, doInternalTransaction throws
     * and the read loop stops at its next check.
     */
    protected boolean dead = false;
    Reader reader;

    /**
     * Zero means requests carry no timeout stamp, so clearTimedOut never removes them.
     */
    long defaultResponseTimeoutDurationMS=0;
    /**
     * Clock time of the last sweep in clearTimedOut, which limits sweeps to one per minute.
     */
    long lastClear = 0; 

    /**
     * When false, messages of the error type are not matched to a conversation and fall through to
     * the read loop's unexpected-type branch.
     */
    boolean autoHandleExceptions = false;//optional

    public void setAutoHandleExceptions(boolean b){
        this.autoHandleExceptions = b;
    }

    public void setDefaultResponseTimeout(long durationMS){
        System.out.println("[MTTClient] response timeout set to "+durationMS);
        this.defaultResponseTimeoutDurationMS=durationMS;
    }

    public long getDefaultResponseTimeoutDurationMS() {
        return defaultResponseTimeoutDurationMS;
    }

    private Integer getNextUniqueConversation(){
        return uid.incrementAndGet();
    }

    protected abstract T createWrapMessage(Integer conv, final T payload);
    protected abstract T getPayload(T wrap);
    protected abstract String getErrorTrace(T wrap);
    protected abstract String getErrorLine(T wrap);
    protected abstract int getConversation(T wrap);

    /**
     * Creates a client with a callback pool of 20 threads and 200 buffered callbacks,
     * waiting rather than discarding when the pool is full.
     * 
     * @param transactionReader the input to read from
     * @param transactionWriter the output to write to
     */
    public AbstractMTTransactionClient(
            final AbstractTransactionReader<T> transactionReader, 
            final AbstractTransactionWriter<T> transactionWriter){
        this(transactionReader,transactionWriter,20,200,false);
    }

    OnDemandThreadPool callbackPool;
    boolean discardCallbackWhenFull;

    /**
     * Creates a client with a thread pool to run callbacks.
     * 
     * @param transactionReader the input to read from
     * @param transactionWriter the output to write to
     * @param maxCallbackThreads maximum number of callback threads
     * @param maxCallbackBuffered maximum number of buffered callbacks
     * @param discardCallbackWhenFull drop callbacks instead of waiting when the pool is full
     */
    public AbstractMTTransactionClient(
            final AbstractTransactionReader<T> transactionReader, 
            final AbstractTransactionWriter<T> transactionWriter,
            int maxCallbackThreads,
            int maxCallbackBuffered,
            boolean discardCallbackWhenFull){
        // The streams are assigned before the Reader starts, because its run loop reads from min
        // right away.
        this.min = transactionReader;
        this.mout = transactionWriter;
        this.reader = new Reader();
        this.reader.start();

        this.discardCallbackWhenFull = discardCallbackWhenFull;

        // Callbacks run on this pool, off the reader thread, so a slow callback does not hold up
        // the reading of further replies.
        this.callbackPool = new OnDemandThreadPool("MTTransactionClientCallback",maxCallbackThreads,maxCallbackBuffered,5);
    }

    /**
     * Completes with null every pending response whose timeout stamp has passed. It is called from
     * doInternalTransaction while that caller already holds the onetime lock, so the nested
     * synchronized blocks re-enter that lock. Example: a request sent at clock 1,000,000 with a
     * 5,000 ms timeout is stamped 1,005,000. It is cleared only by the first sweep after that
     * time, and a sweep happens only when another transaction is sent at least 60,000 ms after the
     * previous sweep.
     */
    private void clearTimedOut() {
        if (TimingClock.currentTimeMillis()-lastClear > 60_000) {
            lastClear = TimingClock.currentTimeMillis();//once per minute...
            int cleared = 0;

            Integer[] keyset;
            synchronized (onetime) { 
                keyset = onetime.keySet().toArray(new Integer[0]); 
            }
            for (Integer key : keyset) {
                AbstractMTTransactionResponse<T> resp;
                synchronized (onetime) { 
                    resp = onetime.get(key); 
                }
                // A stamp of 0 means the request has no timeout, so it is kept however old it is.
                if (TimingClock.currentTimeMillis() > resp.timeoutTimestamp && resp.timeoutTimestamp > 0L) {
                    synchronized (onetime) { 
                        onetime.remove(key); 
                    }
                    // The entry is removed first, so a late reply for this conversation finds
                    // nothing in handleResponse and is only logged.
                    resp.response(null);
                    cleared++;
                }

            }
            if (cleared > 0) {
                int remaining;
                synchronized (onetime) { 
                    remaining = onetime.size(); 
                }
                System.out.println("[MTTClient] Cleared "+cleared+" conversations, "+remaining+" still live");
            }
        }
    }

    /**
     * Writes m as a typed payload without a conversation wrapper, so nothing is registered in
     * onetime and no reply is awaited.
     */
    public void doSend(T m) throws IOException{
        mout.writeTypedPayload(-1289964772, m, true);
    }

    public abstract int getType(T m);


    /**
     * Friendly text of the exception that ended the reader, reported in the dead-client exception
     * and to each pending response that is failed.
     */
    String lastFailure = "";
    /**
     * Thrown by doInternalTransaction once the client is dead; its message carries lastFailure.
     */
    public static class MTTTransactionClientIsDeadException extends IOException{
        public MTTTransactionClientIsDeadException(String s) {
            super(s);
        }
    }
    
    public void doCallbackTransaction(final T m, final AbstractMTTransactionCallback<T> callback) throws IOException{
        this.doInternalTransaction(m, callback);
    }

    public T doTransaction(T requestMessage) throws IOException{
        return this.doInternalTransaction(requestMessage, null);
    }
    
    public T doTransaction(T requestMessage, long timeoutMS) throws IOException{
        return this.doInternalTransaction(requestMessage, null, timeoutMS);
    }

    private T doInternalTransaction(final T m, final AbstractMTTransactionCallback<T> callback) throws IOException {
        return this.doInternalTransaction(m, callback, defaultResponseTimeoutDurationMS);
    }

    /**
     * Zero means no timeout stamp, and a positive value is added to the current clock. Example:
     * timeoutDurationMS 3,000 at clock 500,000 gives the stamp 503,000, while -1 with a default of
     * 0 leaves the stamp unset. With a callback the method returns null at once and the reply goes
     * to the callback.
     */
    private T doInternalTransaction(final T requestMessage, final AbstractMTTransactionCallback<T> callback, final long timeoutDurationMS) throws IOException {
        T ret = null;

        if (dead)
            throw new MTTTransactionClientIsDeadException("MTTransactionClient("+this.getClass().getSimpleName()+"@"+this.hashCode()+") is dead - "+lastFailure);

        // Each call takes a fresh id, so concurrent callers never share a slot in onetime.
        Integer conv = getNextUniqueConversation();
        AbstractMTTransactionResponse<T> me = new AbstractMTTransactionResponse<>();
        
        if (callback!=null)
            me.setCallback(callback);
        
        if (timeoutDurationMS<0) {
            //negative timeout falls back to the default timeout
            if (this.defaultResponseTimeoutDurationMS>0)
                me.timeoutTimestamp = TimingClock.currentTimeMillis()+this.defaultResponseTimeoutDurationMS;
        } else if (timeoutDurationMS>0) {
            me.timeoutTimestamp = TimingClock.currentTimeMillis()+timeoutDurationMS;
        }

        T wrap = createWrapMessage(conv, requestMessage);

        // The holder is put in onetime before the request is written, so a reply that the reader
        // gets right after the write still finds its conversation.
        synchronized (onetime) {
            onetime.put(conv,me);
            mout.write(wrap);
            clearTimedOut();
        }

        if (callback!=null)
            return null;//bail here if a callback is specified

        // Without a callback, the result comes from the holder, which the reader completes through
        // response or responseError, or clearTimedOut completes with null.
        ret = me.waitForResponse();//this is a normal transaction!
        return ret;
    }

    /**
     * This is the background thread that manages all the responses.  Process:
     * <ol>
     * <li>Read Message, get conversation
     * <li>get MTTransactionResponse from conversation
     * <li>IF the MTTransactionResponse has a callback, pass handling off to the callback pool
     * <li>ELSE pass handling off to the MTTransactionResponse
     * </ol>
     */
    private class Reader extends Thread{

        public Reader() {
            super("BasicMTTransactionClient-Reader");
        }

        /**
         * Common handler logic - this will remove the MTTransactionResponse from 
         * the hashmap.
         * 
         * @param conv the conversation id
         * @param fwdDebugMsg debug text about the message
         * @return the removed response, or null if none was waiting
         */
        private AbstractMTTransactionResponse<T> handleResponse(
                Integer conv,
                String fwdDebugMsg) {

            // Removing rather than getting means each conversation is answered at most once; a
            // repeated or unknown reply yields null, and the caller skips it.
            AbstractMTTransactionResponse<T> response;
            synchronized (onetime) {
                response = onetime.remove(conv);
            }

            if (response == null) {
                System.out.println("[BasicMTTransactionClient] MTTransactionResponse was not found for conv:"+conv);
            } else {
                return response;
            }
            return null;
        }

        @Override
        public void run() {
            Throwable failureError = null;
            try {
                // The loop ends when dead is seen at the top of an iteration or when anything in
                // the body throws; the cleanup below runs either way.
                while(!dead) {

                    T m = min.read();
                    int type = getType(m);

                    // The error line and trace are read from the wrapper itself, not from an
                    // unwrapped payload.
                    if (type == -1173209 && autoHandleExceptions) {//error response
                        Integer conv = getConversation(m);

                        String errorLine = getErrorLine(m);
                        String errorTrace = getErrorTrace(m);
                        
                        AbstractMTTransactionResponse<T> response = handleResponse(conv, "ERROR"+errorLine);
                        if (response == null) {
                            continue;
                        }
                        
                        if (response.hasCallback()) {
                            CallbackHandler<T> callbackHandler = new CallbackHandler<>(response, errorLine, errorTrace);
                            // runAsync returning false means the pool did not take the job. The
                            // reader then retries every 150 ms, and no further messages are read
                            // meanwhile. If discardCallbackWhenFull is set, the callback is
                            // dropped instead and never runs, because its entry is already gone
                            // from onetime.
                            while (!callbackPool.runAsync(callbackHandler)) {
                                if (discardCallbackWhenFull) {
                                    break;
                                }
                                ThreadUtils.safeSleep(150);
                            }
                        }//END:IF has callback
                        else{
                            response.responseError(errorLine, errorTrace);
                        }//END:ELSE handle the response
                        
                        
                    }
                    else if (type==-1524849380) {//wrapped response
                        Integer conv = getConversation(m);
                        // The payload is unwrapped before matching, and this same object is passed
                        // on to the holder or the callback.
                        T resp = getPayload(m);

                        AbstractMTTransactionResponse<T> response = handleResponse(conv, ""+getType(resp));
                        if (response == null) {
                            continue;
                        }
                        
                        if (response.hasCallback()) {
                            CallbackHandler<T> callbackHandler = new CallbackHandler<>(response, resp);
                            while (!callbackPool.runAsync(callbackHandler)) {
                                if (discardCallbackWhenFull) {
                                    break;
                                }
                                ThreadUtils.safeSleep(150);
                            }
                        }//END:IF has callback
                        else{
                            response.response(resp);
                        }//END:ELSE handle the response
                        
                    }
                    else{
                        //this should never happen, is it anything?
                        System.out.println("[BasicMTTransactionClient] Unexpected message type in BMTTransactionClient "+getType(m)+" / "+Integer.toHexString(getType(m)));
                    }
                }//END:WHILE
            } catch (Throwable x) {
                // The root cause decides whether this was a normal shutdown, while the outermost
                // exception supplies lastFailure and the printed trace.
                Throwable root = x;
                while (root.getCause()!=null) {
                    root = root.getCause();
                }
                lastFailure = ExceptionNameStripper.toFriendly(x);
                System.out.println("["+this.getName()+"] (Connection Terminated) "+x);
                // A shutdown leaves failureError null, so pending responses then receive a null
                // trace; any other cause is kept so its trace is passed on.
                boolean log = true;
                {
                    //Detect connection shutdowns while reading, log everything else
                    if (root instanceof EOFException) {
                        log =false;
                    } else if ("Bad message size".equals(root.getMessage())) {
                        log =false;
                    } else if (root instanceof SocketException  && "Socket closed".equals(root.getMessage())) {
                        log= false;
                    }
                }
                // If dead was already set, the exception followed close() or an earlier stop, so
                // it is neither printed nor recorded.
                if (log && !dead) {//if it's not us calling it...
                    x.printStackTrace();
                    failureError = x;
                }
            }

            try {
                // Setting dead before draining the map makes later calls to doInternalTransaction
                // throw rather than wait on a reader that has stopped.
                dead = true;

                AbstractMTTransactionResponse<T>[] keys;
                synchronized(onetime){
                    // The map is copied and cleared under the lock, and the holders are notified
                    // outside it.
                    keys = onetime.values().toArray(new AbstractMTTransactionResponse[0]);
                    onetime.clear();
                }
                for(AbstractMTTransactionResponse<T> response : keys){
                    if (response!=null){
                        try {
                            String trace = null;
                            if (failureError!=null)
                                trace = StackTracer.getStacktrace(failureError);
                            // Both the holder and its callback, if it has one, are told of the
                            // error; the callback is called directly on this thread, not through
                            // the pool.
                            response.responseError(lastFailure, trace);
                            if (response.hasCallback()) {
                                response.getCallback().mtTransactionError(lastFailure, trace);
                            }
                        } catch (Throwable e) {
                            //Supressing, so the remaining responses are still notified
                        }
                    }
                }
            } catch (Throwable t) {
                //Supressing
            }
        }
    }

    @Override
    public void close() throws Exception {
        // min is closed first; when that makes a blocked read throw, the reader leaves its loop
        // and runs the cleanup that fails pending responses.
        min.close();
        reader.interrupt();
        dead = true;
    }


    /**
     * Pool job for one reply; the success constructor leaves the error fields null, and the error
     * constructor leaves payload null.
     */
    static class CallbackHandler<T> implements Runnable {

        AbstractMTTransactionResponse<T> response;
        T payload;
        String errorLine;
        String errorTrace;
        
        public CallbackHandler(AbstractMTTransactionResponse<T> response, String errorLine, String errorTrace) {
            this.response = response;
            this.errorLine = errorLine;
            this.errorTrace = errorTrace;
        }


        public CallbackHandler(AbstractMTTransactionResponse<T> response, T payload) {
            this.response = response;
            this.payload = payload;
        }

        @Override
        public void run() {
            // A null payload selects the error callback, so a success reply whose payload is null
            // reaches mtTransactionError with a null line and trace.
            if (payload!=null) {
                response.getCallback().mtTransactionResponseReceived(payload);
            } else {
                response.getCallback().mtTransactionError(errorLine, errorTrace);
            }
        }


    }

}
