package com.syrorio.sdesktop.interfaces;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;

/* a SimpleDesktop to transport interface, to allow redirecting clients to have sound */
public interface ProxiedSoundListener {
    public void soundBytes(byte []b);
    /**
     * A javax.sound AudioFormat holds the sample rate, sample size and channel count that describe
     * audio data.
     */
    public void setFormat(AudioFormat af);
    public void setMixerToUse(Mixer m);
    
    public void die();
}
