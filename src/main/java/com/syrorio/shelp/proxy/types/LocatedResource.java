package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.alerts.AlertRegistryAPI;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;

import valriza.message.Message;

/**
 * Generic wrapper code for locating a {@link ActionableResource} instance.
 *
 */
public abstract class LocatedResource extends ActionableResourceContainer {

  /**
   * Location of this resource.
   */
  protected AlertLocation aloc;

  /**
   * Create a new located entity.
   *
   * @param aloc
   */
  public LocatedResource(AlertLocation aloc) {
    this.aloc = aloc;
  }

  /**
   * Set the location for this resource.
   * 
   * @param loc
   * @param reg2
   */
  public abstract void setLocation(AlertLocation loc, AlertRegistryAPI reg2);

  /**
   * Get the location for this resource.
   * 
   * @return
   */
  public AlertLocation getLocation() {
    return aloc;
  }

  /**
   * Unpack protocol opposite of {@link #toMessage(Message)}.
   */
  public void fromMessage(byte version, Message m) {
    // Container state is read before the location, matching the order used by toMessage.
    super.fromMessage(version, m);

    aloc = ResourceSerialiser.alocFromMessage(m.getNextMessage());
  }

  /**
   * Pack-up protocol. Must pair with {@link #fromMessage(byte, Message)}
   */
  public void toMessage(Message m) {
    super.toMessage(m);

    // The location is written last, so fromMessage must read it after the container state.
    m.append(ResourceSerialiser.alocToMessage(aloc));
  }
}
