/*
 * Plays a stream of raw PCM audio: soundBytes appends each incoming chunk to a bounded byte queue,
 * and a PCMPlayer reads from that queue's input stream. setFormat and setMixerToUse each remember
 * their value and rebuild the player through restartPlayer, which does nothing until a format is
 * known. Until then MAX_SIZE is 0, so every chunk is discarded. die finishes the player and drops
 * the reference to it.
 */
package com.syrorio.sdesktop.util.sound;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ProxiedSoundListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.UnsupportedAudioFileException;

import utils.files.FileUtil;
import utils.sound.SoundConfiguration;
import utils.sound.encoders.pcm.PCMPlayer;
import utils.sound.util.ByteArrayQueue;

/**
 * A wrapper around {@link PCMPlayer} which is used for
 * playing audio using a {@link ProxiedSoundListener}
 *
 * This plays streaming audio
 *
 */
public class PCMSoundPlayerListener
implements ProxiedSoundListener {
		private PCMPlayer player;
		private ByteArrayQueue encodedQueue = new ByteArrayQueue();

		private int MAX_SIZE;

		private boolean warnOverflow = true;

		private long lastSoundPlayedAt = 0;

		private static final boolean DEBUG_DUMP_TO_FILE = false;
		private BufferedOutputStream  DEBUG_BOUT = null;

		private AudioFormat lastFormat;
		private Mixer lastMixer;

		public PCMSoundPlayerListener() {
			System.out.println("[PCMSoundPlayerListener] Creating sound player");
		}

		@Override
		public void die() {
			System.out.println("[PCMSoundPlayerListener] Finishing...");
			if(player != null) {
				player.finish();
				player = null;
			}
		}

		@Override
		public void soundBytes(final byte[] dat) {
			if(CentralDebugging.PRINT_AUDIO_DEBUG)
				System.out.println("[PCMSoundPlayerListener] AudioPlayer asked to play " + dat.length + " bytes of data");
			// A chunk is accepted whenever the queue is still below MAX_SIZE. warnOverflow makes
			// the discard warning print once per run of rejected chunks, and the next accepted
			// chunk re-arms it.
			if(encodedQueue.length() < MAX_SIZE) {
				warnOverflow = true;
				encodedQueue.add(dat);
			} else {
				if(warnOverflow) {
					System.out.println("[PCMSoundPlayerListener] WARNING: Discarded audio...");
				}

				warnOverflow = false;
			}
		}

		@Override
		public void setFormat(AudioFormat format) {
			this.lastFormat = format;
			restartPlayer(lastFormat, lastMixer);
		}

		public void restartPlayer(final AudioFormat format, final Mixer mixer) {
			if(format == null)
				return;

			if(player != null) {
				player.finish();
			}

			final int bufferSize = SoundConfiguration.getBufferSize(format);
			// The cap is 250 player buffers; with a 4096-byte buffer that is 1,024,000 bytes.
			MAX_SIZE = bufferSize * 50 * 5;
			encodedQueue.setCapacity(MAX_SIZE);
			// Queued bytes belong to the previous format or mixer, so they are dropped before the
			// new player starts reading.
			encodedQueue.clear();

			player = new PCMPlayer(encodedQueue.getInputStream(),
					bufferSize, format, true, mixer);
		}

		@Override
		public void setMixerToUse(Mixer mixer) {
			this.lastMixer = mixer;
			restartPlayer(lastFormat, lastMixer);
		}

		public static void main(String[] args) throws IOException, InterruptedException, UnsupportedAudioFileException {
			final AudioFormat format;
			format = new AudioFormat(44100, 16, 2, true, false);

			final File wav = new File("aah.wav");
			PCMSoundPlayerListener player = new PCMSoundPlayerListener();

			player.setFormat(format);

			byte[] dat = FileUtil.readFile(wav);

			Random r = new Random();

			int step = 88 * 20;

			while(true) {
				// Feeds a random-length prefix of the file every five seconds. The length is a
				// multiple of 4, so each chunk ends on a whole 16-bit stereo frame.
				int size = r.nextInt(dat.length/4)*4;

				byte[] stepBuffer = new byte[size];
				System.arraycopy(dat, 0, stepBuffer, 0, size);

				player.soundBytes(stepBuffer);

				Thread.sleep(5000);
			}
		}
	}
