package utils.swing.cui.types;

import java.util.ResourceBundle;

import javax.swing.JComponent;

import utils.swing.layout.GbPanel;

/**
 * One field of a configurable form: a label and a component, its filled out value, validity and
 * its XML form.
 */
public interface CUIField {

	/**
	 * The label as given by the form's author; used as the key of the field's results.
	 */
	String getLabel();

	/**
	 * The label shown, which may be a translation of getLabel.
	 */
	String getDisplayLabel();

	void setDisplayLabel(String displayLabel);

	JComponent getComponent();

	/**
	 * Adds the label and the component to the panel as columns x and x + 1 of row y.
	 */
	void populate(GbPanel panel, int x, int y);

	boolean isValid();

	String toXML(int tabs);

	/**
	 * The value as shown to a person, or null where the field has none.
	 */
	ResultPair getReadableFilledOutData(ResourceBundle bundle);

	/**
	 * The value in the form setStorableFilledOutData reads back.
	 */
	ResultPair getStorableFilledOutData();

	void setStorableFilledOutData(ResultPair data);

	/**
	 * Resets the field to its default value.
	 */
	void clearContents();
}
