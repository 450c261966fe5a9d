package utils.swing.cui.layouts;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.layout.GbPanel;

/**
 * Lays fields out one per row, the label on the left and the component on the right. With
 * fillBelow an empty row under the fields takes the spare height, so the fields stay at the top.
 */
public class CUIHorizontalPanel {

	private final GbPanel rootComponent;
	private final boolean fillBelow;
	private final JPanel filler = new JPanel();
	final ArrayList<CUIField> fields = new ArrayList<>();

	public CUIHorizontalPanel(Insets insets, boolean fillBelow) {
		rootComponent = new GbPanel(insets);
		this.fillBelow = fillBelow;
		filler.setOpaque(false);
	}

	public GbPanel getRootComponent() {
		return rootComponent;
	}

	public void add(CUIField field) {
		field.populate(rootComponent, 0, fields.size());
		fields.add(field);
		if (fillBelow) {
			rootComponent.remove(filler);
			rootComponent.add(filler, 0, fields.size(), 2, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		}
		rootComponent.revalidate();
	}

	public void addAll(CUIField[] fields) {
		for (CUIField field : fields) {
			add(field);
		}
	}

	public void setChangeListener(AbstractField.ChangeListener listener) {
		for (CUIField field : fields) {
			if (field instanceof AbstractField) {
				((AbstractField) field).setChangeListener(listener);
			}
		}
	}

	public ArrayList<CUIField> getInvalidFieldTypes() {
		ArrayList<CUIField> invalid = new ArrayList<>();
		for (CUIField field : fields) {
			if (!field.isValid()) {
				invalid.add(field);
			}
		}
		return invalid;
	}

	public boolean isValid() {
		return getInvalidFieldTypes().isEmpty();
	}

	/**
	 * The readable results of the fields, in order; fields without one (labels) add none.
	 */
	public ResultPair[] getFilledOutResults(ResourceBundle bundle) {
		ArrayList<ResultPair> results = new ArrayList<>();
		for (CUIField field : fields) {
			ResultPair result = field.getReadableFilledOutData(bundle);
			if (result != null) {
				results.add(result);
			}
		}
		return results.toArray(new ResultPair[0]);
	}

	public void setBackground(Color color) {
		rootComponent.setBackground(color);
		for (CUIField field : fields) {
			if (field instanceof AbstractField) {
				((AbstractField) field).setBackground(color);
			}
		}
	}

	public void setBorder(Border border) {
		rootComponent.setBorder(border);
	}
}
