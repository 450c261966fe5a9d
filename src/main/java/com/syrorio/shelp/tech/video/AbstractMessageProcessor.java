package com.syrorio.shelp.tech.video;

import com.syrorio.CentralDebugging;
import com.syrorio.utils.CursorInfo;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.LogicalArrayUtil;
import com.syrorio.utils.NonNativeLogicalArray;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;

import utils.dataservice.local.datalist.split.SplitByteArrayList;
import valriza.message.Message;
import utils.message.MessageUtils;

/**
 * Updates and processes recording events at their respective times. Video transformation
 * is left to subclasses.
 *
 */
public abstract class AbstractMessageProcessor extends Thread {

	/**
	 * Entries are addressed by a long index, and each entry has a timestamp and a byte payload.
	 */
	private SplitByteArrayList messageList;

	/**
	 * This is checked only between messages, so a message already in progress finishes first.
	 */
	private boolean die = false;

	private long currentMessageIndex;

	private volatile boolean pause = false;

	private Object PLAY_LOCK = new Object();

	private BufferedImage image;

	/**
	 * Palette for packed and RLE chunks. 128 entries cover the largest colour count those branches
	 * accept, which is 127.
	 */
	private int[] decodeColors = new int[128];

	/**
	 * Set by a type 10 message whose flag is false. It suppresses exactly one real-time delay.
	 */
	private boolean skipNextSleep;

	public AbstractMessageProcessor(SplitByteArrayList messageList) {
		super("AbstractMessageProcessor");
		this.messageList = messageList;
	}

	public abstract void processUpdatedScreen(Rectangle rectangle);

	public abstract void processCursorImage(CursorInfo currentCursor);

	//timeSinceStart is the time of this frame relative to the start of playback
	public abstract void processEndFrame(boolean isReplaying, long timeSinceStart);

	public abstract void processCursorLocation(boolean isReplaying, int x, int y);

	public abstract void processRequestRectangle(Rectangle r);

	public abstract void processScreenSize(int width, int height);

	//if true will play back in real time
	protected abstract boolean isRealTime();

	/**
	 * Wall-clock ms at which the previous message was handled, and that message's timestamp. A
	 * value of 0 means no message yet, so the first message never sleeps.
	 */
	long lastMessageProcessTime = 0;
	long lastMessageTime = 0;

	/**
	 * 
	 * Processes and old record or live recording message that changes the appearance or actions of a video.
	 * 
	 * @param messageIndex
	 * @param isReplaying
	 */
	protected void processMessageAtIndex(long messageIndex, boolean isReplaying) {
		double nextTime = messageList.getTime(messageIndex);

		//sleep for the event duration if we need to
		if(!isReplaying && !skipNextSleep) {
			//wait for the time between the two messages' timestamps, minus the time
			//already spent processing the previous message
			if(lastMessageProcessTime != 0) {
				long amountOfTimeToProcessLastEvent = System.currentTimeMillis() - lastMessageProcessTime;
				// Example: timestamps 1000 and 1400 with 150 ms already spent give a 250 ms sleep.
				// A negative result means playback is behind, and no sleep happens.
				long timeToSleep = (long) ((nextTime - lastMessageTime) - amountOfTimeToProcessLastEvent);
				if(timeToSleep > 0) {
					try {
						Thread.sleep(timeToSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Cleared after a single check so only one delay is skipped.
		skipNextSleep = false;
		// Real-time mode only. The message is dropped after waking, because play() has already
		// replayed up to the current index through skipToIndex before notifying.
		if(pause && !isReplaying) {
			try {
				synchronized(PLAY_LOCK) {
					while(pause && !die)
						PLAY_LOCK.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}

		// Recorded before decoding, so decode time counts toward the next delay.
		lastMessageProcessTime = System.currentTimeMillis();
		lastMessageTime = (long)nextTime;

		byte[] bytes = messageList.getBytes(messageIndex);
		if(bytes == null) {
			return;
		}
		Message m = MessageUtils.bytesToMessage(bytes);
		// Type 1, and any type not matched in the switch, falls through to the pixel decoding
		// below.
		boolean isCachedChunk = m.getType() == 1;

		int m_count = m.length();

		switch(m.getType()) {
			case 0 : {
				return;
			}
			case 2 : {
				// Frame time is measured from firstTime, which is set in run() and play().
				processEndFrame(isReplaying, (long) ((nextTime-firstTime)));
				return;
			}
			case 3 : {
				CursorInfo currentCursor = CursorInfo.fromMessage(m);
				processCursorImage(currentCursor);
				return;
			}
			case 4 : {
				// A cursor move also ends a frame.
				int cursorX = (m.getNextInt());
				int cursorY = (m.getNextInt());
				processCursorLocation(isReplaying, cursorX, cursorY);
				processEndFrame(isReplaying, (long) ((nextTime-firstTime)));
				return;
			}
			case 5 : {
				Rectangle requestRect = new Rectangle(m.getNextInt(), m.getNextInt(), m.getNextInt(), m.getNextInt());
				processRequestRectangle(requestRect);
				return;
			}
			case 6 : {
				int width = m.getNextInt();
				int height = m.getNextInt();
				processScreenSize(width, height);
				return;
			}
			case 7 : {
				processTranslation(m);
				return;
			}
			case 8 : {
				Rectangle changedRectangle = processReformedTranslation(m);
				processUpdatedScreen(changedRectangle);
				return;
			}
			case 9 : {
				//msg not needed
				return;
			}
			case 10 : {
				boolean isRecording = m.getNextBoolean();
				if(!isRecording) {
					//the recording has a pause. Do not sleep the overridden duration
					skipNextSleep = true;
				}
				return;
			}
		}
		//most have the same beginning format. the rest are for special cmds

		if(image == null) {
			return;
		}
		int tmp;
		int x, y, w, h;
		int enc, fil, comp;

		boolean blackIsEmpty = false ;

		// Two 16-bit values share one int, high half first. Example: 0x00640032 gives x=100 and
		// y=50; w and h are packed the same way.
		tmp = (Integer) m.get(0) ;  x = (tmp >>> 16) & 0xffff ;  y = tmp & 0xffff ;
		tmp = (Integer) m.get(1) ;  w = (tmp >>> 16) & 0xffff ;  h = tmp & 0xffff ;
		// Layout: bits 6 and up hold enc, bits 4-5 give fil (50-53), bit 3 is blackIsEmpty, and
		// bits 0-2 give comp (100-107).
		tmp = (Integer) m.get(2) ;  enc = (tmp >>> 6) ; fil = (((tmp&0x3F)>>>4)+50) ; blackIsEmpty = (((tmp&0x0F)>>3) != 0) ; comp = ((tmp&0x07)+100) ;

		byte[] packet_dat = (byte[]) m.get(3) ;	int packet_len = packet_dat.length ;

		// lets do the mouse:
		int pointerx = -1 ; int pointery = -1 ;
		if (m_count > 4) {
			tmp = (Integer) m.get(4) ;
			// Pointer coordinates are stored plus one, so a stored 0 decodes to -1, the same value
			// used when no pointer is sent.
			pointerx = ((tmp >>> 16) & 0xffff) - 1;
			pointery = (tmp & 0xffff) - 1;
		}

		int pN = 0;
		int colourCount = 0;


		if(isCachedChunk) {
			//cached chunks carry a 4 byte header instead of a colour count
			pN += 4;
			//because we wanna see whats up.
			if(CentralDebugging.VISUALLY_SHOW_CACHING) {
				for(int i=2; i<packet_dat.length; i+=4) {
					packet_dat[i] = -1;
				}
			}
		}  else {
			if (packet_len == 0) {
				return;
			}
			// The byte is signed, so counts 128-255 read as negative and match no branch below.
			// Nothing is drawn, but the rectangle is still reported.
			colourCount = packet_dat[pN++];
		}

		if (enc != 5) {
			if (colourCount == 0) {
				//rgb bytes:
				for (int hh = y; hh < Math.min(y+h, image.getHeight()); hh++) {
					// The pN + 3 bound stops on a short packet and leaves the remaining pixels
					// unchanged.
					for (int ww = x; ww < Math.min(x+w, image.getWidth()) && pN + 3 <= packet_len; ww++) {
						tmp = -1 ;  // force an alpha of 1:
						tmp = (tmp << 8)|(packet_dat[pN++]&0xff);
						tmp = (tmp << 8)|(packet_dat[pN++]&0xff);
						tmp = (tmp << 8)|(packet_dat[pN++]&0xff);

						// -16777216 is 0xFF000000, opaque black, which is the colour skipped when
						// blackIsEmpty is set.
						if (!blackIsEmpty || tmp != -16777216) {
							setPixel(ww, hh, tmp);
						}
					}
				}
			} else if (colourCount == 1) {
				if (pN + 3 > packet_len) {
					return;
				}
				tmp = -1 ;  // force an alpha of 1:
				tmp = (tmp << 8)|(packet_dat[pN++]&0xff);
				tmp = (tmp << 8)|(packet_dat[pN++]&0xff);
				tmp = (tmp << 8)|(packet_dat[pN++]&0xff);

				if (!blackIsEmpty || tmp != -16777216) {
					//single colour:
					for (int hh = y; hh < Math.min(y+h, image.getHeight()); hh++) {
						for (int ww = x; ww < Math.min(x+w, image.getWidth()); ww++) {
							setPixel(ww, hh, tmp);
						}
					}
				}
			} else if (colourCount > 0 && colourCount <= 16) {
				//pixels numbers are packed:
				if (pN + 3 * colourCount > packet_len) {
					return;
				}
				for (int i = 0; i < colourCount; i++) {
					tmp = -1 ;
					tmp = (tmp << 8)|(packet_dat[pN++] & 0xff);
					tmp = (tmp << 8)|(packet_dat[pN++] & 0xff);
					tmp = (tmp << 8)|(packet_dat[pN++] & 0xff);

					decodeColors[i] = tmp ;
				}

				int bitsPerPixel;
				int pixelsPerByte;
				// Example: 3 colours use 2 bits per pixel, so a 10x2 area of 20 pixels needs 5
				// bytes.
				switch(colourCount) {
					case 2:
						bitsPerPixel = 1;
						pixelsPerByte = 8;
						break;
					case 3:
					case 4:
						bitsPerPixel = 2;
						pixelsPerByte = 4;
						break;
					case 5:
					case 6:
					case 7:
					case 8:
						bitsPerPixel = 4;
						pixelsPerByte = 2;
						break;
					default:
						//case 9-16:
						bitsPerPixel = 4;
						pixelsPerByte = 2;
						break;
				}

				int mask = (1 << bitsPerPixel) -1;

				int totalColours = w*h ;
				int width = w ; int dx = 0 ; int dy = 0 ; int idx ;
				int b;
				while (totalColours > 0 && pN < packet_len) {
					b = packet_dat[pN++];
					for (int i = 0; i < pixelsPerByte && totalColours > 0; i++, totalColours--) { // pack the pixels
						// Pixels are taken from the high bits first. Example: with 2 bits,
						// 0b11100100 yields indices 3, 2, 1, 0. The mask drops any sign-extended
						// bits.
						idx = b >> ( bitsPerPixel * (pixelsPerByte-1-i) );
						idx &= mask;

						if (!blackIsEmpty || decodeColors[idx] != -16777216) {
							setPixel(x+dx, y+dy, decodeColors[idx]);
						}
						// Steps across the w-wide area and wraps to the next row. setPixel drops
						// anything outside the image.
						dx++ ; dy += (dx/width) ; dx %= width ;
					}
				}
			} else if (colourCount > 0 && colourCount < 128) {
				//RLE encoding:
				int idx; int rgb = 0 ;
				int run = 0 ; int b; int width = w ; int dx = 0 ; int dy = 0;
				int tot = 0;
				int totalColours = w*h;

				if (pN + 3 * colourCount > packet_len) {
					return;
				}
				for (int i = 0; i < colourCount; i++) {
					tmp = -1 ;  // force an alpha of 1:
					tmp = (tmp << 8)|(packet_dat[pN++]&0xff);
					tmp = (tmp << 8)|(packet_dat[pN++]&0xff);
					tmp = (tmp << 8)|(packet_dat[pN++]&0xff);

					decodeColors[i] = tmp ;
				}

				while(totalColours > 0 && pN < packet_len) {
					idx = packet_dat[pN++];

					// A byte with the top bit set is an index followed by a run length. As a
					// signed byte it is negative, and adding 128 restores the index. Example: 0x83
					// reads as -125, giving index 3.
					if ((idx & 128) == 128) {
						//RLE next part:
						idx += 128 ;
						run = 0;
						// Run bytes are summed while each equals 255. Example: 255, 255, 10 adds
						// 520 pixels after the first.
						do {
							if (pN >= packet_len) {
								break;
							}
							b = packet_dat[pN++];
							if (b < 0) {
								b = 256 +  b;
							}
							
							run += b;
						} while (b == 255);
					}

					rgb = decodeColors[idx];
					
					if (!blackIsEmpty || rgb != -16777216)
						setPixel(x+dx, y+dy, rgb) ;
					totalColours--;
					dx++ ; dy += (dx/width) ; dx %= width ;
					for (int i = 0; i < run && totalColours > 0; i++) {
						if (!blackIsEmpty || rgb != -16777216) {
							setPixel(x+dx, y+dy, rgb);
						}
						totalColours--;
						dx++ ; dy += (dx/width) ; dx %= width ;
					}
					run = 0;
				}
			}
		} else {
			//one byte per pixel, copied into each colour channel
			pN = 0;
			int desiredHeight = Math.min(y+h, image.getHeight());
			int desiredWidth = Math.min(x+w, image.getWidth());
			for (int hh = y; hh < desiredHeight; hh++) {
				for (int ww = x; ww < desiredWidth && pN < packet_len; ww++) {
					// In this encoding, black is the byte value 0.
					if (!blackIsEmpty || packet_dat[pN] != 0) {
						tmp = -1 ;  // force an alpha of 1:
						tmp = (tmp << 8)|(packet_dat[pN]&0xff);
						tmp = (tmp << 8)|(packet_dat[pN]&0xff);
						tmp = (tmp << 8)|(packet_dat[pN]&0xff);

						setPixel(ww, hh, tmp);
					}
					pN++;
				}
			}
		}
		// The reported rectangle is the one sent, not clipped to the image.
		processUpdatedScreen(new Rectangle(x, y, w, h));
	}

	/**
	 * Pauses the video
	 */
	public void pause() {
		// Takes effect only for messages processed in real-time mode; replayed messages ignore it.
		pause = true;
	}

	/**
	 * Plays the video
	 */
	public void play() {
		// Rebuilds the screen up to the current index and restarts frame times from that message,
		// then wakes the waiting thread.
		synchronized(PLAY_LOCK) {
			skipToIndex(currentMessageIndex);
			firstTime = messageList.getTime(currentMessageIndex);
			pause = false;
			PLAY_LOCK.notify();
		}
	}

	public boolean isDead() {
		return die;
	}

	public void die() {
		System.out.println("[AbstractMessageProcessor] Asking for termination");
		die = true;
		synchronized(PLAY_LOCK) {
			PLAY_LOCK.notify();
		}
	}

	double firstTime = 0;

	/**
	 * Run the recording
	 */
	public void run() {
		firstTime = messageList.getTime(currentMessageIndex);
		while(currentMessageIndex < messageList.size() && !die) {
			//set replay to true if it's not live recording
			processMessageAtIndex(currentMessageIndex++, !isRealTime());
		}
		// Set on normal completion too, so isDead also reports that the end was reached.
		die = true;
		System.out.println("[AbstractMessageProcessor] Complete");
	}

	/**
	 * Rebuilds state up to skipTo (exclusive) by replay. Example: 450 loads the iFrame at 400,
	 * then replays 400-449; 150 replays 0-149.
	 */
	public void skipToIndex(long skipTo) {
		long start = System.currentTimeMillis();

		currentMessageIndex = 0;

		System.out.println("[VideoPlayer] Skipping to "+skipTo);

		//skip to the nearest preceding iFrame (one every 200 messages)
		long iFrameIndex = Math.max(0, skipTo - (skipTo % 200L) );
		if(iFrameIndex >= 200L) {
			System.out.println("[AbstractMessageProcessor] Found iFrame at "+iFrameIndex);
			byte[] bytes = messageList.getBytes(iFrameIndex);
			Message iFrameMessage = MessageUtils.bytesToMessage(bytes);
			// If the message is not type 9, replay starts from index 0 instead.
			if(iFrameMessage.getType() != 9) {
				System.out.println("[AbstractMessageProcessor] WARNING: Index "+iFrameIndex+" doesn't contain an iFrame?");
			} else {
				IFrame iFrame = new IFrame(iFrameMessage);
				//make sure our processor knows the screen dimensions:
				processScreenSize(iFrame.getWidthPixels(), iFrame.getHeightPixels());
				ArrayList indices = iFrame.getAllIndices();
				//lastIndex is the last message index we had processed
				int indicesIndex = 0, lastIndex = -1;
				while(indicesIndex < indices.size()) {
					int index;
					//process all individual message indices to get up to this important frame
					if((index = (Integer) indices.get(indicesIndex++)) != -1) {
						if(index != lastIndex) {
							lastIndex = index; //don't process the same message twice
							processMessageAtIndex(index, true);
						}
					}
				}
				//restore the section that was viewed at the iFrame
				processRequestRectangle(iFrame.getViewedSection());
				//continue from the iFrame up to the desired index
				currentMessageIndex = iFrameIndex;
			}
		}

		while(currentMessageIndex < skipTo && !die) {
			//set replay to true
			processMessageAtIndex(currentMessageIndex++, true);
		}
		long end = System.currentTimeMillis();
		System.out.println("[VideoPlayer] Took "+(end-start)+" ms to skip");
	}

	/**
	 * Rows go straight into the raster's int array. All h rows are read so the message stays in
	 * step, even rows skipped as out of range.
	 */
	private Rectangle processReformedTranslation(Message m) {
		int x = m.getNextInt(), y = m.getNextInt(), w = m.getNextInt(), h = m.getNextInt();

		int[] rgbadat = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();

		for(int yOffset=0; yOffset < h; yOffset++) {
			int[] row = m.getNextIntArray();

			if(CentralDebugging.VISUALLY_SHOW_TRANSLATIONS) {
				for(int i = yOffset % 2 * 4; i < row.length; i+=8) {
					row[i] = 0;
					row[i+1] = 255;
					row[i+2] = 0;
					row[i+3] = 0;
				}
			}

			int destY = y + yOffset;
			if (destY < 0 || destY >= imgHeight || x < 0 || x >= imgWidth) {
				continue;
			}
			// Example: imgWidth 800, x 780 and w 50 copy 20 ints.
			int copyLength = Math.min(Math.min(w, imgWidth - x), row.length);
			if (copyLength > 0) {
				System.arraycopy(row, 0, rgbadat, (imgWidth * destY) + x, copyLength);
			}
		}

		return new Rectangle(x, y, w, h);
	}

	/**
	 * After the two deltas, the message holds triples of x, y and width. Each triple is a
	 * one-pixel-high line moved by the deltas, and lines out of range are ignored.
	 */
	private void processTranslation(Message m) {
		int xDelta = (Integer) m.get(0);
		int yDelta = (Integer) m.get(1);

		int[] rgbadat = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		LogicalArray screenLA = new NonNativeLogicalArray(imgWidth, imgHeight, rgbadat, imgWidth, 0, 0);

		for(int i = 2; i < m.length(); i += 3) {
			int gx = (Integer) m.get(i);      //original x
			int gy = (Integer) m.get(i+1);    //original y
			int gwidth = (Integer) m.get(i+2);//width
			try {
				LogicalArrayUtil.translate(
						screenLA,
						gx,
						gy,
						gwidth,
						1, //height is irrelevant since we're processing lines.
						xDelta+gx, yDelta+gy
				);
			} catch (ArrayIndexOutOfBoundsException e) {
				//this rectangle was erroneous, ignore it
			}
		}
	}

	private void setPixel(int x, int y, int rgb) {
		if(x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()) {
			image.setRGB(x, y, rgb);
		}
	}

	public void setImage(BufferedImage backLayer) {
		this.image = backLayer;
	}

}
