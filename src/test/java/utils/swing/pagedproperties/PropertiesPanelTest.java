package utils.swing.pagedproperties;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The paged properties panel of the technician's options.
 */
public class PropertiesPanelTest {

	@Test
	public void removedPageLeavesTheCards() {
		PropertiesPanel panel = new PropertiesPanel() {
			@Override
			protected void loadProperties() {
			}
		};
		PropertiesPage account = page(panel);
		PropertiesPage tags = page(panel);
		panel.addPropertiesPage("Account", null, null, account);
		panel.addPropertiesPage("Tags", null, null, tags);
		panel.removePropertiesPage(tags);
		assertNull(tags.getParent());
	}

	static PropertiesPage page(PageListener listener) {
		return new PropertiesPage(listener) {
			@Override
			public void save(Object model) {
			}

			@Override
			public void load(Object model) {
			}

			@Override
			public boolean checkIfValid() {
				return true;
			}
		};
	}
}
