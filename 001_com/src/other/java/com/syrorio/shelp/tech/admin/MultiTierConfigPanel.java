/*
 * Builds a Swing settings panel for two kinds of second-factor sign-in: an app-based option and an
 * emailed-code option, plus a remember-machine checkbox and a button that fetches and lists
 * existing keys. Subclasses supply saving, the admin flag and navigation through the abstract
 * methods, while the checkboxes, buttons, slider and text fields call saveSettings when the user
 * changes them. The nested EmailDialogPanel holds the code length, subject, body and admin
 * address, and is shown inside a glass dialog on demand. updateVisible recomputes enabled and
 * visible states from the two checkboxes and the email-server flag, so it must run after any of
 * them change.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TwoTierKey;
import com.syrorio.shelp.util.security.SecurityUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Method;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapCheckBox;
import utils.swing.components.JWrapLabel;
import utils.swing.components.SHComboBox;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.layout.GbPanel;

public abstract class MultiTierConfigPanel implements ActionListener {
	
	/**
	 * Names offered in the substitution combo box; the insert button wraps the chosen one as
	 * ${name} and puts it into the subject or the body.
	 */
	private static final String[] EMAIL_VARIABLES = new String[] { "code", "technician", "email", "username" };

	/**
	 * Passes the background on to the wrapped checkboxes and the warning panel. The null checks
	 * are needed because fields initialize in textual order, so the checkboxes are still null
	 * while this panel is constructed, and emailWarning stays null until initUI builds it.
	 */
	private GbPanel rootComponent = new GbPanel() {
		@Override
		public void setBackground(Color c) {
			super.setBackground(c);
			if (appCheckBox != null)
				appCheckBox.setBackground(c);
			if (emailCheckBox != null)
				emailCheckBox.setBackground(c);
			if (rememberBox != null)
				rememberBox.setBackground(c);
			if (emailWarning != null)
				emailWarning.setBackground(c);
		}
	};
	
	
	private JWrapCheckBox emailCheckBox = new JWrapCheckBox("<html>" + Language.get("TWO_TIER_DESCRIPTION") + "</html>");
	private GbPanel emailWarning;
	private JButton configureEmailServerButton;
	private JButton configureEmailButton;
	/**
	 * Defaults to false, so until a caller reports a configured server the warning with its server
	 * button shows and the configure-email button stays hidden.
	 */
	private boolean emailServerConfigured;
	private EmailDialogPanel emailConfigPanel;


	private JLabel appInfo;
	private JWrapCheckBox appCheckBox = new JWrapCheckBox("<html>" + Language.get("APP_AUTHENTICATION_DESC") + "</html>");
	private JButton configureAppNow = new JButton(Language.get("CONFIGURE_APP"));


	public JCheckBox rememberBox;
	/**
	 * Holds the last value given to setRememberMachine; isRememberMachine reads the checkbox
	 * instead, so callers see the user's clicks.
	 */
	private boolean twoTierRememberMachine;
	
	private JButton manageKeysButton;
	
	/**
	 * For the keys button, disables it and runs the fetch on FetchKeysThread, off the event
	 * thread. The thread re-enables the button when it finishes, so repeated clicks can't start
	 * overlapping fetches.
	 */
	private ActionListener twoTierActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == rememberBox) {
				saveSettings();
			} else if (e.getSource() == manageKeysButton) {
				manageKeysButton.setEnabled(false);
				manageKeysButton.repaint();
				new FetchKeysThread().start();
			}
		}
	};

	public abstract void saveSettings();
	
	/**
	 * rememberBox is created in initUI, which the constructor runs, so this works only after
	 * construction.
	 */
	public void setRememberMachine(boolean rememberMachine) {
		this.twoTierRememberMachine = rememberMachine;
		rememberBox.setSelected(this.twoTierRememberMachine);
	}
	

	public boolean isRememberMachine() {
		return rememberBox.isSelected();
	}
	
	//app auth
	public boolean getUseAppAuthentication() {
		return appCheckBox.isSelected();
	}

	/**
	 * JCheckBox.setSelected fires no action event, so this setter refreshes the states itself and
	 * does not trigger saveSettings.
	 */
	public void setUseAppAuthentication(boolean use) {
		appCheckBox.setSelected(use);
		updateVisible();
	}
	
	//email auth
	public boolean getUseEmailAuthentication() {
		return emailCheckBox.isSelected();
	}

	public void setUseEmailAuthentication(boolean use) {
		emailCheckBox.setSelected(use);
		updateVisible();
	}

	public void setEmailServerConfigured(boolean emailServerConfigured) {
		this.emailServerConfigured = emailServerConfigured;
		updateVisible();
	}

	/**
	 * Reads the slider directly, so the result is always within its 6 to 20 range.
	 */
	public int getEmailCodeLength() {
		return emailConfigPanel.getCodeLength();
	}
	
	public String getEmailSubject() {
		return emailConfigPanel.subjectField.getText();
	}
	
	public String getEmailBody() {
		return emailConfigPanel.bodyArea.getText();
	}
	
	public String getEmailAddress() {
		return emailConfigPanel.emailField.getText();
	}
	
	/**
	 * Set through setTechClient before the keys button is used. If it is null, the fetch fails
	 * inside the catch block, the trace is printed and the button comes back enabled.
	 */
	private TechClient client;
	
	/**
	 * Fetches the keys and shows either a message that none exist or the keys dialog. Any failure
	 * is printed and swallowed. The finally block re-enables the button on the event thread
	 * whether the fetch worked or not.
	 */
	class FetchKeysThread extends Thread {
		@Override
		public void run() {
			try {
				TwoTierKey[] keys = client.getTwoTierKeys();
				if (keys.length == 0) {
					SHGlassOptionPane.showMessageDialog(SwingUtil.getRootPaneContainer(rootComponent),
							Language.get("MANAGE_KEYS_DESC") + "<BR><BR>" + Language.get("NO_KEYS_EXIST"), Language.get("TWO_TIER_AUTHENTICATION_KEYS"), null, Language.get("CLOSE"));
				} else {
					TwoTierKeysDialog.showDialog(SwingUtil.getRootPaneContainer(rootComponent), keys, client);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				SwingUtilities.invokeLater(() -> {
					manageKeysButton.setEnabled(true);
					manageKeysButton.repaint();
				});
			}
		}
	}

	/**
	 * initUI must run first because it creates emailConfigPanel; the defaults stored afterwards
	 * are the fallback subject and body for setTwoTierSettings. initUI calls isAdmin during
	 * construction, before subclass field initializers run, so a subclass's isAdmin must not
	 * depend on its own fields.
	 */
	public MultiTierConfigPanel(String defaultSubject, String defaultContent, boolean collectEmailAddress) {
		initUI();
		emailConfigPanel.setDefaultEmailSettings(defaultSubject, defaultContent, collectEmailAddress); 
	}

	public void actionPerformed(ActionEvent e) {
		// The wrapped checkboxes are matched through their inner checkbox component, which is the
		// source the listener is compared against.
		if (e.getSource() == appCheckBox.getCheckBoxComponent() || e.getSource() == emailCheckBox.getCheckBoxComponent()) {
			updateVisible();
			saveSettings();
		} else if (e.getSource() == configureAppNow) {
			launchAppBasedConfiguration();
		} else if (e.getSource() == configureEmailButton) {
			// The same email panel instance is reused as content on each click, so its fields keep
			// their values between openings.
			PanelGlassDialog dialog = new PanelGlassDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("CONFIGURE_EMAIL"), 600, Language.get("CLOSE"), null);
			dialog.setContentPanel(emailConfigPanel.rootComponent);
			dialog.showDialog();
			saveSettings();
		} else if (e.getSource() == configureEmailServerButton) {
			switchToEmailServerConfig();
		}
	}
	
	private void initUI() {
		// Non-admins get a 3-column app row with no button. Admins get 2 columns plus
		// configureAppNow in column 2. For admins, row 0 holds the app checkbox and button, row 1
		// appInfo, row 2 the email checkbox and configure button, row 3 the warning, and row 4
		// remember and keys.
		int Y = 0;
		int width = 3;
		if (isAdmin())
			width = 2;
		rootComponent.add(appCheckBox.getRootComponent(), 0, Y, width, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		if (isAdmin()) {
			rootComponent.add(configureAppNow, width, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
					new ScaledInsets(0, 0, 0, 0));
			configureAppNow.addActionListener(this);
			configureAppNow.setEnabled(false);
		} else {
			// The admin branch advances the row in the button's add call, so the non-admin branch
			// must advance it here to keep appInfo off row 0.
			Y++;
		}

		appInfo = new JWrapLabel("<html>" + Language.get("APP_AUTH_INFO"));
		appInfo.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		appInfo.setFont(SHStyle.smallerFont);
		rootComponent.add(appInfo, 0, Y++, width, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(3, 28, 5, 0));

		appCheckBox.addActionListener(this);

		configureEmailServerButton = new JButton(Language.get("CONFIGURE_EMAIL_SERVER"));
		configureEmailServerButton.addActionListener(this);
		configureEmailButton = new JButton(Language.get("CONFIGURE_EMAIL"));
		configureEmailButton.addActionListener(this);

		JLabel emailWarningLabel = new JLabel(Language.get("EMAIL_WARNING"));
		emailWarningLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		emailWarningLabel.setFont(SHStyle.smallerFont);

		emailWarning = new GbPanel();
		emailWarning.add(emailWarningLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(5, 28, 5, 5));
		emailWarning.add(configureEmailServerButton, 1, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 5, 5, 0));

		emailCheckBox.addActionListener(this);
		rootComponent.add(emailCheckBox.getRootComponent(), 0, Y, 2, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 0, 0));
		rootComponent.add(configureEmailButton, 2, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new ScaledInsets(0, 0, 0, 0));
		rootComponent.add(emailWarning, 0, Y++, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(0, 0, 0, 0));

		// The panel reports changes with a null event; this lambda ignores its argument, so every
		// report just saves.
		emailConfigPanel = new EmailDialogPanel(e -> {
			saveSettings();
		}, EMAIL_VARIABLES, isAdmin());

		manageKeysButton = new JButton(Language.get("MANAGE_KEY"));
		manageKeysButton.addActionListener(twoTierActionListener);
		rememberBox = new JCheckBox(Language.get("ADMIN_TWO_TIER_REMEMBER_MACHINE"));
		rememberBox.addActionListener(twoTierActionListener);
		rootComponent.add(rememberBox, 0, Y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(10, 0, 0, 0));
		rootComponent.add(manageKeysButton, 2, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new ScaledInsets(10, 0, 0, 0));
		// All four buttons get one width, including configureAppNow, which is never added for
		// non-admins.
		SwingUtil.setSizesToWidest(manageKeysButton, configureEmailButton, configureEmailServerButton, configureAppNow);
		// With both boxes clear and no server, the remember and keys controls and the app button
		// start disabled, appInfo is hidden, the configure button is hidden and the warning shows.
		updateVisible();
	}

	private void updateVisible() {
		// Remember and key management make sense once either method is on, so both follow the OR
		// of the two checkboxes.
		rememberBox.setEnabled(emailCheckBox.isSelected() || appCheckBox.isSelected());
		manageKeysButton.setEnabled(emailCheckBox.isSelected() || appCheckBox.isSelected());
		configureAppNow.setEnabled(appCheckBox.isSelected());
		appInfo.setVisible(appCheckBox.isSelected());
		configureEmailButton.setVisible(emailServerConfigured);
		emailWarning.setVisible(!emailServerConfigured);
		configureEmailButton.setEnabled(emailCheckBox.isSelected());
		configureEmailServerButton.setEnabled(emailCheckBox.isSelected());
	}

	public JComponent getRootComponent() {
		return rootComponent;
	}

	public void setTwoTierSettings(int codeLength, String subject, String body, String adminEmail) {
		emailConfigPanel.setTwoTierSettings(codeLength, subject, body, adminEmail);
	}

	public void setBackground(Color c) {
		rootComponent.setBackground(c);
	}

	public void setEmailAuthenticationEmailDefaults(String twoTierSubject, String twoTierBody) {
		emailConfigPanel.setEmailAuthenticationEmailDefaults(twoTierSubject, twoTierBody);
		// Clears the remember box without calling saveSettings or updateVisible.
		this.rememberBox.setSelected(false);
	}

	public void setTechClient(TechClient techClient) {
		this.client = techClient;
	}
	
	public abstract void switchToEmailServerConfig();

	public abstract boolean isAdmin();
	
	public abstract void launchAppBasedConfiguration();

	/**
	 * Edit form for the email code: a length slider with a live example, an optional admin
	 * address, a subject and body, and a tool that inserts substitution variables. Changes go to
	 * changeListener.
	 */
	private static class EmailDialogPanel implements ActionListener, FocusListener, ChangeListener {
		private final ActionListener changeListener;
		public GbPanel rootComponent = new GbPanel();
		private String exampleCode;
		private JLabel exampleLabel;
		public JTextField subjectField;
		public JTextArea bodyArea;
		private JSlider codeLengthSlider;
		public int twoTierCodeLength = 6;
		private String twoTierSubject;
		private String twoTierBody;
		private String defaultContent;
		private String defaultSubject;
		private JComboBox variablesBox = new SHComboBox();
		private JButton insertButton = new JButton();
		private JLabel emailLabel;
		public JTextField emailField;
		private String twoTierEmail;

		public EmailDialogPanel(ActionListener changeListener, String[] variables, boolean isAdmin) {
			this.changeListener = changeListener;
			initUI(variables, isAdmin);
		}

		public void initUI(String[] variables, boolean isAdmin) {
			// One 20-character code is made up front, and the example shows a prefix of it. At
			// length 8 the label shows its first 8 characters, and 20, the slider maximum, is the
			// longest prefix available.
			exampleCode = SecurityUtil.generateNonAmbiguousCode(20);
			JLabel codeLengthLabel = new JLabel(Language.get("TWO_TIER_CODE_LENGTH"));
			JLabel subjectLabel = new JLabel(Language.get("EMAIL_SUBJECT"));
			subjectField = new JTextField();
			SwingUtil.setWidth(subjectField, QuaneVikLookAndFeel.scale(300));

			emailLabel = new JLabel(Language.get("ADMIN_EMAIL"));
			emailField = new JTextField();
			SwingUtil.setWidth(emailField, QuaneVikLookAndFeel.scale(300));

			JLabel bodyLabel = new JLabel(Language.get("EMAIL_BODY"));
			bodyArea = new SHDebugTextArea();
			bodyArea.setBackground(subjectField.getBackground());
			bodyArea.setFont(subjectField.getFont());
			JScrollPane pane = new JScrollPane(bodyArea);
			SwingUtil.setHeight(pane, QuaneVikLookAndFeel.scale(150));

			// Each key release in the subject, body or email field reports a change, so settings
			// are saved per keystroke.
			KeyListener saveKeyListener = new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					changeListener.actionPerformed(null);
				}
			};
			subjectField.addKeyListener(saveKeyListener);
			bodyArea.addKeyListener(saveKeyListener);
			emailField.addKeyListener(saveKeyListener);

			exampleLabel = new JLabel(Language.get("EXAMPLE") + ": " + exampleCode.substring(0, twoTierCodeLength));
			exampleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			exampleLabel.setFont(SHStyle.smallerFont);

			// The range is 6 to 20 with a start of 8 and labels every 2 steps.
			codeLengthSlider = new JSlider(JSlider.HORIZONTAL, 6, 20, 8);
			codeLengthSlider.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
			Font currentFont = codeLengthSlider.getFont();
			if (currentFont != null) {
				try {
					// Sets a font 2 points smaller through reflection; if that fails, the trace is
					// printed and the slider keeps its font.
					Method m = JSlider.class.getMethod("setFont", new Class[] { Font.class });
					m.invoke(codeLengthSlider, new Object[] { currentFont.deriveFont(currentFont.getSize2D() - 2) });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			codeLengthSlider.addChangeListener(this);
			codeLengthSlider.setMajorTickSpacing(2);
			codeLengthSlider.setPaintTicks(false);
			codeLengthSlider.setPaintLabels(true);
			SwingUtil.setWidth(codeLengthSlider, QuaneVikLookAndFeel.scale(150));

			JLabel variablesLabel = new JLabel(Language.get("SUBSTITUTIONS"));
			insertButton = new JButton(Language.get("TARGET_UI_EMAIL_INSERT"));
			insertButton.addActionListener(this);
			variablesBox.setModel(new DefaultComboBoxModel(variables));

			// The insert controls start disabled and are turned on by the first focus on the
			// subject or body; nothing turns them off again.
			insertButton.setEnabled(false);
			variablesBox.setEnabled(false);

			SwingUtil.setHeightToTallest(insertButton, variablesBox);

			ColorPropagatingGBPanel variablesPanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
			variablesPanel.add(variablesLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
			variablesPanel.add(variablesBox, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			variablesPanel.add(insertButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new ScaledInsets(3, 3, 3, 0));

			int YY = 0;

			rootComponent.add(codeLengthLabel, 0, YY, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
					new ScaledInsets(10, 0, 0, 0));
			rootComponent.add(codeLengthSlider, 1, YY, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new ScaledInsets(10, 10, 0, 0));
			// The large x weight makes the example column take the spare horizontal space.
			rootComponent.add(exampleLabel, 2, YY++, 1, 1, 1000, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new ScaledInsets(10, 15, 0, 0));

			// The address row is shown only to admins; the field exists either way, so
			// getEmailAddress returns its text, which stays empty unless setTwoTierSettings fills
			// it.
			if (isAdmin) {
				rootComponent.add(emailLabel, 0, YY, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
						new ScaledInsets(5, 0, 0, 0));
				rootComponent.add(emailField, 1, YY++, 2, 1, 1000, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new ScaledInsets(5, 10, 0, 0));
			}

			rootComponent.add(subjectLabel, 0, YY, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
					new ScaledInsets(5, 0, 0, 0));
			rootComponent.add(subjectField, 1, YY++, 2, 1, 1000, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new ScaledInsets(5, 10, 0, 0));

			rootComponent.add(bodyLabel, 0, YY++, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new ScaledInsets(15, 0, 0, 0));
			// The body pane gets by far the largest y weight, so it takes the vertical space.
			rootComponent.add(pane, 0, YY++, 3, 1, 1000, 10000, GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new ScaledInsets(10, 0, 0, 0));

			rootComponent.add(variablesPanel, 0, YY++, 3, 1, 100, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);

			subjectField.addFocusListener(this);
			bodyArea.addFocusListener(this);
		}

		public int getCodeLength() {
			return codeLengthSlider.getValue();
		}

		public void setDefaultEmailSettings(String defaultSubject, String defaultContent,
				boolean collectEmailAddress) {
			// Replaces the example code; the label keeps showing the old prefix until
			// updateTwoTierExample runs again.
			exampleCode = SecurityUtil.generateNonAmbiguousCode(20);
			this.defaultSubject = defaultSubject;
			this.defaultContent = defaultContent;
		}

		private void updateTwoTierExample() {
			// Deferred so it can run from stateChanged or from inside the setTwoTierSettings
			// runnable; it reads twoTierCodeLength when it runs, not when it was queued.
			SwingUtilities.invokeLater(() -> {
				exampleLabel.setText(Language.get("EXAMPLE") + ": " + exampleCode.substring(0, twoTierCodeLength));
				exampleLabel.repaint();
			});
		}

		/**
		 * Slider moves copy the new value, refresh the example and report a change with a null
		 * event.
		 */
		public void stateChanged(ChangeEvent e) {
			twoTierCodeLength = getCodeLength();
			updateTwoTierExample();
			changeListener.actionPerformed(null);
		}

		public void setEmailAuthenticationEmailDefaults(String twoTierSubject, String twoTierBody) {
			this.twoTierSubject = twoTierSubject;
			this.twoTierBody = twoTierBody;
			if (subjectField != null) {
				subjectField.setText(twoTierSubject);
				subjectField.repaint();
			}
			if (bodyArea != null) {
				bodyArea.setText(twoTierBody);
				bodyArea.repaint();
			}
		}

		public void setTwoTierSettings(int codeLength, String subject, String body, String adminEmail) {
			// Lengths at or below 6 become 6 (4 gives 6). A null or empty subject or body falls
			// back to the defaults from setDefaultEmailSettings, and a null address leaves the
			// field's text unchanged.
			twoTierCodeLength = codeLength;
			if (twoTierCodeLength <= 6) {
				twoTierCodeLength = 6;
			}
			twoTierSubject = subject;
			twoTierBody = body;
			twoTierEmail = adminEmail;
			if (twoTierSubject == null || twoTierSubject.length() == 0) {
				twoTierSubject = defaultSubject;
			}
			if (twoTierBody == null || twoTierBody.length() == 0) {
				twoTierBody = defaultContent;
			}

			SwingUtilities.invokeLater(() -> {
				// The listener is removed around setValue so that loading stored values doesn't
				// fire stateChanged and report a change back to saveSettings.
				codeLengthSlider.removeChangeListener(this);
				codeLengthSlider.setValue(twoTierCodeLength);
				codeLengthSlider.addChangeListener(this);
				updateTwoTierExample();
				subjectField.setText(twoTierSubject);
				bodyArea.setText(twoTierBody);
				if (twoTierEmail != null)
					emailField.setText(twoTierEmail);
				codeLengthSlider.repaint();
				subjectField.repaint();
				emailField.repaint();
				bodyArea.repaint();
			});
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == insertButton) {
				// For the body, the token is inserted at the caret. For the subject, the text is
				// rebuilt around the caret and the caret is moved past the token: "Code" with
				// caret 4 and "code" gives "Code${code}", caret 11.
				String selectedVariable = "${" + variablesBox.getSelectedItem() + "}";
				if (contentWasLastFocused) {
					bodyArea.insert(selectedVariable, bodyArea.getCaretPosition());
					bodyArea.requestFocusInWindow();
				} else {
					int pos = subjectField.getCaretPosition();
					subjectField.setText(subjectField.getText().substring(0, pos) + selectedVariable
							+ subjectField.getText().substring(pos));
					subjectField.setCaretPosition(pos + selectedVariable.length());
					subjectField.requestFocusInWindow();
				}
			}
		}

		/**
		 * Starts true, so the body is the target until the subject gains and then loses focus.
		 * Clicking the insert button takes focus from the field, so focusLost records which field
		 * was used last.
		 */
		boolean contentWasLastFocused = true;

		public void focusGained(FocusEvent e) {
			variablesBox.setEnabled(true);
			insertButton.setEnabled(true);
		}

		public void focusLost(FocusEvent e) {
			if (e.getSource() == bodyArea) {
				contentWasLastFocused = true;
			} else {
				contentWasLastFocused = false;
			}
		}
	}
}
