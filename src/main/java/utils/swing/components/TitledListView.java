package utils.swing.components;

import java.awt.Color;
import java.awt.GridBagConstraints;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.swing.layout.GbPanel;

/**
 * Lays out items in one column, with a group header before each run of items that share a title.
 */
public class TitledListView {
	private GbPanel mainContentPanel = new GbPanel();
	private boolean enabled;
	protected ListItem[] items;

	
	/**
	 * Represents a renderable list item
	 *
	 */
	public static class ListItem{
		public String groupTitle;
		public JComponent component;

		
		/**
		 * @param groupTitle title to Identify this item in a List
		 * @param component corresponding Component that can be rendered
		 */
		public ListItem(String groupTitle,JComponent component) {
			this.groupTitle = groupTitle;
			this.component = component;
		}

		/**
		 * Read once while the view is built. Later changes do not hide or show the item.
		 */
		public boolean shouldBeShown() {
			return true;
		}
	}
	

	public TitledListView(ListItem[] items){
		this(items,true);
	}
	
	/**
	 * Creates a renderable list from a list of items
	 * @param items
	 * @param showTitles Show the group titles
	 */
	public TitledListView(ListItem[] items,boolean showTitles){
		this.items =  items;
		// initU and its hooks are overridable and run during construction, before any subclass
		// fields are initialised.
		initU(items, showTitles);		
	}

	public JPanel getRootComponent() {
		return mainContentPanel;
	}

	
	/**
	 * Implement this for custom group title components/rendering
	 * @param item must be the same item that was supplied in the constructor
	 */
	protected JComponent getTitleComponentFor(ListItem item) {
		return new JLabel(item.groupTitle);
	}
	
	protected void initU(ListItem[]items,boolean showTitles) {

		int Y = 0;
		String oldTitle = null;

		for (int i = 0; i < items.length; i++) {
			final String newTitle = items[i].groupTitle;
			JComponent title = getTitleComponentFor(items[i]);
			if (showTitles) {
				// A header appears only when the title differs from the previous item's, so items
				// must be sorted by group to get one header per group.
				if (oldTitle == null || !oldTitle.equals(newTitle)) {

					newTitleAdded();

					mainContentPanel.add(title, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

				}
			}
			// Hidden items are still added and keep their row.
			mainContentPanel.add(items[i].component, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);

			if (items[i].shouldBeShown()) {
				items[i].component.setVisible(true);
			} else {
				items[i].component.setVisible(false);
			}
			oldTitle = newTitle;
		}

		// Last row with weighty 1 takes all spare height, keeping rows at the top.
		JPanel paddy = new JPanel();
		mainContentPanel.add(paddy, 0, Y++, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
	}

	protected void newTitleAdded() {
		
	}
	
	public static void main(String[] args){
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(300, 700);
		
		ListItem items[] = new ListItem[10];
		for(int i = 0; i<items.length; i++){
			JPanel redPanel = new JPanel();
			// Grey levels step by 25, from 0 to 225 for ten items, within the 0–255 range.
			redPanel.setBackground(new Color(i*25, i*25, i*25));
			items[i] = new TitledListView.ListItem("Group "+i, redPanel);
		}
		
		TitledListView listView = new TitledListView(items, true);
		
		JScrollPane sp = new JScrollPane(listView.getRootComponent());
		frame.getContentPane().add(sp);
		frame.setVisible(true);
	}

}
