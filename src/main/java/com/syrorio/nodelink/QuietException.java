package com.syrorio.nodelink;

import java.io.IOException;

public class QuietException extends IOException {

	public QuietException(String message) {
		super(message);
	}
}
