package utils.swing.cui.ui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/**
 * Superclass of all Type Specific Config UIs.
 * <p>
 * It consists of Configuration Components common to all Types such as:
 * <ul>
 * <li>Hide from Customer Option</li>
 * <li>Remember Last Option</li>
 * </ul>
 * 
 *
 */
public abstract class ConfigUI {
	protected final GbPanel rootComponent;
	protected final ResourceBundle bundle;

	private final AbstractField.ChangeListener listener;

	protected final ActionChangeListener actionChangeListener = new ActionChangeListener();
	protected final KeyChangeListener keyChangeListener = new KeyChangeListener();

	protected JPanel allFieldsConfigPanel;
	private JCheckBox rememberBox;
	private JCheckBox hideFromCustomer;

	public ConfigUI(ResourceBundle bundle, AbstractField.ChangeListener listener) {
		this.rootComponent = new GbPanel(new ScaledInsets(5, 5, 5, 5));
		// The bundle must be set before initUI below, which reads it.
		this.listener = listener;
		this.bundle = bundle;

		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(0, 5, 5, 5));
		// Calls the overridden initUI before any subclass field initializer or constructor body
		// runs. Subclass fields assigned there must therefore have no initializer.
		initUI();
	}

	/**
	 * A null listener means changes are not reported. The changed argument is always null.
	 */
	protected void notifyOfChange() {
		if (listener != null)
			listener.changed(null);
	}

	/**
	 * Returns the component displaying the custom Config UI of the CUIField.
	 */
	public GbPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * Creates the components common to all fields; subclasses add their own
	 * components around them.
	 */
	public void initUI() {
		rememberBox = new JCheckBox(bundle.getString("REMEMBER_LAST"));
		hideFromCustomer = new JCheckBox(bundle.getString("HIDE_CUST"));
		rememberBox.addActionListener(actionChangeListener);
		hideFromCustomer.addActionListener(actionChangeListener);

		// common Remember Last button etc
		allFieldsConfigPanel = new ColorPropagatingPanel(new GridLayout(0, 1, SHLF.scale(8), SHLF.scale(8)));
		// GridLayout with 0 rows and 1 column stacks the checkboxes vertically, one row each.
		allFieldsConfigPanel.add(rememberBox);
		allFieldsConfigPanel.add(hideFromCustomer);

	}

	/**
	 * Save the typeSpecific Configurations to the <code>CUIField</code>
	 * <code>uiType</code>.
	 * 
	 * @param uiType
	 */
	public void saveConfigurationTo(CUIField uiType) {
		// Only AbstractField instances carry these common settings; other CUIField types are left
		// unchanged.
		if (uiType instanceof AbstractField) {
			AbstractField field = (AbstractField) uiType;
			field.setRememberLastInput(rememberBox.isSelected());
			field.setVisibleToCustomer(!hideFromCustomer.isSelected());
		}
	}

	/**
	 * Load the Components depending on the Configuration of
	 * <code>CUIField</code> {@code uiType}
	 * 
	 * @param uiType
	 */
	public void loadConfigurationFrom(CUIField uiType) {
		// Other CUIField types leave both checkboxes in their current state.
		if (uiType instanceof AbstractField) {
			AbstractField field = (AbstractField) uiType;
			rememberBox.setSelected(field.getRememberLastInput());
			hideFromCustomer.setSelected(!field.isVisibleToCustomer());
		}
	}

	/**
	 * Reports every key release as a change, without checking which key it was.
	 */
	class KeyChangeListener extends KeyAdapter {
		@Override
		public void keyReleased(KeyEvent e) {
			if (listener != null)
				listener.changed(null);
		}
	}

	/**
	 * Reports every action, such as a checkbox toggle or a combo selection, as a change.
	 */
	class ActionChangeListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (listener != null)
				listener.changed(null);
		}
	}
}
