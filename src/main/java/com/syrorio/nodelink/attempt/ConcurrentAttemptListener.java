package com.syrorio.nodelink.attempt;

/**
 * Told when every attempt of a layer has failed.
 */
public interface ConcurrentAttemptListener {

	public void layerFailed(int layerIndex);

}
