package utils.loggingframework.targets;

/**
 * A target that can run once for each machine an event concerns, or once for the event.
 */
public abstract class LocatableAbstractTarget extends AbstractTarget implements LocatableTarget {

	protected boolean runPerMachine;

	public boolean runPerMachineIsOptional() {
		return true;
	}

	public boolean runPerMachine() {
		return runPerMachine;
	}

	public void setRunPerMachine(boolean runPerMachine) {
		this.runPerMachine = runPerMachine;
	}

}
