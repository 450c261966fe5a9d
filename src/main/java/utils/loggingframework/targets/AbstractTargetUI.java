/*
 * Base for target configuration panels: it holds the resource bundle, style and sample events, and
 * passes change and completeness notices on to registered listeners. setResources stores the
 * bundle and style before calling the subclass's initUI, so initUI may read both fields.
 * Subclasses attach changedAllListener to their inputs. Each key release or action then sends
 * targetChanged and asks the subclass, through notifyIfComplete, to report whether it is complete.
 */
package utils.loggingframework.targets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import utils.loggingframework.events.LogEvent;
import utils.swing.SwingStyleInterface;

public abstract class AbstractTargetUI implements TargetUI {

  protected ResourceBundle bundle;
  /**
   * Listeners are kept in registration order and duplicates are kept, so a listener added twice is
   * notified twice. Null entries are skipped when notifying.
   */
  protected ArrayList<TargetUIListener> listeners = new ArrayList<TargetUIListener>();

  protected LogEvent[] events;
  protected SwingStyleInterface style;

  protected abstract void initUI();

  public void setResources(ResourceBundle bundle, SwingStyleInterface style) {
    this.bundle = bundle;
    this.style = style;
    initUI();
  }

  public void setEventsToTarget(LogEvent[] events) {
    this.events = events;
  }

  public class ChangeAllListener extends KeyAdapter implements ActionListener {
    ChangeAllListener() {
    }

    @Override
    public void keyReleased(KeyEvent arg0) {
      // notifyIfComplete ends in notifyComplete or notifyIncomplete, and both of those call
      // notifyChanged again, so listeners see targetChanged twice for each event.
      notifyChanged();
      notifyIfComplete();
    }

    public void actionPerformed(ActionEvent e) {
      notifyChanged();
      notifyIfComplete();
    }
  }

  protected ChangeAllListener changedAllListener = new ChangeAllListener();

  public void addTargetUIListener(TargetUIListener listener) {
    listeners.add(listener);
  }


  protected void notifyComplete() {
    for (int i = 0; i < listeners.size(); i++) {
      TargetUIListener listener = listeners.get(i);
      if (listener != null) {
        listener.targetUIComplete();
      }
    }

    notifyChanged();
  }

  protected void notifyIncomplete() {
    for (int i = 0; i < listeners.size(); i++) {
      TargetUIListener listener = listeners.get(i);
      if (listener != null) {
        listener.targetUIIncomplete();
      }
    }

    notifyChanged();
  }

  protected void notifyChanged() {
    for (TargetUIListener listener : listeners) {
      if (listener != null) {
        listener.targetChanged();
      }
    }
  }

}
