/*
 * Provides the settings editor for a notify-technician log target: a technician and group picker
 * plus a title field and a message area. initWithTarget loads an existing NotifyTechTarget into
 * these controls, and populateTarget writes them back. setEventsToTarget records whether any given
 * event is a located alert, and that choice picks the default title and message when the target
 * has none. It also offers the variables common to all events through a VariablePanel bound to the
 * title and message. Changes in the picker or the variable panel call notifyIfComplete.
 */
package com.syrorio.shelp.tech.logging.targets.notifytech;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.proxy.logging.targets.notifytech.NotifyTechTarget;
import com.syrorio.shelp.proxy.logging.targets.notifytech.VariablePanel;
import com.syrorio.shelp.tech.utils.TechnicianPickerPanel;

import java.awt.GridBagConstraints;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.loggingframework.targets.VariableUtil;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class NotifyTechTargetUI extends AbstractTargetUI {

   private final GbPanel rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
   /**
    * The picker's callback runs notifyIfComplete on every selection change.
    */
   private final TechnicianPickerPanel pickerPanel = new TechnicianPickerPanel(false,
         Language.get("NOTIFY_TECH_LABEL"), Language.get("NOTIFY_TECH_NONE"),
         e -> notifyIfComplete());

   private final JTextField title = new JTextField();
   private final JTextArea message = new JTextArea();

   private VariablePanel variablePanel;

   /**
    * Set by setEventsToTarget and read by initWithTarget, so the defaults reflect the events only
    * if the events were given first.
    */
   private boolean isHandlingLocatedAlertEvents = false;

   @Override
   public JComponent getRootComponent() {
      return rootComponent;
   }

   // pre: target is instance of NotifyTechTarget
   @Override
   public void populateTarget(AbstractTarget target) {
      NotifyTechTarget ntt = (NotifyTechTarget) target;
      ntt.setNotify(pickerPanel.isNotifyAll(), pickerPanel.getTechIDs(),
         pickerPanel.getGroupIDs(),
         pickerPanel.getTechNames(), pickerPanel.getGroupNames());
      ntt.setTitle(title.getText());
      ntt.setMessage(message.getText());
   }

   @Override
   public void setEventsToTarget(LogEvent[] events) {
      // Returns early when the array matches, element by element, the one held in the inherited
      // events field, including when both are null, so the variable panel is not rebuilt for the
      // same events.
      if (Arrays.equals(events, this.events)) {
         return;
      }
      super.setEventsToTarget(events);

      // A null array leaves the located-alert flag as it was. Otherwise the flag is true if at
      // least one event is a LocatedAlertLogEvent; for example, [plain, located] sets it to true.
      if (events != null) {
         isHandlingLocatedAlertEvents = false;
         for (LogEvent e : events) {
            if (e instanceof LocatedAlertLogEvent) {
               isHandlingLocatedAlertEvents = true;
               break;
            }
         }
      }

      LogEvent.LogEventVariable[] commonVariables = VariableUtil.getCommonVariables(events);
      // variablePanel is created in initUI, which must have run before this call.
      variablePanel.setVariables(commonVariables);
   }

   @Override
   public void setEnabled(boolean enabled) {
      rootComponent.setEnabled(enabled);
      pickerPanel.setEnabled(enabled);
   }

   @Override
   public void notifyIfComplete() {
      // Reports completion unconditionally; no field is checked here.
      notifyComplete();
   }

   @Override
   public void initWithTarget(AbstractTarget target) {
      // Other target types are ignored, and the controls keep their current contents.
      if (!(target instanceof NotifyTechTarget)) {
         return;
      }

      NotifyTechTarget ntt = (NotifyTechTarget) target;

      // The argument order differs from setNotify in populateTarget: here groups come before
      // techs, and group names before tech names.
      pickerPanel.setSettings(ntt.notifyAllTechs(), ntt.notifyGroups(),
         ntt.notifyTechs(), ntt.getGroupNames(), ntt.getTechNames());

      if (ntt.getTitle() != null) {
         title.setText(ntt.getTitle());
      } else {
         if (isHandlingLocatedAlertEvents) {
            title.setText(Language.get("NOTIFY_ALERT_TITLE"));
         } else {
            title.setText(Language.get("NOTIFY_EVENT_TITLE"));
         }
      }

      if (ntt.getMessage() != null) {
         message.setText(ntt.getMessage());
      } else {
         if (isHandlingLocatedAlertEvents) {
            // The three ${...} placeholders are passed to Language.get, so the default alert text
            // contains them.
            message.setText(Language.get("NOTIFY_ALERT_MSG", "${alertName}", "${machineName}", "${isTrigger}"));
         } else {
            message.setText("");
         }
      }
   }

   @Override
   protected void initUI() {
      GbPanel notifyPanel = new ColorPropagatingGBPanel(new ScaledInsets(0, 0, 3, 0));
      notifyPanel.add(pickerPanel.getRootComponent(), 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH);

      // This anonymous subclass forwards variable-panel changes to notifyIfComplete; it receives
      // the title and message components it works on.
      variablePanel = new VariablePanel(new JTextComponent[] { title, message }) {
         @Override
         protected void notifyChange() {
            NotifyTechTargetUI.this.notifyIfComplete();
         }
      };

      // Only the message area scrolls, and its pane has a fixed height of 200 scaled pixels.
      JScrollPane pane = new JScrollPane(message);
      SwingUtil.setHeight(pane, SHLF.scale(200));

      GbPanel messagePanel = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
      messagePanel.add(new JLabel(Language.get("NOTIFY_TECH_TITLE")), 0, 0, 1, 1, 1, 1,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3, 0, 3, 3));
      messagePanel.add(title, 1, 0, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new ScaledInsets(3, 3, 3, 0));
      messagePanel.add(new JLabel(Language.get("NOTIFY_TECH_MESSAGE")), 0, 1, 1, 1, 1, 1,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(3, 0, 3, 3));
      messagePanel.add(pane, 1, 1, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new ScaledInsets(3, 3, 3, 0));
      messagePanel
            .add(variablePanel.rootComponent, 1, 2, 1, 1, 100, 1, GridBagConstraints.WEST,
                  GridBagConstraints.NONE,
                  new ScaledInsets(3, 3, 3, 0));

      int Y = 0;

      // The picker panel takes row 0 and the message panel row 1; both stretch in both directions.
      rootComponent.add(notifyPanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH);
      rootComponent.add(messagePanel, 0, Y++, 1, 1, 100, 0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH);
   }
}
