package com.syrorio.shelp.tech.video;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.utils.CursorInfo;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.local.datalist.split.SplitByteArrayList;
import utils.files.FileLockUtil;
import valriza.message.Message;
import utils.message.MessageUtils;

/**
 * Class used to record video bytes.
 */
public class VideoRecorder extends Thread {

	public static final int MESSAGE_TYPE_METADATA = 0, MESSAGE_TYPE_CACHED = 1, MESSAGE_TYPE_ENDBATCH = 2,
			MESSAGE_TYPE_CURSORIMAGE = 3, MESSAGE_TYPE_CURSORPOS = 4, MESSAGE_TYPE_REQUEST_RECT = 5,
			MESSAGE_TYPE_SCREEN_SIZE = 6, MESSAGE_TYPE_TRANSLATION = 7, MESSAGE_TYPE_REFORMED_TRANSLATION = 8,
			MESSAGE_TYPE_IFRAME = 9, MESSAGE_TYPE_RECORDING_STATE = 10;

	class TimestampedMessage {
		int x;
		int y;
		int w;
		int h;
		long timeStamp;
		Message message;
	}

	private LinkedList<TimestampedMessage> messageQueue = new LinkedList<TimestampedMessage>();
	private boolean die = false, isPaused = true;
	private SplitByteArrayList outputList = null;
	private Object LIST_LOCK = new Object();
	private RecordingTimer timer = new RecordingTimer();
	private static VideoRecorder INSTANCE;
	private static Object INSTANCE_LOCK = new Object();
	private Message lastRequestedRectangle = null, lastCursorImage = null, lastCursorPosition = null,
			lastScreenSize = null;
	private Dimension lastScreenDimension = null;
	private IFrame iFrame = null;
	private VideoMetadata metadata;
	private ChunkHeader header;
	private boolean recordingInitialised = false;
	private FileLockUtil.LockResult lockFile;
	private Timer saveMetadataTimer;
	private static final long SAVE_PERIOD = 5000L;
	/**
	 * The queue is never trimmed to this size. Exceeding it only flags the next batch to be
	 * dropped.
	 */
	private static final long MAX_QUEUE_SIZE = 1000;
	/**
	 * 40 MiB, i.e. 41,943,040 bytes, passed as the size limit of the split output list.
	 */
	public static final long MAX_VIDEO_SIZE = 1024L * 1024 * 40;

	/**
	 * Retrieves the recorder instance that can be used to record technology video.
	 * 
	 * @return the single recorder instance
	 */
	public static VideoRecorder getInstance() {
		synchronized (INSTANCE_LOCK) {
			if (INSTANCE == null)
				INSTANCE = new VideoRecorder();

			return INSTANCE;
		}
	}

	/**
	 * Recording single instance. Call via getInstance.
	 */
	public VideoRecorder() {
		super("VideoRecorder");
		// The singleton is replaced here as well, so constructing a recorder directly makes it the
		// instance that getInstance returns.
		INSTANCE = this;
		saveMetadataTimer = new Timer("MetadataSaver");
	}

	private void startSaveTimer() {
		// This must follow stopSaveTimer or the first start, because a TimerTask that is already
		// scheduled cannot be scheduled again.
		saveMetadataTimer.schedule(saveMetadaTimerTask, SAVE_PERIOD, SAVE_PERIOD);
	}

	private void stopSaveTimer() {
		saveMetadaTimerTask.cancel();
		// A cancelled task cannot be scheduled again, so prepare a fresh one
		saveMetadaTimerTask = createSaveMetadataTask();
	}

	private TimerTask createSaveMetadataTask() {
		return new TimerTask() {
			@Override
			public void run() {
				// We save the metadata if it has changed since the last save
				if (metadata != null && metadata.isChanged()) {
					try {
						saveMetadata();
						metadata.setIsSaved();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	TimerTask saveMetadaTimerTask = createSaveMetadataTask();

	private void initList() throws IOException {
		AbstractSession session = ConnectedTarget.TARGET;

		File targetFile = TechVideoRepository.getSaveFileFor(session, ".svf");
		File fileToLock = TechVideoRepository.getLockFileFor(targetFile);

		// Each recording starts a new file with fresh metadata. The header holds the serialised
		// metadata, which saveMetadata later rewrites.
		if (targetFile.exists())
			targetFile.delete();

		metadata = new VideoMetadata(session);
		header = new ChunkHeader(metadata.serialise());
		outputList = new SplitByteArrayList(targetFile, header, MAX_VIDEO_SIZE);

		lockFile = FileLockUtil.lockFileOrBlock(fileToLock);
	}

	private boolean skipNextFrame = false;

	private void saveMetadata() throws IOException {
		if (CentralDebugging.VIDEO_RECORD_VERBOSE)
			System.out.println("[VideoRecorder] Saving metadata");

		// Before the first resume there is no output list or header, so nothing is written.
		if (!recordingInitialised) {
			if (CentralDebugging.VIDEO_RECORD_VERBOSE)
				System.out.println("[VideoRecorder] Recording not initialised so cannot save metadata.");

			return;
		}

		// We update the duration of the video.
		metadata.setDuration(timer.getTotalRecordedTime());

		if (CentralDebugging.VIDEO_RECORD_VERBOSE)
			System.out.println("[VideoRecorder] Metadata is " + metadata);

		// We serialise it and insert this into the file
		header.setHeaderData(metadata.serialise());

		// Rewriting the header takes the list lock so it cannot interleave with message writes
		// from the recorder thread.
		synchronized (LIST_LOCK) {
			outputList.writeHeader();
		}
	}

	public void setPaused(boolean isPaused) {
		System.out.println("[VideoRecorder] Setting paused to " + isPaused);

		// Whenever the state changes we put the new recording state in the queue
		Message start = new Message(MESSAGE_TYPE_RECORDING_STATE);
		start.append(!isPaused);
		addScreenMessageToQueue(start);

		this.isPaused = isPaused;

		if (!isPaused) {
			if (!recordingInitialised) {
				// The flag is set before initialisation because start() may be called only once
				// per Thread. A second call would throw IllegalThreadStateException.
				recordingInitialised = true;
				try {
					initList();
				} catch (IOException e) {
					e.printStackTrace();
				}
				metadata.setStartTime(System.currentTimeMillis());
				try {
					saveMetadata();
				} catch (IOException e) {
					e.printStackTrace();
				}
				start();
			}

			// When we start we save the metadata every five seconds if it has changed.
			startSaveTimer();

			if (CentralDebugging.VIDEO_RECORD_VERBOSE)
				System.out.println("[VideoRecorder] Starting timer");
			timer.start();
			addChunksCachedDuringPause();

		} else {
			stopSaveTimer();

			if (CentralDebugging.VIDEO_RECORD_VERBOSE)
				System.out.println("[VideoRecorder] Stopping timer");
			timer.end();

			try {
				saveMetadata();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	private void addChunksCachedDuringPause() {
		// If we have received some data while we were paused, add this to the
		// queue.
		if (metadata != null && lastScreenDimension != null) {
			if (CentralDebugging.VIDEO_RECORD_VERBOSE)
				System.out.println("[VideoRecorder] Setting remembered screen size to " + lastScreenDimension);

			metadata.setScreenSize(lastScreenDimension.width, lastScreenDimension.height);
		}

		// These are replayed in this order: screen size, viewed rectangle, cursor image, cursor
		// position. Any that were never set are null and ignored by addScreenMessageToQueue.
		addScreenMessageToQueue(lastScreenSize);
		addScreenMessageToQueue(lastRequestedRectangle);
		addScreenMessageToQueue(lastCursorImage);
		addScreenMessageToQueue(lastCursorPosition);
	}

	public void setRequestRectangle(Rectangle rect) {
		if (CentralDebugging.VIDEO_RECORD_VERBOSE)
			System.out.println("[VideoRecorder] Setting request rectangle " + rect);

		Message message = new Message(MESSAGE_TYPE_REQUEST_RECT);
		message.append(rect.x);
		message.append(rect.y);
		message.append(rect.width);
		message.append(rect.height);

		lastRequestedRectangle = message;

		if (!isPaused) {
			addScreenMessageToQueue(message);
		}
	}

	/**
	 * Whenever we receive or reconstruct a cursor image we call this to store
	 * it.
	 * 
	 * @param cInfo
	 */
	public void setCursorImage(CursorInfo cInfo) {
		if (cInfo == null)
			return;

		Message message = cInfo.toMessage();
		message.setType(MESSAGE_TYPE_CURSORIMAGE);
		lastCursorImage = message;

		if (!isPaused) {
			addScreenMessageToQueue(message);
		}
	}

	/**
	 * When this is called we add an end batch message to the queue.
	 */
	public void addEndBatchMessage() {
		if (!isPaused) {
			Message message = new Message(MESSAGE_TYPE_ENDBATCH);
			addScreenMessageToQueue(message);
		}
	}

	/**
	 * Called to set the cursor position.
	 */
	public void setCursorPosition(int x, int y) {
		Message message = new Message(MESSAGE_TYPE_CURSORPOS);
		message.append(x);
		message.append(y);

		lastCursorPosition = message;

		if (!isPaused) {
			addScreenMessageToQueue(message);
		}
	}

	public void addCachedDataToQueue(byte[] rgbData, int x, int y, int w, int h) {
		if (!isPaused) {
			reconstructScreenMessage(MESSAGE_TYPE_CACHED, rgbData, x, y, w, h);
		}
	}

	public void reconstructScreenMessage(int type, byte[] rgbData, int x, int y, int w, int h) {
		Message message = new Message(type);
		// Packs two coordinates into one int, e.g. x=64, y=128 gives 0x00400080. This only holds
		// while both values fit in 16 bits. The same applies to w and h below.
		int tmp = (x << 16) | y;
		message.append(tmp);
		tmp = (w << 16) | h;
		message.append(tmp);
		int enc = 3, fil = 51;
		boolean blackIsEmpty = false;
		int comp = 100;
		// The flags word is built from enc, then fil-50 in 2 bits, then one blackIsEmpty bit, then
		// comp-100 in 3 bits. With enc=3, fil=51, false and comp=100 it is ((3<<2|1)<<1|0)<<3 =
		// 208.
		tmp = (enc << 2) | (fil - 50);
		if (blackIsEmpty) {
			tmp = (tmp << 1) | 1;
		} else {
			tmp = (tmp << 1) | 0;
		}

		tmp = (tmp << 3) | (comp - 100);
		message.append(tmp);
		message.append(rgbData);

		addScreenMessageToQueue(x, y, w, h, message);
	}

	private void addScreenMessageToQueue(Message message) {
		addScreenMessageToQueue(0, 0, 0, 0, message);
	}

	public void addScreenMessageToQueue(int x, int y, int w, int h, Message message) {
		if (isPaused)
			return;

		if (message == null)
			return;

		TimestampedMessage timestampedMessage = new TimestampedMessage();
		timestampedMessage.message = message;
		timestampedMessage.timeStamp = System.currentTimeMillis();
		timestampedMessage.x = x;
		timestampedMessage.y = y;
		timestampedMessage.w = w;
		timestampedMessage.h = h;

		synchronized (messageQueue) {
			messageQueue.add(timestampedMessage);

			if (CentralDebugging.VIDEO_QUEUE_SIZE)
				System.out.println("[VideoRecorder] Adding message (" + message.getType() + ") to queue. New size is "
						+ messageQueue.size());

			// If we get a massive backlog of messages we drop a frame so we do not run out
			// of memory.
			if (messageQueue.size() > MAX_QUEUE_SIZE) {
				System.out.println("[VideoRecorder] Message queue for video recording is full. Dropping frame.");
				skipNextFrame = true;
			}

			// This wakes the recorder thread blocked in getNextMessage.
			messageQueue.notify();
		}
	}

	/**
	 * Finish the video recording.
	 */
	public void die() {
		// Finishing first clears recordingInitialised, which is what makes the run loop return.
		finish();
		die = true;
	}

	public void run() {
		while (!die) {
			TimestampedMessage messageToProcess = null;

			synchronized (messageQueue) {
				// We wait for a message to be written
				messageToProcess = getNextMessage();

				if (messageToProcess == null)
					continue;

				if (CentralDebugging.VIDEO_QUEUE_SIZE) {
					long roughSize = MessageUtils.roughSize(messageToProcess.message);
					System.out.println("[VideoRecorder] Removed message (" + messageToProcess.message.getType()
							+ ") from queue. New size is " + messageQueue.size() + ". Rough size is " + roughSize + ".");
				}

				boolean isMessageEndBatch = messageToProcess.message.getType() == MESSAGE_TYPE_ENDBATCH;

				// An overflowing queue drops a whole batch. The current end batch is still
				// written, then everything up to and including the next end batch is discarded.
				// The wait inside getNextMessage releases the queue monitor, so producers can
				// still add messages.
				if (skipNextFrame && isMessageEndBatch) {
					System.out.println("[VideoRecorder] Unable to process video messages. Dropping a frame.");
					TimestampedMessage messageToDrop = getNextMessage();

					isMessageEndBatch = messageToDrop.message.getType() == MESSAGE_TYPE_ENDBATCH;

					while (!isMessageEndBatch) {
						messageToDrop = getNextMessage();
						isMessageEndBatch = messageToDrop.message.getType() == MESSAGE_TYPE_ENDBATCH;
					}

					skipNextFrame = false;
				}
			}

			synchronized (LIST_LOCK) {

				// Once finish has cleared recordingInitialised, the recorder thread ends here.
				if (!recordingInitialised) {
					return;
				}

				try {
					long startTime = System.currentTimeMillis();

					long size = outputList.size();

					// We write out an iFrame every 200 messages.
					if (size > 0 && size % 200 == 0) {
						long start = System.currentTimeMillis();
						outputList.addBytes(messageToProcess.timeStamp,
								MessageUtils.messageToBytes(iFrame.toMessage()));
						size++;

						if (CentralDebugging.VIDEO_RECORD_VERBOSE)
							System.out.println("[VideoRecorder] Wrote iFrame and took "
									+ (System.currentTimeMillis() - start) + "ms");
					}

					// We keep track of where updates are made in the screen so we can write out
					// what is required
					// in the iFrame.
					if (messageToProcess.w != 0 && iFrame != null) {
						// Only messages queued with a non-zero width mark a screen area, so the
						// plain overload with 0,0,0,0 never updates the iFrame index.
						iFrame.setIndexFor(messageToProcess.x, messageToProcess.y, messageToProcess.w,
								messageToProcess.h, (int) size);
					}

					if (messageToProcess.message.getType() == MESSAGE_TYPE_REQUEST_RECT && iFrame != null) {
						iFrame.setViewedSection(messageToProcess.message.getAsInt(0),
								messageToProcess.message.getAsInt(1), messageToProcess.message.getAsInt(2),
								messageToProcess.message.getAsInt(3));
					}

					byte[] messageToBytes = MessageUtils.messageToBytes(messageToProcess.message);
					outputList.addBytes(messageToProcess.timeStamp, messageToBytes);
					long endTime = System.currentTimeMillis();

					if (CentralDebugging.VIDEO_RECORD_VERBOSE) {
						System.out.println("[VideoRecorder] Time to process message (" + messageToProcess.message.getType()
								+ ") was " + (endTime - startTime));
					}
				} catch (Throwable t) {
					System.out.println("Error processing video message " + messageToProcess.message);
					t.printStackTrace();
				}
			}
		}
	}

	private TimestampedMessage getNextMessage() {
		// Interrupts are ignored, and this only returns once a message is available, so it never
		// returns null.
		while (messageQueue.size() == 0) {
			try {
				messageQueue.wait();
			} catch (InterruptedException e) {
			}
		}

		return messageQueue.removeFirst();
	}

	public void setScreenSize(int w, int h) {
		if (CentralDebugging.VIDEO_RECORD_VERBOSE)
			System.out.println("[VideoRecorder] Setting screen size to " + w + "," + h);

		// Before recording is initialised there is no metadata. The size is kept in
		// lastScreenDimension and applied when recording resumes.
		if (metadata != null) {
			System.out.println("[VideoRecorder] Saving metadata screen size " + w + "," + h);
			metadata.setScreenSize(w, h);
		} else {
			lastScreenDimension = new Dimension(w, h);
		}

		Message m = new Message(MESSAGE_TYPE_SCREEN_SIZE);
		m.append(w);
		m.append(h);
		if (iFrame == null) {
			// A tile size of 64 matches the tiles written by captureEntireScreen.
			iFrame = new IFrame(w, h, 64);
		} else {
			iFrame.setScreenSize(w, h);
		}

		if (isPaused) {
			lastScreenSize = m;
		} else {
			addScreenMessageToQueue(m);
		}
	}

	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * Saves the metadata, closes this recording and releases its lock file.
	 */
	public void finish() {
		if (CentralDebugging.VIDEO_RECORD_VERBOSE)
			System.out.println("[VideoRecorder] Finishing...");

		if (!recordingInitialised)
			return;

		System.out.println("[VideoRecorder] Finishing session recording.");

		try {
			saveMetadata();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		synchronized (LIST_LOCK) {
			try {
				outputList.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				outputList.close();
				outputList = null;
				// The recording is marked finished only if close succeeds.
				recordingInitialised = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The lock is released only after the list is closed, and the lock file is then removed.
		FileLockUtil.releaseLock(lockFile);
		lockFile.lockFile.delete();
	}

	public void addScreenMessage(int x, int y, int w, int h, Message m) {
		addScreenMessageToQueue(x, y, w, h, m);
	}

	/**
	 * Clears the recorded screen and adds the whole given image in 64 pixel tiles.
	 * 
	 * @param image
	 * @param screenWidth
	 * @param screenHeight
	 */
	public void captureEntireScreen(BufferedImage image, int screenWidth, int screenHeight)
	{
		if (image == null)
			return;

		System.out.println("[VideoRecorder] Video recording started. Clearing and adding screen image");

		// We clear the screen first
		byte[] clearImage = new byte[4];
		clearImage[0] = 1;
		clearImage[1] = 0;
		clearImage[2] = 0;
		clearImage[3] = 1;

		// This will clear the screen making it black.
		getInstance().reconstructScreenMessage(196611, clearImage, 0, 0, screenWidth,
				screenHeight);

		// Create the entire image rect.
		java.awt.Rectangle updatedRect = new java.awt.Rectangle(0, 0, screenWidth, screenHeight);

		// Break the rectangle into the correct number of tiles
		int chunkSize = 64;
		int xStart = chunkSize * (updatedRect.x / chunkSize);
		int yStart = chunkSize * (updatedRect.y / chunkSize);
		// For a 1000 x 1000 screen, 1000/64 gives 15 tiles. 15*64=960 is less than 1000, so one
		// more tile is added, and its width is cut to 1000-960=40 in the loop below.
		int chunksAcross = (updatedRect.x + updatedRect.width - xStart) / chunkSize;
		int chunksDown = (updatedRect.y + updatedRect.height - yStart) / chunkSize;

		if (xStart + (chunkSize * chunksAcross) < updatedRect.x + updatedRect.width)
			chunksAcross++;

		if (yStart + (chunkSize * chunksDown) < updatedRect.y + updatedRect.height)
			chunksDown++;

		// Get actual pixel data
		int[] rgbadat = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

		// Loop through all chunks and add bytes for that chunk
		for (int yChunk = 0; yChunk < chunksDown; yChunk++) {
			for (int xChunk = 0; xChunk < chunksAcross; xChunk++) {
				int x = xStart + (xChunk * chunkSize);
				int y = yStart + (yChunk * chunkSize);
				int w = chunkSize;
				int h = chunkSize;

				if (x + w > screenWidth) {
					w = screenWidth - x;
				}
				if (y + h > screenHeight) {
					h = screenHeight - y;
				}

				if (w > 0 && h > 0) {
					Message videoMessage = new Message(MESSAGE_TYPE_REFORMED_TRANSLATION);
					videoMessage.append(x);
					videoMessage.append(y);
					videoMessage.append(w);
					videoMessage.append(h);

					for (int yOffset = 0; yOffset < h; yOffset++)
						videoMessage.append(rgbadat, (y + yOffset) * image.getWidth() + x, w);

					getInstance().addScreenMessageToQueue(x, y, w, h, videoMessage);
				}
			}
		}

		// The end batch closes the full-screen frame, so an overflow drop can remove it only as a
		// whole.
		getInstance().addEndBatchMessage();
	}

	public void restartRecording() {
		// We pause the recorder while the output files are swapped over.
		isPaused = true;

		// We discard the messages queued for the previous output.
		synchronized (messageQueue) {
			// Messages queued for the old file are discarded so that none are written into the new
			// one.
			messageQueue.clear();
		}

		// The list lock stops the recorder thread from writing while the output list is being
		// replaced.
		synchronized (LIST_LOCK) {
			try {
				outputList.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				initList();
			} catch (IOException e) {
				e.printStackTrace();
			}

			addChunksCachedDuringPause();
		}
	}

	public static void main(String[] args) throws InterruptedException {
		AccessSession s = AccessSession.createTestSession();
		ConnectedTarget.TARGET = s;

		VideoRecorder.getInstance().setPaused(false);

		Random r = new Random();
		byte[] data = new byte[1024];

		VideoRecorder.getInstance().setScreenSize(1000, 1000);

		// This writes a random 1024-byte message every 10 ms and prints the files the split list
		// has produced so far.
		for (int i = 0; i < 1000000; i++) {
			System.out.println(i);
			Message m = new Message();
			r.nextBytes(data);
			m.append(data);
			VideoRecorder.getInstance().addScreenMessageToQueue(m);
			Thread.sleep(10);

			System.out.println(Arrays.toString(VideoRecorder.getInstance().outputList.getTimedListFiles()));
		}
	}
}
