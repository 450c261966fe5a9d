package dortanix.archive;

/**
 * Stand-in for the launcher's archive signature block: the signature (hex) and its length.
 */
public class ArchiveSignature {

	public final int len;
	public final String sig;

	public ArchiveSignature(int len, String sig) {
		this.len = len;
		this.sig = sig;
	}
}
