/*
 * Builds a two-line Swing editor for a trigger schedule: a start date-time with a machine-time or
 * GMT choice on the first line, and an optional "repeat every N units" on the second. Getters and
 * setters read and write the widgets directly, so init must have run first, which the constructor
 * ensures. The repeat check box decides what getBlockCount reports and whether the count and unit
 * editors are enabled. Every editor forwards its edits to the inherited proxyChangeListener.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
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

import utils.progtools.date.YMD;
import utils.swing.SwingUtil;
import utils.swing.components.SHComboBox;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.VariableLinePanel;

public class ScheduleField extends AbstractField {
	/**
	 * Sentinel for "no repeat limit", 10^100. getBlockCount returns it when repeating is off, and
	 * setBlockCount treats any value at or above it as off.
	 */
	private final static double		MAX_COUNT				= Math.pow(10, 100);

	private JComponent				rootComponent;					// combined
																	// root
																	// component
	private VariableLinePanel		vp, vp2;						// two
																	// horizontal
																	// lines
	private JTextField				num;							// number
																	// of
																	// blocks
																	// of
																	// recurring
																	// time
	private JLabel					from;							// from
																	// label
	private JSpinner				timeSpinner;					// starting
																	// time part
																	// editor
	private SHComboBox				blocks;							// recurring
																	// time
																	// block
																	// unit
	private SHComboBox				timezone;						// time
																	// zone
																	// selector
	private JCheckBox				repeatBox		= null;			// repeat
																	// check
																	// box

	public double getBlockCount() {
		// With repeat on, the trimmed text is parsed, so " 3 " gives 3.0. Empty or non-numeric
		// text makes Double.parseDouble throw NumberFormatException.
		if (repeatBox.isSelected()) {
			return Double.parseDouble(num.getText().trim());
		}
		return MAX_COUNT;
	}

	public int getBlockUnit() {
		// Index into the unit list built in init: 0 seconds, 1 minutes, 2 hours, 3 days.
		return blocks.getSelectedIndex();
	}

	public String getYMDHMS() {
		// SpinnerDateModel holds Date values, so the cast matches what the model stores. YMD does
		// the string conversion in both directions.
		Date date=(Date)timeSpinner.getValue();
		System.out.println("GOT "+date);
		return YMD.dateToYMD(date);
	}
	public void setYMDHMS(String datestring) {
		Date date=YMD.ymdToDate(datestring);
		timeSpinner.setValue(date);
	}
	
	public boolean useGMT() {
		// Index 1 is the GMT entry of the timezone combo; index 0 is the machine's own zone.
		return timezone.getSelectedIndex()==1;
	}

	public void setBlockCount(double d) {
		// Round trip with getBlockCount: MAX_COUNT or more unchecks the repeat box and clears the
		// text. Anything smaller checks the box and writes the number, so 5 becomes the text
		// "5.0".
		if (d >= MAX_COUNT) {
			repeatBox.setSelected(false);
			num.setText("");
		} else {
			repeatBox.setSelected(true);
			num.setText(""+d);
		}
		// setSelected fires no action event, so the enabled state has to be refreshed here by
		// hand.
		updateEnabled();
	}

	public void setBlockUnit(int n) {
		blocks.setSelectedIndex(n);
	}

	public void setUseGMT(boolean b) {
		if (b) {
			timezone.setSelectedIndex(1);
		} else {
			timezone.setSelectedIndex(0);
		}
	}

	// constructs a blank schedule field
	public ScheduleField(String label, ChangeListener changeListener) {
		super("schedule", label, changeListener);
		// init builds every child widget that the getters and setters rely on.
		init();
	}

	private void init() {
		vp = new VariableLinePanel(1, false, true);
		vp2 = new VariableLinePanel(1, false, true);
		
		// Two stacked rows, one per VariableLinePanel, with gaps scaled for the look and feel.
		rootComponent=new JPanel(new GridLayout(2,1,QuaneVikLookAndFeel.scale(5), QuaneVikLookAndFeel.scale(5)));
		rootComponent.add(vp);
		rootComponent.add(vp2);
		
		num = TextField.getTextFieldForType(2);
		// Keystrokes in the count field are reported through the same change listener as the other
		// editors.
		num.addKeyListener(proxyChangeListener);
		SwingUtil.setWidth(num, QuaneVikLookAndFeel.scale(100));

		{
			timeSpinner=new JSpinner(new SpinnerDateModel());
			JSpinner.DateEditor tse=
					new JSpinner.DateEditor(timeSpinner, "EEE dd/MMM/yyyy HH:mm");
			timeSpinner.setEditor(tse);
			// Starts at the current moment until setYMDHMS replaces it.
			timeSpinner.setValue(new Date());

			// spinner without the up/down arrow buttons
			timeSpinner.setUI(new BasicSpinnerUI() {
				@Override
				protected Component createNextButton() {
					return null;
				}

				@Override
				protected Component createPreviousButton() {
					return null;
				}

			});

			timeSpinner.addChangeListener(proxyChangeListener);
		}

		blocks = new SHComboBox(new Object[] { Language.get("UNIT_SECONDS"), Language.get("UNIT_MINUTES"), Language.get("UNIT_HOURS"), Language.get("UNIT_DAYS") });
		blocks.addActionListener(proxyChangeListener);

		timezone = new SHComboBox(new Object[] { Language.get("TIMEZONE_MACHINE"), Language.get("TIMEZONE_GMT") });
		timezone.addActionListener(proxyChangeListener);

		SwingUtil.setHeightToShortest(num, timeSpinner, timezone, blocks);

		
		// The spinner takes the text field's background so both editors look alike.
		timeSpinner.setBackground(num.getBackground());
		blocks.setBorder(null);
		timezone.setBorder(null);

		vp.setGridSpacing(new ScaledInsets(0, 0, 0, 4));

		from = new JLabel(Language.get("PERFORM_FROM_SPECIFIED_TIME2"));

		repeatBox = new JCheckBox(Language.get("REPEAT_EVERY"));
		// Toggling the box both enables or disables the count and unit editors and reports a
		// change.
		repeatBox.addActionListener(e -> updateEnabled());
		repeatBox.addActionListener(proxyChangeListener);



		// we add horizontal line one
		// from label
		// timeSpinner
		// timezone
		vp2.setGridSpacing(new ScaledInsets(0, 0, 0, 4));
		vp.add(from);
		vp.add(timeSpinner);
		vp.add(timezone);
		
		// repeat every line
		// repeatBox
		// number
		// blocks
		vp2.add(repeatBox);
		vp2.add(num);
		vp2.add(blocks);

		// Repeat starts unchecked, so count and unit start disabled.
		updateEnabled();
	}

	// updates component enabled status
	private void updateEnabled() {
		// Does nothing if the check box has not been created yet.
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

	// set field background color
	@Override
	public void setBackground(Color c) {
		// Only the spinner and the timezone combo follow the new colour; the count field and unit
		// combo keep their own.
		super.setBackground(c);
		timeSpinner.setBackground(c);
		timezone.setBackground(c);
	}

	@Override
	public JComponent getComponent() {
		// Callers place this two-line panel in the form.
		return rootComponent;
	}

	@Override
	protected void toXML(StringBuffer xml, int tabCount) {
	}

	@Override
	public ResultPair getReadableFilledOutData(ResourceBundle bundle) {
		return null;
	}

	@Override
	public ResultPair getStorableFilledOutData() {
		return null;
	}

	@Override
	public void setStorableFilledOutData(ResultPair data) {
	}

	@Override
	public void clearContents() {
	}

	

}
