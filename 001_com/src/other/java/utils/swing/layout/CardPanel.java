/*
 * Shows one child at a time through a CardLayout whose card names are list positions, so a card
 * can be picked by index or by component; cards shown with showTemporaryCard last only until the
 * next showCard call.
 */
package utils.swing.layout;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class CardPanel extends JPanel {
	
	private final Object LOCK = new Object();
	private final ArrayList<Component> list  = new ArrayList<>();
	private final ArrayList<Component> temps = new ArrayList<>();
	 
	private final CardLayout cl = new CardLayout();

	public CardPanel() {
		setLayout(cl);
	}
	
	@Override
	public Component add(Component comp) {
		// A card's name is the component count when it was added, and removing temporary cards
		// renames the rest, so showCard(int) can rely on the name matching the index.
		super.add(comp, "" + getComponentCount());
		synchronized (LOCK) {
			list.add(comp);
		}
		return comp;
	}
	
	public void showCard(int index) {
		synchronized (LOCK) {
			removeTemps();
		}

		cl.show(this, ""+index);
	}
	
	/**
	 * The caller holds LOCK. Example: A is "0", temporary T is "1" and C, added later, is "2";
	 * removing T renames C to "1", so names again match list indexes.
	 */
	private void removeTemps() {
		if (temps.isEmpty())
			return;
		for (Component c : temps) {
			list.remove(c);
			super.remove(c);
		}
		temps.clear();
		for (int i = 0; i < list.size(); i++) {
			Component c = list.get(i);
			cl.removeLayoutComponent(c);
			cl.addLayoutComponent(c, "" + i);
		}
	}
	
	public void showCard(Component comp) {
		
		synchronized (LOCK) {
			removeTemps();
			
			cl.show(this, ""+list.indexOf(comp));
		}

	
	}
	
	public void showTemporaryCard(Component comp) {
		super.remove(comp);
		synchronized (LOCK) {
			list.remove(comp);
			// Dropping comp from temps first stops showCard below from removing the card it has
			// just re-added; it is marked temporary again only after it is shown.
			temps.remove(comp);
			add(comp);
			showCard(comp);
			temps.add(comp);
		}
	}
}
