/*
 * Plays a sound when customers join or leave, only while enabled and when the matching inherited
 * join or leave flag is set; setSettings replaces all four settings at once.
 */
package com.syrorio.shelp.tech.notifiers;

import com.syrorio.sdesktop.server.sounds.SHSounds;
import com.syrorio.utils.sound.SampledSound;

import java.util.TreeSet;

public class AudioNotification extends AbstractNotification {

  /**
   * Starts disabled, so no sound plays until enable or setSettings turns it on.
   */
  private boolean enable = false;

  private SampledSound sound = SHSounds.INSTANCE.bell;

  public void enable() {
    this.enable = true;
  }

  public void disable() {
    this.enable = false;
  }

  @SuppressWarnings("unchecked")
  public void sendNotification(int customerCount, TreeSet joined, TreeSet left) {
    if (this.enable) {
      // With join true, leave false, no joins and two leaves, play is false and nothing sounds.
      boolean play = (this.join && joined.size() > 0) || (this.leave && left.size() > 0);
      if (this.sound != null && play) {
        SHSounds.INSTANCE.play(this.sound);
      }
    }
  }

  /**
   * A null sampledSound suppresses playback even while enabled.
   */
  public void setSettings(boolean audioEnabled, boolean playSoundOnJoin, boolean playSoundOnLeave, SampledSound sampledSound) {
    if (audioEnabled) {
      enable();
    } else {
      disable();
    }
    join = playSoundOnJoin;
    leave = playSoundOnLeave;
    sound = sampledSound;
  }

}
