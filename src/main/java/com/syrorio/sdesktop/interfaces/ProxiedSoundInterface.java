/*
 * Declares a sound-listener setter and two sendSoundBytes overloads, one of which also takes
 * compressed and uncompressed lengths.
 */
package com.syrorio.sdesktop.interfaces;

public interface ProxiedSoundInterface {
    public void setSoundListener(ProxiedSoundListener psl);
    public void sendSoundBytes(byte[] data);
    public void sendSoundBytes(byte[] data, int compressed_len, int uncompressed_len);
}
