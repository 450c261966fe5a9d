/*
 * Builds the admin branding form: the application name, a splash logo and a favicon with previews,
 * and the naming pattern for the support executable with a live example file name. Values come in
 * through setBrandingSettings, which fetchBrandingSettings calls, and go out through a SaveThread
 * that packs the form into a BrandingSettings and sends it with the tech client. Text fields save
 * when they lose focus and checkboxes save when toggled. Each image upload saves at once with
 * image bytes included. initUI must run first, since it creates the components the other methods
 * touch, and setTechClient must supply the client before any fetch or save.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import build.BuildConstants;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.BrandingSettings;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.files.FileUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.ICOReader;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminBranding extends SubSection {
    /**
     * Holds whichever instance was constructed last, because the constructor overwrites it each
     * time.
     */
    public static AdminBranding INSTANCE = null;
    /**
     * TECH CLIENT
     */
    private TechClient client;

    public AdminBranding() {
        INSTANCE = this;
    }

    // ui globals
    private ChangeListener changeListener = null;
    private SaveListener saveListener = null;
    private LogoPanel logoPanel;

    //UI ELEMENTS, EXE
    private ImageDescriptionPanel splash;
    private ImageDescriptionPanel fav;

    private JTextField nameField;
    private JCheckBox showTypeBox;
    private JCheckBox showOSBox;
    private JSearchTextField supportNameField;
    private JLabel example;

    @Override
    protected void initUI() {
        // These must exist before initExePanel and initNamePanel run, or those builders would
        // register nothing.
        changeListener = new ChangeListener();
        saveListener = new SaveListener();

        GbPanel gbPanel = new GbPanel();
        rootComponent.setLayout(new GridLayout(1, 1));
        rootComponent.add(gbPanel);
        StrippedContentPanel contentPanel = new StrippedContentPanel(gbPanel);

        JPanel splashPanel = initSplashPanel();
        JPanel namePanel = initNamePanel();
        JPanel exePanel = initExePanel();


        // Sections appear in the order they are added here, so the name section comes first even
        // though the logo panel was built first.
        contentPanel.addContent(namePanel, Language.get("BRANDING_NAME"));

        contentPanel.addContent(splashPanel, Language.get("BRANDING_LOGO_TITLE"));
        contentPanel.addContent(exePanel, Language.get("BRANDING_SUPPORT_EXE"));
        contentPanel.addVerticalFiller();
        contentPanel.setBackgroundColours(true);
    }

    class SaveThread extends Thread {
        private boolean saveImages;

        public SaveThread(boolean saveImages) {
            this.saveImages=saveImages;
        }
        /**
         * Runs off the UI thread so the network call doesn't block the form. A failure is shown
         * to the administrator in an error dialog, and the form keeps showing the unsaved values.
         */
        @Override
        public void run() {
            BrandingSettings savedSettings = new BrandingSettings();
            // Only the favicon and splash fields depend on saveImages. Every other value is read
            // fresh from the form on each save.
            savedSettings.appName = nameField.getText().trim();
            savedSettings.supportExeFormat = supportNameField.getText().trim();
                // The text was already trimmed, so whitespace-only input is saved as the default
                // bundle name.
                if (savedSettings.supportExeFormat.trim().length() == 0) {
                    savedSettings.supportExeFormat = BuildConstants.BUNDLE_CUSTOMER;
                }
            savedSettings.supportExeKeepOS = showOSBox.isSelected();
            savedSettings.supportExeKeepType = showTypeBox.isSelected();
            // Focus and checkbox saves pass false, so the image fields are left as a new
            // BrandingSettings has them. Each panel's rawData is set only by its own upload in
            // this session.
            if (saveImages) {
                savedSettings.favico = fav.rawData;
                savedSettings.splashImagePNG = splash.rawData;
            }
            try {
                System.out.println("[AdminBranding] Sending branding settings now...");
                client.saveBrandingSettings(savedSettings);
            } catch (Exception e) {
                e.printStackTrace();
                SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("FAILED_SAVE_MSG"), Language.get("FAILED_SAVE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
            }
        }
    }
    private void saveToServer(boolean saveImages) {
        System.out.println("[AdminBranding] Saving branding to server");
        // Each call starts a separate thread, and nothing here orders these threads against one
        // another.
        new SaveThread(saveImages).start();
    }

    class SaveListener implements FocusListener,ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Fires for checkbox toggles. The checkbox state is already updated by then, so the
            // thread reads the new value.
            saveToServer(false);
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Typing alone never saves. The name and support-name fields are sent only when focus
            // leaves them.
            saveToServer(false);
        }
    }

    /**
     * Only refreshes the example label and never saves.
     */
    class ChangeListener implements KeyListener, ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            updateSupportExeExample();
        }

        @Override
        public void keyTyped(KeyEvent e) {
            // keyPressed and keyTyped arrive before the character reaches the document, so
            // keyReleased is the event that shows the finished text. All three are handled so the
            // label keeps up.
            updateSupportExeExample();
        }

        @Override
        public void keyPressed(KeyEvent e) {
            updateSupportExeExample();
        }

        @Override
        public void keyReleased(KeyEvent e) {
            updateSupportExeExample();
        }
    }

    private JPanel initExePanel() {
        JPanel panel = new JPanel();
        GbPanelWrapper wrapper = new GbPanelWrapper(panel, new ScaledInsets(3, 3, 3, 3));

        JLabel supportNameLabel = new JLabel(Language.get("BRANDING_SUPPORT_NAME"));
        supportNameField = new JSearchTextField(BuildConstants.BUNDLE_CUSTOMER);
        showOSBox = new JCheckBox(Language.get("BRANDING_SHOW_OS"));
        showTypeBox = new JCheckBox(Language.get("BRANDING_SHOW_TYPE"));
        example = new JLabel();
        example.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);



        // Row 0 holds the label and the field spanning two columns, row 1 holds the two
        // checkboxes, and row 2 holds the example spanning both columns.
        int Y = 0;
        wrapper.add(supportNameLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
        wrapper.add(supportNameField, 1, Y++, 2, 1, 100, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        wrapper.add(showOSBox, 1, Y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        wrapper.add(showTypeBox, 2, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        wrapper.add(example, 1, Y++, 2, 1, 2, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);

        // The example label stays empty until one of these events fires or setBrandingSettings
        // calls updateSupportExeExample.
        supportNameField.addKeyListener(changeListener);
        showOSBox.addActionListener(changeListener);
        showTypeBox.addActionListener(changeListener);

        supportNameField.addFocusListener(saveListener);
        showOSBox.addActionListener(saveListener);
        showTypeBox.addActionListener(saveListener);

        return panel;
    }

    /**
     * The suffixes are fixed sample values, not the real platform or type. For example, typing
     * "tool" with both boxes checked gives "tool-windows32-online.exe". An empty field shows the
     * default bundle name instead. Unlike the save, this check does not trim.
     */
    private void updateSupportExeExample() {
        StringBuilder name = new StringBuilder();
        if (supportNameField.getText().length() > 0) {
            name.append(supportNameField.getText());
        } else {
            name.append(BuildConstants.BUNDLE_CUSTOMER);
        }
        if (showOSBox.isSelected()) {
            name.append("-windows32");
        }
        if (showTypeBox.isSelected()) {
            name.append("-online");
        }
        name.append(".exe");

        example.setText(Language.get("EXAMPLE") + ": " + name.toString());
    }

    private JPanel initNamePanel() {
        JPanel panel = new JPanel();
        GbPanelWrapper wrapper = new GbPanelWrapper(panel, new ScaledInsets(3, 3, 3, 3));

        nameField = new JTextField();
        nameField.addFocusListener(saveListener);

        wrapper.add(nameField, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

        return panel;
    }

    @Override
    public boolean checkIfValid() {
        return true;
    }

    public void setBrandingSettings(BrandingSettings settings) {
        // Null text values leave the field as it was, but the two checkboxes are always
        // overwritten.
        if (settings.appName != null) {
            nameField.setText(settings.appName);
        }
        if (settings.supportExeFormat != null) {
            supportNameField.setText(settings.supportExeFormat);
        }
        showOSBox.setSelected(settings.supportExeKeepOS);
        showTypeBox.setSelected(settings.supportExeKeepType);


        if (settings.splashImagePNG != null) {
            ByteArrayInputStream bin = new ByteArrayInputStream(settings.splashImagePNG);
            try {
                // ImageIO.read returns null when no reader accepts the bytes. The getWidth call in
                // loadSplash then throws, and the labels fall back to UNKNOWN here.
                BufferedImage logo = ImageIO.read(bin);
                loadSplash(settings.splashImagePNG.length, logo);
            } catch (Throwable t) {
                t.printStackTrace();
                splash.sizeLabel.setText(Language.get("UNKNOWN"));
                splash.dimensionsLabel.setText(Language.get("UNKNOWN"));
            }
        }

        // Runs even when favico is null. Any failure, including no data, shows UNKNOWN for both
        // labels and leaves the previous favicon preview in place.
        try {
            byte[] favIco = settings.favico;
            loadICO(favIco);
        } catch (Throwable t) {
            fav.sizeLabel.setText(Language.get("UNKNOWN"));
            fav.dimensionsLabel.setText(Language.get("UNKNOWN"));
        }

        // The support fields were set programmatically without key events, so the example is
        // refreshed by hand.
        updateSupportExeExample();
        logoPanel.repaint();
    }

    private void loadSplash(long length, BufferedImage logo) {
        splash.imagePanel.setImage(logo);
        splash.dimensionsLabel.setText(logo.getWidth() + " x " + logo.getHeight() + " " + Language.get("PIXELS"));
        // Integer division truncates: 2047 bytes shows "1" and anything under 1024 shows "0".
        splash.sizeLabel.setText((length / 1024) + " " + Language.get("KBYTES"));
    }

    private void loadICO(File f) throws IOException {

        ICOReader.ImageList imageList = ICOReader.readIcoFile(f);
        loadImageList(imageList, f.length());
    }

    private void loadICO(byte[] data) throws IOException {
        ICOReader.ImageList imageList = ICOReader.readIcoFile(data);
        loadImageList(imageList, data.length);
    }

    /**
     * Lists the sizes present in ascending order. For example, an icon with 16 and 32 entries
     * reads "16 x 16 , 32 x 32" followed by the pixels word.
     */
    private void loadImageList(ICOReader.ImageList imageList, long length) {
        StringBuilder sizes = new StringBuilder();
        if (imageList.image16 != null) {
            sizes.append(sizes.length() > 0 ? " , " : "").append("16 x 16");
        }

        if (imageList.image24 != null) {
            sizes.append(sizes.length() > 0 ? " , " : "").append("24 x 24");
        }

        if (imageList.image32 != null) {
            sizes.append(sizes.length() > 0 ? " , " : "").append("32 x 32");
        }

        if (imageList.image48 != null) {
            sizes.append(sizes.length() > 0 ? " , " : "").append("48 x 48");
        }

        if (sizes.length() > 0) {
            fav.dimensionsLabel.setText(sizes + " " + Language.get("PIXELS"));
        } else {
            fav.dimensionsLabel.setText(Language.get("UNKNOWN"));
        }
        fav.sizeLabel.setText((length / 1024) + " " + Language.get("KBYTES"));

        // Only the 16-pixel image is previewed. An icon without one leaves the preview blank,
        // because paint skips a null image.
        fav.imagePanel.setImage(imageList.image16);
    }

    private JPanel initSplashPanel() {
        JPanel panel = new ColorPropagatingPanel();
        GbPanelWrapper wrapper = new GbPanelWrapper(panel, new ScaledInsets(3, 3, 3, 3));

        logoPanel = new LogoPanel();
        FavIcoPanel favPanel = new FavIcoPanel();
        // The logo panel is kept in a field so setBrandingSettings can repaint it. The favicon
        // panel is reached only through fav.imagePanel.
        splash = new ImageDescriptionPanel(logoPanel, false, Language.get("BRANDING_LOGO_DESC"));
        fav = new ImageDescriptionPanel(favPanel, true, Language.get("BRANDING_FAVICON_DESC"));

        int Y = 0;
        wrapper.add(splash.rootComponent, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        wrapper.add(fav.rootComponent, 0, Y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        return panel;
    }


    /**
     * Pairs an image preview with its description, dimension and size labels, and an upload
     * button. The isICO flag picks the file types and how the chosen file is decoded. rawData
     * holds the bytes from the last successful upload, or null.
     */
    class ImageDescriptionPanel implements ActionListener {
        private JLabel sizeHeading;
        private JLabel sizeLabel;
        private JLabel dimensionsHeading;
        private JLabel dimensionsLabel;
        private LogoPanel imagePanel;
        private JButton uploadNewSplashButton;
        public GbPanel rootComponent = new ColorPropagatingGBPanel();
        byte[] rawData = null;
        private boolean isICO;

        public ImageDescriptionPanel(LogoPanel logoPanel, boolean isICO, String description) {
            this.isICO = isICO;
            imagePanel = logoPanel;
            imagePanel.setBorder(SHBorderFactory.createLineBorder(Color.LIGHT_GRAY));
            sizeHeading = new JLabel(Language.get("BRANDING_SIZE"));
            sizeLabel = new JLabel();
            dimensionsHeading = new JLabel(Language.get("BRANDING_DIMENSIONS"));
            dimensionsLabel = new JLabel();
            uploadNewSplashButton = new JButton(Language.get("BRANDING_UPLOAD_IMAGE"));
            uploadNewSplashButton.addActionListener(this);

            sizeHeading.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
            dimensionsHeading.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

            int Y = 0;
            GbPanel right = new GbPanel(new ScaledInsets(3, 3, 3, 3));
            right.setBorder(SHBorderFactory.createEmptyBorder(0, 5, 0, 0));
            right.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
            dimensionsHeading.setHorizontalAlignment(JLabel.RIGHT);
            sizeHeading.setHorizontalAlignment(JLabel.RIGHT);
            // A JLabel whose text starts with "<html>" is rendered as HTML, which lets the
            // description wrap.
            JLabel descriptionLabel = new JWrapLabel("<html>" + description);
            right.add(descriptionLabel, 0, Y++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            right.add(dimensionsHeading, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
            right.add(dimensionsLabel, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

            right.add(sizeHeading, 0, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
            right.add(sizeLabel, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

            right.add(uploadNewSplashButton, 1, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 3, 3, 3));

            rootComponent.add(logoPanel, 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
            rootComponent.add(right, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        }


        @Override
        public void actionPerformed(ActionEvent e) {
            // Disabled while the chooser and decoding run, and re-enabled in finally whether or
            // not a file was picked or loading failed.
            uploadNewSplashButton.setEnabled(false);
            try {
                String[] extensions;
                if (isICO) {
                    extensions = new String[]{"ico"};
                } else {
                    extensions = new String[]{"jpg", "jpeg", "gif", "png"};
                }
                File file = SafeJFileChooser.pickFile(uploadNewSplashButton, extensions);
                if (file != null) {
                    if (isICO) {
                        // Parsing runs before rawData is set, so an IOException from an unreadable
                        // icon leaves rawData unchanged and skips the save.
                        loadICO(file);
                        rawData = FileUtil.readFile(file);
                        saveToServer(true);
                    } else {
                        BufferedImage read = ImageIO.read(file);
                        // Scaled down to fit the scaled 850 by 300 box, then re-encoded as PNG.
                        // The stored bytes are therefore always PNG, and the size label shows the
                        // re-encoded length, not the original file's.
                        read = ImageHelper.scaleDownToFitInside(read, QuaneVikLookAndFeel.scale(850), QuaneVikLookAndFeel.scale(300), true);
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        ImageIO.write(read, "png", bout);
                        byte[] pngData = bout.toByteArray();
                        loadSplash(pngData.length, read);
                        rawData = pngData;
                        saveToServer(true);
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                uploadNewSplashButton.setEnabled(true);
            }
        }
    }

    /**
     * A strip 16 high instead of 120, sized for the small favicon preview.
     */
    class FavIcoPanel extends LogoPanel {
        @Override
        public Dimension getDesiredSize() {
            return QuaneVikLookAndFeel.scale(new Dimension(300, 16));
        }
    }

    class LogoPanel extends JPanel {
        private BufferedImage image;

        public LogoPanel() {

        }

        public void setImage(BufferedImage image) {
            this.image = image;
            repaint();
        }

        /**
         * Preferred, minimum and maximum all return the same size, so layouts that honour these
         * hints keep the preview fixed.
         */
        @Override
        public Dimension getPreferredSize() {
            return getDesiredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return getDesiredSize();

        }

        @Override
        public Dimension getMaximumSize() {
            return getDesiredSize();
        }

        protected Dimension getDesiredSize() {
            return QuaneVikLookAndFeel.scale(new Dimension(300, 120));
        }

        @Override
        public void paint(Graphics g) {
            // The background is forced to white on every paint, before super.paint fills it.
            setBackground(Color.white);
            super.paint(g);
            if (image != null) {
                Insets insets = getInsets();
                int width = getWidth() - insets.left - insets.right;
                int height = getHeight() - insets.top - insets.bottom;
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                // With the default 300 by 120 size and a 1-pixel border, the inner area is 298 by
                // 118. A 100 by 50 image then draws unscaled at x = 1 + 99 = 100 and y = 1 + 34 =
                // 35.
                if (imageWidth <= width && imageHeight <= height) {
                    int x = insets.left + (width - imageWidth) / 2;
                    int y = insets.top + (height - imageHeight) / 2;
                    g.drawImage(image, x, y, null);
                } else {
                    int targetWidth = 0;
                    int targetHeight = 0;
                    // Aspect ratio as width over height, used to derive the other side once one
                    // side is clamped.
                    double ratio = ((double) imageWidth) / imageHeight;
                    int x = 0;
                    int y = 0;
                    // A 600 by 100 image (ratio 6) in a 298 by 118 area becomes 298 by 49,
                    // left-aligned and centred vertically at y = 1 + 34 = 35.
                    if (imageWidth > width) {
                        targetWidth = width;
                        targetHeight = (int) (targetWidth / ratio);
                        x = insets.left;
                        y = insets.top + (height - targetHeight) / 2;
                    }
                    // Runs after the width branch and overrides it when the height also overflows.
                    // A 100 by 400 image (ratio 0.25) becomes 29 by 118, centred at x = 1 + 134 =
                    // 135.
                    if (imageHeight > height) {
                        targetHeight = height;
                        targetWidth = (int) (targetHeight * ratio);
                        y = insets.top;
                        x = insets.left + (width - targetWidth) / 2;
                    }

                    g.drawImage(image, x, y, targetWidth, targetHeight, null);
                }
            }
        }
    }

    @Override
    public void setTechClient(TechClient client) {
        this.client = client;
    }

    @Override
    public String getTitle() {
        return Language.get("ADMIN_BRANDING");
    }

    /**
     * Branding is not read from the server config. It arrives through fetchBrandingSettings
     * instead.
     */
    @Override
    public void loadFrom(ServerConfig config) {

    }

    /**
     * Branding is not written to the server config. Saves go through SaveThread and the tech
     * client instead.
     */
    @Override
    public void saveTo(ServerConfig config) {

    }

    /**
     * Any exception from the client propagates to the caller, and the form is then left unchanged.
     */
    public void fetchBrandingSettings() throws Exception {
        BrandingSettings settings = client.fetchBrandingSettings();
        setBrandingSettings(settings);
    }

    @Override
    public boolean insertDefaultPadding() {
        return false;
    }
}
