package com.syrorio.shelp.mdupload.fs;

/**
 * Implemented by an object that replaces a file system with a better one where possible.
 */
public interface FsAutoUpgrade {
    /**
     * Returns the file system to use in place of fs.
     */
    GenericFS upgradeIfPossible(GenericFS fs);
}
