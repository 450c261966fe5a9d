package com.syrorio.nodelink.attempt;

import com.syrorio.nodelink.NodeLink;

import java.io.IOException;

/**
 * Checks that a new link really carries data; throwing fails the attempt.
 */
public interface AttemptValidation {

	public void validate(String desc, NodeLink nl) throws IOException;

}
