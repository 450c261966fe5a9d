/*
 * Implements the remote file-system operations by turning each call into a typed Message and
 * handing it to a subclass-supplied transport. One-way operations (writes, deletes, journaling
 * notices, closes, timestamp and length changes) go through doSend. Queries go through
 * doTransaction and decode the reply, often as nested GFile, GVolume or FSEvent messages. Both
 * paths share one retry schedule, and any failure left after it becomes an FSException. Upload and
 * download into a directory build on LocalFS, with downloads first checked to stay inside the
 * chosen local directory.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utils.message.Message;
import utils.switches.Switches;

public abstract class AbstractTechFS implements GenericFS {
    public static final String SERVER_MACHINE_ID = "SG_Server";

    /**
     * Sleep in milliseconds before each retry. Five entries give one first attempt plus up to five
     * retries, so six tries and 610 ms of waiting before the error is passed on.
     */
    private static final long retryPauses[] = new long[]{
            10,
            100,
            100,
            100,
            300,
    };

    /**
     * Transport hook for messages that expect no reply; any exception thrown here is treated as a
     * failed attempt and retried.
     */
    protected abstract void sendMessage(Message m) throws Exception;

    /**
     * Transport hook for request/response messages; the returned message is the reply that callers
     * decode.
     */
    protected abstract Message transactMessage(Message m) throws Exception;

    /**
     * Resends the same Message object on every attempt, so a retry carries exactly the fields
     * appended before the first try.
     */
    private void doSend(Message m) throws FSException {
        int retry = 0;
        while (true) {
            try {
                sendMessage(m);
                return;
            } catch (Exception x) {
                FSException fse = new FSException();
                fse.initCause(x);
                // After the fifth retry (retry == 5) the last cause is thrown, wrapped in a fresh
                // FSException.
                if (retry >= retryPauses.length) throw fse;
                long sleep = retryPauses[retry++];
                System.out.println("[TechFS] Error issuing " + m.getType() + ", will retry in " + sleep);
                // An interrupted sleep is ignored and the next attempt starts at once.
                try {Thread.sleep(sleep);} catch (Exception x2) {}
            }
        }
    }

    private Message doTransaction(Message m) throws FSException {
        int retry = 0;
        while (true) {
            try {
                Message response = transactMessage(m);
                // A null reply is turned into an exception so it is retried like a transport
                // failure, which means callers never see null from this method.
                if (response == null) throw new Exception("TechFS received a null response.");
                return response;
            } catch (Exception x) {
                FSException fse = new FSException();
                fse.initCause(x);
                if (retry >= retryPauses.length) throw fse;
                long sleep = retryPauses[retry++];
                System.out.println("[TechFS] Error issuing " + m.getType() + ", will retry in " + sleep);
                try {Thread.sleep(sleep);} catch (Exception x2) {}
            }
        }
    }

    @Override
    public byte[] readFileChunk(GFile path, long start, int len) throws IOException {
        // The reply's first field is the byte array read from offset start, requested with length
        // len.
        Message m = new Message(1589723157);
        m.append(path.toMessage(this));
        m.append(start);
        m.append(len);
        Message ok = doTransaction(m);
        return ok.getNextByteArray();
    }

    /**
     * Asks the transport layer to switch to its faster, lossy mode, if the switch allows it.
     */
    @Override
    public void requestFastTransport() throws IOException {
        if (Switches.SH_allowLossyTransportSwitchingInRa) {
            Message m = new Message(1589706789);
            doSend(m);
            m = new Message(1589723190); //Ping-pong to make sure it got there
            doTransaction(m);
        }
    }

    @Override
    public void writeFileChunk(GFile path, long start, byte[] dat, int datstart, int datlen, long lastmod) throws IOException {
        Message m = new Message(1589723158);
        m.append(path.toMessage(this));
        m.append(start);
        // Only the dat[datstart, datstart + datlen) slice is copied, so the message carries
        // exactly datlen bytes and not the whole caller buffer.
        byte tmp[] = new byte[datlen];
        System.arraycopy(dat, datstart, tmp, 0, datlen);
        m.append(tmp);
        m.append(lastmod);
        doSend(m);
    }

    @Override
    public void deleteFiles(GFile[] paths) throws IOException {
        Message m = new Message(1589723159);
        // All paths go in one message, in array order; an empty array still sends a message
        // holding only its type.
        for (GFile path : paths) m.append(path.toMessage(this));
        doSend(m);
    }

    @Override
    public GFile renameFile(GFile path, String newname) throws IOException {
        Message m = new Message(1589723160);
        m.append(path.toMessage(this));
        m.append(newname);
        Message ok = doTransaction(m);
        if (ok == null) return null;
        return GFile.fromMessage(ok.getNextMessage());
    }

    @Override
    public GFile[] listDir(GFile path) throws IOException {
        Message m = new Message(1589723161);
        m.append(path.toMessage(this));
        Message ok = doTransaction(m);
        if (ok == null) return new GFile[0];
        // Each element of the reply is a nested GFile message, decoded in order.
        GFile[] tmp = new GFile[ok.length()];
        for (int i = 0; i < ok.length(); i++) {
            tmp[i] = GFile.fromMessage(ok.getAsMessage(i));
        }
        return tmp;
    }

    /**
     * Separator learned from the remote roots. GFile.toMessage calls isWindowsFS for every path it
     * serializes, so caching avoids a listRoots round trip per message.
     */
    private String cachedSep = null;

    @Override
    public boolean isWindowsFS() throws IOException {
        //Look at the root volumes to see if it's *nix:
        if (cachedSep == null) {
            GVolume[] vols = listRoots();
            for (GVolume vol : vols) {
                // One root such as "/" marks the system as Unix-like. Roots like "C:\" and "D:\"
                // never match, so the loop ends without returning.
                if (vol.path.startsWith("/")) {
                    cachedSep = "/";
                    return false;
                }
            }
            //Default:
            if (cachedSep == null) cachedSep = "\\";
        }
        return cachedSep.equals("\\");
    }

    @Override
    public GVolume[] listRoots() throws IOException {
        Message m = new Message(1589723168);
        Message ok = doTransaction(m);
        if (ok == null) return new GVolume[0];
        GVolume[] tmp = new GVolume[ok.length()];
        for (int i = 0; i < ok.length(); i++) {
            tmp[i] = GVolume.fromMessage(ok.getAsMessage(i));
        }
        return tmp;
    }

    @Override
    public GFile createFolder(GFile path) throws IOException {
        Message m = new Message(1589723169);
        m.append(path.toMessage(this));
        Message ok = doTransaction(m);
        return GFile.fromMessage(ok.getNextMessage());
    }

    @Override
    public GFile createFolder(GFile path, String newname) throws IOException {
        Message m = new Message(1589723170);
        m.append(path.toMessage(this));
        m.append(newname);
        Message ok = doTransaction(m);
        return GFile.fromMessage(ok.getNextMessage());
    }

    @Override
    public GFile getParent(GFile path) throws IOException {
        Message m = new Message(1589723171);
        m.append(path.toMessage(this));
        Message ok = doTransaction(m);
        return GFile.fromMessage(ok.getNextMessage());
    }

    @Override
    public void startJournaling(GFile all) throws IOException {
        Message m = new Message(1589723172);
        m.append(all.toMessage(this));
        doSend(m);
    }

    @Override
    public void stopJournaling(GFile all) throws IOException {
        Message m = new Message(1589723173);
        m.append(all.toMessage(this));
        doSend(m);
    }

    @Override
    public void notifyJournalFileCreated(GFile journal, GFile localFile) throws IOException {
        Message m = new Message(1589723174);
        m.append(journal.toMessage(this));
        m.append(localFile.toMessage(this));
        doSend(m);
    }

    @Override
    public void notifyJournalFileDeleted(GFile journal, GFile localFile) throws IOException {
        Message m = new Message(1589723175);
        m.append(journal.toMessage(this));
        m.append(localFile.toMessage(this));
        doSend(m);
    }

    @Override
    public List<FSEvent> getJournalEvents(GFile all, long latestLogicalEvent) throws IOException {
        Message m = new Message(1589723176);
        m.append(all.toMessage(this));
        m.append(latestLogicalEvent);
        Message ok = doTransaction(m);
        List<FSEvent> fes = new ArrayList<>();
        for (int i = 0; i < ok.length(); i++) {
            fes.add(FSEvent.fromMessage(ok.getAsMessage(i)));
        }
        return fes;
    }

    @Override
    public void closeFile(GFile gf) throws IOException {
        Message m = new Message(1589723185);
        m.append(gf.toMessage(this));
        doSend(m);
    }

    @Override
    public long getFileSize(GFile gFile) throws IOException {
        Message m = new Message(1589723186);
        m.append(gFile.toMessage(this));
        Message ok = doTransaction(m);
        return ok.getNextLong();
    }

    @Override
    public int[] getHashes(GFile gFile, boolean hashEntireFile) throws IOException {
        Message m = new Message(1589723188);
        m.append(gFile.toMessage(this));
        m.append(hashEntireFile);
        Message ok = doTransaction(m);
        return ok.getNextIntArray();
    }

    @Override
    public long getRemoteTime() throws IOException {
        Message m = new Message(1589723190);
        Message ok = doTransaction(m);
        return ok.getNextLong();
    }

    @Override
    public long getLastModifiedTime(GFile gFile) throws IOException {
        Message m = new Message(1589723187);
        m.append(gFile.toMessage(this));
        Message ok = doTransaction(m);
        return ok.getNextLong();
    }

    @Override
    public void setLastModifiedTime(GFile gFile, long time) throws IOException {
        Message m = new Message(1589723189);
        m.append(gFile.toMessage(this));
        m.append(time);
        doSend(m);
    }

    @Override
    public void setLength(GFile gFile, long length) throws IOException {
        Message m = new Message(1589723193);
        m.append(gFile.toMessage(this));
        m.append(length);
        doSend(m);
    }

    @Override
    public GFile uploadIntoDir(File local, GFile remoteDir) throws IOException {
        // Uses the local file's parent as the source directory, so the remote path is remoteDir's
        // path plus the separator and file name, with separators rewritten to match remoteDir.
        GFile remote = GFile.getFileRelativeTo(LocalFS.getFile(local.getParentFile()), LocalFS.getFile(local), remoteDir);
        LocalFS.uploadFile(this, local, remote);
        return remote;
    }

    @Override
    public File downloadIntoDir(File localDir, GFile remoteFileOrDir) throws IOException {
        File localFile = new File(localDir, remoteFileOrDir.name);
        // The remote name is joined to localDir, so a name containing ".." segments or an absolute
        // form could point elsewhere. Such a name is refused before any directory is created or
        // byte written.
        if (!isInsideDir(localDir, localFile)) {
            throw new IOException("Remote file name resolves outside of " + localDir + ": " + remoteFileOrDir.name);
        }
        File parent = localFile.getParentFile();
        // Missing intermediate directories are created; the result of mkdirs is not checked, so a
        // failure appears only later in downloadFile.
        if (!parent.exists()) {
            System.out.println("[AbsractFS] Creating dir " + parent);
            parent.mkdirs();
        }
        LocalFS.downloadFile(this, localFile, remoteFileOrDir);
        return localFile;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // An empty directory path is treated as the file-system root.
        File base = dir.getPath().isEmpty() ? new File(File.separator) : dir;
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling with a shared prefix from passing. For example,
        // base "/data/out" becomes "/data/out/", so "/data/outside/x" is rejected while
        // "/data/out/x" is accepted.
        if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
        return filePath.startsWith(basePath);
    }
}
