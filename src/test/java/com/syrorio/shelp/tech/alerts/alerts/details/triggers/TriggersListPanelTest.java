package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The trigger list of an alert's details: its minutes field and its AND/OR toggle. Needs a display (Xvfb).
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
}
