package com.syrorio.sdesktop.server.sounds;

import com.syrorio.utils.sound.SampledSound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

/**
 * The notification sounds of the session windows. Each is a short synthesised chime: its tones
 * (Hz) played one after another. A sound that cannot be made is null.
 */
public class SHSounds {

	private static final float RATE = 22050f;

	/** For callers that reach the sounds through an instance. */
	public static final SHSounds INSTANCE = new SHSounds();

	public static final SampledSound beep = make("beep", 880);
	public static final SampledSound bell = make("bell", 1320, 990);
	public static final SampledSound clang = make("clang", 440, 415);
	public static final SampledSound ding = make("ding", 1568);
	public static final SampledSound notify = make("notify", 660, 880);
	public static final SampledSound pong = make("pong", 523, 392);
	public static final SampledSound pop = make("pop", 1760);
	public static final SampledSound ptwiiing = make("ptwiiing", 600, 900, 1350);

	private static SampledSound make(String name, int... tones) {
		try {
			int perTone = (int) (RATE * 0.12);
			byte[] pcm = new byte[perTone * tones.length];
			for (int t = 0; t < tones.length; t++) {
				for (int i = 0; i < perTone; i++) {
					double fade = 1.0 - (double) i / perTone;
					pcm[t * perTone + i] = (byte) (Math.sin(2 * Math.PI * tones[t] * i / RATE) * 90 * fade);
				}
			}
			AudioFormat format = new AudioFormat(RATE, 8, 1, true, false);
			ByteArrayOutputStream wav = new ByteArrayOutputStream();
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE, wav);
			return new SampledSound(name, new ByteArrayInputStream(wav.toByteArray()));
		} catch (Exception x) {
			System.out.println("[SHSounds] Unable to make sound " + name + ": " + x);
			return null;
		}
	}

	/** Plays the sound without waiting for it; where there is no sound device nothing is heard. */
	public static void play(SampledSound sound) {
		if (sound == null)
			return;
		try {
			Clip clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, sound.format));
			clip.open(sound.format, sound.data, 0, sound.data.length);
			clip.addLineListener(e -> {
				if (e.getType() == javax.sound.sampled.LineEvent.Type.STOP)
					clip.close();
			});
			clip.start();
		} catch (Exception x) {
			System.out.println("[SHSounds] Unable to play " + sound.getName() + ": " + x);
		}
	}
}
