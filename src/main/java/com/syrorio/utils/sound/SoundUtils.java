/*
 * Finds Java Sound mixers that can play a SampledSound and plays it on a background thread.
 * playSound builds a Player, whose constructor opens a SourceDataLine in the sample's format on
 * the mixer and applies balance and pitch. Starting the Player writes all the bytes, then drains
 * and closes the line. Lookups return mixers or lines by name or format, or null when none fits.
 */
package com.syrorio.utils.sound;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class SoundUtils {
	
	public static boolean SOUND_PLAYER_DEBUG = false;
	
	/**
	 * Returns false only for a null mixer. Line errors are thrown from the Player constructor
	 * before any thread starts, and true means playback has begun, not finished.
	 */
	public static boolean playSound(SampledSound sample, Mixer mixer) throws Exception {
		if(mixer==null) {
			return false;
		}
		Player p = new Player(sample, mixer);
		p.start();
		return true;
	}
	
	private static boolean playSound(SampledSound sample) throws Exception {
		return playSound(sample, getMixer(sample));
	}
	/**
	 * Returns the first mixer whose name equals the argument exactly, or null.
	 */
	public static Mixer getSourceDataLineMixerByName(String name) {
        Mixer.Info[] mixers = AudioSystem.getMixerInfo();
        for (Mixer.Info info:mixers) {
            if(info.getName().equals(name)) {
                return AudioSystem.getMixer(info);
            }
        }
        return null;
    }
	
    /**
     * m must not be null; null is returned when the line is unavailable.
     */
    public static SourceDataLine getSourceDataLine(Mixer m, AudioFormat format) {
        try {
            return AudioSystem.getSourceDataLine(format, m.getMixerInfo());
        } catch(LineUnavailableException ex) {}
        return null;
    }
    
    public static SourceDataLine getSourceDataLine(AudioFormat format) {
        try {
            return AudioSystem.getSourceDataLine(format);
        } catch(LineUnavailableException ex) {}
        return null;
    }
    
	/**
	 * A failure on one mixer is ignored so the rest are still checked. A mixer is added once for
	 * each line info whose class is exactly SourceDataLine, so it can appear more than once.
	 */
	public static Mixer[] getMixersWithSourceDataLine() {
		ArrayList<Mixer> result = new ArrayList<Mixer>();
		Mixer.Info[] mixers = AudioSystem.getMixerInfo();
        for(Mixer.Info info:mixers) {
        	try {
        		Mixer mixer=AudioSystem.getMixer(info);
        		Line.Info[] sourceLineInfos = mixer.getSourceLineInfo();
        		if(sourceLineInfos!=null && sourceLineInfos.length > 0)	{
        			for(Line.Info sourceLineInfo : sourceLineInfos) {
        				if (sourceLineInfo.getLineClass() == SourceDataLine.class) {
        					result.add(mixer);
        				}
        			}
        		}
        	} catch(Throwable ignore) {}
        }
        
        return result.toArray(new Mixer[0]);
	}
    
    /**
     * Mixers are tried in AudioSystem order, and the first that supports a SourceDataLine in the
     * sample's format is returned. Otherwise a message is printed and null returned.
     */
    public static Mixer getMixer(SampledSound sample) {
    	Mixer.Info[] mixers = AudioSystem.getMixerInfo();
    	if (mixers == null || mixers.length==0) {
            System.out.println("[SoundUtils] No audio mixers found.");
    	} else {
    		for(int i = 0; i < mixers.length; i++) {
                    if (SoundUtils.SOUND_PLAYER_DEBUG)
                        System.out.println("[SoundUtils] Mixer " + i + ": " + mixers[i]);
    			Mixer m = AudioSystem.getMixer(mixers[i]);
			
        		DataLine.Info info = new DataLine.Info(SourceDataLine.class, sample.format);
        		boolean foundLine = m.isLineSupported(info);
        		if (foundLine) return m;
    		}
    	}
        System.out.println("[SoundUtils] Unable to find suitable mixer");
        return null;
    }
    
    static class Player extends Thread {
    	SampledSound sample;
    	Mixer mixer;
    	SourceDataLine line;
        float volume = 1.0f;
    	float pitch_adjust = 0.0f;
    	float balance = 0.5f;
    	public Player(SampledSound sample, Mixer mixer) throws Exception {
            super("[SoundUtils]");
            this.sample = sample;
            this.mixer = mixer;
            init();
    	}
    	
      public Player(SampledSound sample, Mixer mixer, float volume, float balance, float pitch_adjust) throws Exception {
          super("[SoundUtils]");
    		this.sample = sample;
            this.mixer = mixer;
            this.volume = volume;
        	this.balance = balance;
            this.pitch_adjust = pitch_adjust;
            init();
    	}
    	
    	public void init() throws Exception {
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, sample.format);
            if(!mixer.isLineSupported(info)) throw new Exception("[SoundUtils] Line (" + info.toString() + ") not supported by mixer");
            line = (SourceDataLine)mixer.getLine(info);
            // The buffer is 16384 bytes, and each Player opens its own line from the mixer.
            line.open(sample.format, 16384);
	    		
            // If a line offers more than one control of a kind, the last one found is used.
            FloatControl pitch = null, gain = null, pan = null;
            Control[]controls = line.getControls();
            for(int i = 0; i < controls.length; i++) {
                Control.Type type = controls[i].getType();
	    		
	    		if (type == FloatControl.Type.MASTER_GAIN ||
	    			type == FloatControl.Type.VOLUME) {
	    		    gain = (FloatControl) controls[i];
	    		} else if(type == FloatControl.Type.BALANCE ||
	    				  type == FloatControl.Type.PAN) 
	    		{
	    		    pan = (FloatControl) controls[i];
	    		} else if(type == FloatControl.Type.SAMPLE_RATE) 
	    		{
	    		    pitch = (FloatControl) controls[i];
	    		}
					
                if (SoundUtils.SOUND_PLAYER_DEBUG)
                    System.out.println("[SoundUtils] Control " + i + ": " + controls[i]);
            }
            
            // balance maps linearly onto the pan range: with min -1 and max 1, 0.5 gives
            // -1+0.5*2=0 (centre) and 0 gives -1. Values outside 0..1 fall outside the range, and
            // setValue then throws IllegalArgumentException.
            if (pan != null) {
            	float base = pan.getMinimum();
                float delta = pan.getMaximum()-base;
                pan.setValue(base+(balance*delta));
            }
            
            if (pitch != null) {
                // pitch_adjust is added in Hz to the format's rate, so 44100 plus 2000 plays at
                // 46100, raising both pitch and speed.
                pitch.setValue(sample.format.getSampleRate()+pitch_adjust);
            }
    	}
    			
    	/**
    	 * write blocks until every byte is queued and drain waits until playback ends, so stop,
    	 * flush and close release the line only after the sound has played.
    	 */
    	public void run() {
            line.start();
            line.write(sample.data, 0, sample.data.length);
            line.drain();
            if(line != null) line.stop();
            if(line != null) line.flush();
            if(line != null) line.close();
    	}
    }
}
