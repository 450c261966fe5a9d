/*
 * Swing form field for an alert schedule: a start date-time, a time zone choice (machine or GMT),
 * and a repeat interval made of a count and a unit. The constructor calls init, which builds every
 * widget once and routes each edit to the base class's proxyChangeListener. The getters and
 * setters read and write those widgets directly. Switches.SH_tool_schedule_ui picks one of two
 * layouts, two rows with a repeat checkbox or one row without it, and getBlockCount and
 * setBlockCount behave differently under each.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.plaf.basic.BasicSpinnerUI;

import utils.swing.SwingUtil;
import utils.swing.components.SHComboBox;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.VariableLinePanel;
import utils.switches.Switches;

public class ScheduleField extends AbstractField {
	/**
	 * Sentinel count meaning "does not repeat": in the checkbox layout an unchecked repeat box
	 * reads back as this value, and any count at or above it unchecks the box.
	 */
	private static final double MAX_COUNT = Math.pow(10, 100);
	public static final String SCHEDULE_TYPE = "schedule";
	private JComponent rootComponent;
	private VariableLinePanel vp, vp2;
	private JTextField num;
	private JLabel from;
	private JSpinner timeSpinner;
	private SHComboBox blocks;
	private SHComboBox timezone;
	/**
	 * Stays null unless the checkbox layout is built, which is how updateEnabled tells the two
	 * layouts apart.
	 */
	private JCheckBox repeatBox = null;

	/**
	 * With the repeat box unchecked the text is ignored and MAX_COUNT is returned; otherwise the
	 * trimmed text is parsed, so "12" gives 12.0 and empty or non-numeric text throws
	 * NumberFormatException.
	 */
	public double getBlockCount() {
		if (Switches.SH_tool_schedule_ui) {
			if (repeatBox.isSelected())
				return Double.parseDouble(num.getText().trim());
			else
				return MAX_COUNT;
		} else {
			return Double.parseDouble(num.getText().trim());
		}
	}

	/**
	 * The index follows the combo order built in init: 0 seconds, 1 minutes, 2 hours, 3 days.
	 */
	public int getBlockUnit() {
		return blocks.getSelectedIndex();
	}

	public long getStartTime() {
		return ((Date) timeSpinner.getValue()).getTime();
	}

	/**
	 * Index 0 is machine time and index 1 is GMT, the same mapping setUseGMT writes.
	 */
	public boolean useGMT() {
		return timezone.getSelectedIndex() == 1;
	}

	/**
	 * For example setBlockCount(30) checks the box and shows "30.0", while
	 * setBlockCount(MAX_COUNT) unchecks it and clears the text; updateEnabled then makes the count
	 * and unit match the box.
	 */
	public void setBlockCount(double count) {
		if (Switches.SH_tool_schedule_ui) {
			if (count >= MAX_COUNT) {
				repeatBox.setSelected(false);
				num.setText("");
			} else {
				repeatBox.setSelected(true);
				num.setText("" + count);
			}
			updateEnabled();
		} else {
			num.setText("" + count);
		}
	}

	public void setBlockUnit(int unit) {
		blocks.setSelectedIndex(unit);
	}

	public void setStartTime(long time) {
		timeSpinner.setValue(new Date(time));
	}

	public void setUseGMT(boolean useGMT) {
		if (useGMT) {
			timezone.setSelectedIndex(1); // GMT
		} else {
			timezone.setSelectedIndex(0); // Machine
		}
	}

	public ScheduleField(String label, utils.swing.cui.types.fields.AbstractField.ChangeListener changeListener) {
		super(SCHEDULE_TYPE, label, changeListener);
		init();
	}

	private void init() {
		// In the checkbox layout vp holds the start time row and vp2 the repeat row, stacked by a
		// two-row grid; otherwise vp alone is the root.
		vp = new VariableLinePanel(1, false, true);
		if (Switches.SH_tool_schedule_ui) {
			vp2 = new VariableLinePanel(1, false, true);
			rootComponent = new JPanel(
					new GridLayout(2, 1, QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5)));
			rootComponent.add(vp);
			rootComponent.add(vp2);
		} else {
			rootComponent = vp;
		}
		num = TextField.getTextFieldForType(2);
		num.addKeyListener(proxyChangeListener);
		SwingUtil.setWidth(num, QuaneVikLookAndFeel.scale(100));
		timeSpinner = new JSpinner(new SpinnerDateModel());
		JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(timeSpinner, "EEE dd/MMM/yyyy HH:mm");
		timeSpinner.setEditor(timeEditor);
		timeSpinner.setValue(new Date()); // start at the current time
		// hide the arrow buttons
		timeSpinner.setUI(new BasicSpinnerUI() {
			protected Component createNextButton() {
				return null;
			}

			protected Component createPreviousButton() {
				return null;
			}

		});
		timeSpinner.addChangeListener(proxyChangeListener);
		blocks = new SHComboBox(new Object[] { Language.get("UNIT_SECONDS"), Language.get("UNIT_MINUTES"),
				Language.get("UNIT_HOURS"), Language.get("UNIT_DAYS") });
		blocks.addActionListener(proxyChangeListener);
		timezone = new SHComboBox(new Object[] { Language.get("TIMEZONE_MACHINE"), Language.get("TIMEZONE_GMT") });
		timezone.addActionListener(proxyChangeListener);
		SwingUtil.setSizesToShortest(new JComponent[] { num, timeSpinner, timezone, blocks });
		// The spinner takes the text field's background so both inputs look alike.
		timeSpinner.setBackground(num.getBackground());
		blocks.setBorder(null);
		timezone.setBorder(null);
		vp.setGridSpacing(new ScaledInsets(0, 0, 0, 4));
		if (Switches.SH_tool_schedule_ui) {
			from = new JLabel(Language.get("PERFORM_FROM_SPECIFIED_TIME2"));
			repeatBox = new JCheckBox(Language.get("REPEAT_EVERY"));
			// The checkbox drives two listeners: this one refreshes the enabled state, and
			// proxyChangeListener reports the toggle like any other edit.
			repeatBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateEnabled();
				}
			});
			repeatBox.addActionListener(proxyChangeListener);
			vp2.setGridSpacing(new ScaledInsets(0, 0, 0, 4));
			vp.add(from);
			vp.add(timeSpinner);
			vp.add(timezone);
			vp2.add(repeatBox);
			vp2.add(num);
			vp2.add(blocks);
			// Run once here so the box, which starts unchecked, begins with the count and unit
			// disabled.
			updateEnabled();
		} else {
			from = new JLabel(Language.get("PERFORM_FROM_SPECIFIED_TIME"));
			vp.add(num);
			vp.add(blocks);
			vp.add(from);
			vp.add(timeSpinner);
			vp.add(timezone);
		}
	}

	/**
	 * Enables the count and unit only while repeating is chosen; in the single-row layout
	 * repeatBox is null, so they are never disabled.
	 */
	private void updateEnabled() {
		if (repeatBox != null) {
			if (repeatBox.isSelected()) {
				num.setEnabled(true);
				blocks.setEnabled(true);
			} else {
				num.setEnabled(false);
				blocks.setEnabled(false);
			}
		}
	}

	/**
	 * Passes the colour on to the spinner and zone combo as well, keeping them matched to the rest
	 * of the field.
	 */
	public void setBackground(Color backgroundColor) {
		super.setBackground(backgroundColor);
		timeSpinner.setBackground(backgroundColor);
		timezone.setBackground(backgroundColor);
	}

	public JComponent getComponent() {
		return rootComponent;
	}

	protected void toXML(StringBuffer buff, int indent) {
	}

	public ResultPair getReadableFilledOutData(ResourceBundle rb) {
		return null;
	}

	public ResultPair getStorableFilledOutData() {
		return null;
	}

	public void setStorableFilledOutData(ResultPair rp) {
	}

	public void clearContents() {
	}

}
