package valriza.swing;

/**
 * Positions for animating a movement over distance in the given milliseconds at 25 frames a
 * second (one position per 40 ms frame, at least one), easing exponentially: fast at the start
 * and slowing down when startFast is set, otherwise speeding up. The larger the acceleration, the
 * stronger the easing; 0 moves evenly.
 */
public class ExponentialSlider {
	private final double distance;
	private final int steps;
	private final double acceleration;
	private final boolean startFast;

	public ExponentialSlider(double distance, int millis, double acceleration, boolean startFast) {
		this.distance = distance;
		this.steps = (int) Math.max(1, Math.round(millis / 40.0));
		this.acceleration = acceleration;
		this.startFast = startFast;
	}

	/** The number of positions, one per frame. */
	public int getPositionCount() {
		return steps;
	}

	/** Milliseconds between frames at 25 frames a second. */
	public long get25fpsSleep() {
		return 40L;
	}

	/** The distance moved after frame step (0 based); the last frame gives the whole distance. */
	public double getPositionForStep(int step) {
		if (step >= steps - 1) return distance;
		double t = (step + 1) / (double) steps;
		if (acceleration == 0) return distance * t;
		double whole = Math.exp(acceleration) - 1;
		double f = startFast ? 1 - (Math.exp(acceleration * (1 - t)) - 1) / whole : (Math.exp(acceleration * t) - 1) / whole;
		return distance * f;
	}

	public int getPositionForStepRounded(int step) {
		return (int) Math.round(getPositionForStep(step));
	}

	/** True once step is the last frame or beyond. */
	public boolean isDone(int step) {
		return step >= steps - 1;
	}
}
