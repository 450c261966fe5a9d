package utils.swing.components.animated;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.Timer;

/**
 * An icon that animates: every frame interval the components it was last painted on are
 * repainted, and paintFrame draws the next frame. The timer runs only while such a component is
 * showing; a frame interval of 0 stops the animation.
 */
public abstract class AbstractAnimatedIcon implements Icon {

    private final Set<Component> components = Collections.newSetFromMap(new WeakHashMap<>());
    private final Timer timer;
    private int frameInterval;
    private int frame = 0;

    public AbstractAnimatedIcon() {
        this(0, 41);
    }

    /**
     * @param initialDelay milliseconds before the first repaint
     * @param frameInterval milliseconds between frames
     */
    public AbstractAnimatedIcon(int initialDelay, int frameInterval) {
        this.frameInterval = frameInterval;
        timer = new Timer(Math.max(1, frameInterval), e -> nextFrame());
        timer.setInitialDelay(initialDelay);
    }

    protected abstract void paintFrame(Component c, Graphics g, int x, int y);

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        paintFrame(c, g, x, y);
        if (c == null || frameInterval <= 0) return;
        // A renderer is not on screen itself: repaint the table or list it stamps.
        if (c.getParent() instanceof CellRendererPane) c = c.getParent().getParent();
        if (c == null) return;
        synchronized (components) {
            components.add(c);
        }
        if (!timer.isRunning()) timer.start();
    }

    private void nextFrame() {
        List<Component> showing;
        synchronized (components) {
            showing = new ArrayList<>(components);
            components.clear();
        }
        showing.removeIf(c -> !c.isShowing());
        if (!showing.isEmpty()) setFrame(frame + 1);
        for (Component c : showing) c.repaint();
        if (showing.isEmpty() || frameInterval <= 0) timer.stop();
    }

    /**
     * Moves to frame f; called once per frame interval. Subclasses advance their animation here.
     */
    public void setFrame(int f) {
        frame = f;
    }

    public int getFrameInterval() {
        return frameInterval;
    }

    public void setFrameInterval(int frameInterval) {
        this.frameInterval = frameInterval;
        if (frameInterval > 0) timer.setDelay(frameInterval);
        else timer.stop();
    }
}
