/*
 * Exposes a target's per-machine run setting and whether that setting is optional.
 */
package utils.loggingframework.targets;

public interface LocatableTarget {
  public boolean runPerMachineIsOptional();

  public boolean runPerMachine();

  public void setRunPerMachine(boolean runPerMachine);
}
