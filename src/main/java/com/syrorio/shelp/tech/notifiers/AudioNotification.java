/*
 * Plays a sound when customers join or leave, but only while enabled; setSettings applies all
 * options in one call.
 */
package com.syrorio.shelp.tech.notifiers;

import com.syrorio.sdesktop.server.sounds.SHSounds;
import com.syrorio.utils.sound.SampledSound;

import java.util.ResourceBundle;
import java.util.TreeSet;

public class AudioNotification extends AbstractNotification {

	public AudioNotification(ResourceBundle lang) {
		super(lang);
	}

	/**
	 * Starts disabled, so nothing plays until enable or setSettings turns it on.
	 */
	private boolean enable = false;
	private SampledSound sound = SHSounds.bell;

	public SampledSound getSound() {
		return sound;
	}

	public void setSound(SampledSound sound) {
		this.sound = sound;
	}

	@Override
	public void enable() {
		enable = true;
	}

	@Override
	public void disable() {
		enable = false;
	}

	@Override
	public void sendNotification(int customerCount, TreeSet joined, TreeSet left) {
		if (enable) {
			// Each set counts only if its flag is on; for example, join on with one joined
			// customer plays even when no one left. customerCount is not read, and a null sound
			// plays nothing.
			boolean play = (join && joined.size() > 0) || (leave && left.size() > 0);
			if (sound != null && play) {
				SHSounds.play(sound);
			}

		}

	}

	public void setSettings(boolean audioEnabled, boolean playSoundOnJoin, boolean playSoundOnLeave, SampledSound sampledSound) {
		if (audioEnabled) {
			this.enable();
		} else {
			this.disable();
		}
		this.join = playSoundOnJoin;
		this.leave = playSoundOnLeave;
		this.sound = sampledSound;

	}

}
