/*
 * Builds a panel where an admin switches an account timeout on or off and picks the expiry day.
 * The constructor reads the user's stored UTC timestamp and shows its calendar day in the local
 * zone. The checkbox decides whether the date picker is enabled. getTimeoutAccountTime turns the
 * chosen local day back into a UTC timestamp, so both directions carry the day number across
 * rather than the instant.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.TechUser;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.jdatepicker.DateModel;
import org.jdatepicker.JDatePicker;

import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.images.ImageLoader;

public class TimeoutDialogPanel extends FixedWidthGbPanel implements ActionListener {
	private JCheckBox timeoutBox;
	private JDatePicker datePicker;
	public TimeoutDialogPanel(TechUser user) {
		super(new ScaledInsets(5, 5, 5, 5));
		initUI(user);
	}
	private void initUI(TechUser user) {
		timeoutBox = new JCheckBox(Language.get("TECH_TIMEOUT_BOX"));
		timeoutBox.addActionListener(this);
		// A value of zero or below means no timeout: the box starts unchecked and the picker opens
		// on the current date.
		long currentTime = user.getEnabledUntilTimeUTC();
		
		timeoutBox.setSelected(currentTime > 0);
		Date date;
		if (currentTime <= 0) {
			date = new Date();
		} else {
			// Show the stored UTC calendar day as the same day in the local time zone
			Calendar instance = Calendar.getInstance();
			// The year, month and day are read in UTC and then written back after switching to the
			// default zone. This keeps the day number instead of the instant. For example,
			// midnight UTC of day N, seen as an instant in a zone five hours behind, would show
			// day N-1; copying the fields shows day N.
			instance.setTimeZone(TimeZone.getTimeZone("UTC"));
			instance.setTimeInMillis(currentTime);
			int year = instance.get(Calendar.YEAR);
			int month = instance.get(Calendar.MONTH);
			int day = instance.get(Calendar.DATE);
			instance.setTimeZone(TimeZone.getDefault());
			
			instance.set(Calendar.YEAR, year);
			instance.set(Calendar.MONTH, month);
			instance.set(Calendar.DATE, day);
			
			
			// The fields not copied still hold the values read in UTC, and the time is rebuilt
			// from all of them in the local zone.
			currentTime = instance.getTimeInMillis();
			// Prints the converted local date and time to standard output.
			System.out.println(DateFormat.getDateTimeInstance().format(new Date(currentTime)));
			date = new Date(currentTime);
		}
		// The picker gets the language bundle, a clear icon and a popup icon, and starts on the
		// date computed above.
		datePicker = new JDatePicker(Language.getBundle(), 
				ImageLoader.getImageIcon(TechnicianIcons.TREE_FILTER_CLEAR), 
				ImageLoader.getImageIcon(TechnicianIcons.DATE_PICKER_POPUP), 
				date);
		datePicker.setTextEditable(true);
		datePicker.setShowYearButtons(true);
		// Accepts only days strictly after today in the local zone, comparing year, then month,
		// then day. For example, if today is day 10 of a month, day 10 is rejected and day 11
		// accepted, while any later year passes at once.
		datePicker.addDateSelectionConstraint(model->{
			Calendar c = Calendar.getInstance();
			int y = c.get(Calendar.YEAR);
			int m = c.get(Calendar.MONTH);
			int d = c.get(Calendar.DATE);
			if (model.getYear() < y) {
				return false;
			} else if (model.getYear() > y) {
				return true;
			} else if ( model.getMonth() < m) {
				return false;
			} else if ( model.getMonth() > m) {
				return true;
			} else if (model.getDay() > d) {
				return true;
			} else {
				return false;
			}
		});

		
		JLabel expiryLabel = new JLabel(Language.get("TECH_TIMEOUT_EXPIRY"));
		
		// The checkbox spans both columns of row 0, and the label and picker share row 1.
		add(timeoutBox, 0, 0, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		add(expiryLabel, 0, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		add(datePicker, 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// Matches the picker's enabled state to the initial checkbox state; otherwise the picker
		// would stay enabled when no timeout is set.
		updateEnabled();
	}
	
	public boolean timeoutAccount() {
		return timeoutBox.isSelected();
	}
	
	/**
	 * Returns the selected expiry day as a UTC timestamp, or 0 if no timeout is set
	 * @return
	 */
	public long getTimeoutAccountTime() {
		// An unchecked box or an empty picker both give 0, the same value initUI treats as no
		// timeout.
		if (!timeoutAccount()) {
			return 0;
		}
		DateModel<?> model = datePicker.getModel();
		Date date = (Date) model.getValue();
		if (date == null) {
			return 0;
		}
		// This reverses initUI: the day is read in the local zone and written back in UTC, and the
		// other fields keep their local values.
		Calendar instance = Calendar.getInstance();
		instance.setTimeInMillis(date.getTime());
		
		
		int year = instance.get(Calendar.YEAR);
		int month = instance.get(Calendar.MONTH);
		int day = instance.get(Calendar.DATE);
	
		instance.setTimeZone(TimeZone.getTimeZone("UTC"));
		instance.set(Calendar.YEAR, year);
		instance.set(Calendar.MONTH, month);
		instance.set(Calendar.DATE, day);
		return instance.getTimeInMillis();
	}
	
	private void updateEnabled() {
		datePicker.setEnabled(timeoutBox.isSelected());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the timeout checkbox registers this listener, so toggling it is the only event that
		// changes the picker's enabled state.
		if (e.getSource() == timeoutBox) {
			updateEnabled();
		}
	}
	
	

}
