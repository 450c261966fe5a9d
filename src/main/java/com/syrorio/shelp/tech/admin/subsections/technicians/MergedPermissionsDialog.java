/*
 * Displays the permissions of a merged technician group by loading it into a
 * ViewTechGroupPermissionsUI and showing that component in a 600-wide glass dialog with a single
 * close button. The permissions component is built in the constructor, before the dialog is shown.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.MergedTechGroup;
import com.syrorio.shelp.proxy.config.TechGroup;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

import utils.swing.SwingUtil;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.panels.OKCancelDialogPanel;

public class MergedPermissionsDialog extends OKCancelDialogPanel {

	public MergedPermissionsDialog(final MergedTechGroup mergedGroup) {
		super(Language.get("CLOSE"));

		final JPanel contentPanel = getContentPanel(mergedGroup);
		final FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
		SwingUtil.setHeight(panel, QuaneVikLookAndFeel.scale(500));
		setContent(panel);
	}

	private JPanel getContentPanel(final MergedTechGroup mergedGroup) {
		final ViewTechGroupPermissionsUI groupPermissionsUI = new ViewTechGroupPermissionsUI();
		groupPermissionsUI.load(mergedGroup);

		// Create panel
		final JPanel panel = new JPanel(new GridLayout(1, 1));
		panel.add(groupPermissionsUI.getRootComponent());
		return panel;
	}

	/**
	 * Always returns null once the dialog has closed, so callers get no data back from the
	 * declared array type.
	 */
	public static TechGroup[] showDialog(final RootPaneContainer rpc, final MergedTechGroup mergedGroup) {
		final MergedPermissionsDialog dialog = new MergedPermissionsDialog(mergedGroup);
		final AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 600, dialog);
		abstractGlassDialog.setTitle(Language.get("VIEW_PERMISSIONS"));
		abstractGlassDialog.showDialog();

		return null;
	}
}
