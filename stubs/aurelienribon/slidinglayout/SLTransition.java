// Stand-in for the Sliding Layout library (aurelienribon.slidinglayout, no registry serves it): a list of keyframes played
// one after the other; each moves the panel's components from where they are to the keyframe's config, eased by a tween.
package aurelienribon.slidinglayout;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quart;

public class SLTransition implements TweenAccessor<SLTransition> {
	private final SLPanel panel;
	private final TweenManager manager;
	private final List<SLKeyframe> frames = new ArrayList<>();
	private TweenEquation ease = Quart.INOUT;
	private int index;
	private float pos;
	private final Map<Component, Rectangle> from = new HashMap<>(), to = new HashMap<>();

	public SLTransition(SLPanel panel, TweenManager manager) {
		this.panel = panel;
		this.manager = manager;
	}

	public SLTransition push(SLKeyframe kf) {
		frames.add(kf);
		return this;
	}

	public SLTransition setEase(TweenEquation ease) {
		this.ease = ease;
		return this;
	}

	/** Starts the transition; false while the panel is still playing another one. */
	public boolean play() {
		synchronized (panel) {
			if (panel.transition != null) return false;
			panel.transition = this;
		}
		index = 0;
		SwingUtilities.invokeLater(this::next);
		return true;
	}

	private void next() {
		if (index >= frames.size()) {
			panel.transition = null;
			panel.revalidate();
			return;
		}
		SLKeyframe kf = frames.get(index++);
		int w = panel.getWidth(), h = panel.getHeight();
		from.clear();
		to.clear();
		to.putAll(kf.config.compute(w, h));
		for (Component c : panel.getComponents()) {
			Rectangle r = c.getBounds();
			from.put(c, r);
			if (!to.containsKey(c)) to.put(c, kf.endSides.containsKey(c) ? outside(r, kf.endSides.get(c), w, h) : r);
		}
		for (Component c : kf.config.components()) {
			if (c.getParent() == panel) continue;
			panel.add(c, 0);
			Rectangle r = to.get(c);
			from.put(c, kf.startSides.containsKey(c) ? outside(r, kf.startSides.get(c), w, h) : r);
		}
		pos = 0;
		setValues(this, 0, new float[] {0});
		if (manager == null || kf.duration <= 0) {
			end(kf);
			return;
		}
		Tween.to(this, 0, kf.duration).target(1).ease(ease).setCallback((type, source) -> SwingUtilities.invokeLater(() -> end(kf))).start(manager);
		SLAnimator.start();
	}

	private void end(SLKeyframe kf) {
		setValues(this, 0, new float[] {1});
		for (Component c : panel.getComponents())
			if (!kf.config.components().contains(c)) panel.remove(c);
		panel.config = kf.config;
		panel.repaint();
		next();
	}

	private static Rectangle outside(Rectangle r, SLSide side, int w, int h) {
		Rectangle o = new Rectangle(r);
		switch (side) {
			case LEFT: o.x = -r.width; break;
			case RIGHT: o.x = w; break;
			case TOP: o.y = -r.height; break;
			default: o.y = h;
		}
		return o;
	}

	@Override
	public int getValues(SLTransition t, int type, float[] values) {
		values[0] = pos;
		return 1;
	}

	@Override
	public void setValues(SLTransition t, int type, float[] values) {
		pos = values[0];
		for (Map.Entry<Component, Rectangle> e : to.entrySet()) {
			Rectangle a = from.get(e.getKey()), b = e.getValue();
			if (a == null) continue;
			e.getKey().setBounds(Math.round(a.x + (b.x - a.x) * pos), Math.round(a.y + (b.y - a.y) * pos),
					Math.round(a.width + (b.width - a.width) * pos), Math.round(a.height + (b.height - a.height) * pos));
			e.getKey().validate();
		}
		panel.repaint();
	}
}
