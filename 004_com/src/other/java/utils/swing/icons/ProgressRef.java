package utils.swing.icons;

/**
 * Holds the progress of an item that will be animated by some other component.
 */
public class ProgressRef {
	/**
	 * Set to <code>true</code> to enable animation of progress.
	 */
	boolean extremeSmoothing = true;

	/**
	 * Set to <code>true</code> to enable smoothing of progress.
	 */
	boolean smoothing;

	/**
	 * The actual progress.
	 */
	double progress;

	/**
	 * The visible progress if smoothing is enabled.
	 */
	double visible;

	public ProgressRef() {
		this(0d);
	}

	public ProgressRef(double progress) {
		this.progress = progress;
	}

	/**
	 * Enable or disable progress smoothing.
	 * 
	 * @param b
	 */
	public void useSmoothing(boolean b) {
		smoothing = b;
	}

	/**
	 * @return <code>true</code> if this ref is at 1.
	 */
	public boolean isComplete() {
		return (progress >= 1);
	}

	/**
	 * Set the progress between 0 and 1. If the progress is set to 1, visible
	 * progress will also jump to 1 regardless of smoothing setting.
	 * 
	 * @param d
	 */
	public void setProgress(double d) {
		// Clamps to [0, 1]: 1.5 becomes 1 and -0.2 becomes 0.
		d = Math.max(0, d);
		d = Math.min(1, d);
		progress = d;
		if (progress >= 1)
			visible = 1;
	}

	/**
	 * @return The actual progress.
	 */
	public double getActualProgress() {
		return progress;
	}

	/**
	 * @return The visible progress. Note that this method will advance the
	 *         animation, if smoothing is enabled.
	 */
	public double getProgress() {
		// Calling this advances the animation by one step, so each call moves visible.
		if (smoothing) {
			advance();
			return visible;
		}
		return progress;
	}

	double accel = 1.15;

	double speedmin = 0.0001;

	double speed = speedmin;

	public void advance() {
		// An exact 1 snaps visible to the end. setProgress clamps larger values to 1.
		if (progress == 1) {
			visible = 1;
			return;
		}
		double diff = progress - visible;
		// Gaps of 0.01 or less, and a visible value ahead of progress, jump straight to progress.
		if (diff > 0.01) {
			if (!extremeSmoothing)
				visible += ((diff) / 25d);
			else {
				double maxSpeed = calculateMaxSpeedToActual();
				// Accelerates by 15% while under the computed limit, otherwise slows, never going
				// below speedmin.
				if (maxSpeed > (speed * accel))
					speed *= accel;
				else {
					speed /= accel;
					if (speed < speedmin)
						speed = speedmin;
				}
				visible += speed;
				// An overshoot is clamped to progress and the speed restarts from the minimum.
				if (visible > progress) {
					visible = progress;
					speed = speedmin;
				}
			}
		} else {
			visible = progress;
		}
	}

	/**
	 * Simulates accelerating steps from speedmin, each taking its size off the gap, until the
	 * remaining gap is no more than speed. It returns the speed reached by then.
	 */
	private double calculateMaxSpeedToActual() {
		double diff = progress - visible;
		double maxSpeed = speedmin;

		do {
			diff -= maxSpeed;
			maxSpeed = maxSpeed * accel;
		} while (diff > speed);
		return maxSpeed;
	}
}
