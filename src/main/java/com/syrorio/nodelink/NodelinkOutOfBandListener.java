package com.syrorio.nodelink;

/**
 * Gets the out-of-band data (named byte arrays sent beside the stream) a link receives.
 */
public interface NodelinkOutOfBandListener {

	public void outOfBandData(String key, byte[] data);

}
