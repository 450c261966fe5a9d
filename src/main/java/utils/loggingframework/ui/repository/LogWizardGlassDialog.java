package utils.loggingframework.ui.repository;

import java.util.ResourceBundle;

import javax.swing.RootPaneContainer;

import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.ui.LogMappingWizard;
import utils.swing.SwingStyleInterface;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;

/**
 * Shows the LogMappingWizard in a modal glass dialog. The constructor returns when the wizard is
 * done or cancelled; getResult then gives the mapping made, or null when cancelled.
 */
public class LogWizardGlassDialog extends ScaledGlassDialog {

	private LogMapping result = null;

	public LogWizardGlassDialog(RootPaneContainer rootPane, ResourceBundle bundle, SwingStyleInterface style) {
		this(rootPane, bundle, style, null);
	}

	/**
	 * @param mapping the mapping to edit, or null to make a new one
	 */
	public LogWizardGlassDialog(RootPaneContainer rootPane, ResourceBundle bundle, SwingStyleInterface style, LogMapping mapping) {
		super(rootPane, 640, 480, true, true, true);
		LogMappingWizard wizard = new LogMappingWizard(bundle, style, mapping) {
			public void done(LogMapping m) {
				result = m;
				LogWizardGlassDialog.this.setVisible(false);
			}

			public void cancelled() {
				LogWizardGlassDialog.this.setVisible(false);
			}
		};
		getContentPane().add(wizard.getRootComponent());
		setVisible(true);
	}

	public LogMapping getResult() {
		return result;
	}

}
