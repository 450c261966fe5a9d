/*
 * Plays back a recorded screen session stored in a file as a time-stamped message list, drawing it
 * into an off-screen image shown in a Swing panel with a seek slider below it. loadVideo must run
 * before playback, since it opens the message list and sizes the slider from the first and last
 * timestamps. Each play or seek stops the current message processor thread and starts a new one at
 * a message index. The processor is handed the image and records cursor and request-rectangle
 * state that the image panel reads when repainting. The control panel runs its own one-second
 * ticker thread that advances the slider, and moving the slider while playing triggers a seek.
 */
package com.syrorio.shelp.tech.video;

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
import utils.dataservice.local.datalist.split.SplitByteArrayList;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

public class VideoPlayer {

	private JPanel rootComponent = new JPanel();
	/**
	 * Off-screen frame in int RGB, whose pixel array is reached directly through DataBufferInt for
	 * copying and clearing.
	 */
	private BufferedImage image;
	private BufferedImagePanel imagePanel;
	private ControlPanel controlPanel = new ControlPanel();
	private File video;
	/**
	 * Timestamp of message 1; slider offsets and videoLengthMS are measured from it.
	 */
	private double videoFirstTime;
	private double videoLengthMS;
	private SplitByteArrayList messageList;
	private AbstractMessageProcessor playThread;
	/**
	 * These fields are set from the processor thread and read by paintComponent on the Swing
	 * thread.
	 */
	private CursorInfo currentCursor = null;
	private int cursorX, cursorY;
	private Rectangle requestRect = null;
	private ChunkHeader header = new ChunkHeader();

	public VideoPlayer(File video, boolean scaleImage) {
		this.video = video;
		initUI(scaleImage);
	}

	/**
	 * Creates the image, or replaces it while keeping the overlapping top-left pixels. Going from
	 * 800x600 to 1024x768 copies 600 rows of 800 pixels, using each image's own width as the row
	 * stride, and leaves the rest black.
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

		// The running processor must be pointed at the new image, or it would keep drawing into
		// the old one.
		if (playThread != null) {
			playThread.setImage(image);
		}
	}

	public void loadVideo() throws IOException {
		messageList = new SplitByteArrayList(video, header, 40 * 1024 * 1024);
		messageList.setReadCacheMaximumSizeBytes(20 * 1024 * 1024);

		videoFirstTime = messageList.getTime(1);
		videoLengthMS = messageList.getLastTime() - videoFirstTime;

		controlPanel.setVideoDuration(videoLengthMS);
	}

	/**
	 * timeOffset is in milliseconds from the first timestamp. With a first time of 5000 and an
	 * offset of 30000, the index for 35000 is looked up. An offset of 0 or less starts at index 0.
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
	 * A slider at its maximum is rewound first. The first play starts at index 0, and later plays
	 * resume from the slider's whole-second position.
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
	 * The old thread is told to die before the new one starts, so only one processor feeds the
	 * image. The pixels are cleared to black because the frame is rebuilt from the chosen index.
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
		// The skip must be set before start so that the thread begins at the requested message.
		playThread.skipToIndex(messageIndex);
		playThread.start();
		controlPanel.play();
	}

	/**
	 * Callbacks from the message stream; when skipUIAndSleep is set, repaints are suppressed.
	 */
	class VideoPlayerMessageProcessor extends AbstractMessageProcessor {

		public VideoPlayerMessageProcessor() {
			super(messageList);
		}

		@Override
		public void processCursorImage(CursorInfo info) {
			currentCursor = info;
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

		@Override
		public void processUpdatedScreen(Rectangle updatedRect) {
		}

		@Override
		protected boolean isRealTime() {
			return true;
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
				// The fit factor shrinks the image to fit the panel but never enlarges it. A
				// 1920x1080 frame in a 960x720 panel gives min(0.5, 0.667) = 0.5, so it is drawn
				// at 960x540 with a yOffset of 90.
				double scaleX = (double) getWidth() / image.getWidth();
				double scaleY = (double) getHeight() / image.getHeight();
				double scale = Math.min(1, Math.min(scaleX, scaleY));

				if (!scaleImage) {
					scale = 1;
				}

				int scaledImageWidth = scale(image.getWidth(), scale);
				int scaledImageHeight = scale(image.getHeight(), scale);

				// Offsets centre the image and are clamped at 0, so an unscaled image larger than
				// the panel is anchored at its top-left corner.
				int xOffset = Math.max((getWidth() - scaledImageWidth) / 2, 0);
				int yOffset = Math.max((getHeight() - scaledImageHeight) / 2, 0);
				g.translate(xOffset, yOffset);

				g.drawImage(image, 0, 0, scaledImageWidth, scaledImageHeight, 0, 0, image.getWidth(), image.getHeight(), null);

				if (currentCursor != null) {
					BufferedImage cImage = currentCursor.getImage();

					int scaledWidth = scale(cImage.getWidth(), scale);
					int scaledHeight = scale(cImage.getHeight(), scale);
					// The cursor position is in frame pixels, so it takes the same factor and is
					// placed relative to the translated image origin.
					int dx = scale(cursorX, scale);
					int dy = scale(cursorY, scale);

					g.drawImage(cImage, dx, dy, dx + scaledWidth, dy + scaledHeight, 0, 0, cImage.getWidth(), cImage.getHeight(), null);
				}

				// Darkens everything outside the request rectangle: the scaled image area minus
				// the scaled rectangle is filled with black at alpha 200.
				if (requestRect != null) {
					Rectangle scaledRequestRect = new Rectangle(scale(requestRect.x, scale), scale(requestRect.y, scale), scale(requestRect.width, scale), scale(requestRect.height, scale));
					Area area = new Area(new Rectangle(0, 0, scaledImageWidth, scaledImageHeight));
					area.subtract(new Area(scaledRequestRect));

					g.setColor(new Color(0, 0, 0, 200));
					g2d.fill(area);
				}

			}
		}
	}

	/**
	 * Closes the message list, stops the processor, and stops the ticker by pausing the control
	 * panel, then drops the references.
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

	/**
	 * The slider works in whole seconds of video time, and its maximum is the duration truncated
	 * to seconds.
	 */
	class ControlPanel extends JPanel implements Runnable, ActionListener {

		private JSlider slider = new JSlider(0, 100, 0);
		private JLabel timer = new JLabel();
		private JButton playPauseButton = new JButton(ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
		private boolean isPlaying = false;
		private SimpleDateFormat sdf;
		private boolean ignoreSliderUpdates = false;
		/**
		 * The run loop exits once ticker no longer names its own thread, so starting a new ticker
		 * retires any older one.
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
			// Converts the slider's seconds to milliseconds for playFromTime.
			return (long) (slider.getValue() * 1000);
		}

		private void pause() {
			if (isPlaying) {
				isPlaying = false;
				playPauseButton.setIcon(ImageLoader.getImageIcon("images/svg/av/play.svg,16"));
			}
		}

		public void setVideoDuration(double maxLengthMS) {
			// Truncates to whole seconds, so 125700 ms gives a maximum of 125.
			slider.setMaximum((int) (maxLengthMS / 1000));
		}

		/**
		 * The flag stops the slider's change listener from treating this tick as a user seek and
		 * restarting playback.
		 */
		private void updateTimeAndTicker() {
			ignoreSliderUpdates = true;
			slider.setValue(slider.getValue() + 1);
			setTime();
			ignoreSliderUpdates = false;
		}

		private void setTime() {
			// The formatter uses GMT, so the milliseconds read as a duration: 3725000 shows as
			// 01:02:05.
			long timeMS = slider.getValue() * 1000;
			String formattedTime = sdf.format(new Date(timeMS));
			timer.setText(formattedTime);
		}

		@Override
		public void run() {
			// The loop sleeps until fixed deadlines one second apart, so time lost to late
			// wake-ups does not build up as drift.
			long startTime = System.currentTimeMillis();

			while (isPlaying && Thread.currentThread() == ticker) {
				startTime += 1000;

				try {
					long timeToSleep = startTime - System.currentTimeMillis();
					Thread.sleep(timeToSleep);
				} catch (InterruptedException e) {
				}

				// This is checked again after sleeping because a pause or a newer ticker may have
				// started during the sleep.
				if (!isPlaying || Thread.currentThread() != ticker) {
					continue;
				}

				updateTimeAndTicker();

				// Reaching the maximum stops the ticker, and the next play then rewinds.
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
					// Only user moves made while playing trigger a seek. The long multiplier keeps
					// the millisecond value in long arithmetic.
					if (isPlaying && !ignoreSliderUpdates) {
						playFromTime(slider.getValue() * 1000L);
					}
				}
			});

		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The single button toggles between the outer pause and play.
			if (isPlaying) {
				VideoPlayer.this.pause();
			} else {
				VideoPlayer.this.play();
			}
		}

	}

}
