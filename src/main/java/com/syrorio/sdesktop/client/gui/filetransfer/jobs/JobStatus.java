/*
 * Holds the mutable progress record of one transfer job: file count, byte totals, a status code,
 * timed block transfers and failure messages. Fields are public and written directly by other
 * classes; the job panel, for instance, sets status. Speed is averaged over all timed blocks, and
 * the time estimate divides the remaining bytes by that speed.
 */
package com.syrorio.sdesktop.client.gui.filetransfer.jobs;

import com.syrorio.sdesktop.client.gui.ftp.BlockTransfer;

import java.util.LinkedList;

public class JobStatus {

    public int files;
    public String previousFile;
    public long totalBytes = -1; // default to not specified
    public long transferredBytes;

    public LinkedList<BlockTransfer> btransfers = new LinkedList<BlockTransfer>();
    public LinkedList<ErrorMessage> failures = new LinkedList<ErrorMessage>();

    // 0 waiting, 1 in progress, 2 complete, 3 stopped
    public int status = 0;

    public JobStatus() {}
    public JobStatus(int files) {
        this.files = files;
    }

    /**
     * An unknown total (-1) makes the result -1 as well, whatever has been transferred.
     */
    public long getBytesLeftToGo() {
        if (totalBytes == -1) return -1;
        return totalBytes - transferredBytes;
    }

    /**
     * Result is in milliseconds. It is -1 if the speed or the total is unknown, 0 when nothing is
     * left, and otherwise at least one second. For example, 5000 bytes left at 2500 bytes/s gives
     * 2000; 100 bytes at 10000 bytes/s gives 10, raised to 1000.
     */
    public long getEstimatedTimeRemaining() {
        double bytesPerSecond = getBytesPerSecond();
        long total = getBytesLeftToGo();
        if (bytesPerSecond == 0 || total == -1) return -1;
        if (total == 0) return 0; // we now have 0 bytes left, we officially have arrived!
        return Math.max((long) (1000 * total / bytesPerSecond),  1000);
    }

    public double getKBsec() {
        return getBytesPerSecond()/1024.;
    }

    /**
     * Blocks with unknown timing are skipped. For example, 4096 bytes in 500 ms plus 4096 bytes in
     * 1500 ms gives 8192 / 2 s = 4096 bytes/s. Returns 0 when no timed block has data.
     */
    public double getBytesPerSecond() {
        double bytes = 0;
        double ms = 0;
        for (BlockTransfer bt : btransfers) {
            if (bt.msTaken != BlockTransfer.BLOCK_TIME_UNKNOWN) {
                bytes += bt.bytesTransferred;
                ms += bt.msTaken;
            }
        }
        if (bytes == 0 || ms == 0) return 0.0;
        return bytes/(ms/1000.);
    }

    public ErrorMessage addFailure(FileTransferJob parent, String message) {
        ErrorMessage eMessage = new ErrorMessage(parent, message);
        failures.add(eMessage);
        return eMessage;
    }

    public int getFailureCount() {
        return failures.size();
    }

    public boolean isDone() {
        return this.status == 2;
    }

    public class ErrorMessage {
        private FileTransferJob parent;
        private String message;

        public ErrorMessage(FileTransferJob parent, String message) {
            this.message = message;
            this.parent = parent;
        }

        public FileTransferJob getFileTransferJob() {
            return parent;
        }

        public String getMessage() {
            return message;
        }
    }
}
