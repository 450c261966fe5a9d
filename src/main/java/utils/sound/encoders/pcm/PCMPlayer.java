/*
 * A daemon thread, started by its constructor, copies bytes from an InputStream to a
 * SourceDataLine taken from the default system or from a given mixer. A SilenceThread shares
 * lastAudioWriteCompleted with it and polls every 100 ms. After 500 ms without a write, it drains
 * the line and then stops it. finish() sets die and closes the stream to end the read loop.
 * Cleanup then writes half a second of filler bytes, drains, stops and closes the line.
 */
package utils.sound.encoders.pcm;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class PCMPlayer extends Thread {
	private final Mixer mixer;
	private SilenceThread silenceThread;
	private boolean forceFirstDelay = false;
	private InputStream inputStream;
	private int bufferSize;
	private AudioFormat format;
	private boolean die = false;
	/**
	 * -1 means no write is pending. run sets it after each write, and SilenceThread resets it to
	 * -1 once it has stopped the line.
	 */
	private long lastAudioWriteCompleted = -1;

	public PCMPlayer(InputStream inputStream, int bufferSize, AudioFormat format, boolean forceFirstDelay, Mixer mixer) {
		super("PCMPlayer");
		this.inputStream = inputStream;
		this.bufferSize = bufferSize;
		this.format = format;
		this.forceFirstDelay = forceFirstDelay;
		this.mixer = mixer;

		setDaemon(true);
		// Every field is assigned before start(), so run() sees them set.
		start();
	}

	class SilenceThread extends Thread {
		private final SourceDataLine speakers;
		private boolean dieSilence = false;

		public SilenceThread(SourceDataLine speakers) {
			this.speakers = speakers;
			System.out.println("[SilenceThread] Started");
		}

		@Override public void run() {
			while (!dieSilence) {
				if (lastAudioWriteCompleted != -1) {
					long diff = System.currentTimeMillis() - lastAudioWriteCompleted;
					if (diff > 500) {
						System.out.println("[SilenceThread] No audio for 500ms. Draining.");
						speakers.drain();
						// drain blocks until queued audio plays, so diff is recomputed. If run
						// wrote during the drain, diff falls below 500 and the line is not
						// stopped.
						diff = System.currentTimeMillis() - lastAudioWriteCompleted;
					}
					if (diff > 500) {
						System.out.println("[SilenceThread] Stopping.");
						speakers.stop();
						lastAudioWriteCompleted = -1;
						
					}
				}

				try {
					sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void run() {
		try {
			SourceDataLine speakers;
			if (mixer == null) {
				speakers = AudioSystem.getSourceDataLine(format);
			} else {
				speakers = AudioSystem.getSourceDataLine(format, mixer.getMixerInfo());
			}

			speakers.open(format);
			silenceThread = new SilenceThread(speakers);
			silenceThread.start();

			System.out.println("[PCMPlayer] Starting with buffer size " + bufferSize);
			try {
				byte[] buffer = new byte[bufferSize];
				int read = 0;
				// Rounded down to a whole second, so each log line covers roughly a one-second
				// window.
				long startTime = System.currentTimeMillis() - (System.currentTimeMillis() % 1000);
				long decodedAudioBytes = 0;
				// read comes before the die check, so finish() takes effect only when the blocked
				// read returns or throws after the stream is closed.
				while ((read = inputStream.read(buffer)) != -1 && !die) {
					if (read > 0) {
						if (System.currentTimeMillis() > startTime + 1000) {
							System.out.println("[PCMPlayer] Audio over the last second: " + decodedAudioBytes + " bytes");
							decodedAudioBytes = 0;
							startTime = System.currentTimeMillis() - (System.currentTimeMillis() % 1000);
						}
						decodedAudioBytes += read;

						try {
							// start() before every write restarts the line if SilenceThread has
							// stopped it.
							speakers.start();
							speakers.write(buffer, 0, read);
							lastAudioWriteCompleted = System.currentTimeMillis();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			} finally {
				try {
					// Example: 4-byte frames at 44100 frames/s give 176400 bytes/s, so 88200 bytes
					// are written.
					int bytesPerSecond = (int)(format.getFrameSize() * format.getFrameRate());
					byte[] silence500ms = getNBytesOfSilence(bytesPerSecond / 2);
					speakers.write(silence500ms, 0, silence500ms.length);
				} catch (Throwable t) {
				}

				System.out.println("[PCMPlayer] Cleaning up...");

				try {
					speakers.drain();
				} catch (Throwable t) {
				}

				Thread.sleep(500);

				// Set after the drain and wait, so the SilenceThread loop ends within about 100 ms
				// of its next poll.
				silenceThread.dieSilence = true;
				try {
					speakers.stop();
				} catch (Throwable e) {
				}

				try {
					Thread.sleep(500);
				} catch (Throwable e) {
				}

				speakers.close();
			}
		}
		catch (Throwable t) {
			t.printStackTrace();

		}
		System.out.println("[PCMPlayer] Finished");
	}

	public void finish() {
		System.out.println("[PCMPlayer] Finishing.");
		die = true;
		try {
			inputStream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Fills bytes in a repeating 0, 1, -1 pattern; for example, count 5 gives {0, 1, -1, 0, 1}.
	 */
	public static byte[] getNBytesOfSilence(int count) {
		byte[] silence = new byte[count];
		for (int i = 0; i < silence.length; i++) {
			if (i % 3 == 0) {
				silence[i] = 0;
			}
			else if (i % 3 == 1) {
				silence[i] = 1;
			}
			else {
				silence[i] = -1;
			}
		}
		return silence;
	}
}
