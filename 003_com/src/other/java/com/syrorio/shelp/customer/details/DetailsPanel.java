/*
 * Builds a form from the given fields plus an optional password text field, pre-fills text fields
 * whose label matches a default key, and keeps the continue button enabled only while the form
 * reports itself valid. The shared change listener re-checks validity on every field change.
 * Clicking continue, or pressing Enter in a text field while the button is enabled, collects the
 * filled-out results. When a password field exists, its trailing entry is split off, and both
 * parts go to the DetailsListener.
 */
package com.syrorio.shelp.customer.details;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.ScaledFlowLayout;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

public class DetailsPanel extends JPanel implements ActionListener, KeyListener
{
	private JButton continueButton;

	private DetailsListener listener;

	/**
	 * Returned by getFocusComponent for the hosting dialog to focus.
	 */
	private JTextField focusField = null;

	private CUIHorizontalPanel panel;
	private TextField passwordField;

	public DetailsPanel(DetailsListener listener, CUIField[] fields, boolean passwordRequired,
			ResultPair[] defaultValues, String defaultQueuePassword)
	{

		this.listener = listener;

		// Holds all form fields; its validity drives the continue button and its results feed
		// detailsAccepted.
		panel = new CUIHorizontalPanel(new ScaledInsets(5, 10, 5, 5), true);

		if (fields != null)
			panel.addAll(fields);

		// The password field is added after all configured fields, so it is the last entry in the
		// results, which actionPerformed relies on.
		if (passwordRequired)
		{
			passwordField = new TextField(Language.get("DETAILS_PASSWORD_LABEL"), null);
			panel.add(passwordField);
			if (defaultQueuePassword != null)
			{
				passwordField.setDefaultValue(defaultQueuePassword);
			}
			passwordField.getComponent().addKeyListener(this);
		}
		// The changeListener field initializer has already run before the constructor body, so a
		// non-null listener is installed here.
		panel.setChangeListener(changeListener);

		if (fields != null)
		{
			Color backgroundColour = panel.getRootComponent().getBackground();
			for (CUIField field : fields)
			{
				if (field instanceof TextField)
				{
					((TextField) field).getComponent().addKeyListener(this);

					// getDefaultValue returns an empty string when nothing matches, so this check
					// passes and unmatched text fields get an empty default.
					String defaultValue = getDefaultValue(field.getLabel(), defaultValues);
					if (defaultValue != null)
						((TextField) field).setDefaultValue(defaultValue);
				}

				// Gives field components the same background as the panel's root component.
				if (field instanceof AbstractField)
				{
					((AbstractField) field).setBackground(backgroundColour);
				}

			}
		}

		continueButton = new JButton(Language.get("CONTINUE"),
				ImageLoader.getImageIcon("images/svg/arrows/right-moving.svg,16"));
		SHButtonUI.makeButtonBlue(continueButton);

		setLayout(new BorderLayout());
		JPanel wrapperPanel = new JPanel(new BorderLayout());
		wrapperPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 20, 0, 20));

		wrapperPanel.add("North", panel.getRootComponent());
		JScrollPane scrollPane = new JScrollPane(wrapperPanel);
		scrollPane.setBorder(SHBorderFactory.createEmptyBorder());
		add("Center", scrollPane);

		JPanel buttons = new JPanel();
		add("South", buttons);

		buttons.setLayout(new ScaledFlowLayout(FlowLayout.CENTER, QuaneVikLookAndFeel.scale(15),
				QuaneVikLookAndFeel.scale(15)));

		buttons.add(continueButton);
		continueButton.addActionListener(this);
		// Sets the initial button state, since the change listener only fires on later edits.
		continueButton.setEnabled(panel.isValid());

	}

	/**
	 * Runs on any field change and mirrors panel validity onto the continue button.
	 */
	private AbstractField.ChangeListener changeListener = new AbstractField.ChangeListener()
	{
		@Override
		public void changed(AbstractField field)
		{
			if (panel.isValid())
				continueButton.setEnabled(true);
			else
				continueButton.setEnabled(false);
		}
	};

	/**
	 * Matches the label against each pair's key ignoring case, and the first match wins: label
	 * "Email" with pairs ("email","a") and ("EMAIL","b") yields "a"; a null array or no match
	 * yields "".
	 */
	private String getDefaultValue(String label, ResultPair[] defaultValues)
	{
		if (defaultValues == null)
			return "";

		for (ResultPair defaultValue : defaultValues)
		{
			String key = defaultValue.getKey();
			String value = defaultValue.getValue();

			if (key.equalsIgnoreCase(label))
				return value;
		}
		return "";
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		actionPerformed(source);
	}

	private void actionPerformed(Object source)
	{
		if (source == continueButton)
		{
			// Results are gathered using the default language bundle.
			ResultPair[] results = panel.getFilledOutResults(Language.DEFLANG);
			String password = null;
			if (passwordField != null)
			{
				// the password field is the last one; split it off from the details
				ResultPair[] newResults = new ResultPair[results.length - 1];
				// With three results (two details plus password), this copies indices 0 and 1 and
				// takes the password from index 2.
				System.arraycopy(results, 0, newResults, 0, newResults.length);
				password = results[results.length - 1].getValue();
				results = newResults;
			}
			this.listener.detailsAccepted(results, password);
		}
	}

	@Override
	public void keyPressed(KeyEvent arg0)
	{

		// Enter submits only when the button is enabled, so an invalid form cannot be sent from
		// the keyboard.
		if (arg0.getKeyCode() == KeyEvent.VK_ENTER && continueButton.isEnabled())
		{
			actionPerformed(continueButton);
		}
	}

	@Override
	public void keyReleased(KeyEvent arg0)
	{
	}

	@Override
	public void keyTyped(KeyEvent arg0)
	{
	}

	public JComponent getFocusComponent()
	{
		return focusField;
	}

	/**
	 * The empty body means focus requests aimed at this panel do nothing.
	 */
	@Override
	public void grabFocus()
	{
	}

}
