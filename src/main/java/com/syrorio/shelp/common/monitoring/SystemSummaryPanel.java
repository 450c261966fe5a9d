package com.syrorio.shelp.common.monitoring;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.tech.customer.OSIconLoader;
import com.syrorio.shelp.tech.utils.WifiIcon;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.osstats.types.BasicInfo;
import utils.osstats.windows.WindowsBasicInfo;
import utils.swing.color.ConfigurableColor;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JEditableLabel;
import utils.swing.components.JTextPaneLabel;
import utils.swing.ScaledShadowImagePanel;
import utils.swing.components.tags.Tag;
import utils.swing.components.tags.ui.TagBlob;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.switches.oem.OEMSwitches;

/**
 * Machine summary with a caption column (1) and a value column (2), beside an OS icon (column 0).
 * The screenshot goes underneath or in column 3. Subclasses supply the selected screen and may
 * insert rows through the add* hooks.
 */
public abstract class SystemSummaryPanel extends ColorPropagatingGBPanel {

    protected static final Border border = SHBorderFactory.createEmptyBorder( 3, 3, 3, 3 );
    private static final Border titleBorder = SHBorderFactory.createEmptyBorder( 3, 0, 3, 3 );
    protected static final ScaledInsets rightInsets = new ScaledInsets( 0, 0, 0, 3 ); // offset when it's not perfectly right-aligned
    private final boolean vertical;

    protected ArrayList<JLabel> allLabels = new ArrayList();

    protected abstract int getSelectedScreen();

    /**
     * Always show an icon of the operating system for this machine
     */
    private JLabel osIconLabel = new JLabel();

    /**
     * Name of the machine
     */
    protected JEditableLabel title = new JEditableLabel( true );

    /**
     * Group is managed by server.
     */
    protected TagBlob metadataBlob = new TagBlob( new Tag( Language.get( "Managed" ), SHStyle.AD_TAG ) );


    // ---- Simple Hostname labels ----
    private SystemSummaryLabel hostnameLabel;
    private SystemSummaryValue hostname;

    private SystemSummaryLabel domainLabel;
    private SystemSummaryValue domain;

    private SystemSummaryLabel osLabel;
    private SystemSummaryValue os;

    private SystemSummaryValue osAdditional;

    private SystemSummaryLabel wifiLabel;
    private JLabel wifi;

    private SystemSummaryLabel lastRestartLabel;
    private SystemSummaryValue lastRestart;
    private SystemSummaryValue lastRestartDate;


    protected ScaledShadowImagePanel screenShotImagePanel;

    private DecimalFormat df;
    private MachineInfo machineInfo;

    /**
     * Format elapsed time
     */
    protected ElapsedTimeFormatter elapsedTimeFormatter;
    private SimpleDateFormat datef;

    /**
     * Support for making the labels line up
     */
    protected int maxLabelWidth = 0;

    public void updateMaxLabelLength() {
        // Reset before measuring, because the labels' preferred width already includes the current
        // maximum. Without the reset the width could only grow.
        maxLabelWidth = 0;
        for (JLabel label : allLabels)
            maxLabelWidth = Math.max( maxLabelWidth, label.getPreferredSize().width );
    }

    /**
     * Create the summary panel, laid out vertically or horizontally.
     */
    public SystemSummaryPanel( boolean vertical ) {
        super();

        this.vertical = vertical;
        this.hostnameLabel = new SystemSummaryLabel( Language.get( "HOSTNAME" ) );
        this.hostname = new SystemSummaryValue();
        this.domainLabel = new SystemSummaryLabel( Language.get( "DOMAIN" ) );
        this.domain = new SystemSummaryValue();
        this.osLabel = new SystemSummaryLabel( Language.get( "OPERATING_SYSTEM" ) );
        this.os = new SystemSummaryValue();
        this.osAdditional = new SystemSummaryValue();
        this.wifiLabel = new SystemSummaryLabel( Language.get( "WIFI_COMBINED" ) );
        this.wifi = new JLabelFixedWidth();
        this.lastRestartLabel = new SystemSummaryLabel( Language.get( "LAST_RESTARTED" ) );
        this.lastRestart = new SystemSummaryValue();
        this.lastRestartDate = new SystemSummaryValue();

        screenShotImagePanel = new ScaledShadowImagePanel( );

        elapsedTimeFormatter = new ElapsedTimeFormatter();
        // Weekday, day, month abbreviation, 24-hour time and zone.
        datef = new SimpleDateFormat( "E d MMM HH:mm z" );

        // At most one decimal and no grouping, e.g. 72.0 shows "72" and 5.46 shows "5.5".
        df = new DecimalFormat( "########0.#" );

    }


    /**
     * Update the information that is showed
     *
     * @param info
     * @param connected
     */
    public void initWith( final MachineInfo info, final boolean connected ) {
        // Swing components must be changed on the event thread. Calls from other threads are
        // queued with the same arguments and return at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater( () -> initWith( info, connected ) );
            return;
        }

        // Stored before updateLabelRestartLabel, which reads this field.
        this.machineInfo = info;

        if (info != null) {
            //
            // If the machine has multiple screens, then you will see arrows
            // on the ScreenShot panel.
            //
            screenShotImagePanel.setShowArrows( info.getScreenCount() > 1, info.getScreenCount(), getSelectedScreen() );
        }

        Icon osIcon = null;

        if (info != null) {
            if (connected) {
                osIcon = OSIconLoader.getOSIcon( info.getOS(), info.getOsVariant(), info.getOsNameWithBitness( false /*showBuildInfo*/ ) );
            } else {
                osIcon = OSIconLoader.getOSIconDisabled( info.getOS(), info.getOsVariant(), info.getOsNameWithBitness( false /*showBuildInfo*/ ) );
            }

            //
            // Show basic summary info at the top
            //
            title.setText( "<html>" + escapeHtml( info.getMachineName().getName() ) );
        }

        // A null info clears the icon.
        osIconLabel.setIcon( osIcon );


        hostname.setVisible( info != null );

        domain.setVisible( info != null && (info.getDomain() != null || info.getWorkgroup() != null) );
        domainLabel.setVisible( info != null && (info.getDomain() != null || info.getWorkgroup() != null) );

        metadataBlob.setVisible( info != null && info.isMachineGroupManagedByServer() );
        os.setVisible( info != null );


        // Hidden unless a Windows SKU string is found. It is recomputed on every call, so a
        // previous machine's value is not left visible.
        boolean setOSAdditionalVisible = false;

        if (info != null) {

            hostname.setText( info.getHostname() );
            os.setText( info.getOsNameWithBitness( false /*showBuildInfo*/ ) );

            // A domain is preferred over a workgroup, and the caption changes to match.
            if (info.getDomain() != null) {
                domain.setText( info.getDomain() );
                domainLabel.setText( Language.get( "DOMAIN" ) );
            } else {
                domain.setText( info.getWorkgroup() );
                domainLabel.setText( Language.get( "WORKGROUP" ) );
            }

            BasicInfo hardwareDetails = info.getHardwareDetails();
            if (hardwareDetails instanceof WindowsBasicInfo) {
                String windowsSKUString = ((WindowsBasicInfo)hardwareDetails).getWindowsSKUString();
                if (windowsSKUString != null) {
                    setOSAdditionalVisible = true;
                    osAdditional.setText( windowsSKUString );
                }
            }

        }
        osAdditional.setVisible( setOSAdditionalVisible );

        //
        // Wifi signal strength
        //
        boolean showWifi = connected && info != null && info.getWifiMbit() > 0;
        wifiLabel.setVisible( showWifi );
        wifi.setVisible( showWifi );
        if (showWifi) {
            double signal = info.getWifiSignalPc();
            // Clamped to 0–100 before it drives the icon and the text.
            if (signal < 0)
                signal = 0;
            if (signal > 100)
                signal = 100;
            WifiIcon icon = new WifiIcon( signal );
            double mbit = info.getWifiMbit();
            // Rates above 9.9 drop their fraction, e.g. 54.7 shows "54 Mbps" while 5.46 shows "5.5
            // Mbps".
            if (mbit > 9.9)
                mbit = (int)mbit;
            wifi.setIcon( icon );
            wifi.setText( df.format( signal ) + "%" + " (" + df.format( mbit ) + " Mbps)" );
        }

        //
        // Last reboot time
        //
        updateLabelRestartLabel();

    }

    /**
     * Encode plain text for display inside an HTML label.
     */
    private static String escapeHtml( String text ) {
        // A null text gives an empty string.
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder( text.length() );
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt( i );
            switch (c) {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Right-aligned caption label for a summary row.
     */
    @SuppressWarnings( "serial" )
    public class SystemSummaryLabel extends JLabelFixedWidth {
        public SystemSummaryLabel() {
            this( null );
        }

        public SystemSummaryLabel( String string ) {
            super( string );
            setHorizontalAlignment( JLabel.RIGHT );
            setForeground( SHStyle.EXAMPLE_TEXT_COLOR );
            setBorder( border );
            // Every caption registers itself, so it counts toward the shared width in
            // updateMaxLabelLength.
            allLabels.add( this );
        }
    }

    /**
     * Value text shown next to a caption label.
     */
    @SuppressWarnings( "serial" )
    public class SystemSummaryValue extends JTextPanelLabelFixedWidth {
        public SystemSummaryValue() {
            super();
            setBorder( border );
        }
    }

    protected void setShadowPanelListener( ScaledShadowImagePanel.ShadowPanelListener shadowPanelListener ) {
        screenShotImagePanel.setShadowPanelListener( shadowPanelListener );
    }

    /**
     * Initialize the display.
     */
    public void initUI() {
        // Rows first, so the horizontal screenshot can span all of them. Widths are measured last,
        // once every label exists.
        int Y = initSystemPanelUI();
        Y = initScreenShotUI( Y );
        updateMaxLabelLength();
    }


    protected int initSystemPanelUI() {

        int Y = 0;

        Y = addTechnicianInformation( Y );

        //
        // Generic status labels
        //
        osIconLabel.setBorder( border );
        add( osIconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL );

        title.setBorder( titleBorder );
        title.setFont( SHStyle.largeFont );
        metadataBlob.setFont(SHStyle.smallerFont);

        GbPanel titleWrapper = new ColorPropagatingGBPanel();
        titleWrapper.add( title, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH );
        titleWrapper.add( metadataBlob, 1, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE );

        // The title spans the caption and value columns.
        add( titleWrapper, 1, Y++, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL );

        Y = addCustomerInformation( Y );
        add( hostnameLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightInsets );
        add( hostname, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );

        Y = addUsernameInformation( Y );
        add( domainLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightInsets );
        add( domain, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );

        Y = addInUseLabel( Y );
        add( osLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightInsets );
        add( os, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
        add( osAdditional, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );

        add( wifiLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightInsets );
        add( wifi, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
        wifi.setBorder( border );

        add( lastRestartLabel, 1, Y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, rightInsets );
        add( lastRestart, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
        add( lastRestartDate, 2, Y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
        allLabels.add( lastRestartLabel );

        Y = addLastPingLabel( Y );

        return Y;
    }

    /**
     * Hook for subclasses to add rows before the title.
     *
     * @param Y
     *            current row to add.
     * @return the new row after adding controls.
     */
    protected int addTechnicianInformation( int Y ) {
        return Y;
    }


    /**
     * Hook for subclasses to add rows after the hostname.
     *
     * @param Y
     *            current row to add.
     * @return the new row after adding controls.
     */
    protected int addUsernameInformation( int Y ) {
        return Y;
    }

    /**
     * Hook for subclasses to add rows after the title.
     *
     * @param Y
     *            current row to add.
     * @return the new row after adding controls.
     */
    protected int addCustomerInformation( int Y ) {
        return Y;
    }

    /**
     *
     * @param Y
     * @return
     */
    protected int initScreenShotUI( int Y ) {

        screenShotImagePanel.setHoverImage(
            ImageLoader.getImageIcon( TechnicianIcons.SCREENS_LEFT ),
            ImageLoader.getImageIcon( TechnicianIcons.SCREENS_RIGHT ),
            ImageLoader.getImageIcon( TechnicianIcons.SCREENS_MAGNIFY ) );

        Color fillColor;
        Color borderColor;

        // The dark theme uses the border colour as the fill and gray as the border.
        if (OEMSwitches.DARK_THEME) {
            fillColor = SHStyle.THEME_COLOR_BORDER;
            borderColor = SHStyle.THEME_COLOR_GRAY;
        } else {
            fillColor = SHStyle.THEME_COLOR_FILL;
            borderColor = SHStyle.THEME_COLOR_BORDER;
        }

        new ConfigurableColor( fillColor, "SystemPanel.ScreenShot.fill", this );
        new ConfigurableColor( borderColor, "SystemPanel.ScreenShot.border", this );
        screenShotImagePanel.setColor( fillColor, borderColor );


        // Vertical: one row is skipped, then the screenshot spans all three columns below.
        // Horizontal: it fills column 3 down the Y rows and takes the extra vertical space.
        if (vertical) {
            Y++;
            add( screenShotImagePanel, 0, Y++, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH );
        } else {
            add( screenShotImagePanel, 3, 0, 1, Y, 0, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH );
        }

        return Y;
    }

    /**
     * Hook for subclasses to add rows after the last restart information.
     * @param Y
     * @return
     */
    protected int addLastPingLabel( int Y ) {
        return Y;
    }

    /**
     * Hook for subclasses to add rows before the operating system.
     * @param Y
     * @return
     */
    protected int addInUseLabel( int Y ) {
        return Y;
    }

    /**
     * Add in some more UI if the permissions allow it.
     * @param permissions
     */
    protected void initUIWithPermissions( TechGroupPermissions permissions ) {

        //
        // Show the screenshot if it's allowed.
        //
        if (permissions.canViewScreenshots()) {
            screenShotImagePanel.setVisible( true );
        } else {
            screenShotImagePanel.setVisible( false );
        }

    }


    /**
     *
     * @param screenshot
     */
    public void setImage( Image screenshot ) {
        screenShotImagePanel.setImage( screenshot );
        // A null screenshot hides the panel.
        if (screenshot != null) {
            screenShotImagePanel.setVisible( true );
        } else {
            screenShotImagePanel.setVisible( false );
        }
    }

    /**
     * If we have a last restarted time then show information about how long this machine has been running for.
     */
    protected void updateLabelRestartLabel() {

        //
        // If we have a last restart time, then show it.
        //
        if (machineInfo != null && machineInfo.getLastRestartedUTC() != 0) {

            // Show the information
            lastRestart.setVisible( true );
            lastRestartDate.setVisible( true );
            lastRestartLabel.setVisible( true );

            // The date/time the machine was restarted
            long lastRestarted = machineInfo.getLastRestartedUTC();

            // The elapsed time the machine has been running.
            long uptimeMs = System.currentTimeMillis() - lastRestarted;
            // If the restart time is not in the past by the local clock, the elapsed text is left
            // blank while the date is still shown.
            if (uptimeMs > 0) {
                lastRestart.setText( elapsedTimeFormatter.getFormattedTimeAgo( uptimeMs ) );
            } else {
                lastRestart.setText( "" );
            }

            // The date/time the machine was restarted (back-stop if date is correct but elapsed time isn't)
            lastRestartDate.setText( datef.format( lastRestarted ) );


        } else {

            // Hide the information
            lastRestart.setVisible( false );
            lastRestartDate.setVisible( false );
            lastRestartLabel.setVisible( false );

        }

    }

    @Override
    public void setBackground( Color background ) {
        super.setBackground( background );

        // These may not be initialized yet if a descendent has done setBackground before they are defined
        if (screenShotImagePanel != null)
            screenShotImagePanel.setBackground( background );

    }


    /**
     * Class to hold the labels for the system information
     *
     */
    @SuppressWarnings( "serial" )
    protected class JLabelFixedWidth extends JLabel {

        public JLabelFixedWidth( String key ) {
            super( key );
        }


        public JLabelFixedWidth() {
            super();
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            // Widened to the longest caption so captions and values line up. Wider content is
            // never narrowed.
            if (dim.width < SystemSummaryPanel.this.maxLabelWidth)
                dim.width = SystemSummaryPanel.this.maxLabelWidth;
            return dim;
        }
    }

    /**
     * Class to hold the labels for the system information
     *
     */
    @SuppressWarnings( "serial" )
    protected class JTextPanelLabelFixedWidth extends JTextPaneLabel {

        public JTextPanelLabelFixedWidth() {
            // Mouse events pass through to the components underneath.
            super( true /*passThroughMouseEvents*/ );
        }



        @Override
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            if (dim.width < SystemSummaryPanel.this.maxLabelWidth)
                dim.width = SystemSummaryPanel.this.maxLabelWidth;
            return dim;
        }
    }

}
