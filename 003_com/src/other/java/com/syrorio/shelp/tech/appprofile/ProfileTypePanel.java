/*
 * Builds a sidebar with one icon button per profile type and selects the first button when it is
 * built. This object listens for mouse events on every button. Releasing the mouse on a button
 * makes that button the only selected one and passes its type to the listener's showAppsOfType.
 * Entering a button puts a name tag beside it in the root pane's layered pane, and leaving removes
 * the tag. The dark-theme flag is fixed at construction and picks both the background colour and
 * the unselected icon variant.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.ProfileType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.color.ConfigurableColor;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * = Profile Type Sidebar
 *
 * The sidebar contains all the profile types. When selected it selects the apps of that type
 *
 *
 * :toc!#
 */
public class ProfileTypePanel implements MouseListener {

    /**
     * Callers embed this panel; the ProfileTypePanel object is not a component itself, only the
     * MouseListener attached to each button.
     */
    public JPanel getRootComponent(){ return rootComponent; }
    private GbPanel rootComponent = new GbPanel();
	private ProfileType[] profileTypes;
	private ProfileUIListener listener;
	/**
	 * Holds the one tag currently in the layered pane, or null, so it can be removed before a new
	 * one is added or when the mouse exits.
	 */
	private JPanel tooltip;
	private static final Color SELECTED_BUTTON_BACKGROUND = new Color(0xa9cff5);
	private boolean useDarkTheme;

	private static final boolean UI_SHADOW = false;
	private static final boolean UI_BANNER = true;
	
	/**
	 * The sidebar, every button, the filler and the outer ends of the selection gradients all use
	 * this colour, so the selected band fades into its surroundings.
	 */
	private Color getLeftBackground(){
		if ( useDarkTheme ){
			return SHStyle.SLACK_STYLE_DARK_BACKGROUND;
		} else {
			return SHStyle.PANEL_BACKGROUND_MEDIUM;
		}
	}

	/**
	 * useDarkTheme must be set before initUI, because each ButtonPanel reads it while building.
	 * profileTypes must not be null, since initUI iterates over it.
	 */
	public ProfileTypePanel(ProfileUIListener listener,ProfileType[] profileTypes, boolean useDarkTheme){
		this.useDarkTheme = useDarkTheme;
		this.listener = listener;
		this.profileTypes = profileTypes;
		initUI();
		new ConfigurableColor(SELECTED_BUTTON_BACKGROUND, "ProfileTypePanel.ButtonBackground", rootComponent);
	}

	/**
	 * A fixed-height tile that paints its type's icon centred, with a highlight band behind the
	 * icon while it is selected.
	 */
	private class ButtonPanel extends JPanel {
		private ProfileType type;
		private Icon unselectedIcon;
		private Icon selectedIcon;
		private boolean selected;
		private int HEIGHT = QuaneVikLookAndFeel.scale(70);

		public ButtonPanel(ProfileType type){
			super(new GridLayout(1,1));
			this.type = type;
			Icon icon = ImageLoader.getImageIcon(type.getIconKey() + ",48");
			// Only the unselected state uses the dimmer variant, and only in the dark theme; the
			// selected state always shows the plain icon.
			if ( useDarkTheme ){
				unselectedIcon = ImageLoader.getImageIconDimmer(type.getIconKey() + ",48");
			} else {
				unselectedIcon = icon;
			}
			selectedIcon = icon;
			SwingUtil.setHeight(this, HEIGHT);
			setOpaque(true);
			super.setBackground(getLeftBackground());
			// Every button starts unselected; initUI selects the first one afterwards.
			setSelected(false);
		}

		@Override
		public void paintComponent(Graphics g){
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHints(ImageHelper.getQualityRenderingHints());
			Icon icon;
			// With scale 1 and a height of 70, buffer is 8, so the band covers rows 8 to 61. A
			// 3-row gradient above (rows 5–7) and below (rows 62–64) fades it into the background.
			if ( selected ){
				icon = selectedIcon;
				g2d.setColor(SELECTED_BUTTON_BACKGROUND);
				int buffer = QuaneVikLookAndFeel.scale(8);
				g2d.fillRect(0, buffer, getWidth(), getHeight()-2*buffer);
				int gradHeight = QuaneVikLookAndFeel.scale(3);
				int Y = buffer-gradHeight;
				GradientPaint gp1 = new GradientPaint(0, Y, getLeftBackground(), 0, Y+gradHeight, SELECTED_BUTTON_BACKGROUND);
				// The paint is restored in finally so the Graphics leaves this block with its
				// original paint even if a fill throws.
				Paint old = g2d.getPaint();
				try {
					g2d.setPaint(gp1);
					g2d.fillRect(0, Y, getWidth(), gradHeight);
					Y = getHeight() - buffer;
					gp1 = new GradientPaint(0, Y, SELECTED_BUTTON_BACKGROUND, 0, Y+gradHeight, getLeftBackground());
					g2d.setPaint(gp1);
					g2d.fillRect(0, Y, getWidth(), gradHeight);
				} finally {
					g2d.setPaint(old);
				}
			} else {
				icon = unselectedIcon;
			}
			// The icon is centred; for example, a width of 80 and an icon width of 48 give x = 16.
			icon.paintIcon(null, g2d, (getWidth()-icon.getIconWidth())/2, (getHeight()-icon.getIconHeight())/2);
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
			repaint();
		}
	}

	/**
	 * Adds the buttons in rows 0 to n-1 and a filler in row n. The filler is painted in the same
	 * background as the space below the last button.
	 */
	private void initUI(){
		rootComponent.setBorder(SHBorderFactory.createMatteBorder(0, 0, 0, 1, SHStyle.BORDER_COLOR));
		rootComponent.setBackground(getLeftBackground());

		int Y = 0;
		for ( ProfileType type : profileTypes ){
			ButtonPanel buttonPanel = new ButtonPanel(type);
			buttonPanel.addMouseListener(this);

			rootComponent.add(buttonPanel, 0,Y++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);

			// Y has already been incremented, so it equals 1 only right after the first button.
			// With an empty array, no button is selected and only the filler is added.
			if ( Y==1 ){
				buttonPanel.setSelected(true);
			}
		}
		JPanel filler = new JPanel();
		filler.setBackground(getLeftBackground());

		rootComponent.add(filler,0,Y++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
	}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {}

	/**
	 * Selection happens on release; mouseClicked and mousePressed do nothing.
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		if ( e.getSource() instanceof ButtonPanel ){
			ButtonPanel bp = (ButtonPanel)e.getSource();

			// The filler is skipped by the instanceof check, so exactly one ButtonPanel ends up
			// selected.
			for ( Component c : rootComponent.getComponents() ){
				if ( c instanceof ButtonPanel ){
					if ( c==bp ){
						bp.setSelected(true);
					} else {
						((ButtonPanel) c).setSelected(false);
					}
				}
			}
			rootComponent.repaint();

			listener.showAppsOfType(bp.type);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		setShowToolTip(true, e);
	}

	/**
	 * When showIt is true, e's source must be a ButtonPanel. When it is false, e is ignored, which
	 * is why mouseExited can pass null.
	 */
	private void setShowToolTip(boolean showIt, MouseEvent e) {
		JLayeredPane pane = SwingUtil.getRootPane(rootComponent).getLayeredPane();

		if ( showIt ){
			ButtonPanel button = (ButtonPanel) e.getSource();
			// Removing the old tag first keeps at most one tag in the popup layer.
			if ( tooltip != null){
				pane.remove(tooltip);
			}

			tooltip = new TagPanel(button.type.getName());

			Point p = new Point();
			// The tag starts 15 scaled pixels before the button's right edge, is 50 scaled pixels
			// high and is centred vertically on the button. For an 80×70 button at scale 1, p
			// starts at (65, 10) and is then converted to layered-pane coordinates.
			p.x = button.getWidth() - QuaneVikLookAndFeel.scale(15);
			tooltip.setSize(pane.getWidth()-p.x, QuaneVikLookAndFeel.scale(50));
			p.y = button.getHeight()/2 - tooltip.getHeight()/2;
			p = SwingUtilities.convertPoint(button, p, pane);
			tooltip.setLocation(p.x, p.y);

			// POPUP_LAYER lies above the ordinary content layers, so the tag can overlap the
			// panels to the right of the sidebar.
			pane.add(tooltip, JLayeredPane.POPUP_LAYER);
			pane.repaint();
		} else {
			if ( tooltip != null ){
				pane.remove(tooltip);
				tooltip = null;
				pane.repaint();
			}
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		setShowToolTip(false, null);
	}

	class ToolTipFrame extends JPanel {
	}

	/**
	 * Paints a rounded tag with a pointed left end into an offscreen image, puts its label inside
	 * and draws the image with a shadow.
	 */
	class TagPanel extends JPanel {
		private String text;
		private JLabel label;

		public TagPanel(String text){
			this.text = text;
			label = new JLabel(text);
		}

		@Override
		public void paintComponent(Graphics g){
			// The width needed is the text width plus 50 scaled pixels, capped at the panel width.
			// For example, 100 px of text in a 300×50 panel gives originalW 150, so the shape is
			// 125 wide and 25 high.
			float requiredWidth = QuaneVikLookAndFeel.scale(50) + SwingUtilities.computeStringWidth(g.getFontMetrics(), text);
			final float originalW = Math.min(getWidth(), requiredWidth);
			final float originalH = getHeight();

			float w;
			float h;

			w = originalW - QuaneVikLookAndFeel.scale(25);

			h = originalH - QuaneVikLookAndFeel.scale(25);

			float arc = QuaneVikLookAndFeel.scale(3);

			Graphics2D g2d = (Graphics2D) g;
			g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// The outline starts at the left point (0, h/2), rises diagonally to the top edge at x
			// = h/2, and rounds the other corners by arc before closing back to the point.
			GeneralPath path = new GeneralPath();
			path.moveTo(0, h / 2);
			path.lineTo(h/2 -arc, arc);
			path.quadTo(h / 2, 0, h / 2 + arc, 0);
            path.lineTo(w - 1 - arc, 0);
			path.quadTo(w - 1, 0, w - 1, arc);
            path.lineTo(w - 1, h - 1- 2*arc);
			path.quadTo(w - 1, h - 1, w - 1 - arc, h - 1);
            path.lineTo(h / 2 + arc, h - 1);
			path.quadTo(h / 2, h - 1, h/2 -arc, h-1-arc);
			path.closePath();

			BufferedImage image = new BufferedImage((int)originalW, (int)originalH, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = image.createGraphics();
			SwingUtil.setRenderingHints(graphics);

			float targetHeight = (originalH - h)/2;

			// Centring the shape leaves equal margins; with the numbers above, that is 12.5 on
			// each axis.
			graphics.translate(((float)originalW-w)/2, targetHeight);
			graphics.setPaint(SHStyle.BORDER_COLOR_LIGHT);
			graphics.fill(path);
			graphics.setPaint(SHStyle.BORDER_COLOR);
			graphics.draw(path);

			graphics.setPaint(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
			// The label is never added to a container, so it is sized to its preferred size here
			// to give paint its bounds.
			label.setSize(label.getPreferredSize());
			AffineTransform oldTransform = graphics.getTransform();
			try {
				graphics.translate(QuaneVikLookAndFeel.scale(15.0), (h/2) - label.getHeight()/2 - 1f);
				label.paint(graphics);
			} finally {
				graphics.setTransform(oldTransform);
			}
			graphics.dispose();

			// The shape is drawn into an image first so ImageHelper.applyShadow can process it.
			// The result is drawn at the panel origin.
			BufferedImage shadow = ImageHelper.applyShadow(image, QuaneVikLookAndFeel.scale(50), QuaneVikLookAndFeel.scale(-47), QuaneVikLookAndFeel.scale(-47), Color.BLACK, 0.1f);

			g2d.drawImage(shadow, 0, 0, null);
		}
	}


}
