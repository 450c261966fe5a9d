/*
 * Builds the first-run welcome panel where a technician picks a language and sets the technician
 * password. Rows stacked in a grid show a logo, title, message, a lock button and a hidden pair of
 * password fields, with a language picker below. Choosing a language stores the choice, reloads
 * translations with English as fallback, flags that a restart is needed, relabels the panel and
 * sends the language to the server on a separate thread. Each edit of either password field
 * compares the two, shows a match or mismatch glyph and, on a match, sends the password through
 * the client. Subclasses supply setRestartButtonText.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.LanguagePanel;
import com.syrorio.shelp.util.font.GlyphIconsLabel;

import java.awt.GridBagConstraints;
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
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

public abstract class TechWelcomePane extends ColorPropagatingGBPanel
		implements ActionListener, AbstractField.ChangeListener
{

	private final TechClient client;

	private JButton passwordButton;
	private JLabel titleLabel;

	private JTextPane messageTextArea;

	private JTextField newPassword1;
	private JTextField newPassword2;

	private GbPanel passwordPanel;
	private JLabel passwordsMatchLabel;

	private boolean restartRequired = false;
	/**
	 * Chooses which message setAllText shows, so relabeling after a language change keeps the
	 * password prompt once the lock button has been pressed.
	 */
	private boolean showPasswordMessage = false;

	public TechWelcomePane(TechClient client)
	{
		super(new ScaledInsets(5, 5, 5, 5));
		// initUI runs before client is assigned, so nothing inside it may read client directly;
		// the language callback and changed() read it only after construction.
		initUI();
		this.client = client;
	}

	public boolean getRestartRequired()
	{
		return this.restartRequired;
	}

	private void setAllText()
	{
		titleLabel.setText(Language.get("DEFAULT_PASSWORD_TITLE_SH"));

		if (showPasswordMessage)
		{
			messageTextArea.setText(Language.get("PASSWORD_FIRST_MESSAGE")
					.trim());
		}
		else
		{
			messageTextArea
					.setText(Language.get("DEFAULT_PASSWORD_MESSAGE").trim());
		}
		passwordButton.setText(Language.get("ADMIN_PASSWORD"));
	}

	protected void initUI()
	{
		System.out.println("[TechUI] Creating default password dialog.");

		this.setBorder(SHBorderFactory.createEmptyBorder(0, 10, 0, 10));
		setBackground(SHStyle.TECH_BACKGROUND);

		FadedHorizontalLine line = new FadedHorizontalLine();
		SwingUtil.setWidth(line, QuaneVikLookAndFeel.scale(440));

		titleLabel = new JLabel();

		messageTextArea = new JTextPane();

		messageTextArea.setFont(titleLabel.getFont());
		// Copies the background set a few lines above; the panel background changed at the end of
		// initUI is not copied here again.
		messageTextArea.setBackground(this.getBackground());
		messageTextArea.setEditable(false);
		// Disabled as well as non-editable, so the pane cannot take focus or show a caret; the
		// disabled text color is set to the label's color so the text does not look greyed out.
		messageTextArea.setEnabled(false);
		messageTextArea.setDisabledTextColor(titleLabel.getForeground());

		StyledDocument doc = messageTextArea.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		doc.setParagraphAttributes(0, doc.getLength(), center, false);

		titleLabel.setFont(titleLabel.getFont()
				.deriveFont(SHStyle.LARGE_FONT_SIZE));
		titleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

		int Y = 0;

		LanguagePanel languagePanel = new LanguagePanel()
		{
			protected void selectLanguage(final String languageCode)
			{
				super.selectLanguage(languageCode);

				try
				{
					JWInstallApp.setChosenLanguage(languageCode);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}

				// A failed load of the chosen language falls back to "en"; if that also fails, the
				// error is only printed.
				File appFolder = JWSystem.getAppFolder();
				try
				{
					Language.loadTranslationsFrom(appFolder, languageCode);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					try
					{
						Language.loadTranslationsFrom(appFolder, "en");
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				setRestartButtonText(Language.get("SWITCH_LANGUAGE"));
				// Once any language is picked this stays true for the life of the pane;
				// getRestartRequired exposes it to the owner.
				restartRequired = true;

				setAllText();

				// The server call runs on its own thread so a slow or failing request does not
				// block the Swing event thread; failures are only printed.
				new Thread()
				{
					public void run()
					{
						try
						{
							client.setServerLanguage(languageCode);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}.start();
			}
		};

		passwordPanel = new ColorPropagatingGBPanel();
		// This pane is passed in as the field's change listener, so every edit of either field
		// reaches changed().
		TextField tf = new TextField(null, this, 7);
		tf.setExampleValue(Language.get("PASSWORD_DIALOG_NEW1"));
		newPassword1 = (JTextField) tf.getComponent();

		tf = new TextField(null, this, 7);
		tf.setExampleValue(Language.get("PASSWORD_DIALOG_NEW2"));
		newPassword2 = (JTextField) tf.getComponent();

		passwordsMatchLabel = new GlyphIconsLabel();
		SwingUtil.setWidth(passwordsMatchLabel,
				QuaneVikLookAndFeel.scale(48));
		passwordsMatchLabel
				.setBorder(SHBorderFactory.createEmptyBorder(0, 20, 0, 0));

		// An empty panel in column 0 and the match label in column 2 both take weight 1, which
		// keeps the fixed-width fields in column 1 centered.
		passwordPanel.add(new JPanel(), 0, 0, 1, 2, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH);

		passwordPanel.add(newPassword1, 1, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new ScaledInsets(0, 0, 5, 0));

		passwordPanel.add(newPassword2, 1, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new ScaledInsets(5, 0, 0, 0));

		passwordPanel.add(passwordsMatchLabel, 2, 0, 1, 2, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.BOTH);

		// Hidden until the lock button is pressed; actionPerformed reveals it.
		passwordPanel.setVisible(false);

		SwingUtil.setWidth(newPassword1, QuaneVikLookAndFeel.scale(200));
		SwingUtil.setWidth(newPassword2, QuaneVikLookAndFeel.scale(200));

		passwordButton = new JButton(
				ImageLoader.getImageIcon("images/svg/general/lock.svg,16"));

		add(new JLabel(ImageLoader.getImageIcon(Icons.SH_LOGO_LARGE)), 0, Y++,
				2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new ScaledInsets(20, 0, 10, 0));

		add(line, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL);
		add(titleLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL);
		add(messageTextArea, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(15, 15, 0, 15));
		add(passwordButton, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.NONE, new ScaledInsets(15, 0, 0, 0));

		add(passwordPanel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 30, 0, 0));

		add(line, 0, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new ScaledInsets(15, 0, 15, 0));
		add(languagePanel.getRootComponent(), 0, Y++, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new ScaledInsets(0, 0, 0, 0));
		// Filler row with a very large vertical weight takes all spare height, so the content
		// above stays packed at the top.
		add(new JPanel(), 0, Y++, 1, 1, 1, 1000, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0));

		passwordButton.addActionListener(this);

		// Applies the translated texts once the components exist; the same method reapplies them
		// after a language change.
		setAllText();

		setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
	}

	protected abstract void setRestartButtonText(String text);

	public void actionPerformed(ActionEvent e)
	{
		showPasswordMessage = true;
		messageTextArea.setText(Language.get("PASSWORD_FIRST_MESSAGE"));
		passwordButton.setVisible(false);
		passwordPanel.setVisible(true);
		// Revalidation is needed because hiding the button and showing the password panel change
		// the layout.
		this.revalidate();
		this.repaint();
	}

	@Override
	public void changed(AbstractField source)
	{
		// Runs on every change of either field; equal texts count as a match and are sent to the
		// server as the new password.
		if (newPassword1.getText().equals(newPassword2.getText()))
		{
			passwordsMatchLabel.setText("\ue194");
			passwordsMatchLabel.setForeground(SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER);
			try
			{
				// Errors are only printed, and the match glyph stays shown even if the server call
				// fails.
				client.setTechnicianPassword(newPassword1.getText());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			passwordsMatchLabel.setText("\ue197");
			passwordsMatchLabel.setForeground(SHStyle.WARNING_TEXT_COLOR);
		}
	}

	public static void main(String[] args) throws IOException
	{
		// Standalone preview that switches to the dark theme, loads "gb" translations and shows
		// the welcome dialog over a test frame with no client.
		OEMSwitches.DARK_THEME = true;
		File appFolder = JWSystem.getAppFolder();
		Language.loadTranslationsFrom(appFolder, "gb");
		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);

		TechUi.WelcomeDialog dlg = new TechUi.WelcomeDialog(frame, null);
		dlg.showDialog();
	}

}
