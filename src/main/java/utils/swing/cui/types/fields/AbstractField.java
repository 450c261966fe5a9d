package utils.swing.cui.types.fields;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.validators.Validator;
import utils.swing.customlaf.SHUI;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.RelativeLayout;
import utils.xml.XML14Util;

/**
 * A form field that lays out as a label and a component in one GridBag row. Subclasses supply the
 * component and the XML body, and may hook the sub type and validator setup.
 */
public abstract class AbstractField implements CUIField {
	
	/**
	 * Pass in <code>WIDTH_PERCENTAGE_PREFERRED_SIZE</code> into <code>setWidthPercentage()</code>
	 * to have the field honor its preferred width.   
	 */
	public static final int WIDTH_PERCENTAGE_PREFERRED_SIZE = 1;

	/**
	 * List of validators that determine the validity of this GUI component.
	 * 
	 */
	protected ArrayList<Validator> validators = new ArrayList<Validator>();
	
	/**
	 * Original label as formed by the application programmer
	 */
	protected String label;
	
	/**
	 * Percentage of horizontal slot space given to the GUI component half of the 
	 * field (range is 1-100)
	 */
	protected int widthPercentage = 100; 
	
	/**
	 * listener for GUI component changes themselves
	 */
	private ChangeListener changeListener;
	
	/**
	 * Listener that is registered with GUI components which then fires off the
	 * <code>changeListener</code> defined above.  Done this way because there are
	 * anywhere from 1 to 4 possible eventlisteners for the subclasses of this
	 * class.  Could expose mulitple listeners, but this made for a more uniform
	 * API.
	 */
	protected ProxyChangeListener proxyChangeListener = new ProxyChangeListener();
	
	/**
	 * Name used to identify this field in the form.  Required for some of the
	 * internal methods.
	 */
	protected String ID;
	
	/**
	 * If this field represents a compound field (string vs. email vs. url), then this tells
	 * the field which sub type to render.
	 */
	protected int subType;
	
	/**
	 * Useful to occupy leftover space if a panel needs to fill the space given to it
	 */
	private JPanel emptyPanel;
	
	/**
	 * If a field is given a width percentage, this is the containing panel that 
	 * holds the GUI component and the <code>emptyPanel</code>
	 */
	private JPanel innerPanel;
	
	/**
	 * If the field has units associated with it, this is where the text for
	 * that will be kept.
	 */
	private JLabel unitsLabel;
	
	/**
	 * Swing label rendering the human-readable name of the field on the left
	 */
	private JLabel jLabel;
	
	/**
	 * This is used if there is some reason to override the old label of the 
	 * field without clearing out the saved label.  Useful because labels are supposed
	 * to be invariant no matter what language is used, so we have the separate field
	 * for just displaying.
	 */
	protected String displayLabel;
	
	/**
	 * Units string used to describe the data's values (e.g. "2" could be "2 m" or "2 kg")
	 */
	private String units;

	/**
	 * Special settings for the (outer)insets surrounding this component.
	 */
	private Insets layoutInsets = null;

	/**
	 * unitsLabel exists only after populate has run with units set, hence the null check.
	 */
	public void setVisible(boolean visible) {
		getComponent().setVisible(visible);
		innerPanel.setVisible(visible);
		if (unitsLabel != null) {
			unitsLabel.setVisible(visible);
		}
		jLabel.setVisible(visible);
	}
		
	public interface ChangeListener {
		/**
		 * If a GUI component affecting this form field is changed, notify the
		 * delegate that the field has changed.
		 * @param cUIField
		 *            CUI component that has changed (implies someone is listening
		 *            for events or there is a low level data structure reflecting
		 *            the change).
		 */
		public void changed(AbstractField cUIField);
	}
		
	/**
	 * A single object serves as key, action and change listener, so any subclass control reports
	 * through one path. changeListener is read when each event arrives, so setChangeListener takes
	 * effect on components that are already wired.
	 */
	public class ProxyChangeListener extends KeyAdapter implements ActionListener, javax.swing.event.ChangeListener { 
		ProxyChangeListener() {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			if (changeListener != null) {
				changeListener.changed(AbstractField.this);
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (changeListener != null) {
				changeListener.changed(AbstractField.this);
			}
		}

		public void stateChanged(ChangeEvent e) {
			if (changeListener != null) {
				changeListener.changed(AbstractField.this);
			}
		}
	}

	public AbstractField(String ID, String label, ChangeListener changeListener) {
		// A sub type of -1 means none, and toXML then leaves out the subType attribute.
		this(ID, -1, label, changeListener);
	}
	
	public AbstractField(String ID, int subType, String label, ChangeListener changeListener) {
		this.ID = ID;
		this.label = label;
		this.changeListener = changeListener;
				
		// These hooks run inside the superclass constructor. Subclass overrides therefore run
		// before the subclass field initializers and constructor body.
		setSubType(subType);
		
		// Runs after setSubType, so a subclass's renderLabel must not depend on subclass state.
		initAbstractUI();
	}
	
	/**
	 * Whether the label should be rendered for this CUIField.  Default is true, but there
	 * are reasons some fields modify this (checkbox field)
	 * @return
	 */
	protected boolean renderLabel() {
		return true;
	}

//====================================================================
// Subclass implemented methods
//====================================================================

	/**
	 * Return the actual UI element that should be rendered (will be given a label when the
	 * <code>populate</code> method is called
	 * @return
	 */
	public abstract JComponent getComponent();

//====================================================================
// Superclass implemented methods
//====================================================================

	protected void initComponent() {
		
	}
		
	public int getSubType() {
		return subType;
	}
	
	/**
	 * Set the subtype for this type if applicable (e.g., denoting an e-mail subtype for the string type,
	 * etc.).
	 * @param anyType
	 */
	public void setSubType(int anyType) {
		subType = anyType;
		
		initComponent(); //hook for subtypes that change the appearance and behavior of the component
		
		initValidatorsForSubType(); //add/remove the validators affecting this field (validators can change based on subtype
	}
	
	protected void initValidatorsForSubType() {
		
	}
	
	/**
	 * Return a blurb describing the field option for an XML component
	 * @return
	 */
	public String toXML(int tabs) {
		StringBuffer buffer = new StringBuffer();
		
		// ID is written as the type attribute without escaping. The label below is escaped.
		buffer.append(XML14Util.getIndent(tabs)).append("<CUIField type=\"" + ID + "\" ");
		
		if (subType != -1) {
			String sub = subTypeToName();
			if (sub != null) {
				buffer.append("subType=\"" + sub + "\" ");
			}
		}

		buffer.append("width=\"" + widthPercentage + "\" label=\"" + XML14Util.escape(label) + "\">\n");
		
		// The subclass writes its child elements one indent level deeper than the CUIField tag.
		toXML(buffer, tabs + 1);
		
		buffer.append(XML14Util.getIndent(tabs)).append("</CUIField>");
		
		return buffer.toString();
	}
	
	/**
	 * Specific method used to relay this field in the form for persisting
	 */
	protected abstract void toXML(StringBuffer buffer, int tabs);

	/**
	 * Return a text label describing the field option
	 * @return
	 */
	protected String subTypeToName() {
		return null;
	}

	/**
	 * Return label specified by field's creator that is tied to this field.  Use this
	 * when an id label for the field is required. 
	 */
	public String getLabel() {
		return label;
	}
	
	public void setDisplayLabel(String displayLabel) {
		this.displayLabel = displayLabel;
		// Builds a new jLabel. A label that populate has already placed stays in the panel, so
		// call this before populate.
		initLabel();
	}
	
	public String getDisplayLabel() {
		if (displayLabel == null) {
			return label;
		}
		
		return displayLabel;
	}
	
	public void addValidator(Validator validator) {
		validators.add(validator);
	}
	
	/**
	 * No range check is done here. populate reads a negative value, 0 to 1, and 2 to 100
	 * differently.
	 */
	public void setWidthPercentage(int percentage) {		
		widthPercentage = percentage;
	}

	private void initAbstractUI() {
		initLabel();
		
		innerPanel = new JPanel();
		
		emptyPanel = new JPanel();		
	}
	
	private void initLabel() {
		jLabel = new JLabel(getDisplayLabel());
		
		//workaround to show an empty label if field is part of checkbox field 
		if (!renderLabel()) {
			// The label still occupies the left column even when it is blank, so the columns stay
			// aligned.
			jLabel = new JLabel("");
		}
	}
		
	
	/**
	 * Add fields to a parent panel using GridBag layout with (NumColumns, NumRows) = (2,1)
	 * @param panel
	 * @param X
	 * @param Y
	 */
	public void populate(GbPanel panel, int X, int Y) {				
		//
		// First part of pair is what we are labeling
		//
		Insets leftInsets; 
		
		if (layoutInsets != null) {
			// Cloned so the edits below do not change shared insets.
			leftInsets = (Insets) layoutInsets.clone();
		} else {
			leftInsets = (Insets) panel.getGbPanelInsets().clone();
		}
		
		// No left gap, and no top gap on the first row.
		leftInsets.left = 0;
		
		if (Y == 0) {
			leftInsets.top = 0;
		}
		
		// Panels and scroll panes are taller than a line. The label gets text-field height and a
		// NORTHEAST anchor so it lines up with the top of the component instead of its middle.
		if (getComponent() instanceof JPanel || getComponent() instanceof JScrollPane) {
			int idealHeight = SHUI.TEXT_FIELD_HEIGHT;
			jLabel.setPreferredSize(new Dimension(jLabel.getPreferredSize().width, idealHeight));
			jLabel.setMinimumSize(new Dimension(jLabel.getPreferredSize().width, idealHeight));
			
			panel.add(jLabel, X, Y, 
					1, 1,
					0,1, GridBagConstraints.NORTHEAST, 2, leftInsets);
		} else {
			panel.add(jLabel, X, Y, 
					1, 1,
					0, 1, GridBagConstraints.EAST, 1, leftInsets);			
		}
		
		jLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		//
		// Second part of pair is whatever GUI component we want to select
		//
		
		JComponent content = getComponent();
		
		if (units != null) {
			// A new units label is created on each populate, and setVisible then acts on the
			// latest one.
			unitsLabel = new JLabel(units);
						
			JPanel unitsWrapper = new JPanel(new BorderLayout(QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5)));
			unitsWrapper.add(content, BorderLayout.CENTER);
			unitsWrapper.add(unitsLabel, BorderLayout.EAST);
			
			content = unitsWrapper;
		}
		
		Insets rightInsets;
		
		if (layoutInsets != null) {
			rightInsets = (Insets) layoutInsets.clone();
		} else {
			rightInsets = (Insets) panel.getGbPanelInsets().clone();
		}
				
		rightInsets.right = 0;
		
		if (Y == 0) {
			rightInsets.top = 0;
		}
		
		// A negative value adds the content directly. Values from 0 to 1 keep the preferred width
		// at the west. For 2 to 100, for example 60, RelativeLayout gives the content 60 and
		// emptyPanel 40.
		if (widthPercentage >= 0) {
			if (widthPercentage <= WIDTH_PERCENTAGE_PREFERRED_SIZE) {
				innerPanel.setLayout(new BorderLayout());
				innerPanel.add(content, BorderLayout.WEST);
			} else {
				innerPanel.setLayout(new RelativeLayout(0));
				innerPanel.add(content, new Float(widthPercentage));		
				innerPanel.add(emptyPanel, new Float(100 - widthPercentage));			
			}
			
			// A weight of 100 against the label's 0 gives all extra width to the component column.
			panel.add(innerPanel,
			X+1, Y,
			1,1,
			100, 1, GridBagConstraints.WEST, 2, rightInsets);
		} else {
			panel.add(content,
			X+1, Y,
			1,1,
			100, 1, GridBagConstraints.WEST, 2, rightInsets);
		}
	}

	public boolean isValid() {
		// An empty list counts as valid and null entries are skipped. The first failing validator
		// ends the check.
		for (Validator validator : validators) {
			if (validator != null) {		
				//
				// JComponent is a hook so we can access JTextField as well as 
				// JComboBox
				//
				if (!validator.isValid(getComponent())) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Some fields have units for their results (e.g. 4 ft, 2.0 km, etc.)
	 * @param units
	 */
	public void setUnits(String units) {
		this.units = units;
	}
	
	/**
	 * Call delegate function 
	 */
	public void fireChangeListener() {
		if (changeListener != null) {
			changeListener.changed(this);
		}
	}
	
	public void clearValidators() {
		validators.clear();	
	}
	
	/**
	 * Convenience method to quickly check whether a certain index either violates 
	 * or matches possible valid indices
	 * @param validIndices
	 * @param index
	 * @return
	 */
	public static boolean isValidIndex(int[] validIndices, int index) {
		// A null array means every index is allowed. An empty array allows none.
		if (validIndices == null) {
			return true;
		}
		
		for (int validIndice : validIndices) {
			if (validIndice == index)
				return true;
		}
		
		return false;
	}
	
	/**
	 * If someone wants to mention that the width of this field is significant to the layout, then 
	 * they will get the percentage surrounding this field at the time the method is called.  This
	 * way it doesn't have to call getLayout() which is optional to implement.    
	 * @return
	 */
	public int getWidthPercentage() {
		return widthPercentage;
	}
	
	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	
	public void setBackground(Color backgroundColor) {
		jLabel.setBackground(backgroundColor);
		innerPanel.setBackground(backgroundColor);
		emptyPanel.setBackground(backgroundColor);
	}
	
	/**
	 * Override the outer insets used when laying out this field.
	 * @param layoutInsets
	 */
	public void setLayoutInsets(Insets layoutInsets) {
		this.layoutInsets = layoutInsets;
	}
}
