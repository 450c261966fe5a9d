/*
 * Runs a thread that reads sound-channel messages and routes them to one replaceable
 * ProxiedSoundListener, and writes outgoing raw sound bytes to the channel. Incoming messages
 * carry raw PCM bytes, Opus packets that are decoded to PCM, bulk wrappers holding nested
 * messages, or a format message that recreates the Opus decoder and hands the listener a new
 * AudioFormat. handleMessage, setSoundListener and setMixerForAudioOutput all lock listeners_LOCK,
 * so swapping the listener never interleaves with delivering data to it.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ProxiedSoundInterface;
import com.syrorio.sdesktop.interfaces.ProxiedSoundListener;
import com.syrorio.sdesktop.util.sound.PCMSoundPlayerListener;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;

import org.concentus.OpusDecoder;
import org.concentus.OpusException;

import valriza.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.sound.encoders.opus.OpusTest;

/**
 * Controller for sending and receiving sound.
 */
public class SoundController extends Thread implements GC, MSG, ProxiedSoundInterface {
	/** Whether running in mobile mode */
	private final boolean isMobile;
	/** the controller */
	private Controller controller;
	/** the screen */
	private ClientUserInterface gui;
	/** message reader and writer for the sound channel */
	private MessageReader min;
	/**
	 * Carries outgoing SOUND_DATA messages and the one-off acceptance message.
	 */
	private MessageWriter mout;
	
	/** Lock for listeners and all code relating to them. */
	private final Object listeners_LOCK = new Object();
	
	/**
	 * Replaced on each SOUND_FORMAT message. Opus packets depend on a format message having
	 * created it first.
	 */
	private OpusDecoder opusDecoder; 

	/**
	 * Constructor.
	 */
	public SoundController(Controller controller, ClientUserInterface gui, MessageReader min, MessageWriter mout, boolean isMobile) {
		super("SoundController");
		System.out.println("[SoundController] Initialising sound controller");
		this.controller = controller;
		this.gui = gui;
		this.min = min;
		this.mout = mout;
		this.isMobile = isMobile;
		// The acceptance message is written here, before run can start reading.
		if (!isMobile && CentralDebugging.ENABLE_AUDIO_CUST_TO_TECH) {
		    acceptSoundData();
		    
		    // start up the sound player
			setSoundListener(new PCMSoundPlayerListener());
		}
	}
	
	/**
	 * Run method.
	 */
	@Override
	public void run() {
		System.out.println("[SoundController] Starting...");
		
		Message m = null;
		try {
			// The loop ends only on a throw. An IOException prints its stack only when the debug
			// switch is on; any other Throwable always prints its stack. Both paths log the last
			// message read.
			while (true) {
				m = min.read();
				handleMessage(m);
			}
		}
		catch (IOException e) {
			if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
				System.out.println("(Sound Controller) LAST MESSAGE:"+m);
				e.printStackTrace();
			}
			else {
				System.out.println("[SoundController] "+e);
				System.out.println("(Sound Controller) LAST MESSAGE:"+m);				
			}
		}
		catch (Throwable e) {			
			System.out.println("(Sound Controller) LAST MESSAGE:"+m);
			e.printStackTrace();
		}
	}

	/**
	 * Scratch buffer reused for every decoded Opus packet. It is touched only from
	 * handleOpusMessage, which runs under listeners_LOCK.
	 */
	private short[] pcmBuffer = new short[51200];
	
	/**
	 * Handles a message.
	 */
	public void handleMessage(Message m) {
		// Bulk messages re-enter this method on the same thread. Java monitors are reentrant, so
		// the nested lock acquisition does not block.
		synchronized (listeners_LOCK) {
			int type = m.getType();
			
			if (CentralDebugging.PRINT_AUDIO_DEBUG) System.out.println("[SoundController] Received message: "+m);
			
			if (type==SOUND_DATA) {
				// Raw bytes are dropped when the customer-to-technician switch is off or no
				// listener is set.
				byte[] dat = (byte[])m.get(0);
				if (CentralDebugging.ENABLE_AUDIO_CUST_TO_TECH) {
					if (CentralDebugging.PRINT_AUDIO_DEBUG) System.out.println("[SoundController] Received " + dat.length + " bytes...");
					if (listener!=null) {
						listener.soundBytes(dat);
					}
				}
			}
			else if (type==SOUND_DATA_OPUS) {
				handleOpusMessage(m);
			}
			else if (type==SOUND_DATA_BULK) {
				// is a multiple sound message
				for (int i=0;i<m.length();++i) handleMessage(m.getNextMessage());
			}
			else if (type==SOUND_FORMAT) {
				if (CentralDebugging.ENABLE_AUDIO_CUST_TO_TECH) {
					// Three ints are read in order as sample rate, sample size in bits and
					// channels, giving signed little-endian PCM. The decoder below is always
					// created for 48000 Hz stereo, whatever values were announced.
					AudioFormat format = new AudioFormat(m.getNextInt(), m.getNextInt(), m.getNextInt(), true, false);
					try {
						// If creation fails, the previous decoder, or null, stays in place, and
						// the format is still passed to the listener.
						opusDecoder = new OpusDecoder(48000, 2);
					} catch (OpusException e) {
						e.printStackTrace();
					}
					if (CentralDebugging.PRINT_AUDIO_DEBUG) System.out.println("[SoundController] Received a new format: "+format);
					if (listener!=null) {
						listener.setFormat(format);
					}
				}
			}
			else {
				System.out.println("[SoundController] Unrecognised sound server message "+m);
			}
		}
	}
	
	/**
	 * Decodes an Opus-encoded sound message and passes the PCM data to the listener.
	 */
	private void handleOpusMessage(Message m) {
		if (CentralDebugging.ENABLE_AUDIO_CUST_TO_TECH) {
			byte[] encodedData = (byte[])m.get(0);
			try {
				int channels = opusDecoder.getChannels();
	            // Decodes with a frame size of 960 into pcmBuffer. samplesDecoded counts per
	            // channel, so it is multiplied by channels: 960 samples from a stereo decoder give
	            // 1920 shorts to convert.
	            int samplesDecoded = opusDecoder.decode(encodedData, 0, encodedData.length, pcmBuffer, 0, 960, false);
	            byte[] data = OpusTest.ShortsToBytes(pcmBuffer, 0, samplesDecoded*channels);
				
				if (CentralDebugging.PRINT_AUDIO_DEBUG) System.out.println("[SoundController] Decoded " + encodedData.length + " encoded bytes and produced " + data.length);
				if (listener!=null) listener.soundBytes(data);				
				
			} catch (OpusException e) {
				e.printStackTrace();
			}
		}
	}

	private ProxiedSoundListener listener;
	
	@Override
	public void setSoundListener(ProxiedSoundListener listener) {
		synchronized (listeners_LOCK) {
			// The old listener is killed before it is replaced. Passing null stops the current
			// listener and leaves none; passing the current listener again calls die() on it
			// before it is kept.
			if (this.listener!=null) this.listener.die();
			this.listener = listener;
		}
	}
	
	@Override
	public void sendSoundBytes(byte[] dat) {
	    sendSoundBytes(dat, 0, dat.length);
	}
	
	@Override
	public void sendSoundBytes(byte[] dat, int offset, int length) {
		// When the technician-to-customer switch is off, outgoing sound is dropped silently.
		if (!CentralDebugging.ENABLE_AUDIO_TECH_TO_CUST) return;
		if (CentralDebugging.PRINT_AUDIO_DEBUG) System.out.println("[SoundController] Sending " + length + " bytes...");
		Message m = new Message(SOUND_DATA);
		m.append(dat, offset, length);
		// Write failures are only logged, so callers cannot tell whether a sound packet went out.
		try { mout.write(m); } catch (Exception x) {
			System.out.println("[SoundController] Unable to send sound data: "+x);
		}		
	}
	
	private void acceptSoundData() {
		Message m = new Message(SOUND_DATA_ACCEPTED);
		try { mout.write(m); } catch (Exception x) {
			System.out.println("[SoundController] Unable to send sound data accept: "+x);
		}		
	}

    public void setMixerForAudioOutput(Mixer mixer) {
        synchronized (listeners_LOCK) {
            // With no listener set, the mixer choice is discarded; it is not stored for a later
            // listener.
            if (listener!=null) {
                listener.setMixerToUse(mixer);
            }
        }

    }
	
}
