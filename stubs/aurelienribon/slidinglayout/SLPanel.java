// Stand-in for the Sliding Layout library (aurelienribon.slidinglayout, no registry serves it): a panel that lays its
// components out by an SLConfig and slides between configs.
package aurelienribon.slidinglayout;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.JPanel;

import aurelienribon.tweenengine.TweenManager;

public class SLPanel extends JPanel {
	SLConfig config;
	TweenManager tweenManager;
	SLTransition transition;

	public SLPanel() {
		super(null);
	}

	public void setTweenManager(TweenManager tweenManager) {
		this.tweenManager = tweenManager;
	}

	public void initialize(SLConfig config) {
		this.config = config;
		removeAll();
		for (Component c : config.components()) add(c);
		revalidate();
		repaint();
	}

	public SLTransition createTransition() {
		return new SLTransition(this, tweenManager);
	}

	@Override
	public void doLayout() {
		if (config == null || transition != null) return;
		for (Map.Entry<Component, Rectangle> e : config.compute(getWidth(), getHeight()).entrySet())
			e.getKey().setBounds(e.getValue());
	}
}
