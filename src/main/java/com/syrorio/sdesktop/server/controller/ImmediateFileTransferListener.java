package com.syrorio.sdesktop.server.controller;

/**
 * Takes a file as it arrives, instead of it being written to disk.
 */
public interface ImmediateFileTransferListener {

	public void setFileLength(long length);

	public void fileDataReceived(byte[] data);

	public void finished();
}
