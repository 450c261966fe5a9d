package com.syrorio.shelp.mdupload.fs;

/**
 * A class which contains the upgraded FS, but is cached
 */
public class CachedUpgradeableFS {
	
	/**
	 * The original is kept so that a broken upgraded FS can be replaced by it.
	 */
	private GenericFS original, fs;
	
	private FsAutoUpgrade upgrader;
	
	public CachedUpgradeableFS (GenericFS original, GenericFS fs, FsAutoUpgrade upgrader) {
		
		this.original = original;
		this.fs = fs;
		this.upgrader = upgrader;
	}
	
	public GenericFS getFS() {
		
		return fs;
	}
	
	/**
	 * Checks to see if FS works. If not, resets to the original FS. Then attempts to upgrade.
	 */
	public void testAndReupgrade () {
		
		try{
			
			System.out.println("[UpgradeableFS] Testing FS");
			
			// A null roots list and any exception both count as a broken FS.
			if (fs.listRoots() == null) {
				
				fs = null;
			}
			
		} catch (Exception ex) {
			
			fs = null;
		}

		if (fs == null) {
			
			System.out.println("[UpgradeableFS] Resetting FS to original and retrying upgrade");
			fs = original;
		}
		
		// Upgrade errors are ignored. A null result or a failure keeps the FS chosen above.
		try{
			
			GenericFS upgraded = upgrader.upgradeIfPossible(fs);
			if (upgraded != null) {
				
				System.out.println("[UpgradeableFS] Upgraded FS " + fs + " to " + upgraded);
				fs = upgraded;
			}
		} catch (Exception ex) {
		}
	}
}
