package utils.swing.layout;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Use this panel to flip between different sub components. Temporary cards are removed
 * again once another card is shown.
 */
public class CardPanel extends JPanel {

    ArrayList<Component> list = new ArrayList<>();
    ArrayList<Component> temps = new ArrayList<>();
    CardLayout cl = new CardLayout();

    public CardPanel() {
        super();
        setLayout(cl);
    }
    
    @Override
    public Component add(Component comp) {
        // A card is named after the component count before it is added, so the first card is "0",
        // the next "1", and so on.
        super.add(comp, "" + getComponentCount());
        list.add(comp);
        return comp;
    }
    
    public void showCard(int index) {
        removeTemps();
        cl.show(this, "" + index);
    }
    
    public void showCard(Component comp) {
        removeTemps();
        // A component that was never added has index -1, and no card has that name.
        cl.show(this, "" + list.indexOf(comp));
    }
    
    private void removeTemps() {
        if (temps.isEmpty())
            return;
        for (Component c : temps){
            list.remove(c);
            super.remove(c);
        }
        temps.clear();
        // The cards left are renamed after their new index, so showCard(int) still finds them.
        for (int i = 0; i < list.size(); i++) {
            cl.removeLayoutComponent(list.get(i));
            cl.addLayoutComponent(list.get(i), "" + i);
        }
    }
    
    public void showTemporaryCard(Component comp) {
        // The component is removed first, so one that is already present is added again as the
        // last card.
        super.remove(comp);
        list.remove(comp);
        temps.remove(comp);
        add(comp);
        showCard(comp);
        // The component is recorded after showCard, so its own showCard call does not remove it.
        temps.add(comp);
    }
}
