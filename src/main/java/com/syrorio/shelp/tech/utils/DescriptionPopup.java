/*
 * A clickable info icon that, on mouse release, opens a popup with popupText centred above itself,
 * with an arrow pointing down at the icon. Hovering swaps in the enabled icon, and leaving
 * restores the disabled one, which is also the starting icon.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import utils.swing.borders.ArrowBorder;
import utils.swing.components.JSmartPopupMenu;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.dialog.contents.FixedWidthLabel;
import utils.swing.dialog.contents.FixedWidthPanel;

public class DescriptionPopup extends JLabel {
	private String popupText;

	public DescriptionPopup() {
		this(null);
	}

	public DescriptionPopup(String popupText) {
		this(popupText, null, null);
	}

	public DescriptionPopup(String popupText, Icon enabled, Icon disabled) {
		this.popupText = popupText;
		// The defaults apply only when enabled is null, and then they replace any disabled icon
		// that was passed in.
		if (enabled == null) {
			enabled = TechnicianIcons.INFO_CIRCLE.get();
			disabled = TechnicianIcons.INFO_CIRCLE_BW.get();
		}

		// Effectively final copies, so the anonymous listener can capture them.
		Icon finalEnabled = enabled;
		Icon finalDisabled = disabled;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup();
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				setIcon(finalEnabled);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setIcon(finalDisabled);
			}
		});
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setIcon(finalDisabled);
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public void setPopupText(String popupText) {
		this.popupText = popupText;
	}

	public void showPopup() {
		// The <html> prefix asks Swing to render popupText as HTML; a null popupText becomes the
		// literal text "null".
		FixedWidthLabel label = new FixedWidthLabel("<html>" + popupText);

		FixedWidthPanel parent = new FixedWidthPanel(new GridLayout(1, 1));
		parent.add(label);
		parent.setBorder(SHBorderFactory.createEmptyBorder(0, 2, 8, 2));
		parent.setPreferredWidth(SHLF.scale(300));

		JSmartPopupMenu popupMenu = new JSmartPopupMenu();
		popupMenu.add(parent);

		ArrowBorder arrowBorder = new ArrowBorder();
		popupMenu.setBorder(arrowBorder);
		parent.setBackground(arrowBorder.getBackgroundColor());

		arrowBorder.setArrowLocation(new ArrowBorder.ArrowPosition(ArrowBorder.Side.BOTTOM, popupMenu.getPreferredSize().width / 2));

		Dimension size = popupMenu.getPreferredSize();
		// Centres the popup over the label and places it above with a scaled 2-pixel gap, e.g. a
		// label width of 20 and a popup width of 300 give x = 10 - 150 = -140.
		int loc = getWidth() / 2 - size.width / 2;
		popupMenu.show(this, loc, -size.height - SHLF.scale(2));
	}
}
