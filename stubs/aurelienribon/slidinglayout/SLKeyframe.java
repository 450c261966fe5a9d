// Stand-in for the Sliding Layout library (aurelienribon.slidinglayout, no registry serves it): one step of a transition,
// the config to reach, its duration and the sides components enter from / leave to.
package aurelienribon.slidinglayout;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

public class SLKeyframe {
	final SLConfig config;
	final float duration;
	final Map<Component, SLSide> startSides = new HashMap<>(), endSides = new HashMap<>();

	public SLKeyframe(SLConfig config, float duration) {
		this.config = config;
		this.duration = duration;
	}

	public SLKeyframe setStartSide(SLSide side, Component... cmps) {
		for (Component c : cmps) startSides.put(c, side);
		return this;
	}

	public SLKeyframe setEndSide(SLSide side, Component... cmps) {
		for (Component c : cmps) endSides.put(c, side);
		return this;
	}
}
