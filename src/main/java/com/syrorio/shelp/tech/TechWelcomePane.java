/*
 * Shows a first-run welcome screen with a logo, a title, a message, a button that reveals two
 * new-password fields, and a language selector. The constructor calls initUI, which stacks the
 * components in one column, uses row counter Y, and finishes by filling the texts through
 * setAllText. Clicking the button switches the message, hides the button and shows the fields.
 * From then on, each edit compares the fields and sends the password to the server whenever they
 * match. Choosing a language saves the choice, reloads translations with "en" as fallback, marks
 * that a restart is needed, refreshes the texts, and sends the language to the server. Subclasses
 * supply setRestartButtonText.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.LanguagePanel;
import com.syrorio.shelp.util.font.GlyphIconsLabel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import dortanix.jwutils.JWInstallApp;
import dortanix.jwutils.JWSystem;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.FadedHorizontalLine;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public abstract class TechWelcomePane extends ColorPropagatingGBPanel implements ActionListener, AbstractField.ChangeListener {

	private final TechClient client;
	private JButton passwordButton;	
	private JLabel titleLabel;
	private JTextPane messageTextArea;
	private JTextField newPassword1, newPassword2;
	private GbPanel passwordPanel;
	private JLabel passwordsMatchLabel;
	private boolean restartRequired = false;
	private boolean showPasswordMessage = false;

	public TechWelcomePane(TechClient client) {

		super(new Insets(5, 5, 5, 5));
		// initUI runs before client is assigned, but the client is only read inside event
		// handlers, which fire after construction has finished.
		initUI();
		this.client = client;
	}

	/**
	 * Becomes true once any language has been selected and is never reset.
	 */
	public boolean getRestartRequired() {
		return this.restartRequired;
	}

	private void setAllText() {

		titleLabel.setText(Language.get("DEFAULT_PASSWORD_TITLE_SH"));
		// Because setAllText checks this flag, a language change made after the password button
		// was clicked keeps the password message instead of going back to the default one.
		if(showPasswordMessage) {
			messageTextArea.setText(Language.get("PASSWORD_FIRST_MESSAGE").trim());
		} else {
			messageTextArea.setText(Language.get("DEFAULT_PASSWORD_MESSAGE").trim());
		}
		passwordButton.setText(Language.get("ADMIN_PASSWORD"));		
	}

	protected void initUI() {
		
		System.out.println("[TechUI] Creating default password dialog.");		
		setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		this.setBackground(SHStyle.TECH_BACKGROUND);		
		FadedHorizontalLine line = new FadedHorizontalLine();
		SwingUtil.setWidth(line, 400);
		titleLabel = new JLabel();		
		messageTextArea = new JTextPane();		
		messageTextArea.setFont(titleLabel.getFont());
		messageTextArea.setBackground(this.getBackground());
		messageTextArea.setEditable(false);
		// The pane is read-only and disabled, and its disabled text colour is copied from the
		// label, so it shows wrapped text with the label's look and cannot be focused for editing.
		messageTextArea.setEnabled(false);
		messageTextArea.setDisabledTextColor(titleLabel.getForeground());
		StyledDocument doc = messageTextArea.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		// Centre alignment is applied to the document's paragraphs here, before any text has been
		// set.
		doc.setParagraphAttributes(0, doc.getLength(), center, false);		
		
		titleLabel.setFont(titleLabel.getFont().deriveFont(SHStyle.LARGE_FONT_SIZE));
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Each add below uses Y++ so every component gets the next grid row.
		int Y = 0;
		LanguagePanel languagePanel = new LanguagePanel() {

			@Override
			protected void selectLanguage(String languageCode) {

				super.selectLanguage(languageCode);
				try {
					// Saving the chosen language and loading its translations are handled
					// separately, so a failure to save still lets the new translations load.
					JWInstallApp.setChosenLanguage(languageCode);
				} catch (IOException e) {
					e.printStackTrace();
				}				
				File appFolder = JWSystem.getAppFolder();
				try {
					// If loading the chosen language fails, English is tried; if that also fails,
					// both errors are only printed.
					Language.loadTranslationsFrom(appFolder, languageCode);
				} catch (IOException e) {
					e.printStackTrace();
					try {
						Language.loadTranslationsFrom(appFolder, "en");
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// Runs after the translations are loaded, so the restart label and setAllText both
				// use the new language.
				setRestartButtonText(Language.get("SWITCH_LANGUAGE"));
				restartRequired=true;
				setAllText();
				// The server call runs on its own thread, so the selection handler does not wait
				// for it; a failure is printed and not shown in the UI.
				new Thread() {
					public void run() {
						try {
							client.setServerLanguage(languageCode);	
						} catch (Exception e) {
							e.printStackTrace();
						}
					}        		
				}.start();
			}				
		};

		this.passwordPanel = new ColorPropagatingGBPanel();
		// Both fields register this pane as their change listener, so changed() is called on edits
		// to either field.
		TextField tf = new utils.swing.cui.types.fields.TextField(null, this, 7);
		tf.setExampleValue(Language.get("PASSWORD_DIALOG_NEW1"));
		this.newPassword1 = (JTextField)tf.getComponent();
		tf = new utils.swing.cui.types.fields.TextField(null, this, 7);
		tf.setExampleValue(Language.get("PASSWORD_DIALOG_NEW2"));
		this.newPassword2 = (JTextField)tf.getComponent();
		this.passwordsMatchLabel = new GlyphIconsLabel();
		SwingUtil.setWidth(this.passwordsMatchLabel, 48);
		this.passwordsMatchLabel.setBorder(SHBorderFactory.createEmptyBorder(0,20,0,0));
		// Password panel grid: a filler in column 0 and the match indicator in column 2 each span
		// both rows with weight 1, while the two fields sit stacked in column 1 at fixed width.
		this.passwordPanel.add(new JPanel(), 0, 0, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		this.passwordPanel.add(this.newPassword1, 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,5,0));
		this.passwordPanel.add(this.newPassword2, 1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,0,0,0));		
		this.passwordPanel.add(this.passwordsMatchLabel, 2, 0, 1, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		// Hidden until actionPerformed reveals it in place of the button.
		this.passwordPanel.setVisible(false);
		SwingUtil.setWidth(this.newPassword1, 200);
		SwingUtil.setWidth(this.newPassword2, 200);
		passwordButton = new JButton(ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));		
		add(new JLabel(ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE)), 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(20,0,10,0));
		add(line, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);	
		add(titleLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		add(messageTextArea, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(15,15,0,15));		
		add(passwordButton, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(15,0,0,0));
		add(this.passwordPanel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10,30,0,0));
		add(line, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(15,0,15,0));
		add(languagePanel.getRootComponent(), 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0));
		// A trailing filler with a large vertical weight takes up the spare height, which keeps
		// the content above it pinned to the top.
		add(new JPanel(), 0, Y++, 1, 1, 1, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0));
		passwordButton.addActionListener(this);
		setAllText();		
		setBackground(Color.white);
	}

	protected abstract void setRestartButtonText(String label);

	@Override
	public void actionPerformed(ActionEvent e) {

		// Recording the state lets later calls to setAllText keep showing the password message.
		this.showPasswordMessage = true;
		this.messageTextArea.setText(Language.get("PASSWORD_FIRST_MESSAGE"));
		this.passwordButton.setVisible(false);
		this.passwordPanel.setVisible(true);
		// The layout must be revalidated because one component is hidden and another shown in the
		// same grid.
		revalidate();
		repaint();

	}

	@Override
	public void changed(AbstractField source) {
		// Every change to either field compares both fields. While they match, the indicator shows
		// the match glyph and the password is sent to the server on each change; if sending fails,
		// the indicator shows the warning glyph.
		if(this.newPassword1.getText().equals(this.newPassword2.getText())) {
			// The comparison uses String.equals, so two empty fields also count as matching and
			// take this branch.
			this.passwordsMatchLabel.setText("\ue194");
			this.passwordsMatchLabel.setForeground(SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER);
			try {				
				// The call is made directly on the thread that delivers the field change, once for
				// each edit while the fields match.
				this.client.setTechnicianPassword(this.newPassword1.getText());
			} catch (Exception e) {			
				e.printStackTrace();
				this.passwordsMatchLabel.setText("\ue197");
				this.passwordsMatchLabel.setForeground(SHStyle.WARNING_TEXT_COLOR);
			}
		} else {
			this.passwordsMatchLabel.setText("\ue197");
			this.passwordsMatchLabel.setForeground(SHStyle.WARNING_TEXT_COLOR);
		}
	}

	/**
	 * Standalone launcher: it loads "gb" translations from the app folder, opens a test frame and
	 * shows TechUi.WelcomeDialog over it. An IOException from loading the translations propagates
	 * out of main.
	 */
	public static void main(String[] args) throws IOException {
		
		File appFolder = JWSystem.getAppFolder();
		Language.loadTranslationsFrom(appFolder, "gb");
		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		new TechUi.WelcomeDialog(frame, null).showDialog();
	}
}
