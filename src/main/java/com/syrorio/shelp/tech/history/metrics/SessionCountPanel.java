/*
 * Shows one session type as a small box: a title on a dark band, the session count in large type
 * beneath it, and a formatted duration underneath that. The box's width is measured from the title
 * in the title font and can be replaced through setWidth. The layout sees that width as both the
 * minimum and the preferred width. initWith fills in the count and duration after construction,
 * and setColorForeground recolours the count.
 */
package com.syrorio.shelp.tech.history.metrics;

import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.swing.color.ConfigurableColor;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

public class SessionCountPanel {

	private ElapsedTimeFormatter timerFormatter = new ElapsedTimeFormatter();

	private final String title;

	/**
	 * Width in pixels that both size methods report; it starts as the measured title width and
	 * setWidth replaces it.
	 */
	private int minWidth;
	
	private GbPanel rootComponent = new GbPanel(){
		// Returns the minimum size, so the preferred width is minWidth as well.
		public Dimension getPreferredSize(){
			return getMinimumSize();
		}
		
		// Keeps the height the layout computes but forces the width to minWidth.
		public Dimension getMinimumSize(){
			Dimension d = super.getMinimumSize();
			d.width = minWidth;
			return d;
		}
	};
	private JPanel topPanel = new JPanel(new GridLayout(1,1));
	private JLabel titleLabel = new JLabel();
	private JPanel middlePanel = new JPanel(new GridLayout(1,1));
	private JLabel sessionLabel = new JLabel();
	private JPanel bottomPanel = new JPanel(new GridLayout(1,1));
	private JLabel durationLabel = new JLabel();
	
	public JPanel getRootComponent(){
		return rootComponent;
	}
	
	public SessionCountPanel(String title){

		this.title = title;
		Font font = getTitleFont();
		// measure the title on a scratch image to size the panel
		BufferedImage image = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		g.setFont(font);
		// The title's pixel width in the title font plus 10 for padding, so a 90-pixel title gives
		// 100.
		minWidth = SwingUtilities.computeStringWidth(g.getFontMetrics(), title) + 10;
		// Releases the scratch graphics once the measurement is taken.
		g.dispose();
		initUI();
	}

	public int getWidth(){
		return minWidth;
	}
	
	/**
	 * Only changes what the size methods report; nothing is laid out again here.
	 */
	public void setWidth(int width){
		minWidth = width;
	}
	
	/**
	 * Looks up the TRACKING constant by reflection and returns it; if the lookup throws, it prints
	 * the stack trace and returns null.
	 */
	private static TextAttribute getTrackingTextAttribute() {
	    try {
		    Field field = TextAttribute.class.getDeclaredField("TRACKING");
		    if (field == null) return null;
		    return (TextAttribute)field.get(null);
	    }
	    catch (Exception e) {  // Should never get here
	    	e.printStackTrace();
	    }
		return null;
	}

	private static Font titleFont = null;
	
	/**
	 * Built on first use from the shared large font with an empty attribute map and cached in the
	 * static field, so every box shares one Font instance.
	 */
	private static Font getTitleFont(){

		if(titleFont == null){

			Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
			getTrackingTextAttribute();
			
			titleFont = SHStyle.largeFont.deriveFont(attributes);
		}
		
		return titleFont;
	}
	
	
	/**
	 * Builds the three rows, each a one-cell grid holding a single label. The title is white on
	 * the dark band, and the count and duration rows are white, edged by borders in that dark
	 * colour, with the bottom row closing the box.
	 */
	private void initUI(){

		Color borderColor = SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER;
		
		topPanel.add(titleLabel);
		middlePanel.add(sessionLabel);
		bottomPanel.add(durationLabel);

		rootComponent.add(topPanel,0,0,1,1,1,0,10,1);
		rootComponent.add(middlePanel,0,1,1,1,1,1,10,1);
		rootComponent.add(bottomPanel,0,2,1,1,1,1,10,1);

		titleLabel.setVerticalAlignment(SwingConstants.CENTER);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		sessionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		durationLabel.setHorizontalAlignment(SwingConstants.CENTER);

		titleLabel.setFont(getTitleFont());
		
		sessionLabel.setFont(SHStyle.largererFont);
		durationLabel.setFont(SHStyle.mediumFont);

		titleLabel.setText(title);
		titleLabel.setForeground(Color.white);
		titleLabel.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 2, 0));
		topPanel.setBackground(borderColor);
		middlePanel.setBorder(SHBorderFactory.createMatteBorder(0, 1, 0, 1, borderColor));
		bottomPanel.setBorder(SHBorderFactory.createMatteBorder(0, 1, 1, 1, borderColor));
		
		Color tempColor = new Color(borderColor.getRGB()); // assigned to font
		  
		new ConfigurableColor(tempColor,"SessionCountPanel-" + title, rootComponent);
		
		// This count colour lasts until setColorForeground replaces it, as MetricsHeader does
		// right after construction.
		sessionLabel.setForeground(tempColor);
		
		middlePanel.setBackground(Color.white);
		durationLabel.setForeground(Color.gray);
		bottomPanel.setBackground(Color.white);

	}

	
	/**
	 * A negative duration is clamped to 0, and a zero duration hides the duration row; -5 becomes
	 * 0 and the label is hidden, though its text is still set.
	 */
	public void initWith(int sessions, long duration){
	
		if(duration < 0) duration = 0;
		
		durationLabel.setVisible(duration > 0);
		durationLabel.setText(timerFormatter.getFormattedTime(duration));
		sessionLabel.setText(Integer.toString(sessions));
		
	}

	public void setColorForeground(Color colorForeground){
		sessionLabel.setForeground(colorForeground);
	}
}
