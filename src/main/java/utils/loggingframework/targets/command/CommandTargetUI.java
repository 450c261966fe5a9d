/*
 * Swing editor for a CommandTarget. It has a text area holding the whole command line, a combo box
 * of the variables common to the sample events, and a button that inserts the chosen variable as
 * "${name}" at the caret. initWithTarget joins the stored arguments into one line and quotes those
 * that contain spaces. populateTarget splits the text back into arguments with a quote-aware
 * regex, so such arguments survive a round trip. The panel reports itself complete whenever the
 * text has any non-whitespace character.
 */
package utils.loggingframework.targets.command;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.events.LogEvent.LogEventVariable;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.AbstractTargetUI;
import utils.loggingframework.targets.VariableUtil;
import utils.swing.components.SHComboBox;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class CommandTargetUI extends AbstractTargetUI implements ActionListener {

  private GbPanel rootComponent = new GbPanel(new ScaledInsets(3, 3, 3, 3));
  private JTextArea content = new JTextArea();
  private JLabel variablesLabel = new JLabel();
  private JComboBox variablesBox = new SHComboBox();
  private JButton insertButton = new JButton();

  @Override
  public JComponent getRootComponent() {
    return rootComponent;
  }

  @Override
  public void populateTarget(AbstractTarget target) {
    // Any other target type is ignored. Only commandToRun is written here; the per-machine flag is
    // left as it is.
    if (!(target instanceof CommandTarget)) {
      return;
    }

    String command = content.getText();
    String[] tokens = getCommandTokens(command);
    CommandTarget ct = (CommandTarget) target;
    ct.commandToRun = tokens;
  }

  private static String[] getCommandTokens(String command) {
    ArrayList<String> matchTokens = new ArrayList<String>();
    // A token is a run of characters that are neither whitespace nor quotes, or a double- or
    // single-quoted span. For example, cp "my file" 'b c' gives [cp, my file, b c], and "" gives
    // one empty argument.
    Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
    Matcher regexMatcher = regex.matcher(command);
    while (regexMatcher.find()) {
      if (regexMatcher.group(1) != null) {
        // Add double-quoted string without the quotes
        matchTokens.add(regexMatcher.group(1));
      } else if (regexMatcher.group(2) != null) {
        // Add single-quoted string without the quotes
        matchTokens.add(regexMatcher.group(2));
      } else {
        // Add unquoted word
        matchTokens.add(regexMatcher.group());
      }
    }
    return matchTokens.toArray(new String[0]);
  }

  @Override
  public void setEnabled(boolean enabled) {
    content.setEnabled(enabled);
    insertButton.setEnabled(enabled);
    variablesBox.setEnabled(enabled);
    variablesLabel.setEnabled(enabled);
    rootComponent.setEnabled(enabled);
  }

  @Override
  public void notifyIfComplete() {
    String contentString = content.getText();
    // Text that is only whitespace counts as incomplete.
    if (contentString != null && contentString.trim().length() > 0) {
      notifyComplete();
    } else {
      notifyIncomplete();
    }
  }

  @Override
  public void initWithTarget(AbstractTarget target) {
    if (!(target instanceof CommandTarget)) {
      return;
    }

    CommandTarget ct = (CommandTarget) target;
    String[] command = ct.commandToRun;

    StringBuffer completeCommand = new StringBuffer();
    if (command != null) {
      for (int i = 0; i < command.length; i++) {
        if (i > 0) {
          completeCommand.append(' ');
        }

        // Only a space triggers quoting. For example, {"echo","a b"} becomes echo "a b", which
        // getCommandTokens turns back into the same two arguments.
        if (command[i].indexOf(' ') != -1) {
          completeCommand.append('"').append(command[i]).append('"');
        } else {
          completeCommand.append(command[i]);
        }
      }
    }

    content.setText(completeCommand.toString());
  }

  @Override
  protected void initUI() {
    // Reads style and bundle, so it runs only after setResources has stored them.
    rootComponent.setBackground(style.getInnerBorderColor());

    // init buttons
    variablesLabel.setText(bundle.getString("TARGET_UI_EMAIL_VARIABLES"));
    insertButton.setText(bundle.getString("TARGET_UI_EMAIL_INSERT"));

    JScrollPane sp = new JScrollPane(content);
    content.setLineWrap(true);
    content.setBackground(Color.WHITE);
    sp.setBackground(Color.WHITE);

    GbPanel variablesPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));
    variablesPanel.setBackground(style.getInnerBorderColor());
    variablesPanel.add(variablesLabel, 0, 0, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
    variablesPanel.add(variablesBox, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
    variablesPanel.add(insertButton, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);

    rootComponent.add(sp, 0, 2, 2, 1, 1, 100, GridBagConstraints.WEST, GridBagConstraints.BOTH);
    rootComponent.add(variablesPanel, 0, 3, 2, 1, 100, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);

    insertButton.addActionListener(this);

    // Typing sends change and completeness notices through the shared listener. Inserting a
    // variable is handled in actionPerformed instead.
    content.addKeyListener(changedAllListener);
  }

  @Override
  public void setEventsToTarget(LogEvent[] events) {
    super.setEventsToTarget(events);
    // A null array leaves the combo box model unchanged. Otherwise the first common variable is
    // preselected when there is one.
    if (events != null) {
      LogEventVariable[] commonVariables = VariableUtil.getCommonVariables(events);
      variablesBox.setModel(new DefaultComboBoxModel<LogEventVariable>(commonVariables));
      if (commonVariables.length > 0) {
        variablesBox.setSelectedIndex(0);
      }
    }
  }

  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == insertButton) {
      // The selected item's toString is wrapped as a placeholder, which
      // VariableUtil.getSubstitutedText later resolves.
      String selectedVariable = "${" + variablesBox.getSelectedItem() + "}";

      content.insert(selectedVariable, content.getCaretPosition());
      // Focus goes back to the text area. No key release fires for the insert, so completeness and
      // change are reported here.
      content.requestFocusInWindow();
      notifyIfComplete();
      notifyChanged();
    }
  }

}
