package com.syrorio.shelp.customer.details;

import utils.swing.cui.types.ResultPair;

/**
 * Told what the customer did with the details form.
 */
public interface DetailsListener {
	/**
	 * The customer filled in the form; queuePassword is the queue password typed, if any.
	 */
	public void detailsAccepted(ResultPair[] results, String queuePassword);

	public void detailsRejected();
}
