/*
 * Builds a Swing panel where the user picks a server protocol and types a server address, then
 * joins the two into one address. The combo box holds the protocol and the text field holds the
 * rest; if the user types or pastes a scheme prefix into the field, it is stripped and moved into
 * the combo on each key release and on focus loss. Choosing HTTPS shows a certificate warning and
 * makes the enclosing window taller, and leaving HTTPS shrinks it again. Whenever the text or the
 * component hierarchy changes, the hosting dialog's OK button is enabled or disabled from the
 * current text.
 */
package com.syrorio.sgateway.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.util.RequestFocusListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import utils.swing.components.SHNakedComboBox;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.dialog.panels.DelegateHandler;
import utils.swing.dialog.panels.DialogHandler;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ServerProtocolChoicePanel implements HierarchyListener {

	/**
	 * The order of these constants inside the two arrays below fixes the indexes that initUI
	 * passes to setSelectedIndex, so reordering an array breaks the selection of an edited
	 * address.
	 */
	static final Protocol UDP = new Protocol("udp://","UDP (" + Language.get("RECOMMENDED") + ")  ");
	
	static final Protocol HTTP = new Protocol("http://","HTTP  ");
	static final Protocol HTTPS = new Protocol("https://","HTTPS  ");
	
	private static final Protocol[] PROTOCOLS_UDP = {UDP,HTTP,HTTPS};
	private static final Protocol[] PROTOCOLS = {HTTP,HTTPS};
	
	
	class DialogGbPanel extends GbPanel implements DelegateHandler {

		/**
		 * Stays null until the hosting dialog calls setDialogHandler; updateEnabled skips its work
		 * while it is null.
		 */
		private DialogHandler dialogHandler;

		public DialogGbPanel(ScaledInsets scaledInsets) {
			super(scaledInsets);
		}

		@Override
		public void setDialogHandler(DialogHandler handler) {
			dialogHandler = handler;
			if(dialogHandler != null) {
				dialogHandler.setOkEnabled(ServerProtocolChoicePanel.this.isValid());
			}
		}
	}

	private DialogGbPanel rootComponent = new DialogGbPanel(new ScaledInsets(10,0,0,0));
	private boolean supportsUDP;
	private JTextField address;
	private JComboBox protocolBox;
	private JLabel warningLabel;

	/**
	 * 
	 * @return Full address with protocol, as specified by the user.
	 */
	public String getFullAddress() {
		Protocol p = (Protocol)protocolBox.getSelectedItem();
		return p.shortName + address.getText().trim();
	}
	
	public JComponent getFocusComponent() {
		return address;
	}

	public GbPanel getRootComponent() {
		return rootComponent;
	}
	
	public ServerProtocolChoicePanel(boolean supportsUDP) {
		this.supportsUDP = supportsUDP;
		initUI(null);
	}

	
	public ServerProtocolChoicePanel(boolean supportsUDP, String urlToEdit) {
		this.supportsUDP = supportsUDP;
		initUI(urlToEdit);
	}

	// the vendor's own site is not accepted as a server address
	private boolean isValid() {
		// The length test uses the raw, untrimmed field text.
		return address.getText().length()>0 && 
		       !address.getText().startsWith("remote-desk.example") &&
		       !address.getText().startsWith("www.remote-desk.example");
	}

	private void showWarning() {
		warningLabel.setVisible(true);
	}
	
	private void hideWarning() {
		warningLabel.setVisible(false);
	}
	
	private boolean isUDP(String urlToEdit) {
		// "https:" does not start with "http:" because the fifth character differs, so only one of
		// these prefix checks matches a given URL.
		return urlToEdit.startsWith("udp:");
	}

	private boolean isHTTP(String urlToEdit) {
		return urlToEdit.startsWith("http:");
	}
	
	private boolean isHTTPS(String urlToEdit) {
		return urlToEdit.startsWith("https:");
	}
	
	private String getAddressFrom(String urlToEdit) {
		int index = urlToEdit.indexOf("://");
		if(index >= 0) {
			index += 3;
			return urlToEdit.substring(index);
		}
		return "";
	}
	
	
	private void initUI(String urlToEdit) {
		rootComponent.addHierarchyListener(this);
		// Number of pixels the window gains while the HTTPS warning is shown and loses when it is
		// hidden again.
		int diff = 18;
		if(supportsUDP) {
			protocolBox = new SHNakedComboBox(PROTOCOLS_UDP);
		} else {
			protocolBox = new SHNakedComboBox(PROTOCOLS);
		}
		protocolBox.setRenderer(new ProtocolListRenderer());
		// Any URL with an unrecognised prefix selects the last entry, which is HTTPS in both
		// lists; with no URL to edit, the combo keeps its initial selection.
		if(urlToEdit != null) {
			// we are editing existing address - select corresponding protocol
			if(supportsUDP) {
				if(isUDP(urlToEdit)) {
					protocolBox.setSelectedIndex(0);
				} else if(isHTTP(urlToEdit)) {
					protocolBox.setSelectedIndex(1);
				} else {
					protocolBox.setSelectedIndex(2);
				} 
			} else {
				if(isHTTP(urlToEdit)) {
					protocolBox.setSelectedIndex(0);
				} else {
					protocolBox.setSelectedIndex(1);
				}
			}
		}
		protocolBox.addActionListener(new ActionListener() {
			
			// Starts as null and holds the previous selection, so the window is resized only when
			// the selection moves into or out of HTTPS, not when HTTPS is chosen again.
			Object oldSelection = null;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(protocolBox.getSelectedItem() == HTTPS) {
					showWarning();
					if(oldSelection != ServerProtocolChoicePanel.HTTPS) {
						Container dialog = getDialog();
						Dimension size = dialog.getSize();
						size.height += diff;
						dialog.setSize(size);
					}
				} else {
					if(oldSelection == HTTPS) {
						Container dialog = getDialog();
						Dimension size = dialog.getSize();
						size.height -= diff;
						dialog.setSize(size);
					}
					hideWarning();
				}
				oldSelection = protocolBox.getSelectedItem();
				// Returns focus to the address field after every protocol change, including
				// changes made by detectProtocol.
				address.requestFocusInWindow();
			}
		});

		address = new JTextField();

		RequestFocusListener requestFocusListener = new RequestFocusListener();
        address.addAncestorListener(requestFocusListener);
        address.addHierarchyListener(requestFocusListener); // for dialogs
		address.addFocusListener(new AutoDetectProtocolListener());
		address.addKeyListener(new AutoDetectProtocolKeyListener());
		
		if(urlToEdit != null) {
			// we are editing previously typed url
			String addressText = getAddressFrom(urlToEdit);
			address.setText(addressText);
			// Selects the whole prefilled address, so typing replaces it instead of appending to
			// it.
			address.setSelectionStart(0);
			address.setSelectionEnd(addressText.length());
		}
		
		JLabel exampleLabel = new JLabel(Language.get("EXAMPLE") + ": http://www.myserver.com:443");
		exampleLabel.setFont(exampleLabel.getFont().deriveFont(SHStyle.EXAMPLE_TEXT_FONT_SIZE));
		exampleLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		warningLabel = new JLabel();
		warningLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		warningLabel.setVerticalTextPosition(SwingConstants.TOP);
		warningLabel.setHorizontalAlignment(SwingConstants.LEFT);
		warningLabel.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
		warningLabel.setText("The server must have a valid SSL certificate installed.");
		// The size is measured while the label still has its text and icon, so the panel can
		// reserve enough width for the warning even though it starts hidden.
		Dimension warningLabelWidth = warningLabel.getPreferredSize();
		hideWarning();

		rootComponent.add(new JLabel(Language.get("PLEASE_ENTER_SG_WEB_ADDRESS")), 0, 0, 2, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

		rootComponent.add(exampleLabel, 0, 1, 2, 1, 1, 1,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(protocolBox, 0, 2, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE,new Insets(10, 0, 2, 0));
		rootComponent.add(address, 1, 2, 1, 1, 1000, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(10, 2, 2, 0));
		rootComponent.add(warningLabel, 0, 3, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(1, 2, 0, 0));

		Dimension preferredSize = rootComponent.getPreferredSize();
		// Uses whichever is wider, the laid-out panel or the warning, plus a 50 pixel margin, so
		// showing the warning later does not need extra width.
		preferredSize.width = Math.max(warningLabelWidth.width, preferredSize.width) + 50;
		rootComponent.setPreferredSize(preferredSize );
		address.addAncestorListener(new RequestFocusListener());
	}

	private Container getDialog() {
		// Walks up the parent chain to the first internal frame, frame or dialog; the result is
		// null when the panel is not inside any of these.
		Container parent = rootComponent.getParent();
		while(parent != null) {
			if(parent instanceof JInternalFrame || parent instanceof Frame || parent instanceof Dialog) {
				return parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * shortName is the scheme prefix shown in the closed combo and prepended to the address;
	 * longName is the label shown in the dropdown rows.
	 */
	static class Protocol {
		String shortName;
		String longName;

		public Protocol(String shortName, String longName) {
			this.shortName = shortName;
			this.longName = longName;
		}
	}

	static class ProtocolListRenderer extends BasicComboBoxRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			JLabel listCellRendererComponent = (JLabel) super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);

			if (value != null) {
				Protocol p = (Protocol)value;
				// Swing passes index -1 when rendering the combo's own display area, so the closed
				// box shows only the prefix, while each dropdown row shows the indented long name.
				if(index == -1) {
					listCellRendererComponent.setText(p.shortName);
				} else {
					listCellRendererComponent.setText("  " + p.longName);
				}
				listCellRendererComponent.setFont(list.getFont());
			}
			return this;
		}
	}

	class AutoDetectProtocolListener implements FocusListener {

		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			// Losing focus also moves a pasted scheme prefix into the combo, even when no key is
			// released afterwards.
			detectProtocol();
		}
	}

	class AutoDetectProtocolKeyListener implements KeyListener {
		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			detectProtocol();
			if (e.getKeyCode() == KeyEvent.VK_ENTER && isValid()) {
				rootComponent.dialogHandler.okPressed();
			} else if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				rootComponent.dialogHandler.cancelPressed();
			}
		}
	}

	private void updateEnabled() {
		if(rootComponent.dialogHandler != null) {
			rootComponent.dialogHandler.setOkEnabled(isValid());
		}
	}

	private void detectProtocol() {
		String text = address.getText();
		if(text.startsWith("http://")) {
			address.setText(text.substring("http://".length()));
			protocolBox.setSelectedItem(HTTP);
		} else
		if(text.startsWith("https://")) {
			address.setText(text.substring("https://".length()));
			protocolBox.setSelectedItem(HTTPS);
		} else
		if(text.startsWith("udp://")) {
			address.setText(text.substring("udp://".length()));
			if(supportsUDP) {
				protocolBox.setSelectedItem(UDP);
			} else {
				protocolBox.setSelectedItem(HTTP);
			}
		}
		updateEnabled();
	}


	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		// Also runs when the panel is added to or moved within a window, so the OK state is
		// refreshed even if the handler was set before the panel was displayed.
		updateEnabled();
	}

}
