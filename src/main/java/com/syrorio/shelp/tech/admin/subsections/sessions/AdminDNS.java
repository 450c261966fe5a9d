/*
 * Admin subsection that turns a DNS code for the server hostname on and off. Toggling the checkbox
 * immediately asks the tech client, on a background thread, to request or remove a code. The
 * result is then shown on the event thread, either as the formatted code or as a warning. While a
 * request runs, the checkbox is disabled and a spinner appears. saveTo does nothing because the
 * change is sent when the box is toggled. The hostname it sends comes from the last loadFrom or
 * saveComplete.
 */
package com.syrorio.shelp.tech.admin.subsections.sessions;

import com.syrorio.shelp.common.DNSTypes;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.tech.TechThreadPool;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import utils.swing.borders.RoundRectBorder;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminDNS extends SubSection {
	private JCheckBox useDNSCodeBox;
	private GbPanel codePanel;
	/**
	 * codeField and codeError share the same grid cell; codeReason sits on the line below them.
	 */
	private JLabel codeLabel, codeField, codeError, codeReason;
	
	/**
	 * Set in loadFrom and saveComplete.
	 */
	private String hostname;
	
	@Override
	protected void initUI() {
		final GbPanelWrapper wrapper = new GbPanelWrapper(rootComponent);
		
		final JWrapLabel dnsDesc = new JWrapLabel("<html>" + Language.get("MOBILE_DESC") + "</html>");
		final JLabel footer = new JWrapLabel("<html>" + Language.get("MOBILE_FOOTER") + "</html>");
		footer.setFont(SHStyle.smallerFont);
		footer.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		useDNSCodeBox = new JCheckBox(Language.get("MOBILE_USE_DNS"));
		// The code panel is shown or hidden first, and then a request or a removal starts based on
		// the new checkbox state.
		useDNSCodeBox.addActionListener(e -> {
			updateCodePanel();
			
			if (useDNSCodeBox.isSelected()) {
				requestDNSCode();
			} else {
				removeDNSCode();
			}
		});
		
		wrapper.add(dnsDesc, 0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 0, 0));
		wrapper.add(useDNSCodeBox, 0, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(5, 0, 5, 0));
		
		codePanel = new GbPanel(new ScaledInsets(0, 0, 0, 5));
		final RoundRectBorder border = new RoundRectBorder(SHStyle.BORDER_COLOR, 4, QuaneVikLookAndFeel.scale(10), SHStyle.PANEL_BACKGROUND_LIGHT);
		codePanel.setBorder(border);
		
		codeLabel = new JLabel(Language.get("DNS_LABEL"));
		codeField = new JLabel();
		codeField.setFont(codeField.getFont().deriveFont(Font.BOLD));
		codeError = new JLabel();
		codeReason = new JLabel();
		
		codePanel.add(codeLabel, 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		codePanel.add(codeField, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		codePanel.add(codeError, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		// The reason line is indented 20 under the code or error text.
		codePanel.add(codeReason, 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(5, 20, 0, 0));
		
		wrapper.add(codePanel, 0, 4, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 10, 0));
		wrapper.add(footer, 0, 5, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 0, 10, 0));
	}
	
	@Override
	public String getTitle() {
		return Language.get("DNS_LABEL");
	}
	
	@Override
	public void loadFrom(final ServerConfig config) {
		hostname = config.hostname;
		
		final ServerConfig.DNSConfig dnsConfig = config.getDNSConfig();
		useDNSCodeBox.setSelected(dnsConfig.enabled);
		// When DNS is disabled, any text already in codeField stays as it is.
		if (dnsConfig.enabled) {
			codeField.setText(formatCode(dnsConfig.code));
		}
		
		updateCodePanel();
	}
	
	@Override
	public void saveComplete(final ServerConfig config) {
		hostname = config.hostname;
	}
	
	private String formatCode(final String code) {
		// A 6-character code such as "123456" becomes "123-456" and a 9-character code becomes
		// "123-456-789". Codes of any other length are returned unchanged, and null stays null.
		if (code == null) return null;
		if (code.length() == 6) {
			return code.substring(0, 3) + "-" + code.substring(3, 6);
		} else if (code.length() == 9) {
			return code.substring(0, 3) + "-" + code.substring(3, 6) + "-" + code.substring(6, 9);
		}
		return code;
	}

	@Override
	public void saveTo(ServerConfig config) {
		// no action
	}

	private void requestDNSCode() {
		// Hides any earlier error, and the checkbox stays disabled until the worker's finally
		// block enables it again on the event thread.
		codeError.setVisible(false);
		codeReason.setVisible(false);
		
		useDNSCodeBox.setEnabled(false);
		
		codeField.setIcon(SHProgressIcons.getCircularInfinite(SHProgressIcons.SIZE_16));
		
		new Thread(() -> {
			try {
				// The request runs off the event thread; only the UI updates are posted back with
				// invokeLater.
				DNSTypes.DNSResponse response = techClient.requestDNSCode(hostname);
				Thread.sleep(1000);
				if (response.success) {
					SwingUtilities.invokeLater(() -> {
						codeField.setIcon(null);
						codeField.setText(formatCode(response.code));
					});
				} else {
					// showError posts its own UI work to the event thread, so it is safe to call
					// directly from this worker.
					showError(response);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A null response makes showError display the generic failure text without a
				// reason or code.
				showError(null);
			} finally {
				SwingUtilities.invokeLater(() -> useDNSCodeBox.setEnabled(true));
			}
		}).start();
	}
	
	private void showError(final DNSTypes.DNSResponse response) {
		// If the reason is null and reasonCode is 7, the error reads the failure text followed by
		// "[7]". If a reason exists, it goes on its own line as "reason [7]." and the error keeps
		// the plain failure text.
		SwingUtilities.invokeLater(() -> {
			codeField.setIcon(null);

			codeError.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
			String text = Language.get("MOBILE_FAILED");
			if (response != null) {
				if (response.reason != null) {
					codeReason.setVisible(true);
					codeReason.setText(response.reason + " [" + response.reasonCode + "].");
				} else {
					codeReason.setVisible(false);
					text += "[" + response.reasonCode + "]";
				}
			}
			codeError.setText(text);
			codeError.setVisible(true);
		});
	}
	
	private void removeDNSCode() {
		// Uses the same pattern as a request: the checkbox is disabled and a spinner is shown
		// while the tech-client thread pool runs the removal.
		useDNSCodeBox.setEnabled(false);
		
		codeField.setIcon(SHProgressIcons.getCircularInfinite(SHProgressIcons.SIZE_16));
		
		TechThreadPool.TECH_CLIENT_TRANSACTIONS.runImmediately(() -> {
			try {
				final DNSTypes.DNSResponse response = techClient.removeDNSCode();
				
				SwingUtilities.invokeLater(() -> {
					// On success the code text is cleared; on failure, or when an exception
					// occurs, a warning icon replaces the spinner and the old text stays.
					if (response.success) {
						codeField.setIcon(null);
						codeField.setText("");
					} else {
						codeField.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				SwingUtilities.invokeLater(() -> {
					codeField.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
				});
			} finally {
				SwingUtilities.invokeLater(() -> useDNSCodeBox.setEnabled(true));
			}
		});
	}

	private void updateCodePanel() {
		// The code panel is visible only while the checkbox is selected.
		codePanel.setVisible(useDNSCodeBox.isSelected());
	}
}
