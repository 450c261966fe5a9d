/*
 * Running totals of files and bytes transferred, both starting at zero.
 */
package com.syrorio.sdesktop.common;

public class FileTransferStats {

    public int totalFilesTransferred = 0;
    public long totalBytesTransferred = 0;

}
