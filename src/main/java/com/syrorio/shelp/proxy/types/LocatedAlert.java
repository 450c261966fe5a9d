package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.alerts.AlertRegistryAPI;
import com.syrorio.shelp.proxy.types.alertlocs.ServerSideAloc;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.tech.hierarchy.model.TreeElement;

import java.util.ArrayList;
import java.util.Random;

import utils.loggingframework.targets.AbstractTarget;
import valriza.message.Message;
import utils.string.StringUtil;

/**
 * Alert file is always interpreted in conjunction with it's {@link AlertLocation}.
 *
 */
public class LocatedAlert extends LocatedResource {
  public static final String SERIALISATION_ID = "LocatedAlert";

  /**
   * How serious an alert is, from INFO up to CRITICAL. An alert that names no severity counts as
   * WARNING.
   */
  public static enum AlertSeverity {
    INFO(1), WARNING(2), SEVERE(3), CRITICAL(4);
    final int index;

    private AlertSeverity(int index) {
      this.index = index;
    }

    /**
     * Unknown indexes map to INFO.
     */
    public static AlertSeverity forIndex(int index) {
      for (AlertSeverity severity : AlertSeverity.values()) {
        if (severity.index == index) return severity;
      }
      return INFO;
    }
  }

  // TRIGGER SUPPORT

  /**
   * Wrapped {@link Alert} instance.
   */
  Alert alert;

  /**
   * Guards triggeredMachines in isMachineTriggered and both asm methods.
   */
  final Object triggered_LOCK = new Object();

  /**
   * Whether the given machine has triggered this alert.
   *
   *
   */
  public boolean isMachineTriggered(String id) {
    synchronized (triggered_LOCK) {
      return triggeredMachines.contains(id);
    }
  }

  /**
   * Report that a machine has triggered this alert.
   *
   * @param id
   */
  public void asmMachineTriggered(String id) {
    synchronized (triggered_LOCK) {
      // The contains check keeps each id at most once, so the size counts distinct machines. Two
      // reports from machine A still count as 1.
      if (!triggeredMachines.contains(id)) triggeredMachines.add(id);

      // The alert's state is recomputed after every change and stays true while any machine
      // remains.
      alert.setTriggeredState(triggeredMachines.size() > 0);
    }
  }

  /**
   * Report that a machine has reset this alert.
   *
   *
   */
  public void asmMachineReset(String id) {
    synchronized (triggered_LOCK) {
      // An unknown id leaves the list unchanged. With A and B triggered, a reset from A keeps the
      // alert triggered.
      triggeredMachines.remove(id);

      alert.setTriggeredState(triggeredMachines.size() > 0);
    }
  }

  /**
   * Set the location of this alert.<br>
   *
   * @param loc
   * @param reg
   *          Passing <code>null</code> signifies that the modification time should not be updated.
   */
  @Override
  public void setLocation(AlertLocation loc, AlertRegistryAPI reg) {
    // When reg is null, only the location changes.
    this.aloc = loc;

    if (reg != null) {
      alert.updateModifiedClock(reg);
    }
  }

  /**
   * List of machines that are triggered.
   */
  ArrayList<String> triggeredMachines = new ArrayList<String>();

  /**
   * Set the list of triggered machines in full.
   */
  public void setTriggeredMachines(ArrayList<String> list) {
    this.triggeredMachines = list;
  }

  /**
   * Return a copy of the list of triggered machines.
   *
   */
  public ArrayList<String> getTriggeredMachines() {
    // Callers get a copy, so editing it does not alter this alert.
    return new ArrayList<String>(this.triggeredMachines);
  }

  /**
   * Simply remove a machine's triggered status from the alert regardless of what that machine reports.
   */
  public void forceRemoveTriggeredMachine(String id) {
    triggeredMachines.remove(id);
  }

  /**
   * Create a new located alert.
   *
   * @param alert
   * @param aloc
   */
  public LocatedAlert(Alert alert, AlertLocation aloc) {
    super(aloc);

    this.alert = alert;

    // A null alert, as in the default constructor, leaves the name null. toString and
    // matchesFilter then need setName to be called first.
    if (alert != null && alert.getName() != null) {
      setName(new MachineName(alert.getName()));
    }
  }

  /**
   * Create a new located alert.
   */
  public LocatedAlert(Alert alert) {
    this(alert, new ServerSideAloc());
  }

  /**
   * Default constructor.
   */
  public LocatedAlert() {
    // Alert, location and name stay null until fromMessage or the setters fill them.
    this(null, null);
  }

  /**
   * Create a simple alert for testing stuff on the UI.
   *
   */
  public static LocatedAlert createTestAlert() {
    Random r = new Random();

    LocatedAlert la = new LocatedAlert(Alert.createTestAlert());

    // This yields names such as "Test Group/3/Alert 42": the group index is 0-9 and the alert
    // number is 0-99.
    la.setName(MachineName.extractFromNameWithGroup("Test Group/" + r.nextInt(10) + "/Alert " + r.nextInt(100)));

    return la;
  }

  /**
   * Update this instance with the state of the given located entity.
   */
  public Machine.MachineChanges copyStateFrom(TreeElement sourceElement) {
    // Throws ClassCastException unless the source is a LocatedAlert.
    LocatedAlert source = (LocatedAlert) sourceElement;

    Machine.MachineChanges changes = new Machine.MachineChanges();
    changes.nameChange = false;
    // Only the flag is set here; the name itself is not copied.
    if (!sourceElement.getName().equals(getName())) changes.nameChange = true;

    // Fields are taken by reference, so afterwards both instances share the same list, alert,
    // location and targets.
    this.triggeredMachines = source.triggeredMachines;
    this.alert = source.alert;
    this.aloc = source.aloc;
    this.targets = source.targets;

    return changes;
  }

  /**
   * Get ID of wrapped alert.
   *
   * {@link Alert#getID()}
   */
  @Override
  public String getID() {
    return alert.getID();
  }

  /**
   * Instance name of this machine.
   */
  private MachineName name;

  /**
   * 
   * (non-Javadoc)
   * 
   * @see com.syrorio.shelp.proxy.types.Resource#getName()
   */
  @Override
  public MachineName getName() {
    return name;
  }

  /**
   * 
   * (non-Javadoc)
   * 
   * @see com.syrorio.shelp.proxy.types.Resource#setName(com.syrorio.shelp.proxy.types.MachineName)
   */
  @Override
  public void setName(MachineName name) {
    this.name = name;
  }

  /**
   * Whether the name of this alert contains the given filter, ignoring case.
   */
  @Override
  public boolean matchesFilter(String filter) {
    // filter must be non-null. Matching is a case-insensitive substring test on the name.
    filter = filter.toLowerCase();

    // Check name has the filter
    MachineName name = getName();
    if (name.toString().toLowerCase().contains(filter)) return true;

    return false;
  }

  /**
   * Metadata attached to this alert by the UI.
   */
  private transient Object uiMetadata = null;

  /**
   * Get the metadata the UI has attached to this alert.
   * 
   * @return
   */
  public Object getUIMetadata() {
    return uiMetadata;
  }

  /**
   * Set the metadata the UI has attached to this alert.
   */
  public void setUIMetadata(Object metadata) {
    this.uiMetadata = metadata;
  }

  /**
   * 
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return this.getName().toString();
  }

  /**
   * Always 0.
   */
  public long getPreviousTriggerTime() {
    return 0;
  }

  /**
   * Always 0.
   */
  public long getTriggerDuration() {
    return 0;
  }

  /**
   * Whether any machine has triggered this alert.
   */
  public boolean isTriggered() {
    return triggeredMachines.size() > 0;
  }

  /**
   * Number of machines that have triggered this alert.
   */
  public int getTriggeredCount() {
    return triggeredMachines.size();
  }

  /**
   * Compare this alert with another {@link LocatedAlert}. Alerts are equal when their IDs are equal.
   * 
   * {@link #getID()}
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof LocatedAlert) {
      LocatedAlert m = (LocatedAlert) o;
      return StringUtil.equal(m.getID(), getID());
    }

    return false;
  }

  /**
   * Reverses the process of {@link #toMessage(Message)}
   * 
   * @see utils.message.IMessageSerialisable#fromMessage(byte, utils.message.Message)
   */
  @Override
  public void fromMessage(byte version, Message m) {
    // The read order must mirror toMessage: name, alert, container state, then the triggered list.
    name = MachineName.fromMessage(m);

    alert = ResourceSerialiser.alertFromMessage(m.getNextMessage());
    super.fromMessage(version, m);

    // Triggered metadata
    Message sub = m.getNextMessage();
    ArrayList<String> trigs = new ArrayList<String>();

    // A count comes first, followed by exactly that many id strings.
    int count = sub.getNextInt();
    for (int i = 0; i < count; i++) {
      trigs.add(sub.getNextString());
    }
    setTriggeredMachines(trigs);
  }

  /**
   * Get the alert definition contained in this located alert.<br>
   * <br>
   * <br>
   *
   * @return
   */
  public Alert getAlert() {
    // Force update of alert names from host location
    if (!Alert.isReadOnly()) {
      // Unless alerts are read-only, the wrapped alert's name is overwritten with this located
      // name on every call.
      alert.setName(getName() + "");
    }

    return alert;
  }

  /**
   * Replace the wrapped alert.
   */
  public void setAlert(Alert alert) {
    this.alert = alert;
  }

  /**
   * Writes the name and the wrapped {@link Alert}, then the container state, then the triggered machines.
   * 
   * @see com.syrorio.shelp.proxy.types.ActionableResourceContainer#toMessage(utils.message.Message)
   */
  @Override
  public void toMessage(Message m) {
    name.toMessage(m);
    m.append(ResourceSerialiser.alertToMessage(getAlert()));
    super.toMessage(m);

    // The triggered list travels as its own sub-message: the count, then each id.
    Message sub = new Message(14901);
    ArrayList<String> trigs = getTriggeredMachines();
    sub.append(trigs.size());

    for (String trig : trigs) {
      sub.append(trig);
    }

    m.append(sub);
  }

  public String getSerialisationID() {
    return SERIALISATION_ID;
  }

  // TRIGGER AND RESET TARGETS

  public AbstractTarget getTriggerTarget() {
    // Slot 0 holds the trigger target and slot 1 holds the reset target.
    if (targets != null && targets.length > 0) {
      return targets[0];
    }

    return null;
  }

  public AbstractTarget getResetTarget() {
    if (targets != null && targets.length > 1) {
      return targets[1];
    }

    return null;
  }

  public void setTriggerTarget(AbstractTarget target) {
    // Both slots are created on first use. An existing array is kept, along with the other slot's
    // target.
    if (targets == null || targets.length == 0) {
      targets = new AbstractTarget[2];
    }

    targets[0] = target;
  }

  public void setResetTarget(AbstractTarget target) {
    if (targets == null || targets.length == 0) {
      targets = new AbstractTarget[2];
    }

    targets[1] = target;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isActive() {
    // Read from the wrapped alert, while setActive writes both the alert and the container flag.
    return alert.isActive();
  }

  /** {@inheritDoc} */
  @Override
  public void setActive(boolean isActive) {
    alert.setActive(isActive);
    this.isActive = isActive;
  }
}
