package com.syrorio.shelp.util;

import utils.osstats.types.BasicInfo;

/**
 * The hardware details of this machine that a customer sends with a session request. They are
 * probed once and kept.
 */
public class BasicInfoCache {
	public static BasicInfo getBasicInfo() {
		return BasicInfo.getBasicInfo();
	}
}
