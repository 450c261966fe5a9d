package dortanix;

/**
 * Stand-in for the launcher's headless loading display: shows the progress of a download as text.
 */
public class HeadlessSwipeLoadUtil {

	/** @param progress 0 to 1 */
	public void setProgress(double progress) {
		System.out.println("[Loading] " + Math.round(progress * 100) + "%");
	}
}
