/*
 * Implements GenericFS by turning each file operation into a Message that starts with a fixed type
 * code and carries its arguments, with GFile arguments serialized by GFile.toMessage(this).
 * Subclasses supply the transport through sendMessage and transactMessage. Operations that need a
 * result go through doTransaction and read the fields of the reply in order. One-way operations go
 * through doSend. Both helpers retry on the same schedule and wrap the final failure in an
 * FSException. Because toMessage calls back into isWindowsFS, the first path sent triggers a
 * listRoots round trip, and its answer is cached for later separator conversion.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valriza.message.Message;

import utils.transaction.multi.AbstractMTTransactionClient;

public abstract class AbstractTechFS implements GenericFS {

    /**
     * Pauses in milliseconds between attempts. Five entries allow five retries, so six attempts in
     * all, with 10+100+100+100+300 = 610 ms of waiting before the last failure is thrown.
     */
    private static final long[] retryPauses=new long[]{10,100,100,100,300};

    /**
     * One-way transport used by doSend. Any exception thrown here counts as a failed attempt.
     */
    protected abstract void sendMessage(Message m) throws Exception;

    /**
     * Request/reply transport used by doTransaction. A null return is treated like a failure and
     * retried.
     */
    protected abstract Message transactMessage(Message m) throws Exception;

    /**
     * Calls sendMessage until it returns normally. After each failure it wraps the cause in a new
     * FSException and throws that once retryPauses is used up; otherwise it sleeps the next pause
     * and tries again.
     */
    private void doSend(Message m) throws FSException {
        int retry=0;
        while(true) {
            try {
                sendMessage(m);
                return;
            } catch(Exception x) {
                FSException fse=new FSException();
                fse.initCause(x);
                // retry counts pauses already taken, so with five entries the sixth failure
                // throws.
                if(retry>=retryPauses.length) throw fse;
                long sleep=retryPauses[retry++];
                System.out.println("[TechFS] Error issuing "+m.getType()+", will retry in "+sleep);
                try { Thread.sleep(sleep); } catch(Exception e1) { }
            }
        }
    }

    /**
     * Same schedule as doSend, but it returns the reply, so a value returned from here is never
     * null.
     */
    private Message doTransaction(Message m) throws FSException {
        int retry=0;
        while(true) {
            try {
                Message response=transactMessage(m);
                // A null reply becomes a NoResponseException so that it goes through the same
                // catch and retry path as a transport error.
                if(response!=null) return response;
                else throw new NoResponseException("TechFS received a null response.");
            } catch(Exception x) {
                boolean abortRetrying=false;
                // A dead transaction client breaks off retrying at once; the exception is still
                // wrapped and thrown.
                if(x instanceof AbstractMTTransactionClient.MTTTransactionClientIsDeadException) {
                    System.out.println("[AbstractTechFS] The transaction client is dead. Will abort retrying");
                    abortRetrying=true;
                } else if(!(x instanceof NoResponseException)) {
                    System.out.println("[AbstractTechFS] Error issuing transaction: "+x);
                    x.printStackTrace();
                } else System.out.println("[AbstractTechFS] No response received");

                FSException fse=new FSException();
                fse.initCause(x);
                if(abortRetrying) throw fse;
                if(retry>=retryPauses.length) throw fse;
                long sleep=retryPauses[retry++];
                System.out.println("[TechFS] Error issuing "+m.getType()+", will retry in "+sleep);
                try { Thread.sleep(sleep); } catch(Exception e1) { }
            }
        }
    }

    public byte[] readFileChunk(GFile path, long start, int len) throws IOException {
        // The request carries path, start offset and length in that order. The first field of the
        // reply is the chunk's bytes.
        Message m=new Message(1589723157);
        m.append(path.toMessage(this));
        m.append(start);
        m.append(len);
        Message ok=doTransaction(m);
        return ok.getNextByteArray();
    }

    public void writeFileChunk(GFile path, long start, byte[] dat, int datstart, int datlen, long lastmod) throws IOException {
        Message m=new Message(1589723158);
        m.append(path.toMessage(this));
        m.append(start);
        // Copies only the requested slice so the message holds just those bytes; for example
        // datstart 4 and datlen 3 sends dat[4], dat[5] and dat[6].
        byte[] tmp=new byte[datlen];
        System.arraycopy(dat,datstart,tmp,0,datlen);
        m.append(tmp);
        m.append(lastmod);
        // No reply is read, so the caller learns only of failures to deliver the message.
        doSend(m);
    }

    public void deleteFiles(GFile[] paths) throws IOException {
        Message m=new Message(1589723159);
        // All paths travel in one message, one nested GFile each. An empty array sends a message
        // with no paths.
        for(GFile path : paths) m.append(path.toMessage(this));
        doSend(m);
    }

    public GFile renameFile(GFile path, String newname) throws IOException {
        Message m=new Message(1589723160);
        m.append(path.toMessage(this));
        m.append(newname);
        Message ok=doTransaction(m);
        if(ok==null) return null;
        return GFile.fromMessage(ok.getNextMessage());
    }

    public GFile[] listDir(GFile path, int fromIndex) throws IOException {
        Message m=new Message(1589723161);
        m.append(path.toMessage(this));
        // Only a positive fromIndex is appended, so 0 sends just the path.
        if(fromIndex>0) m.append(fromIndex);
        Message ok=doTransaction(m);

        if(ok==null) return new GFile[0];
        else {
            // Each element of the reply is a nested GFile message, converted in order.
            GFile[] tmp=new GFile[ok.length()];
            for(int i=0;i<ok.length();i++) {
                tmp[i]=GFile.fromMessage(ok.getAsMessage(i));
            }
            return tmp;
        }
    }

    /**
     * Separator style learned from the roots: "/" or "\\". It stays null until the first
     * isWindowsFS call.
     */
    private String cachedSep=null;

    /**
     * If any root path starts with "/" the result is false; otherwise it is true, including when
     * there are no roots. For example, roots "C:\" and "D:\" give true. After the first call the
     * cached value is reused without asking the remote side again.
     */
    public boolean isWindowsFS() throws IOException {
        if(cachedSep==null) {
            GVolume[] vols=listRoots();
            for(GVolume vol : vols) {
                if(vol.path.startsWith("/")) {
                    cachedSep="/";
                    return false;
                }
            }
            if(cachedSep==null) cachedSep="\\";
        }
        return cachedSep.equals("\\");
    }

    public GVolume[] listRoots() throws IOException {
        Message m=new Message(1589723168);
        Message ok=doTransaction(m);
        if(ok==null) {
            System.out.println("[AbstractTechFS] No response to request message (null) returning empty roots array");
            return new GVolume[0];
        } else {
            GVolume[] tmp=new GVolume[ok.length()];
            // Each element of the reply is a nested GVolume message.
            for(int i=0;i<ok.length();i++) tmp[i]=GVolume.fromMessage(ok.getAsMessage(i));
            return tmp;
        }
    }

    public GFile createFolder(GFile path) throws IOException {
        Message m=new Message(1589723169);
        m.append(path.toMessage(this));
        Message ok=doTransaction(m);
        return GFile.fromMessage(ok.getNextMessage());
    }

    public GFile createFolder(GFile path, String newname) throws IOException
    {
        Message m=new Message(1589723170);
        m.append(path.toMessage(this));
        m.append(newname);
        Message ok=doTransaction(m);
        return GFile.fromMessage(ok.getNextMessage());
    }

    public GFile getParent(GFile path) throws IOException {
        Message m=new Message(1589723171);
        m.append(path.toMessage(this));
        Message ok=doTransaction(m);
        return GFile.fromMessage(ok.getNextMessage());
    }

    public void startJournaling(GFile all) throws IOException {
        Message m=new Message(1589723172);
        m.append(all.toMessage(this));
        doSend(m);
    }

    public void stopJournaling(GFile all) throws IOException {
        Message m=new Message(1589723173);
        m.append(all.toMessage(this));
        doSend(m);
    }

    public void notifyJournalFileCreated(GFile journal, GFile localFile) throws IOException {
        Message m=new Message(1589723174);
        m.append(journal.toMessage(this));
        m.append(localFile.toMessage(this));
        doSend(m);
    }

    public void notifyJournalFileDeleted(GFile journal, GFile localFile) throws IOException {
        Message m=new Message(1589723175);
        m.append(journal.toMessage(this));
        m.append(localFile.toMessage(this));
        doSend(m);
    }

    /**
     * The reply holds one nested message per event, each converted with FSEvent.fromMessage.
     */
    public List<FSEvent> getJournalEvents(GFile all, long latestLogicalEvent) throws IOException {
        Message m=new Message(1589723176);
        m.append(all.toMessage(this));
        m.append(latestLogicalEvent);
        Message ok=doTransaction(m);
        List<FSEvent> fes=new ArrayList<FSEvent>();
        for(int i=0;i<ok.length();i++) fes.add(FSEvent.fromMessage(ok.getAsMessage(i)));
        return fes;
    }

    public void closeFile(GFile gf) throws IOException {
        Message m=new Message(1589723185);
        m.append(gf.toMessage(this));
        doSend(m);
    }

    public long getFileSize(GFile gFile) throws IOException {
        Message m=new Message(1589723186);
        m.append(gFile.toMessage(this));
        Message ok=doTransaction(m);
        return ok.getNextLong();
    }

    public int[] getHashes(GFile gFile, boolean hashEntireFile) throws IOException {
        // hashEntireFile is appended as a boolean after the path. The first field of the reply is
        // the int array of hashes.
        Message m=new Message(1589723188);
        m.append(gFile.toMessage(this));
        m.append(hashEntireFile);
        Message ok=doTransaction(m);
        return ok.getNextIntArray();
    }

    public long getLastModifiedTime(GFile gFile) throws IOException {
        Message m=new Message(1589723187);
        m.append(gFile.toMessage(this));
        Message ok=doTransaction(m);
        return ok.getNextLong();
    }

    public void setLastModifiedTime(GFile gFile, long time) throws IOException {
        Message m=new Message(1589723189);
        m.append(gFile.toMessage(this));
        m.append(time);
        doSend(m);
    }

    public void setLength(GFile gFile, long length) throws IOException {
        Message m=new Message(1589723193);
        m.append(gFile.toMessage(this));
        m.append(length);
        doSend(m);
    }

    public GFile uploadIntoDir(File local, GFile remoteDir, FSProgress progress) throws IOException {
        // The remote target keeps the local name below remoteDir. If the local parent is "C:\in"
        // and the file is "C:\in\r.txt", the difference "\r.txt" is appended to remoteDir "/data",
        // and the separators are switched to "/" because remoteDir contains one, giving
        // "/data/r.txt".
        GFile remote=GFile.getFileRelativeTo(LocalFS.getFile(local.getParentFile()),LocalFS.getFile(local),remoteDir);
        LocalFS.uploadFile(this,local,remote,progress);
        return remote;
    }

    public byte[] createSpaceReport(GFile target) throws IOException {
        Message m=new Message(1589723201);
        m.append(target.toMessage(this));
        // m is reused to hold the reply, whose first field is the report bytes.
        m=doTransaction(m);
        return m.getNextByteArray();
    }

    /**
     * Lets doTransaction tell a null reply apart from other errors when logging, and gives it a
     * short message instead of a stack trace.
     */
    class NoResponseException extends Exception {
        public NoResponseException(String s) { super(s); }
    }
}
