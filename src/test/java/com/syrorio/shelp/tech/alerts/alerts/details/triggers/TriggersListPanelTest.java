package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import com.syrorio.shelp.proxy.types.alerts.threshold.FileModifiedThreshold;

/**
 * The trigger list of an alert's details: its minutes field and its AND/OR toggle; a trigger's settings panel.
 * Needs a display (Xvfb).
 */
public class TriggersListPanelTest {

	@Test
	public void minutesTypedBeforeTheConjunctionToggleAreKept() {
		TriggersListPanel panel = new TriggersListPanel(null, null, null, "Triggers", true);
		panel.initFor(new ArrayList<TriggersListPanel.TriggerGroup>(), false, 60000);
		panel.mins.setText("5");
		// what the AND/OR toggle does
		panel.setConjunctionBetweenGroups(true);
		assertEquals("5.0", panel.mins.getText());
		assertEquals(300000, panel.getTimeMS());
	}

	@Test
	public void fileAgeOfSixtyDaysIsKeptInMilliseconds() {
		FileModifiedThreshold alert = new FileModifiedThreshold();
		long sixtyDays = 60L * 24 * 60 * 60000;
		alert.setTriggerOn("backup.dat", sixtyDays, true);
		// the panel shows 86400 minutes and reads them back
		FileModifiedThreshold configured = (FileModifiedThreshold) new TriggerConfigPanel(null, null, alert).getConfiguredAlert();
		assertEquals(sixtyDays, configured.getThresholdMS());
	}

	@Test
	public void triggerOpenedForEditingIsAcceptableAtOnce() {
		FileModifiedThreshold alert = new FileModifiedThreshold();
		alert.setTriggerOn("backup.dat", 90 * 60000L, true);
		// what the edit dialog builds; Enter confirms only an acceptable trigger
		assertTrue(new TriggerPickerPanel(null, null, alert).isAcceptable());
	}
}
