/*
 * A popup menu whose show call shifts the requested position so the whole menu fits on the
 * invoker's screen.
 */
package utils.swing.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPopupMenu;

/**
 * this JPopupMenu can ensure it opens fully on the screen.
 */
public class JSmartPopupMenu extends JPopupMenu {
	public JSmartPopupMenu() {
		super();
	}

	public JSmartPopupMenu(String string) {
		super(string);
	}

	//fix menu scrolling beyond the edge of the screen
	public void show(Component invoker, int x, int y) {   
		int smartX = x, smartY = y;
		int fudge = 0;

		// With no invoker the coordinates are passed through unchanged.
		if (invoker == null) {
			//use wherever the menu is
		}
		else {
			Rectangle screenBounds = invoker.getGraphicsConfiguration().getBounds();   
			Dimension screenSize = screenBounds.getSize();   
			double invokerX = invoker.getLocationOnScreen().getX();
			double invokerY = invoker.getLocationOnScreen().getY();   

			double screenPopupX = invokerX + x;
			double screenPopupY = invokerY + y;
			double popupHeight = getPreferredSize().getHeight();   
			double popupWidth = getPreferredSize().getWidth(); 

	      // Shifts the menu up so its bottom meets the screen's bottom edge, e.g. screen y 0 and
	      // height 1080, invoker at 900, y 100, menu 200 high: 1000 + 200 passes 1080, so y
	      // becomes 1080 - 200 - 900 = -20, which is screen y 880.
	      if (screenPopupY + popupHeight > screenSize.getHeight()+screenBounds.y) {
					    smartY = (int) (screenSize.getHeight() - popupHeight - invokerY);

					    smartY += screenBounds.y;
	      }

	      if (screenPopupX + popupWidth > screenSize.getWidth()+screenBounds.x) {
					    smartX = (int) (screenSize.getWidth() - popupWidth - invokerX);

					    smartX += screenBounds.x;
	      }
		}

                 super.show(invoker, smartX, smartY+fudge);
            }
}
