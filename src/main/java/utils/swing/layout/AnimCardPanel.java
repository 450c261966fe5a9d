package utils.swing.layout;

import aurelienribon.slidinglayout.DoTransition;
import aurelienribon.slidinglayout.SLAnimator;
import aurelienribon.slidinglayout.SLConfig;
import aurelienribon.slidinglayout.SLKeyframe;
import aurelienribon.slidinglayout.SLPanel;
import aurelienribon.slidinglayout.SLSide;
import aurelienribon.slidinglayout.SLTransition;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Quint;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JComponent;

/** <pre>
 *  An animating card panel.
 *  It keeps a history of the calls to the showCard methods,
 *  and where each card was moved to/from, so that it CAN be played backwards.
 *  Playing it backwards is not implemented.
 *  </pre>
 */
public class AnimCardPanel extends SLPanel {

	public static final SLSide TOP = SLSide.TOP;
	public static final SLSide BOTTOM = SLSide.BOTTOM;
	public static final SLSide LEFT = SLSide.LEFT;
	public static final SLSide RIGHT = SLSide.RIGHT;
	
	
	/**
	 * Default length of a slide, in seconds.
	 */
	private final double DEF_SECONDS = 0.6;
	
	private final TweenManager manager;
	private JComponent current;

	private boolean skipHistory = false;// Don't add to history when this is set.
	
	
	// History stuff.
	private final Object history_LOCK = new Object();
	/**
	 * Each entry describes how to slide back to the card that was replaced: that card, the
	 * opposite side and the flipped reverse flag.
	 */
	private final ArrayList<Back> history = new ArrayList<>();  
	
	
	
	public AnimCardPanel() {
		manager = SLAnimator.createTweenManager();
		this.setTweenManager(manager);
	}

	
	private SLConfig getBasicConfig(JComponent showme) {
		return new SLConfig(this)
		.gap(0, 0)
		.col(1)
		.row(1)
		.place(0, 0, showme);
	}


	// A class to hold where the current is, where it is going to go, and what side
	// it is coming from.  This way we can recreate the transition that brought us
	// where we currently are.
	static class Back {
		final JComponent showme;
		final SLSide side;
		final double seconds;
		final boolean reverseTransition;
		public Back(JComponent showme, SLSide side, double seconds,
				boolean reverseTransition) {
			super();
			this.showme = showme;
			this.side = side;
			this.seconds = seconds;
			this.reverseTransition = reverseTransition;
		}
	}
	
	
	
	/**
	 * Wall-clock millis of the last showCard or showInstantCard call.
	 */
	long lastCardShown = 0l;
	public void showInstantCard(JComponent showme) {
		lastCardShown = System.currentTimeMillis();
		initialize(getBasicConfig(showme));
		current = showme;
	}
	
	
	public static SLSide opposite(SLSide side) {
		if (side==TOP) return BOTTOM;
		if (side==BOTTOM) return TOP;
		if (side==RIGHT) return LEFT;
		if (side==LEFT) return RIGHT;
		// Any other value, including null, maps to LEFT.
		return LEFT;
	}
	
	public void showCard(JComponent showme, SLSide side) {
		showCard(showme, side, DEF_SECONDS, false);
	}
	public void showCard(JComponent showme, SLSide side, boolean reverseTransition) {
		showCard(showme, side, DEF_SECONDS, reverseTransition);
	}
	/**
	 * <pre>
	 * @param showme The component to adjust in.
	 * @param side What side to bring it in from.
	 * @param seconds How many seconds to take doing it.
	 * @param reverseTransition - If true, also shifts the current card out to the opposite side.
	 * </pre>
	 */
	public void showCard(JComponent showme, SLSide side, double seconds, boolean reverseTransition) {
		// Stamped even when the call below returns early because the card is already shown.
		lastCardShown = System.currentTimeMillis();

		// If we're already showing it, don't do anything.
		if (isShowing(showme)) {
			return;
		}
		
		// If this is our first card, just show it.
		if (!isInitialized()) {
			// With no current card there is nothing to slide from, so the first card appears
			// without animation or a history entry.
			showInstantCard(showme);
			return;
		}
			
		// The incoming card starts at zero size before the keyframe places it in the single cell.
		showme.setSize(new Dimension(0,0));
		SLConfig config = getBasicConfig(showme);

		SLTransition trans;
		if (reverseTransition) {
			// Move the _previous_ component to the opposite.
			trans = new SLTransition(this, manager).push(
					new SLKeyframe(config, (float)seconds)
					.setStartSide(side, showme)
					.setEndSide(opposite(side), current)
					);
			trans.setEase(Quint.IN);
		} else {
			trans = new SLTransition(this, manager).push(
					new SLKeyframe(config, (float)seconds)
					.setStartSide(side, showme));
			trans.setEase(Quint.OUT);
		}
		// The transition runs on its own; current and history are updated straight after it
		// starts, not when it finishes.
		new DoTransition(trans).start();
		
		
		
		// Set it up so it can go back and forward.
		if (!skipHistory && current!=null) {
			synchronized (history_LOCK) {
				history.add(new Back(
						current, 
						opposite(side), 
						seconds, !reverseTransition));
			}
		}
		
		current = showme;
	}

	
	// Discouraged to use from external. We really need enums to switch the component,
	// So you're encouraged to track the current component yourself, so you can have an
	// enum of pages and not switch based on some goofy string value.
	public boolean isShowing(JComponent comp) {
		// Identity comparison, not equals.
		return current==comp;
	}
	
	
	public boolean isInitialized() {
		// Only showCard and showInstantCard set current, so this is false until one of them has
		// run.
		return current != null;
	}

}
