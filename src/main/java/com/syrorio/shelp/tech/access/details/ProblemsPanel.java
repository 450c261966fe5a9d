/*
 * Shows a warning strip with up to three problem rows for a selected machine: a hash mismatch, use
 * of HTTP 1.0, and the client being over its machine limit. initUI builds each row once as a panel
 * with a warning icon on the left and translated text in the middle, adding a button on the right
 * only under the SH branding flag. The rows stack vertically in the outer GbPanel. initFor is
 * called for each selection to show or hide each row, using the Machine's problem flags and the
 * TechClient's limit check, and it stores the client. actionPerformed sends each button to a help
 * page or, for the limit row, to an upgrade request popup chosen by the server licence.
 */
package com.syrorio.shelp.tech.access.details;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.gstarted.SHWebsiteURLUtil;
import com.syrorio.shelp.tech.gstarted.TrialUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JWrapTextAreaLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ProblemsPanel extends GbPanel implements ActionListener
{
    /**
     * One panel per problem row; initFor shows or hides each as a whole.
     */
    private JPanel hashPanel= new ColorPropagatingPanel(new BorderLayout(10,10));
    private JPanel http10Panel = new ColorPropagatingPanel(new BorderLayout(10,10));
    private JPanel overLimitPanel = new ColorPropagatingPanel(new BorderLayout(10,10));
    private JButton hashButton=new JButton();
    private JButton http10Button = new JButton();
    private JButton overLimitButton = new JButton();
    private JWrapTextAreaLabel hashLabel = new JWrapTextAreaLabel();
    private JWrapTextAreaLabel http10Label = new JWrapTextAreaLabel();
    private JWrapTextAreaLabel overLimitLabel = new JWrapTextAreaLabel();
    /**
     * Client from the last initFor. The limit row is only made visible when that client is
     * non-null, and the upgrade action reads its licence.
     */
    TechClient tmpClient;

    // Outside colour changes are ignored; the panel sets its own warning background.
    public void setBackground(Color c)
    {

    }

    // Outside border changes are ignored; the panel sets its own border.
    public void setBorder(Border b)
    {

    }

    public ProblemsPanel()
    {
        // Three-pixel insets around the GbPanel's cells.
        super(new Insets(3,3,3,3));
        initUI();
    }

    private void initUI()
    {
        // super is called because this class's own setBorder and setBackground ignore their
        // arguments. Calling them directly would leave the panel without its one-pixel top and
        // bottom warning line, its padding and its colour.
        super.setBorder(SHBorderFactory.createCompoundBorder(
                SHBorderFactory.createMatteBorder(1,0,1,0,SHStyle.WARNING_GRADIENT_COLOR),
                SHBorderFactory.createEmptyBorder(3,3,3,3)));
        super.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);

        // Each nested panel gets the same lighter warning colour so the strip reads as one block.
        hashPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        http10Panel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        overLimitPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);

        hashLabel.setText(Language.get("PROBLEM_HASH"));
        http10Label.setText(Language.get("PROBLEM_HTTP10"));
        overLimitLabel.setText(Language.get("OVER_MACHINE_LIMIT"));

        hashLabel.setBorder(SHBorderFactory.createEmptyBorder(5,0,0,0));
        http10Label.setBorder(SHBorderFactory.createEmptyBorder(5,0,0,0));
        overLimitLabel.setBorder(SHBorderFactory.createEmptyBorder(5,0,0,0));

        hashPanel.add(hashLabel, BorderLayout.CENTER);
        http10Panel.add(http10Label, BorderLayout.CENTER);
        overLimitPanel.add(overLimitLabel, BorderLayout.CENTER);

        // The help and upgrade buttons are created in every case but are only placed, and so only
        // clickable, when OEM_IS_SH is set; otherwise the rows show just an icon and text.
        if(OemBranding.OEM_IS_SH)
        {
            // Wrapping each button in its own GbPanel with no fill keeps it at its preferred size,
            // centred in the EAST area, instead of stretched to the row's height.
            GbPanel rightPanel = new GbPanel();
            rightPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
            rightPanel.add(hashButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
            hashPanel.add(rightPanel, BorderLayout.EAST);

            rightPanel = new GbPanel();
            rightPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
            rightPanel.add(http10Button, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
            http10Panel.add(rightPanel, BorderLayout.EAST);

            rightPanel = new GbPanel();
            rightPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
            rightPanel.add(overLimitButton, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
            overLimitPanel.add(rightPanel, BorderLayout.EAST);
        }


        // Each row needs its own JLabel and panel, since a Swing component can have only one
        // parent. The hash row's icon is anchored to the top and the other two to the centre.
        JLabel iconLabel= new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
        GbPanel leftPanel = new GbPanel();
        leftPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        leftPanel.add(iconLabel,0,0,1,1,0,0,GridBagConstraints.NORTH,GridBagConstraints.NONE);
        hashPanel.add(leftPanel, BorderLayout.WEST);

        iconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
        leftPanel = new GbPanel();
        leftPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        leftPanel.add(iconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        http10Panel.add(leftPanel, BorderLayout.WEST);

        iconLabel = new JLabel(ImageLoader.getImageIcon("images/svg/dialogs/warning.svg,16"));
        leftPanel = new GbPanel();
        leftPanel.setBackground(SHStyle.WARNING_GRADIENT_COLOR_LIGHTER);
        leftPanel.add(iconLabel, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
        overLimitPanel.add(leftPanel, BorderLayout.WEST);

        // Rows sit at grid rows 0, 1 and 2 and fill horizontally, so each spans the full width of
        // the strip.
        add(hashPanel,0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        add(http10Panel,0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        add(overLimitPanel,0,2,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);

        hashButton.setToolTipText(Language.get("FIND_OUT_MORE"));
        http10Button.setToolTipText(Language.get("FIND_OUT_MORE"));
        // The limit button carries text plus an arrow icon, while the other two show only a
        // question icon with a tooltip.
        overLimitButton.setText(Language.get("UPGRADE"));

        hashButton.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"));
        http10Button.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/question.svg,16"));
        overLimitButton.setIcon(ImageLoader.getImageIcon("images/svg/arrows/right.svg,16"));

        hashButton.addActionListener(this);
        http10Button.addActionListener(this);
        overLimitButton.addActionListener(this);
    }

    public void initFor(Machine machine,TechClient client)
    {
        // Stored before visibility changes so that the upgrade action uses this client.
        tmpClient = client;
        // With no machine, both machine problem rows are hidden. For example, a machine with only
        // the HTTP 1.0 flag set shows just http10Panel, plus overLimitPanel if the client reports
        // it is over the limit.
        if(machine!=null)
        {
            hashPanel.setVisible(machine.isProblemHashMismatch());
            http10Panel.setVisible(machine.isProblemHTTP_1_0());
        }
        else
        {
            hashPanel.setVisible(false);
            http10Panel.setVisible(false);
        }
        if(client!=null)
        {
            overLimitPanel.setVisible(client.amOverMachineLimit());
        }
        else
            overLimitPanel.setVisible(false);
    }

    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource()==hashButton)
        {
            SHWebsiteURLUtil.launchTroubleShootingServerID();
        }
        else if(e.getSource()==http10Button)
        {
            SHWebsiteURLUtil.launchTroubleShootingHTTP10Page();
        }
        else if(e.getSource()==overLimitButton)
        {
            // A Version 2 Business licence gets the enterprise upgrade popup and any other licence
            // gets the business one; both popups are tied to this panel's root pane container.
            if(tmpClient.getServerLicense().isVersion2Business())
            {
                TrialUtils.entUpgradeRequestPopup(SwingUtil.getRootPaneContainer(this),this,tmpClient);
            }
            else
            {
                TrialUtils.bizUpgradeRequestPopup(SwingUtil.getRootPaneContainer(this),this,tmpClient);
            }
        }

    }
}
