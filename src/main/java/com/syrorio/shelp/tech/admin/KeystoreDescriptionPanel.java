/*
 * Shows the outcome of validating a keystore file in a glass dialog. showDescriptionPanel opens
 * and validates the file through getKeystoreValidationResult, which turns the caught load failures
 * into InvalidKeystoreException with a translated message. Any exception from loading or building
 * the panel ends in an error dialog instead. On success, showValidationResult builds a panel for
 * the result and sizes the dialog from the panel's preferred width. The panel picks one alias,
 * lists its chain status lines, then shows one bordered box per certificate, joined by short
 * vertical connector bars.
 */
package com.syrorio.shelp.tech.admin;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.ClientSharedIcons;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import com.syrorio.utils.KeyStoreUtility;
import utils.swing.SwingUtil;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.PanelGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

/**
 * Each instance is built for one validation result. Its only state is the card panel and its
 * layout, which the constructor fills once.
 */
public class KeystoreDescriptionPanel {
    private GbPanel rootComponent = new GbPanel();
    /**
     * Alias panels are added as cards named by their alias. The constructor adds just one, so that
     * card is the one shown.
     */
    private CardLayout rootLayout = new CardLayout();

    /**
     * Load failures with a known cause are caught, kept as an explanation and rethrown together as
     * InvalidKeystoreException. KeyStoreException and the CA-certs exception from KeyStoreUtility
     * pass straight to the caller.
     */
    public static KeyStoreUtility.KeystoreValidationResult getKeystoreValidationResult(RootPaneContainer rpc, File keystore, String storePassword, String keyPassword) throws KeyStoreException, KeyStoreUtility.UnableToLoadCACertsException, InvalidKeystoreException {
        KeyStore store = null;
        boolean loadedKeystore = false;
        String explanation = null;
        try {
            store = KeyStoreUtility.openKeystore(keystore, storePassword, keyPassword);
            loadedKeystore = true;
		} catch (UnrecoverableKeyException e) {
			//likely password protected
			e.printStackTrace();
			// The trailing period makes the reason read as a sentence when it is appended to the
			// error dialog text.
			explanation = Language.get("INCORRECT_PASSWORD") + ".";
		} catch (IOException e) {
			// The IOException's own text becomes the explanation, so read or parse failures report
			// the library's message.
			explanation = e.getMessage();
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
			explanation = Language.get("KEYSTORE_PROBLEM_CERTS") + ".";
		}

        // A non-null explanation means loading failed, and throwing here stops before
        // validateKeystore runs.
        if (explanation != null) {
            throw new InvalidKeystoreException(explanation);
        }

        return KeyStoreUtility.validateKeystore(store);
    }

    /**
     * Carries the user-facing reason a keystore couldn't be opened. showDescriptionPanel shows
     * that message under its generic heading.
     */
    public static class InvalidKeystoreException extends Exception {
        public InvalidKeystoreException(String message) {
            super(message);
        }
    }

    /**
     * Validates the keystore file and shows its certificate chains, or why it could not be loaded.
     */
    public static void showDescriptionPanel(RootPaneContainer rpc, File keystore, String storePassword, String keyPassword) {
        // Loading, validation and the panel build all run inside this try. An exception from any
        // of them, including one from an empty alias map, ends in the error dialog.
        try {
            showValidationResult(rpc, getKeystoreValidationResult(rpc, keystore, storePassword, keyPassword));
        } catch (Exception e) {
            // The text is HTML so the exception message can sit two line breaks below the heading.
            // A null message leaves only the heading line.
            String error = "<html>" + Language.get("UNABLE_TO_LOAD_KEYSTORE") + ".";
            if (e.getMessage() != null)
                error += "<BR><BR>" + e.getMessage();
            SHGlassOptionPane.showErrorDialog(rpc, error, Language.get("UNABLE_TO_LOAD_KEYSTORE"),
                    ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
        }
    }

    public static void showValidationResult(RootPaneContainer rpc, KeyStoreUtility.KeystoreValidationResult validateKeystore) {
        KeystoreDescriptionPanel panel = new KeystoreDescriptionPanel(validateKeystore);
        // The border is set before getPreferredSize, so the measured width includes it.
        panel.getRootComponent().setBorder(SHBorderFactory.createEmptyBorder(10, 10, 10, 10));
        Dimension d = panel.getRootComponent().getPreferredSize();
        // The dialog is 200 wider than the panel's preferred width; for example, a 400-wide panel
        // gives a 600-wide dialog.
        PanelGlassDialog glassDialog = new PanelGlassDialog(rpc, Language.get("CERTIFICATE_CHAIN"), d.width + 200, Language.get("CLOSE"), null);
        glassDialog.setContentPanel(panel.getRootComponent());
        glassDialog.showDialog();
    }

    /**
     * Picks the first alias, in the map's iteration order, whose chain summary is non-null and
     * holds at least one certificate. If none qualifies, it falls back to whichever alias
     * iteration yields first. HashMap order is unspecified, so with several qualifying aliases the
     * choice does not follow insertion order.
     */
    private String getAliasWithCertificateChain(KeyStoreUtility.KeystoreValidationResult result) {
        for (String alias : result.aliasToChain.keySet()) {
            KeyStoreUtility.CertificateChainSummary certificateChainSummary = result.aliasToChain.get(alias);
            if (certificateChainSummary != null && certificateChainSummary.certificates.size() > 0) {
                return alias;
            }
        }
        // With an empty map, next() throws NoSuchElementException.
        return result.aliasToChain.keySet().iterator().next();
    }


    /**
     * Builds a single card for the chosen alias: a status block, a heading, the certificate boxes
     * with connectors, and then a stretch buffer.
     */
    public KeystoreDescriptionPanel(final KeyStoreUtility.KeystoreValidationResult result) {
        HashMap<String, KeyStoreUtility.CertificateChainSummary> aliasToChain = result.aliasToChain;
        int Y = 0;
        
        rootComponent.setLayout(rootLayout);
        String alias = getAliasWithCertificateChain(result);

                GbPanel aliasPanel = new GbPanel();
                KeyStoreUtility.CertificateChainSummary certificateChainSummary = aliasToChain.get(alias);
                ArrayList<KeyStoreUtility.CertificateSummary> certs = certificateChainSummary.certificates;

                GbPanel topPanel = new GbPanel();

                JLabel aliasLabel = new JLabel(alias);
                aliasLabel.setFont(SHStyle.largeFont);

                JWrapLabel isValidLabel = new JWrapLabel();
                JWrapLabel isSelfSigned = new JWrapLabel();
                JWrapLabel reasonLabel = new JWrapLabel();

                // Both warning labels get their icon up front. They appear only if text is set
                // below.
                isSelfSigned.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
                reasonLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));

                if (certificateChainSummary.isChainValidate) {
                    isValidLabel.setText("<html>" + Language.get("CERT_IS_VALID"));
                    isValidLabel.setIcon(ImageLoader.getImageIcon(ClientBaseIcons.TICK_SMALL));
                } else {
                    isValidLabel.setText("<html>" + Language.get("CERT_IS_NOT_VALID"));
                    isValidLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
                    // The reason row gets text only when the chain is invalid and carries an error
                    // message. A valid chain never shows one.
                    if (certificateChainSummary.validateError != null) {
                        reasonLabel.setText(certificateChainSummary.validateError + ".");
                    }
                }
                if (certificateChainSummary.isSelfSigned) {
                    isSelfSigned.setText("<html>" + Language.get("CERT_IS_SELF_SIGNED"));
                }

                // YY counts rows inside topPanel, separately from Y, which counts rows of
                // aliasPanel.
                int YY = 0;
                topPanel.add(aliasLabel, 0, YY++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
                topPanel.add(isValidLabel, 0, YY++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 0, 0));
                // Labels left without text are skipped and take no row. For example, an invalid,
                // not self-signed chain with an error uses rows 0 to 2, and the filler goes to row
                // 3.
                if (reasonLabel.getText().length() > 0) {
                    topPanel.add(reasonLabel, 0, YY++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 0, 0));
                }
                if (isSelfSigned.getText().length() > 0) {
                    topPanel.add(isSelfSigned, 0, YY++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(10, 0, 0, 0));
                }
                // The blank filler takes the leftover space in topPanel, so the labels stay packed
                // at the top-left.
                topPanel.add(new JPanel(), 0, YY++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);

                // Y++ passes 0, and the following Y argument then reads 1. So the top panel sits
                // in row 0, and later aliasPanel rows start at 1.
                aliasPanel.add(topPanel, 0, Y++, 1, Y, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 5, 0, 5));

                JLabel title = new JLabel(Language.get("CERTIFICATE_CHAIN"));
                title.setFont(SHStyle.bitBiggerFont);
                aliasPanel.add(title, 0, Y++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(10, 0, 5, 0));

                ArrayList<JComponent> panels = new ArrayList<JComponent>();
                // Certificates appear in list order, with a connector before each one except the
                // first. Three certificates therefore take five rows: box, line, box, line, box.
                // An empty list adds no rows here.
                for (int i = 0; i < certs.size(); i++) {
                    CertificatePanel cPanel = new CertificatePanel(certs.get(i));
                    if (i > 0) {
                        aliasPanel.add(new GroupLine(), 0, Y++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
                    }
                    aliasPanel.add(cPanel, 0, Y++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
                    // Only certificate boxes go into panels, so the connector lines are left out
                    // of the width matching below.
                    panels.add(cPanel);
                }
                SwingUtil.setSizesToWidest(panels);
                JPanel buffer = new JPanel();
                SwingUtil.setHeight(buffer, QuaneVikLookAndFeel.scale(20));
                // The fixed-height buffer has the largest vertical weight, so extra height
                // collects below the chain instead of spreading the boxes apart.
                aliasPanel.add(buffer, 0, Y++, 1, 1, 0, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                rootComponent.add(aliasPanel, alias);
    }

    /**
     * Vertical connector drawn between two consecutive certificate boxes.
     */
    class GroupLine extends JPanel {
        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(new Color(133, 175, 237));
            // Draws a 4-wide bar centred horizontally at full height; for a 40-wide component it
            // covers x 18 to 21.
            g.fillRect(getWidth() / 2 - 2, 0, 4, getHeight());
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            // Height is pinned at 10 in the preferred, minimum and maximum sizes, while width
            // comes from the superclass.
            dim.height = 10;
            return dim;
        }

        @Override
        public Dimension getMinimumSize() {
            Dimension dim = super.getMinimumSize();
            dim.height = 10;
            return dim;
        }

        @Override
        public Dimension getMaximumSize() {
            Dimension dim = super.getMinimumSize();
            dim.height = 10;
            return dim;
        }
    }

    /**
     * Bordered box with three HTML label rows: the subject, the validity span from dateFrom to
     * dateTo joined by a translated word, and the issuer.
     */
    class CertificatePanel extends GbPanel {
        public CertificatePanel(KeyStoreUtility.CertificateSummary summary) {
            super(new ScaledInsets(2, 2, 2, 2));
            int Y = 0;
            add(new JLabel("<html><b>" + Language.get("SUBJECT") + ":</b> " +summary. subject), 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
                    add(new JLabel("<html><b>" + Language.get("VALID") + ":</b> " +summary. dateFrom + " " + Language.get("TRANSPORT_TO_TRANSPORT") + " " + summary.dateTo), 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
                    add(new JLabel("<html><b>" + Language.get("ISSUER") + ":</b> " +summary. issuer), 0, Y++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
                    setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createLineBorder(new Color(120, 155, 198), 1),
                            SHBorderFactory.createEmptyBorder(5, 5, 5, 5)));
                    // The dark theme uses the style's darkest panel colour; otherwise the box gets
                    // a fixed pale colour.
                    if (OEMSwitches.DARK_THEME) {
                        setBackground(SHStyle.PANEL_BACKGROUND_DARKEST);
                    } else {
                        setBackground(new Color(245, 245, 255));
                    }
                }
            }

            /**
             * Returns the card panel; showValidationResult gives it a border and places it in the
             * dialog.
             */
            public JPanel getRootComponent() {
                return rootComponent;
            }
        }
