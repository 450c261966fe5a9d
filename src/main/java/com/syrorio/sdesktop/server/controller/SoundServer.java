package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.common.OpusConfig;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.settings.CaptureAudio;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import utils.message.MessageReader;
import utils.message.MessageWriter;
import valriza.message.Message;

/**
 * Sends this machine's sound to the technician while the audio capture tool is on and the
 * technician has said it accepts sound (SOUND_DATA_ACCEPTED): first SOUND_FORMAT, then Opus frames
 * of 20 ms (SOUND_DATA_OPUS), which SoundController decodes.
 */
public class SoundServer extends Thread implements MSG, GC, ServerPart {

	private final SDesktopServerInstance instance;
	private final MessageReader min;
	private final MessageWriter mout;
	private volatile boolean die = false;
	private volatile boolean accepted = false;

	public SoundServer(SDesktopServerInstance instance, ServerUserInterface gui, SDesktopServerController controller, InputStream in, OutputStream out) {
		super("SoundServer");
		this.instance = instance;
		this.min = new MessageReader(in);
		this.mout = new MessageWriter(out);
	}

	public void die() {
		die = true;
	}

	public void run() {
		Thread capture = new Thread(this::capture, "SoundServer-Capture");
		capture.setDaemon(true);
		capture.start();
		try {
			while (!die) {
				if (min.read().getType() == SOUND_DATA_ACCEPTED)
					accepted = true;
			}
		} catch (IOException e) {
			System.out.println("[SoundServer] " + e);
		}
		die = true;
		instance.died();
	}

	private void capture() {
		AudioFormat format = new AudioFormat(OpusConfig.sampleRate, 16, OpusConfig.channels, true, false);
		int frameBytes = OpusConfig.packetSamples * OpusConfig.channels * 2;
		byte[] pcm = new byte[frameBytes];
		short[] samples = new short[OpusConfig.packetSamples * OpusConfig.channels];
		byte[] encoded = new byte[4000];
		TargetDataLine line = null;
		OpusEncoder encoder = null;
		while (!die) {
			try {
				if (!accepted || !CaptureAudio.INSTANCE.isEnabled()) {
					if (line != null) {
						line.close();
						line = null;
					}
					Thread.sleep(250);
					continue;
				}
				if (line == null) {
					line = AudioSystem.getTargetDataLine(format);
					line.open(format, frameBytes * 4);
					line.start();
					encoder = new OpusEncoder(OpusConfig.sampleRate, OpusConfig.channels, OpusApplication.OPUS_APPLICATION_AUDIO);
					encoder.setBitrate(OpusConfig.bitRate);
					Message m = new Message(SOUND_FORMAT);
					m.append((int) format.getSampleRate());
					m.append(format.getSampleSizeInBits());
					m.append(format.getChannels());
					mout.write(m);
				}
				int read = 0;
				while (read < frameBytes)
					read += line.read(pcm, read, frameBytes - read);
				for (int i = 0; i < samples.length; i++)
					samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
				int n = encoder.encode(samples, 0, OpusConfig.packetSamples, encoded, 0, encoded.length);
				Message m = new Message(SOUND_DATA_OPUS);
				m.append(Arrays.copyOf(encoded, n));
				mout.write(m);
			} catch (Exception x) {
				System.out.println("[SoundServer] Sound capture stopped: " + x);
				if (line != null)
					line.close();
				line = null;
				CaptureAudio.INSTANCE.setEnabled(false);
			}
		}
		if (line != null)
			line.close();
	}
}
