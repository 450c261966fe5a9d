package com.syrorio.sdemo.ui;

import com.syrorio.sdemo.Attendee;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The attendees of a screen share, one a line.
 */
public class AttendeesList {

	private final JPanel root = new JPanel(new BorderLayout());

	public AttendeesList(Attendee[] attendees) {
		JList<Attendee> list = new JList<Attendee>(attendees == null ? new Attendee[0] : attendees);
		list.setVisibleRowCount(Math.min(10, Math.max(1, list.getModel().getSize())));
		list.setOpaque(false);
		root.add(new JScrollPane(list), BorderLayout.CENTER);
	}

	public JComponent getRootComponent() {
		return root;
	}
}
