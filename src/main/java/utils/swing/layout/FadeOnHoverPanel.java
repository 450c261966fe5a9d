/*
 * Stacks two components in the same grid cell and cross-fades them on hover: entering raises the
 * hidden one's alpha and lowers the main one's, and leaving snaps back to the main one. The amOut
 * flag, set by fadeOut, cuts off any fade steps still queued.
 */
package utils.swing.layout;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/// Extends a GbPanel that will fade between two elements when the mouse hovers over them.
public class FadeOnHoverPanel extends GbPanel implements MouseListener {
	
	public FadeOnHoverPanel() {
		addMouseListener(this);
	}
	
	boolean amOut = false;
	
	private void fadeIn() {
		amOut = false;
		fadeIn(0);
	}
	/**
	 * N is the hidden component's alpha; each next step is queued with invokeLater at N+70, giving
	 * 0, 70, 140 and 210, then 280 clamps to 255 and the fade stops.
	 */
	private void fadeIn(int N) {
		if (amOut) {
			fadeOut();
			return;
		}
		
		if (N > 255) {
			N = 255;
		}
		
		Color fg = main.getForeground();
		Color bg = main.getBackground();
		
		// Both components take main's RGB with only the alpha replaced, so hidden fades in using
		// main's colours.
		hidden.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), N));
		hidden.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), N));
		
		main.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 255-N));
		main.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 255-N));
		
		repaint();
		
		try { Thread.sleep(20); } catch (Exception e) {}
		
		if (N==255) {
			return;
		}
		
		final int NN = N;
		SwingUtilities.invokeLater( ()->{
			fadeIn(NN+70);
		});
	}
	
	private void fadeOut() {
		amOut = true;

		Color fg = main.getForeground();
		Color bg = main.getBackground();
		
		hidden.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0));
		hidden.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 0));
		
		main.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 255));
		main.setForeground(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 255));
				
		
		repaint();
	}
	
	JComponent main, hidden;
	/**
	 * Must be called before the mouse enters, since the fade steps read main and hidden.
	 */
	public void addBoth(JComponent main, JComponent hidden) {
		this.main = main;
		this.hidden = hidden;
		add(main,   0,0,1,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		add(hidden, 0,0,1,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		fadeOut();
	}
	

	@Override public void mouseClicked(MouseEvent e) {}
	@Override public void mousePressed(MouseEvent e) {}
	@Override public void mouseReleased(MouseEvent e) {}
	@Override public void mouseEntered(MouseEvent e) {
		fadeIn();
	}
	@Override public void mouseExited(MouseEvent e) {
		fadeOut();
	}

}
