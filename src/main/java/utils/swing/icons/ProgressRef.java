package utils.swing.icons;

import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenEquations;

import java.awt.Color;

/**
 * A ProgressRef defines the progress of a progress.
 * 
 * Additionally, it provides a progressive smoothing implementation to be used
 * as progress for an indeterminate progress.
 */
public class ProgressRef {
    private final double accel = 1.15;
    private boolean smoothing = false;
    private Color foreground;
    private Color background;
    private final SmoothedProgress start = new SmoothedProgress();
    private final SmoothedProgress finish = new SmoothedProgress();
    private final boolean selfConsuming = false;
    private final boolean easeResult;
    private final TweenEquation easingFunction = TweenEquations.easeInOutCubic;

    /**
     * Create a new ProgressRef.
     */
    public ProgressRef() {
        this(0);
    }

    /**
     * Create a new ProgressRef with a progress value.
     * @param progress
     */
    public ProgressRef(double progress) {
        this(progress, false);
    }

    /**
     * Create a new ProgressRef with a progress value.
     * @param progress
     * @param ease 
     */
    public ProgressRef(double progress, boolean ease) {
        finish.setActualValue(progress);
        easeResult = ease;
    }

    /**
     * Turns the progressive smoothing of the progress values on or off.
     */
    public void useSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    public void reset() {
        setProgress(0);
        setStart(0.0);
    }

    /**
     * A class of which two private instances are kept at a time - When
     * progressive smoothing is turned on, they limit the maximum acceleration
     * in progress the animation uses (to present a smooth animation) while
     * updating their current value continuously (at refresh rate) to match
     * the actual progress.
     */
    class SmoothedProgress {

        double actualValue;
        double smoothedValue;          // The value that will be returned when asked for, until the next animation loop cycle.
        private final double speedmin = 0.0001;
        private double speed = speedmin;

        public double getActualValue() {
            return actualValue;
        }

        public void setActualValue(double value) {
            // Values are clamped to [0, 1]; reaching 1 jumps the smoothed value straight to 1 so
            // completion shows at once.
            actualValue = Math.min(1, Math.max(0, value));
            if (actualValue >= 1) {
                smoothedValue = 1;
            }
        }

        public double getValue() {
            double result;
            // Each read advances the smoothing by one step, so the animation speed depends on how
            // often the progress is read.
            if (smoothing) {
                advance();
                result = smoothedValue;
            } else {
                result = actualValue;
            }
            // Easing is applied after smoothing and clamping, to the value actually returned.
            if (easeResult && easingFunction != null) {
                return easingFunction.compute((float) result);
            }
            return result;
        }

        private void advance() {
            if (actualValue == 1) {
                smoothedValue = 1;
            } else {
                double diff = actualValue - smoothedValue;
                // Gaps of 0.01 or less snap directly instead of creeping toward the target.
                if (diff > 0.01) {
                    // Increase our speed - if we can.
                    double maxSpeed = calculateMaxSpeedToActual();
                    // Speed grows by a factor of 1.15 per step only while the braking distance
                    // allows it; otherwise it shrinks, but never below speedmin.
                    if (maxSpeed > speed * accel) {
                        // We can afford to accelerate.
                        speed *= accel;
                    } else {
                        // Must decelerate, or can't achieve target.
                        speed = Math.max(speedmin, speed / accel);
                    }
                    smoothedValue += speed;
                    // The smoothed value never passes the actual value; on arrival the speed
                    // restarts from the minimum.
                    if (smoothedValue > actualValue) {
                        smoothedValue = actualValue;
                        speed = speedmin;
                    }
                } else {
                    smoothedValue = actualValue;
                }
            }
        }

        /**
         * Deceleration phase : we want to find the maximum speed from which we
         * can start decelarating and arrive at 0 speed precisely at target.
         */
        private double calculateMaxSpeedToActual() {
            // Starting from speedmin, each step grows by accel and is taken off the remaining gap
            // until the gap is no larger than the current speed. For example, with a gap of 0.0005
            // and speed 0.0001, four steps leave about 0.000001 and 0.000175 is returned.
            double diff = actualValue - smoothedValue;
            double step = speedmin;
            do {
                diff -= step;
                step *= accel;
            } while (diff > speed);
            return step;
        }

    }

    public boolean isComplete() {
        // Completion is read from the actual value, so it can be true while the smoothed display
        // is still catching up.
        return finish.actualValue >= 1;
    }

    public double getActualProgress() {
        return finish.getActualValue();
    }

    public double getActualStart() {
        return 0;
    }

    public void setProgress(double progress) {
        finish.setActualValue(progress);
    }

    public void setStart(double startValue) {
        start.setActualValue(startValue);
    }

    public double getProgress() {
        return finish.getValue();
    }

    public double getStart() {
        return 0;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public boolean isSelfConsuming() {
        return selfConsuming;
    }

}
