package utils.loggingframework.targets;

/**
 * Told when a target's settings UI becomes complete or incomplete, and on every change.
 */
public interface TargetUIListener {

	void targetUIComplete();

	void targetUIIncomplete();

	void targetChanged();

}
