package utils.swing.icons;

import java.awt.Color;
import java.util.Random;

import utils.swing.icons.colorproviders.ColorProvider;
import utils.swing.icons.colorproviders.PastelColorProvider;
import utils.swing.images.ImageHelper;

/**
 * Subclass that will animate the rings of the progress rings in the original CircularProgressIcon. Will have a variable number of rings depending on 
 * the icon size. The number of rings can be reinitialised using {@link #reinitRingCount(int)}
 */
public class InfiniteCircularProgressIcon extends CircularProgressIcon implements Runnable {
    
    private ProgressRef[] array;
    
    private final Random r = new Random();
    
    protected int chosen = 0;
    
    private long sleep = 200;
    
    private double speed = 0.07;
    
    /**
     * Just below 1, so ProgressRef.isComplete reports false. run compares against this exact
     * value, and only this constant is ever assigned, so the comparison is reliable.
     */
    private final double MAX = 0.99999999999; // hack to ensure progress ref paints grey
    
    /**
     * Create an infinite progress icon with the nominated size.
     */
    public InfiniteCircularProgressIcon(int w, int h) {
        this(w, h, new PastelColorProvider());
    }
    
    /**
     * Set how many milliseconds to pause after a ring has completed.
     * @param ms
     */
    public void setSleep(long ms) {
        this.sleep = ms;
    }
    
    /**
     * Set the animation speed as a multiple of a base step.
     * @param mult
     */
    public void setSpeed(double mult) {
        // setSpeed(1) gives 0.09, not the initial 0.07. At 0.09 a ring takes 12 ticks to pass 1.
        this.speed = 0.09 * mult;
    }
    
    /**
     * Create infinite progress icon with the nominated size.
     */
    public InfiniteCircularProgressIcon(int w, int h, ColorProvider provider) {
        super(w, h);
        // One ring per thickness, capped at 3. A width smaller than the thickness gives no rings,
        // and run then does nothing.
        int N = w / super.getThickness();
        if(N > 3)
            N = 3;
        array = new ProgressRef[N];
        setColorProvider(provider);
        for(int i=0;i<N;i++) {
            array[i] = new ProgressRef(MAX);
            addProgressRef(array[i]);
        }
        this.setFadeToTargetColor(true);
    }
    
    /**
     * Reinitialise the number of rings that are animated.
     * @param N Number of rings to animate.
     */
    public void reinitRingCount(int N) {
        clearProgressRefs();
        array = new ProgressRef[N];
        if(chosen >= N)
            chosen = 0;
        for(int i=0;i<N;i++) {
            array[i] = new ProgressRef(MAX);
            addProgressRef(array[i]);
        }
    }
    
    /**
     * Pick a random background and a foreground with enough contrast to it.
     * {@inheritDoc}
     */
    @Override
    protected void generateColorsFor(ProgressRef ref) {
        Color fg = colors.nextColor(0);
        Color bg = colors.nextColor(0);
        // Draws colours until the contrast reaches 40. A provider that can never reach it keeps
        // this loop running forever.
        while(ImageHelper.maxContrast(fg, bg) < 40)
            fg = colors.nextColor(0);
        foregroundColours.add(fg);
        backgroundColours.add(bg);
    }

    long sleepTillTime = 0;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // randomly pick one ring and animate it.
        if(array.length == 0 || System.currentTimeMillis() < sleepTillTime)
            return;
        int maxVisibleRings = getMaxVisibleRings();
        ProgressRef ref = array[chosen];
        if(ref.progress == MAX) // hack to ensure painter marks as grey
            ref.progress = 0;
        ref.progress += speed;
        if(ref.progress >= 1) {
            // A finished ring is parked at MAX instead of 1.
            ref.progress = MAX;
            if(maxVisibleRings > 2) {
                // rint lies in 1 to maxVisibleRings-1, because 0 is raised to 1, so the choice
                // always moves to a different ring. With 3 rings a step of 1 is twice as likely as
                // a step of 2.
                int rint = Math.max(r.nextInt(maxVisibleRings), 1);
                chosen = (chosen + rint) % maxVisibleRings;
            } else if(maxVisibleRings > 1) { // only two rings, so switch the other one
                chosen = (chosen + 1)%maxVisibleRings; 
            }
            // make the previous foreground the new background
            Color previousForeground = foregroundColours.get(chosen);
            Color newBackground = previousForeground;
            backgroundColours.set(chosen, newBackground);
            Color fg = colors.nextColor(0);
            while(ImageHelper.maxContrast(fg, newBackground) < 40)
                fg = colors.nextColor(0);
            foregroundColours.set(chosen, fg);
            
            array[chosen].progress = 0;
            sleepTillTime = System.currentTimeMillis() + sleep;
        }
        c.repaint();
    }
}
