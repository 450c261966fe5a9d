/*
 * Lists bulk actions for several selected alerts in a grid bag layout: a heading in row 0, then
 * for each permitted action a button with a wrapped description beside it, then a filler. initUI
 * builds the heading, initUIWithPermissions appends the rows, and initSelectedMachines stores the
 * selection and updates the heading and the count on the remove button. Pressing remove passes
 * every element of the stored selection to alertPanelListener.removeAlerts, so
 * initSelectedMachines must have run first.
 */
package com.syrorio.shelp.tech.alerts;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.tech.alerts.alerts.utils.AlertSelection;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import utils.swing.components.JWrapLabel;
import utils.swing.components.LeftRightButton;
import utils.swing.components.LeftRightButtonInterface;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class AlertsAdvancedPanel extends GbPanel implements ActionListener {
  private LeftRightButton removeButton;

  private AlertPanelListener alertPanelListener;

  private AlertSelection alerts;

  private JLabel summaryLabel;

  public AlertsAdvancedPanel(AlertPanelListener alertPanelListener) {
    super(new Insets(3, 3, 3, 3));
    this.alertPanelListener = alertPanelListener;
    initUI();
  }

  /**
   * The html prefix makes the label render its text as HTML so it can wrap, in a smaller font and
   * the example text colour.
   */
  private JLabel getDescLabel(String text) {
    JLabel descLabel = new JWrapLabel("<html>" + text);
    descLabel.setFont(SHStyle.smallerFont);
    descLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
    return descLabel;
  }

  public void initUI() {
    removeButton = new LeftRightButton(Language.get("REMOVE"),
        ImageLoader.getImageIcon("images/svg/general/trash.svg,16"));

    summaryLabel = new JLabel(Language.get("ADVANCED_MACHINE_SETTINGS"));
    summaryLabel.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 5, 0));
    summaryLabel.setFont(SHStyle.largeFont);
    summaryLabel.setVisible(false);

    int Y = 0;
    add(summaryLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
  }

  public void initUIWithPermissions(TechGroupPermissions permissions) {
    // Rows continue after the components already added; with only the heading present, the first
    // action row is 1.
    int Y = getComponentCount();
    if (permissions.canManageAlerts()) {

      AbstractButton[] buttons = { removeButton };
      String[] descriptions = { Language.get("ALERT_REMOVE_DESC") };

      for (int i = 0; i < buttons.length; i++) {
        AbstractButton button = buttons[i];
        // Only buttons with a left and right part get a grey right text, where the selection count
        // appears.
        if (button instanceof LeftRightButtonInterface) {
          ((LeftRightButtonInterface) button).setRightColour(Color.GRAY);
        }
        button.addActionListener(this);
        button.setHorizontalAlignment(SwingConstants.LEFT);

        JLabel descLabel = getDescLabel(descriptions[i]);
        add(button, 0, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(3, 5, 3, 10));
        // The large x weight gives spare width to the description rather than to the button.
        add(descLabel, 1, Y++, 1, 1, 1000, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
      }

    }
    // A filler cell weighted in both directions pushes the rows to the top.
    add(new JPanel(), 0, Y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
  }

  /**
   * Determine which button pressed and make the appropriate changes to model.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == removeButton) {
      alertPanelListener.removeAlerts(alerts.getAllElements());
    }
  }


  /**
   * Relies on each description being added right after its button, so the component after the
   * button is its description.
   */
  private void setButtonAndDescVisible(AbstractButton button, boolean visible) {
    for (int i = 0; i < this.getComponentCount(); i++) {
      if (this.getComponent(i) == button) {
        this.getComponent(i).setVisible(visible);
        this.getComponent(i + 1).setVisible(visible);
        break;
      }
    }
  }

  public void initSelectedMachines(AlertSelection alerts) {
    this.alerts = alerts;
    // One alert needs no heading; for 3 alerts the heading reads 3 followed by the ALERTS text and
    // the remove button shows 3 on its right side.
    if (alerts.machineCount == 1) {
      summaryLabel.setVisible(false);
    } else {
      summaryLabel.setText(alerts.machineCount + " " + Language.get("ALERTS"));
      summaryLabel.setVisible(true);
    }
    int count = alerts.machineCount;
    boolean singleSelection = count == 1;
    setButtonAndDescVisible(removeButton, true);
    if (!singleSelection) {
      removeButton.setLeftRightText(Language.get("REMOVE"), "" + count);
    }
  }

}
