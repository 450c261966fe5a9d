/*
 * Builds a Swing panel that walks a user through registering a time-based one-time-password
 * authenticator: it shows the secret, fetches a QR code image for it on a background thread, and
 * collects the confirmation code the user types. Key releases in the code field queue a save on
 * serverRequestor, and the performSave callback normalizes the text and hands it over. Another
 * thread obtains the result by calling getEnteredCode, which blocks on this object's monitor until
 * code and codeReady are set by performSave, the Escape key or the Cancel button. A null result
 * means the user abandoned registration. The validation label's spinner, blank, OK and error
 * states are each posted to the Swing event thread.
 */
package com.syrorio.shelp.tech.authentication;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.font.GlyphIcons;
import com.syrorio.shelp.util.progress.SHProgressAnimatedIcon;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import utils.files.FileUtil;
import utils.progtools.SaverUtil;
import utils.progtools.URIUtil;
import utils.swing.SwingUtil;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthGbPanel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.icons.InfiniteCircularProgressIcon;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

/**
 * Acting as its own key, save and action listener lets every input path write the same code and
 * codeReady fields under one lock.
 */
public class TOTPRegistrationPanel implements KeyListener,
		SaverUtil.SaveListener, ActionListener {
	
	/**
	 * The format arguments are width, height and the already encoded otpauth URL; each %% yields a
	 * literal percent sign.
	 */
	private static final String QR_FORMAT = "https://chart.googleapis.com/chart?chs=%dx%d&chld=M%%7C0&cht=qr&chl=%s";
	private static final String CHL_PART = "otpauth://totp/%s@%s%%3Fsecret%%3D%s%%26digits=%d%%26issuer=%s";
	
	private final String secretCode;
	private final int codeLength;

	private final String username;
	private final String host;
	private final String issuer;
	
	/**
	 * The preferred width comes from the fixed-width panel, but the height is pinned to 300 scaled
	 * pixels regardless of content.
	 */
	private GbPanel rootComponent = new FixedWidthGbPanel(new ScaledInsets(5, 5, 5, 5)) {
		@Override
		public Dimension getPreferredSize() {
			Dimension dim = super.getPreferredSize();
			dim.height = (int) QuaneVikLookAndFeel.scale(300);
			return dim;
		}
	};

	private JTextField codeEntryField;
	private JLabel validationLabel;
	private JButton closeButton;

	/**
	 * Built with this panel as its listener, so queued saves come back through performSave.
	 */
	private SaverUtil serverRequestor=  new SaverUtil("Server Code Query", 500, this, false);
	/**
	 * Guarded by this object's monitor together with codeReady; a null value signals cancellation.
	 */
	private String code;
	/**
	 * Set true by a producer and reset to false by getEnteredCode, so each published value is
	 * consumed once.
	 */
	private boolean codeReady;

	public JPanel getRootComponent() {
		return rootComponent;
	}

	public TOTPRegistrationPanel(
			String secretCode, 
			int codeLength, 
			String username, 
			String host, 
			String issuer) {
		this.secretCode = secretCode;
		this.codeLength = codeLength;
		
		this.username = username;
		this.host = host;
		this.issuer = issuer;
		
		// Runs after the fields are assigned because the UI reads secretCode and codeLength.
		initUI();
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		
		// If we press esc key we assume the user does not want to complete the registration. 
		// So we clear the code and notify the getEnteredCode waiter:
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// Escape publishes a null code, which getEnteredCode returns to show that registration
			// was abandoned.
			synchronized (this) {
				code = null;
				codeReady = true;
				notify();
			}
		}
		// Otherwise if we receive a non-disposal key event, we schedule a new save
		else {
			// Any other key shows the spinner at once and defers reading the field to performSave.
			setChecking();
			serverRequestor.queueSave();
		}
	}

	@Override
	public void performSave() {
		try {
			// The code entered by the user:
			String text = codeEntryField.getText().trim();
			
			// Notify the waiting getter with the code entered by the user:
			synchronized (this) {
	 			// Example: " 123 456 " is trimmed to "123 456" and then stripped of inner spaces
	 			// to "123456".
	 			code = text.replace(" ", "");
				
	 			// An empty entry, such as after every digit is deleted, only clears the label and
	 			// does not wake the waiter, so getEnteredCode keeps blocking.
	 			if (code.length() == 0) {
	 				setNothing();
	 			}
	 			else {
	 				codeReady = true;
	 				notify();
	 			}
	 			
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks the calling thread until a producer sets codeReady; the while loop re-checks the flag
	 * after each wakeup. If interrupted, it prints the trace and returns the current code without
	 * waiting further.
	 */
	public String getEnteredCode() {
		
		// We block waiting for a notification that the user has entered a code.
		synchronized (this) {
			try {
				while (!codeReady) {
					wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Resetting here makes the next call wait for a fresh value instead of returning the
			// same one again.
			codeReady = false;
			return code;
		}
		
	}

	/**
	 * Only the Cancel button registers this listener, so any action event here is treated as
	 * cancellation.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// If we press cancel we assume the user does not want to complete the registration. 
		// So we clear the code and notify the getEnteredCode waiter:
		synchronized (this) {
			code = null;
			codeReady = true;
			notify();
		}
	}
	
	/**
	 * A numbered instruction line.
	 */
	private class NumberedPanel extends JPanel {
		
		/**
		 * The number label sits at the top of its own BorderLayout panel so it stays level with
		 * the first line when an HTML message wraps onto several lines.
		 */
		public NumberedPanel(int number, String msg) {

			JLabel numLabel = new JLabel(Integer.toString(number) + ". ");
			JPanel numberPanel = new JPanel(new BorderLayout());
			numberPanel.add(numLabel, BorderLayout.NORTH);
			
			JLabel messageLabel = new JLabel(msg);
			
			setLayout(new BorderLayout(5,5));
			add(numberPanel, BorderLayout.WEST);
			add(messageLabel, BorderLayout.CENTER);
		}
		
	}
	
	public void initUI() {

		rootComponent.setBorder(SHBorderFactory.createEmptyBorder(10, 5, 5, 5));

		JLabel title = new JLabel(Language.get("TOTP_TITLE"));
		title.setFont(SHStyle.largeFont);
		
		// Message that instructs the user:
		JLabel message1 = new JLabel("<html>" + Language.get("TOTP_MESSAGE"));

		JLabel qrCode = new JLabel();
		qrCode.setBorder(SHBorderFactory.createLineBorder(Color.lightGray));
		SwingUtil.setSize(qrCode,
				(int) QuaneVikLookAndFeel.scale(150),
				(int) QuaneVikLookAndFeel.scale(150));

		// Must run before validationLabel's font is set below, because getCodeEntryPanel is what
		// creates that label.
		JPanel codeEntryPanel = getCodeEntryPanel();

		// Add components in the upper part:
		int Y = 0;
		// Y trace: title on row 0, message on row 1, instruction 1 and the QR code on row 2 with
		// the QR spanning rows 2 to 4, instruction 2 on row 3, the code entry on row 4 and the
		// buttons on row 5.
		rootComponent.add(title, 0,Y++ , 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 10, 3));
		rootComponent.add(message1, 0,Y++ , 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(3, 3, 20, 3));
		
		// Instruction number 1: 
		rootComponent.add(new NumberedPanel(1, "<html>" + Language.get("TOTP_CONFIGURE", "<B>" + secretCode + "</B>")), 0,Y , 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 5, 15, 5));

		// QR code:
		rootComponent.add(qrCode, 1,Y++ , 1, 3, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		// Instruction number 2: 
		rootComponent.add(new NumberedPanel(2, Language.get("TOTP_CODE")), 0,Y++ , 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		// Code and validation control:
		rootComponent.add(codeEntryPanel, 0,Y++ , 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		
		// Cancel button, taking up the remaining vertical space:
		
		closeButton = new JButton(Language.get("CANCEL"));
		closeButton.addActionListener(this);
		
		JPanel buttonsPanel = new JPanel(new BorderLayout());
		buttonsPanel.add(closeButton, BorderLayout.SOUTH);
		
		// Weighty 1 on this last row takes the leftover height, and the SOUTH placement inside
		// buttonsPanel keeps Cancel at the bottom.
		rootComponent.add(buttonsPanel, 0,Y , 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE);
		
		Font fin = GlyphIcons.getFont(20.0f);
		validationLabel.setFont(fin);
		
		// Started last, once qrCode is in the layout; the constructor starts the thread itself.
		new QRCodeThread(qrCode);
	}

	/**
	 * Create the panel which includes code entry and the validation frame
	 */
	private JPanel getCodeEntryPanel() {
		
		GbPanel codeEntryPanel = new GbPanel(new ScaledInsets(5, 5, 5, 5));
		
		TextField textField = new TextField(null, null, 1);
		textField.setExampleValue("123456");
		textField.setLengthConstraints(codeLength, codeLength);
		
		// The key listener goes on the JTextField returned by the wrapper, which is also the field
		// that performSave reads.
		codeEntryField = (JTextField) textField.getComponent();
		codeEntryField.addKeyListener(this);
		
		validationLabel = new JLabel();

		SwingUtil.setWidth(codeEntryField, (int) QuaneVikLookAndFeel.scale(200));
		SwingUtil.setWidth(validationLabel, (int) QuaneVikLookAndFeel.scale(20));

		int X = 0;
		JPanel leftBuffer = new JPanel();
		SwingUtil.setWidth(leftBuffer, (int) QuaneVikLookAndFeel.scale(21));
		// Columns: a 21-unit buffer, the 200-unit field, the 20-unit validation label, then a
		// filler with weightx 1 that absorbs the remaining width so the others keep their set
		// widths.
		codeEntryPanel.add(leftBuffer, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		codeEntryPanel.add(codeEntryField, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		codeEntryPanel.add(validationLabel, X++, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		codeEntryPanel.add(new JPanel(), X++, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
		return codeEntryPanel;
	}

	/**
	 * Fetches the QR image off the event thread and shows an animated progress icon in the label
	 * meanwhile.
	 */
	class QRCodeThread extends Thread {
		
		private final JLabel qrCode;
		private boolean die = false;
		
		public void die() {
			die = true;
		}
		
		public QRCodeThread(final JLabel qrCode) {
			this.qrCode = qrCode;
			// Because start is called here, creating the object is enough to begin the download.
			start();
		}
		
		@Override
		public void run() {
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					qrCode.setHorizontalAlignment(SwingConstants.CENTER);
					qrCode.setIcon(new SHProgressAnimatedIcon());
				}
			});
			
			try {
				// The network read happens on this thread, so the event thread is not blocked
				// while the image downloads.
				final BufferedImage image = TOTPRegistrationPanel.this.getQRCodeImage();
				
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						qrCode.setBorder(SHBorderFactory.createEmptyBorder());
						qrCode.setIcon(new ImageIcon(image));
						qrCode.repaint();
					}
				});
			}
			catch (final Throwable t) {
				
				// On any failure the QR label is hidden, leaving the secret in instruction 1 as
				// its only display.
				qrCode.setVisible(false);
				rootComponent.repaint();
				t.printStackTrace();
			}
			
		}
		
	}

	
	/**
	 * Callable from any thread, since the label changes are posted to the event thread. A new
	 * 16-pixel spinner is created on each call and bound to validationLabel so it drives that
	 * label's repaints.
	 */
	public void setChecking() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				InfiniteCircularProgressIcon circularInfinite = SHProgressIcons.getCircularInfinite(16);
				circularInfinite.setUpdateComponent(validationLabel);
				circularInfinite.switchOn();
				
				validationLabel.setText("");
				validationLabel.setIcon(circularInfinite);
				validationLabel.repaint();
			}
		});
	}
	
	/**
	 * Used when the entry is empty, clearing both the spinner and any glyph.
	 */
	public void setNothing() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				validationLabel.setIcon(null);
				validationLabel.setText("");
				validationLabel.repaint();
			}
		});
	}
	
	/**
	 * The icon is cleared so only the glyph shows, drawn in the icon font that initUI set on the
	 * label.
	 */
	public void setOK() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				validationLabel.setForeground(SHStyle.JPANEL_BACKGROUND_COLOR_BLUE_DARKER);
				validationLabel.setIcon(null);
				String glyph = ((char)0xe194) + "";
				validationLabel.setText(glyph);
				validationLabel.repaint();
			}
		});
	}
	
	/**
	 * Mirrors setOK but uses the error color and a different glyph.
	 */
	public void setError() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				validationLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
				String glyph = ((char)0xe193) + "";
				validationLabel.setText(glyph);
				validationLabel.setIcon(null);
				validationLabel.repaint();
			}
		});
	}

	/**
	 * Only user, host and issuer come from the arguments; the secret and digit count come from the
	 * fields, and the issuer parameter shadows the field.
	 */
	public String getQRBarcodeURL(int width, int height, String user, String host, String issuer) {
		
		final String[] parameterKeys = {
				"secret", 
				"digits",
				"issuer",
		};
		
		final String[] parameterValues = {
				secretCode,
				Integer.toString(codeLength),
				issuer,
		};

		// The query string part:
		String query = URIUtil.createQueryString(parameterKeys, parameterValues);
		query = "?" + query;
		
 		String chlUrl = "otpauth://totp/" + user + "@" + host;
 		chlUrl += query;
		
 		// We need to do this for the whole url since it will be embedded.
 		try {
 			// The whole otpauth URL is encoded because it is embedded as the single chl value of
 			// the outer URL. If either step throws, the trace is printed and chlUrl keeps its last
 			// value.
 			chlUrl = URIUtil.urlEncodeSingleURLQueryKeyValue(chlUrl);
 			chlUrl = URIUtil.escapeAllReservedPercentEncodingCharacters(chlUrl);
 		}
 		catch (Throwable t) {
 			t.printStackTrace();
 		}
 		
		return String.format(QR_FORMAT, width, height, chlUrl);
	}
	
	/** Retrieves the QR code image from the QR code barcode server. */
	public BufferedImage getQRCodeImage() throws IOException {
		// Requests a square image of 150 scaled pixels, matching the size given to the QR label in
		// initUI.
		URL url = new URL(getQRBarcodeURL(
				(int) QuaneVikLookAndFeel.scale(150), 
				(int) QuaneVikLookAndFeel.scale(150), 
				username, 
				host, 
				issuer));
		URLConnection conn = url.openConnection();
		InputStream in = new BufferedInputStream(conn.getInputStream());
		try {
			return ImageIO.read(in);
		}
		finally {
			// Closing in finally releases the stream whether the read succeeds or throws.
			FileUtil.robustClose(in);
		}
	}

	/**
	 * Standalone harness: it enables the dark theme, loads translations, prints a sample QR URL
	 * and shows the panel in a glass dialog on a test frame.
	 */
	public static void main(String[] args) throws Exception {
		
		OEMSwitches.DARK_THEME = true;
		SafeResourceBundle.addReplaceString("QuaneVik", "Alex's", null);
		
		Language.loadTranslations();
		
		final QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
		
		final TOTPRegistrationPanel reg = new TOTPRegistrationPanel("TOTP_SECRET_PLACEHOLDER", 6, "Alex", "host.example", "It's a test");
		
		// The printed URL takes user, host and issuer from these arguments but the secret and
		// digit count from this instance.
		System.out.println(reg.getQRBarcodeURL(100, 100, "john", "example.com", "ACME's Co"));
		
		frame.setVisible(true);
		
		PanelGlassDialog glassDialog = new PanelGlassDialog(frame, Language.get("GROUP_APP"), 650, null, null);
		glassDialog.setContentPanel(reg.getRootComponent());
		glassDialog.showDialog(false);
	}
	
}
