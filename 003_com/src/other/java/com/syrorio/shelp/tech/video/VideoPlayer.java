/*
 * Swing player for a recorded session: loadVideo reads the metadata and the message list (".svf"
 * files without encryption, others with ClientEncryption), then a background message processor
 * redraws a shared BufferedImage that BufferedImagePanel paints with cursor and request rectangle
 * overlays. ControlPanel's slider counts whole seconds through its own ticker thread, separate
 * from the processor, and a slider move during play restarts playback from that second. loadVideo
 * must run before any play, and cleanup closes the list and stops both threads, after which the
 * player cannot be reused.
 */
package com.syrorio.shelp.tech.video;

import com.syrorio.shelp.common.ClientEncryption;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.utils.CursorInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.dataservice.gziplist.ChunkHeader;
import utils.dataservice.gziplist.policies.MaxSizePolicy;
import utils.dataservice.local.datalist.split.SplitByteArrayList;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

public class VideoPlayer {
	private JPanel rootComponent = new JPanel();
	/**
	 * Frame buffer written by the processor and painted by the panel; a resize replaces it and
	 * hands the new buffer to the processor.
	 */
	private BufferedImage image;

	private BufferedImagePanel imagePanel;
	private ControlPanel controlPanel = new ControlPanel();

	private File video;
	/**
	 * Timestamp of the message at index 1; all playback offsets in milliseconds are measured from
	 * it.
	 */
	private double videoFirstTime;

	private double videoLengthMS;
	private SplitByteArrayList messageList;
	private AbstractMessageProcessor playThread;

	private CursorInfo currentCursor = null;
	private int cursorX;
	private int cursorY;
	private Rectangle requestRect = null;
	private ChunkHeader header = new ChunkHeader();

	private VideoMetadata videoMetadata;

	public VideoPlayer(File video, boolean scaleImage) {
		this.video = video;
		initUI(scaleImage);
	}

	/**
	 * A resize keeps the overlapping top-left region: going from 1024x768 to 1280x720 copies 720
	 * rows of 1024 pixels, reading at y*1024 and writing at y*1280, and leaves the new area black.
	 */
	public void setBufferedImageSize(int w, int h) {
		if (image == null) {
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		} else {
			BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int[] oldPixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			int[] newPixels = ((DataBufferInt) newImage.getRaster().getDataBuffer()).getData();
			int rowWidth = Math.min(image.getWidth(), w);
			int height = Math.min(image.getHeight(), h);
			for (int y = 0; y < height; y++) {
				System.arraycopy(oldPixels, y * image.getWidth(), newPixels, y * newImage.getWidth(), rowWidth);
			}
			image = newImage;
		}
		// The running processor keeps drawing into the old buffer unless given the new one.
		if(playThread!=null) {
			playThread.setImage(image);
		}
	}

	public void loadVideo() throws IOException {
		videoMetadata = VideoUtils.loadMetadata(video);
		if (video.getName().endsWith(".svf")) {
			messageList = new SplitByteArrayList(video, header, 1024 * 1024 * 40, null,
					new MaxSizePolicy(30 * 1024 * 1024, true));
		} else {
			messageList = new SplitByteArrayList(video, header, 1024 * 1024 * 40, ClientEncryption.INSTANCE,
					new MaxSizePolicy(30 * 1024 * 1024, true));
		}
		messageList.setReadCacheMaximumSizeBytes(20 * 1024 * 1024);
		// Length is the last message time minus the index 1 time, and the slider shows it in whole
		// seconds.
		videoFirstTime = messageList.getTime(1);

		videoLengthMS = messageList.getLastTime() - videoFirstTime;

		controlPanel.setVideoDuration(videoLengthMS);
	}

	/**
	 * An offset of 0 or less starts at index 0 without a lookup; an offset of 5000 looks up the
	 * message index for videoFirstTime + 5000.
	 */
	public void playFromTime(long timeOffset) {
		long time = (long) (videoFirstTime + timeOffset);
		long startIndex = 0;
		if (timeOffset > 0) {
			startIndex = messageList.getIndex(time);
		}
		playFromIndex(startIndex);
	}

	private void pause() {
		if (playThread != null) {
			playThread.pause();
		}
		controlPanel.pause();
	}

	/**
	 * A slider at its end is rewound first; the first play starts at index 0, later plays start a
	 * new processor at the slider's current second.
	 */
	private void play() {
		if (controlPanel.isAtEnd()) {
			controlPanel.setToBeginning();
		}

		if (playThread == null) {
			playFromIndex(0);
		} else {
			long currentTime = controlPanel.getTime();
			playFromTime(currentTime);
		}

	}

	/**
	 * The old processor is stopped and the buffer cleared to black before the new one starts, so
	 * frames from the earlier position don't remain on screen.
	 */
	public void playFromIndex(long messageIndex) {
		if (playThread != null) {
			playThread.die();
		}
		if (image != null) {
			int[] rgbadat = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			Arrays.fill(rgbadat, 0);
		}
		playThread = new VideoPlayerMessageProcessor();
		playThread.skipToIndex(messageIndex);
		playThread.start();
		controlPanel.play();
	}

	/**
	 * Callbacks update the player's shared cursor, rectangle and image fields and request
	 * repaints.
	 */
	class VideoPlayerMessageProcessor extends AbstractMessageProcessor {

		public VideoPlayerMessageProcessor() {
			super(messageList,videoMetadata);
		}

		@Override
		protected boolean isRealTime() {
			return true;
		}


		@Override
		public void processCursorImage(CursorInfo info) {
			currentCursor = info;
		}

		@Override
		public void processUpdatedScreen(Rectangle updatedRect) {

		}

		@Override
		public void processEndFrame(boolean skipUIAndSleep, long timeSinceStart) {
			if (!skipUIAndSleep) {
				imagePanel.repaint();
			}
		}

		@Override
		public void processCursorLocation(boolean skipUIAndSleep, int x, int y) {
			cursorX = x;
			cursorY = y;
			if (!skipUIAndSleep) {
				imagePanel.repaint();
			}
		}

		@Override
		public void processRequestRectangle(Rectangle rect) {
			requestRect = rect;
		}
		@Override
		public void processScreenSize(int width, int height) {
			setBufferedImageSize(width, height);
		}
	}

	public JPanel getRootComponent() {
		return rootComponent;
	}

	private void initUI(boolean scaleImage) {
		imagePanel = new BufferedImagePanel(scaleImage);
		rootComponent.setLayout(new BorderLayout());
		rootComponent.add(imagePanel, BorderLayout.CENTER);
		rootComponent.add(controlPanel, BorderLayout.SOUTH);
	}

	class BufferedImagePanel extends JPanel {
		private boolean scaleImage;

		public BufferedImagePanel(boolean scaleImage) {
			this.scaleImage = scaleImage;
		}

		/**
		 * Truncates toward zero, so 801 at factor 0.5 gives 400.
		 */
		private int scale(int value, double factor) {
			return (int) (value * factor);
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			super.paintComponent(g);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.setColor(Color.DARK_GRAY);
			g2d.fillRect(0, 0, getWidth(), getHeight());
			if (image != null) {
				double scaleX = (double) getWidth() / image.getWidth();
				double scaleY = (double) getHeight() / image.getHeight();
				// Scale never exceeds 1, so the frame shrinks to fit but is never enlarged: an
				// 800x600 panel with a 1600x900 image gives scale 0.5, a 800x450 frame and a
				// vertical offset of 75. With scaleImage false, offsets clamp to 0 and a larger
				// frame is clipped from the top-left.
				double scale = Math.min(1.0, Math.min(scaleX, scaleY));
				if (!scaleImage) {
					scale = 1;
				}

				int scaledImageWidth = scale(image.getWidth(), scale);
				int scaledImageHeight = scale(image.getHeight(), scale);

				int xOffset = Math.max((getWidth() - scaledImageWidth) / 2, 0);
				int yOffset = Math.max((getHeight() - scaledImageHeight) / 2, 0);

				// The translation stays on g, which is also g2d, so the cursor and the darkened
				// area below are drawn in the same offset image space.
				g.translate(xOffset, yOffset);
				g.drawImage(image, 0, 0, scaledImageWidth, scaledImageHeight,
						0, 0, image.getWidth(), image.getHeight(),
						null);

				if (currentCursor != null) {
					BufferedImage cImage = currentCursor.getImage();
					int scaledWidth = scale(cImage.getWidth(), scale);
					int scaledHeight = scale(cImage.getHeight(), scale);
					// The cursor image's top-left is placed at the scaled cursor position.
					int dx = scale(cursorX, scale);
					int dy = scale(cursorY, scale);
					g.drawImage(cImage, dx, dy,
							dx + scaledWidth, dy + scaledHeight,
							0, 0, cImage.getWidth(), cImage.getHeight(),
							null);
				}
				if (requestRect != null) {
					Rectangle scaledRequestRect = new Rectangle(scale(requestRect.x, scale),
							scale(requestRect.y, scale), scale(requestRect.width, scale),
							scale(requestRect.height, scale));

					// Everything outside the request rectangle is covered in black at alpha 200;
					// the colour set on g applies to g2d because they are the same object.
					Area area = new Area(new Rectangle(0, 0, scaledImageWidth, scaledImageHeight));
					area.subtract(new Area(scaledRequestRect));
					g.setColor(new Color(0, 0, 0, 200));
					g2d.fill(area);
				}
			}
		}
	}

	/**
	 * Steps run in order: close the message list, stop the processor, then stop the ticker through
	 * pause; the nulled fields make repeat calls skip those steps.
	 */
	public void cleanup() {
		if (messageList != null) {
			try {
				messageList.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			messageList = null;
		}
		System.out.println("[VideoPlayer] Cleaning up video player");
		if (playThread != null) {
			System.out.println("[VideoPlayer] Cleaning up playThread");
			playThread.die();
			playThread = null;
		}
		if (controlPanel != null) {
			System.out.println("[VideoPlayer] Cleaning up controlPanel");
			controlPanel.cleanup();
			controlPanel = null;
		}
		image = null;
	}

	class ControlPanel extends JPanel implements Runnable, ActionListener {
		/**
		 * Value is the current playback second; the maximum of 100 holds only until
		 * setVideoDuration sets it.
		 */
		private JSlider slider = new JSlider(0, 100, 0);
		private JLabel timer = new JLabel();
		private JButton playPauseButton = new JButton(ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
		private boolean isPlaying = false;
		private SimpleDateFormat sdf;
		/**
		 * Set while the ticker advances the slider, so the change listener doesn't restart
		 * playback every second.
		 */
		private boolean ignoreSliderUpdates = false;
		/**
		 * Each play starts a new ticker, and run exits once this field no longer refers to the
		 * current thread or isPlaying is false.
		 */
		private volatile Thread ticker;

		public void play() {
			if (!isPlaying) {
				isPlaying = true;
				playPauseButton.setIcon(ImageLoader.getImageIcon("images/svg/av/pause.svg,16"));
				ticker = new Thread(this);
				ticker.start();
			}
		}

		public void cleanup() {
			pause();
		}

		public void setToBeginning() {
			slider.setValue(0);
			setTime();
		}

		public boolean isAtEnd() {
			return slider.getValue() == slider.getMaximum();
		}

		public long getTime() {
			return slider.getValue() * 1000;
		}

		private void pause() {
			if (isPlaying) {
				isPlaying = false;
				playPauseButton.setIcon(ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
			}
		}

		/**
		 * Truncates to whole seconds, so 125400 ms gives a maximum of 125.
		 */
		public void setVideoDuration(double maxLengthMS) {
			slider.setMaximum((int) (maxLengthMS / 1000.0));
		}

		private void updateTimeAndTicker() {
			ignoreSliderUpdates = true;
			slider.setValue(slider.getValue() + 1);
			setTime();
			ignoreSliderUpdates = false;
		}

		private void setTime() {
			// With the format in GMT the millisecond count reads as elapsed time: 3725 seconds
			// shows as 01:02:05.
			long timeMS = slider.getValue() * 1000;
			String formattedTime = sdf.format(new Date(timeMS));
			timer.setText(formattedTime);
		}

		@Override
		public void run() {
			// Adding 1000 to a fixed start keeps ticks on a one-second grid so sleep delays don't
			// add up; when behind, it ticks without sleeping.
			long startTime = System.currentTimeMillis();
			while (isPlaying && Thread.currentThread() == ticker) {
				startTime += 1000;
				try {
					long timeToSleep = startTime - System.currentTimeMillis();
					if (timeToSleep > 0) {
						Thread.sleep(timeToSleep);
					}
				} catch (InterruptedException e) {
				}
				// Checked again after the sleep because pause or a new ticker may have come in
				// meanwhile; the loop condition then ends it.
				if (!isPlaying || Thread.currentThread() != ticker) {
					continue;
				}
				updateTimeAndTicker();
				if (slider.getValue() == slider.getMaximum()) {
					pause();
				}
			}
		}

		public ControlPanel() {
			sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			setLayout(new BorderLayout());
			add(slider, BorderLayout.CENTER);
			add(timer, BorderLayout.EAST);
			add(playPauseButton, BorderLayout.WEST);
			setBorder(SHBorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
			timer.setFont(SHStyle.smallerFont);
			setTime();
			playPauseButton.addActionListener(this);
			slider.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					// Only a user move during play restarts playback; while paused the slider
					// position is simply used by the next play.
					if (isPlaying && !ignoreSliderUpdates) {
						playFromTime(slider.getValue() * 1000l);
					}

				}
			});
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The outer pause and play are called so the processor starts and stops along with the
			// ticker.
			if (isPlaying) {
				VideoPlayer.this.pause();
			} else {
				VideoPlayer.this.play();
			}

		}
	}

}
