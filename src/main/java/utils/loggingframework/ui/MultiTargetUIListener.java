/*
 * Extends TargetUIListener with a callback for removing a given SelectTargetComponent.
 */
package utils.loggingframework.ui;

import utils.loggingframework.targets.TargetUIListener;

public interface MultiTargetUIListener extends TargetUIListener {
    public void remove(SelectTargetComponent selectTargetComponent);
}
