/*
 * Decodes an audio file or stream with Java Sound and keeps its AudioFormat, the sample bytes read
 * by StreamUtils.readAll, and a name, all filled during construction.
 */
package com.syrorio.utils.sound;

import utils.stream.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

// A Sound with format and data known by Java
public class SampledSound {
	public AudioFormat format;
	public byte[]data;
	public String name;
	
    /**
     * The name is taken from the file's own name.
     */
    public SampledSound(File file) throws IOException, UnsupportedAudioFileException {
    	init(file);
    }
	
	private void init(File file) throws IOException, UnsupportedAudioFileException {
		AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(file);
        name = file.getName();
        format = audioInputStream.getFormat();
		data = StreamUtils.readAll(new BufferedInputStream(audioInputStream));
	}
	
	/**
	 * Here the caller supplies the name. AudioSystem.getAudioInputStream may throw IOException if
	 * the stream does not support mark and reset.
	 */
	public SampledSound(String name, InputStream in) throws IOException, UnsupportedAudioFileException {
		this.name = name;
		init(in);
	}
	
	private void init(InputStream in) throws IOException, UnsupportedAudioFileException {
		AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(in);
        format = audioInputStream.getFormat();
		data = StreamUtils.readAll(new BufferedInputStream(audioInputStream));
	}
	
	public String getName() {
		return name;
	}
}
