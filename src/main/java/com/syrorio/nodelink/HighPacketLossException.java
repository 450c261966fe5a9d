package com.syrorio.nodelink;

import java.io.IOException;

public class HighPacketLossException extends IOException {

	public HighPacketLossException(String message) {
		super(message);
	}
}
