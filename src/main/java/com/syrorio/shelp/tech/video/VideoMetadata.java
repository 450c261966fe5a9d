/*
 * Holds a recording's start time, duration, session and largest screen size seen, and converts
 * them to and from a versioned binary form. The setters mark the object changed only when a value
 * actually changes, and setIsSaved clears that mark.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.shelp.proxy.types.AbstractSession;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import valriza.message.Message;
import utils.message.MessageUtils;

public class VideoMetadata {
	
	/**
	 * Written first by serialise; deserialise also reads version 1 data, which has no screen size.
	 */
	private static final int RECORDER_VERSION_2 = 2;
	private long startTime;
	private long duration;
	private int maxScreenWidth 		= 0;
	private int maxScreenHeight 	= 0;
	private AbstractSession session;
	private boolean changed=false;
	
	@Override
	public String toString() {
		return "VideoMetadata (duration="+duration+") (start="+startTime+") (size="+maxScreenWidth+","+maxScreenHeight+")";
	}

	public VideoMetadata(AbstractSession session) {
		this.startTime = System.currentTimeMillis();
		this.session = session;
	}
	
	/**
	 * Layout: int version, long start time, long duration, int length followed by the session
	 * message bytes, int width, int height, all big-endian as DataOutputStream writes them.
	 */
	public byte[] serialise() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		
		dout.writeInt(RECORDER_VERSION_2);
		dout.writeLong(startTime);
		dout.writeLong(duration);
		
		byte[] message = MessageUtils.messageToBytes(session.toMessage());
		dout.writeInt(message.length);
		dout.write(message);
		
		dout.writeInt(maxScreenWidth);
		dout.writeInt(maxScreenHeight);
		
		dout.flush();
		
		return bout.toByteArray();
	}

	
	public static VideoMetadata deserialise(byte[] data) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bin);
		
		long 					startTime 			= 0;
		long 					duration 			= 0;
		AbstractSession 		session 			= null;
		int 					width 				= 0;
		int 					height 				= 0;
		
		int version = dis.readInt();
		// A version below 1 leaves every field at its default and the session null.
		if(version>=1) {
			startTime = dis.readLong();
			duration = dis.readLong();
			
			int messageLength = dis.readInt();
			// Rejects a negative length, or one larger than the bytes left, before allocating the
			// array.
			if(messageLength<0 || messageLength>dis.available()) {
				throw new IOException("Invalid session message length "+messageLength);
			}
			byte[] msgBytes = new byte[messageLength];
			dis.read(msgBytes);
			
			Message m = MessageUtils.bytesToMessage(msgBytes);
			session = AbstractSession.fromMessage(m);
		}
		
		if(version>=RECORDER_VERSION_2) {
			width 		= dis.readInt();
			height 		= dis.readInt();
		}
		
		// The constructor sets the start time to the current time, so the setters usually leave
		// the result marked changed until setIsSaved is called.
		VideoMetadata vm = new VideoMetadata(session);
		vm.setDuration(duration);
		vm.setStartTime(startTime);
		vm.setScreenSize(width, height);
		
		return vm;
	}
	
	public void setIsSaved() {
		this.changed = false;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setScreenSize(int width, int height) {
		// Each dimension keeps its own maximum, e.g. 1280x720 followed by 1024x768 gives 1280x768;
		// a size that is not larger in either dimension changes nothing.
		int newMaxScreenWidth = Math.max(width, maxScreenWidth);
		int newMaxScreenHeight = Math.max(height, maxScreenHeight);
		
		if(newMaxScreenWidth 	== maxScreenWidth && 
		   newMaxScreenHeight 	== maxScreenHeight) {

			return;
		}
		
		maxScreenWidth = newMaxScreenWidth;
		maxScreenHeight = newMaxScreenHeight;
		
		changed = true;
	}
	
	
	public void setDuration(long totalRecordedTime) {
		if(duration==totalRecordedTime) return;
		
		changed = true;
		duration=totalRecordedTime;
		
	}

	public long getDuration() {
		return duration;
	}

	public void setStartTime(long startTime) {
		if(this.startTime!=startTime) {
			this.startTime=startTime;
			changed = true;
		}
	}
	public Dimension getScreenSize() {
		// Returns null until both dimensions have been recorded as non-zero.
		if(this.maxScreenWidth==0 || 
		   this.maxScreenHeight==0) return null;
		
		return new Dimension(this.maxScreenWidth, this.maxScreenHeight);
	}

}
