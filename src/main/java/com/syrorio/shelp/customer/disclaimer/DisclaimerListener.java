package com.syrorio.shelp.customer.disclaimer;

/**
 * Told whether the customer accepted the disclaimer.
 */
public interface DisclaimerListener {
	public void disclaimerAccepted();

	public void disclaimerRejected();
}
