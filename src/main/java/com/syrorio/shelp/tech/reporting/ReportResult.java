/*
 * Holds a finished report as GZIP-compressed bytes, together with the request that produced it,
 * its creation time and its file name. toMessage and fromMessage write and read these four fields
 * in a fixed order: a nested request message, then the bytes, the time and the name. saveTo writes
 * that message to a file, and loadFrom reads it back. exportTo unpacks the stored bytes into a
 * plain file.
 */
package com.syrorio.shelp.tech.reporting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.message.MessageUtils;
import valriza.stream.StreamPiper;

public class ReportResult
{
	private ReportRequest reportRequest;
	private String reportFile;
	private long creationTime;
	/**
	 * Still compressed; exportTo is the only method here that unpacks it.
	 */
	private byte[] reportCompressed;
	
	/**
	 * Only the file's name is kept, not its directory. reportData is expected to be GZIP data,
	 * which exportTo unpacks.
	 */
	public ReportResult(ReportRequest reportRequest, byte[] reportData, File reportFile, long creationTime) throws IOException 
	{
		this.reportRequest = reportRequest;
		this.reportCompressed = reportData;
				
		this.reportFile = reportFile.getName();
		this.creationTime = creationTime;
	}
	
	/**
	 * Used only by fromMessage, which then sets every field.
	 */
	private ReportResult()
	{		
	}
	
	public long getCreationTime()
	{
		return this.creationTime;
	}
	
	public String getFilename()
	{
		return this.reportFile;
	}
	
	/**
	 * Reads request, data, time and name, in the order toMessage writes them.
	 */
	public static ReportResult fromMessage(Message m)
	{
		ReportResult result = new ReportResult();
		// The request is one nested message, matching the single append of
		// reportRequest.toMessage() in toMessage.
		result.reportRequest = ReportRequest.fromMessage(m.getNextMessage());
		result.reportCompressed = m.getNextByteArray();
		result.creationTime = m.getNextLong();
		result.reportFile = m.getNextString();
		return result;
	}
	
	/**
	 * Appends to the caller's message instead of making a new one, so a result can be written into
	 * a larger message; keep the order in step with fromMessage.
	 */
	public void toMessage(Message m)
	{
		m.append(this.reportRequest.toMessage());
		m.append(this.reportCompressed);
		m.append(this.creationTime);
		m.append(this.reportFile);
	}
	
	public ReportRequest getReportRequest()
	{
		return this.reportRequest;
	}

	/**
	 * Reads files written by saveTo.
	 */
	public static ReportResult loadFrom(File file) throws IOException
	{
		// The stream is opened before try, so if opening fails there is nothing to close.
		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
		try
		{
			Message m = MessageUtils.readMessage(bin);
			return fromMessage(m);
		}
		finally
		{
			FileUtil.robustClose(bin);
		}
	}
	
	public void exportTo(File file) throws IOException
	{
		// Throws IOException if reportCompressed is not valid GZIP data.
		BufferedInputStream bin = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(this.reportCompressed)));
		BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			StreamPiper.pipe(bin, bout, true, false, true);
		}
		finally
		{
			// Both streams are closed even when piping fails.
			FileUtil.robustClose(bout);
			FileUtil.robustClose(bin);
		}
	}

    public void saveTo(File file) throws IOException 
    {
		// The message holds only this result's fields, which is the layout loadFrom expects.
		Message m = new Message();
		toMessage(m);
		BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			MessageUtils.writeMessage(bout, m);
		}
		finally
		{
			FileUtil.robustClose(bout);
		}
    }
}
