package com.syrorio.shelp.mdupload.fs;

public interface FsAutoUpgrade {
	public GenericFS upgradeIfPossible(GenericFS src);
	public boolean amDirect();
}
