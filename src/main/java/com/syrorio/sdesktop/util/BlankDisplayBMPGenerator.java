/*
 * Renders an optional icon, a bold title and a wrapped message stacked on a coloured panel, then
 * saves that panel as a BMP file. The panel is packed into a frame that is never shown, so the
 * layout gives every label a size, and it is then painted into an off-screen image of the panel's
 * preferred size. The frame is disposed before the image is written.
 */
package com.syrorio.sdesktop.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.text.View;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.swing.utils.shadowlabel.ShadowLabelUI;

public class BlankDisplayBMPGenerator {
	public static void generateBitmapImage( File targetFile, String title, String message, ImageIcon image, Color background ) throws IOException {
		System.out.println("[BlankDisplayBMPGenerator] Creating BMP...");
		
		GbPanel panel = new GbPanel();
		panel.setBackground(background);
		
		JLabel imageLabel;
		if( image != null ) {
			imageLabel = new JLabel(image);
		} else {
			imageLabel = new JLabel();
		}
		
		JLabel titleLabel = new JLabel( title );
		titleLabel.setUI(ShadowLabelUI.upShadowUI);
		titleLabel.setForeground(new Color( 254,254,254 ));
		titleLabel.setFont( titleLabel.getFont().deriveFont( Font.BOLD, QuaneVikLookAndFeel.scale(20.0F) ) );
		titleLabel.setHorizontalAlignment( SwingConstants.CENTER );
		
		// Wrapping the message in html tags makes the label render it as HTML, so any markup
		// inside the message is interpreted. This is also what creates the "html" view that is
		// read below.
		JLabel messageLabel = new JLabel( "<html><center>"+message+"</center></html>" );
		messageLabel.setForeground(new Color( 224,224,224) );
		messageLabel.setFont(SHStyle.mediumFont);
		messageLabel.setHorizontalAlignment( SwingConstants.CENTER );
		
		panel.add( imageLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0,0,20,0 ) );
		panel.add( titleLabel, 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0,0,20,0 ) );
		// Only this row has vertical weight 1 and fills both ways, so any extra height goes to the
		// message, which is anchored to the top.
		panel.add( messageLabel, 0, 2, 1, 1, 1, 1 , GridBagConstraints.NORTH, GridBagConstraints.BOTH );
		
		// size the label's html view to a fixed width so the wrapped text gets its height
		View view = (View) messageLabel.getClientProperty( "html" );
		// A width of 400 with height 0 makes the view wrap its lines at 400 pixels. The preferred
		// Y span then gives the height of the wrapped text.
		view.setSize(400, 0);
		float w = view.getPreferredSpan( View.X_AXIS );
		float h = view.getPreferredSpan( View.Y_AXIS );
		messageLabel.setSize( (int) w, (int) h );
		
		JFrame dummyFrame = new JFrame();
		dummyFrame.getContentPane().add( panel );
		// The frame is packed so the layout gives the panel and its labels real bounds; otherwise
		// the panel would be painted at zero size.
		dummyFrame.pack();
	
		// render the panel
		Dimension dim = panel.getPreferredSize();
		// TYPE_INT_RGB has no alpha, so the background is painted opaque. A zero width or height
		// from the preferred size makes this constructor throw.
		BufferedImage bufferedImage = new BufferedImage( dim.width, dim.height, BufferedImage.TYPE_INT_RGB );
		Graphics2D graphics = bufferedImage.createGraphics();
		panel.paint( graphics );
		graphics.dispose();

		dummyFrame.dispose();
		
		// write out
		ImageIO.write(bufferedImage, "bmp", targetFile );

		System.out.println("[BlankDisplayBMPGenerator] Wrote display image file: "+targetFile.getAbsolutePath());
	}
}
