package com.syrorio.shelp.tech.utils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

import utils.swing.components.switches.image.Switch;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

/** 
 * 
 * "image switch" customisation implementation of two states, ON (monitoring) and OFF (not monitoring) 
 * 
 *
 */
public class MonitoringSwitch extends Switch {

	public MonitoringSwitch() {
		super(ImageLoader.getImageIcon("images/svg/general/switch-on-green.svg," + 26), 
				ImageLoader.getImageIcon("images/svg/general/switch-off-green.svg," + 26), 
				ImageLoader.getImageIcon("images/svg/general/switch-undefined.svg," + 26)
		);
		// The width of 26 before scaling matches the size requested with each icon.
		setPreferredSize(new Dimension(QuaneVikLookAndFeel.scale(26), QuaneVikLookAndFeel.scale(14)));
	}

	/* Called on paint of object; centers the switch image before painting. */
	@Override public void paintComponent(Graphics g) {
		// remember current graphics transform matrix for restoration
		Graphics2D g2d = (Graphics2D) g;
		AffineTransform old = g2d.getTransform();

		// The finally block restores the transform even if painting throws, so borders and later
		// painting are not shifted.
		try {
			// Centres the preferred-size area, then lifts it by 6 scaled pixels. At scale 1, a
			// 40x30 component gets an offset of (7, 2).
			int x = (getWidth() / 2) - getPreferredSize().width / 2;
			int y = (getHeight() / 2) - getPreferredSize().height / 2;
			g.translate(x, y - QuaneVikLookAndFeel.scale(6));

			// paint component
			super.paintComponent(g);
		} finally {
			((Graphics2D) g).setTransform(old);
		}
	}

	/** 
	 * Test frame 
	 */ 
	public static void main(String[] args) {
		QuaneVikFrame testFrame = QuaneVikFrame.getTestFrame();
		testFrame.setSize(500, 500);
		JPanel test = new JPanel(new GridLayout(0, 2));

		Switch[] boxes = new Switch[] {
				new MonitoringSwitch()
		};

		for (Switch box : boxes)
			test.add(box);

		testFrame.getContentPane().add(test);
		testFrame.setVisible(true);
	}

}
