/*
 * Holds a recording's metadata (start time, duration, largest screen size seen, colour RLE flag
 * and the session) and converts it to and from a versioned byte layout. Setters raise a changed
 * flag only when a value really changes, and setIsSaved clears it, so callers can persist only
 * when isChanged is true. deserialise reads each group of fields only if the stored version is
 * high enough and keeps defaults for the rest.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.shelp.proxy.types.AbstractSession;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import utils.message.Message;
import utils.message.MessageUtils;

public class VideoMetadata {
	/**
	 * Written first by serialise; deserialise reads start time, duration and session from version
	 * 1, screen size from version 2 and the RLE flag from version 3, so a new field belongs at the
	 * end with a higher version.
	 */
	private static final int RECORDER_VERSION = 3;

	private long startTime;
	private long duration;
	private int maxScreenWidth = 0;
	private int maxScreenHeight = 0;
	/**
	 * True by default, which is also the value kept for data written before version 3.
	 */
	private boolean useColourRLE = true;

	@Override
	public String toString() {
		return "VideoMetadata (duration=" + duration + ") (start=" + startTime + ") (size="
				+ maxScreenWidth + "," + maxScreenHeight + ")";
	}

	private AbstractSession session;
	private boolean changed = false;

	/**
	 * Start time defaults to the moment of construction; deserialise overwrites it with the stored
	 * value.
	 */
	public VideoMetadata(AbstractSession session) {
		startTime = System.currentTimeMillis();
		this.session=session;
	}

	/**
	 * Layout: int version, long start time, long duration, int length followed by that many
	 * session message bytes, int width, int height, boolean RLE flag.
	 */
	public byte[] serialise() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeInt(RECORDER_VERSION);
		dout.writeLong(startTime);
		dout.writeLong(duration);
		byte[] message = MessageUtils.messageToBytes(session.toMessage());
		dout.writeInt(message.length);
		dout.write(message);
		
		dout.writeInt(maxScreenWidth);
		dout.writeInt(maxScreenHeight);
		dout.writeBoolean(useColourRLE);

		dout.flush();
		return bout.toByteArray();
	}

	public static VideoMetadata deserialise(byte[] data) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bin);
		long startTime = 0;
		long duration = 0;
		AbstractSession session = null;

		boolean useColourRLE = true;
		int width = 0;
		int height = 0;

		int version = dis.readInt();
		if (version >=1) {
			startTime = dis.readLong();
			duration = dis.readLong();
			// The length prefix tells how many bytes belong to the session message before the
			// screen size fields start.
			int messageLength=dis.readInt();
			byte [] msgBytes = new byte[messageLength];
			dis.read(msgBytes);
			Message m = MessageUtils.bytesToMessage(msgBytes);
			session = AbstractSession.fromMessage(m);
			
		}
		if (version >=2) {
			width = dis.readInt();
			height = dis.readInt();
		}
		if (version >= 3) {
			useColourRLE = dis.readBoolean();
		}
		
		// Values go through the setters, so a freshly read object usually reports isChanged as
		// true until setIsSaved is called.
		VideoMetadata vm = new VideoMetadata(session);
		vm.setDuration(duration);
		vm.setStartTime(startTime);
		// The object starts at 0 by 0, so taking the maximum stores the read width and height
		// unchanged.
		vm.setScreenSize(width, height);
		vm.useColourRLE = useColourRLE;
		return vm;

		
	}

	public void setIsSaved() {
		changed = false;
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * The size only ever grows per axis: with 1920x1080 stored, 1280x1440 gives 1920x1440 and sets
	 * changed, while 800x600 changes nothing.
	 */
	public void setScreenSize(int width, int height) {
		int newMaxScreenWidth = Math.max(width, maxScreenWidth);
		int newMaxScreenHeight = Math.max(height, maxScreenHeight);
		if (newMaxScreenWidth == maxScreenWidth && newMaxScreenHeight == maxScreenHeight) {
			return;
		}
		maxScreenWidth = newMaxScreenWidth;
		maxScreenHeight = newMaxScreenHeight;
		changed = true;
	}

	public void setDuration(long totalRecordedTime) {
		if (duration != totalRecordedTime) {
			changed = true;
			duration = totalRecordedTime;
		}
	}

	public long getDuration() {
		return duration;
	}

	public void setStartTime(long startTime) {
		if (this.startTime != startTime) {
			this.startTime = startTime;
			changed = true;
		}
	}

	public Dimension getScreenSize() {
		// Either side being 0, as with version 1 data, means no size is known.
		if (maxScreenWidth == 0 || maxScreenHeight == 0) {
			return null;
		} else {
			return new Dimension(maxScreenWidth, maxScreenHeight);
		}
	}

	public boolean useColorRLE() {
		return useColourRLE;
	}

}
