/*
 * Builds and runs a Swing glass dialog where a user picks a report type (inventory or usage), a
 * save directory and a notify option, then asks a TechClient for that report and writes it to a
 * file. showAccessPanelReportDialog shows AccessPanelReportDialog, reads its choices once
 * showDialog returns and isOK() holds, and finds a free file name before requesting the report.
 * fetchReport instead retrieves a report by name and time and overwrites any same-named file. Both
 * paths handle any Throwable the same way: print the stack trace, show a short error dialog, then
 * a detailed ErrorGlassDialog that carries the trace.
 */
package com.syrorio.shelp.tech.reporting;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.utils.StrippedContentPanel;
import com.syrorio.shelp.util.ErrorDialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

import utils.ostools.OSDirs;
import utils.progtools.StackTracer;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ReportingClient {

	/**
	 * Fetches an existing report and exports it into targetDir, replacing any file of the same name.
	 * Failures are reported to the user through error dialogs.
	 */
	public static void fetchReport(RootPaneContainer rpc, TechClient client, File targetDir, String filename, long time) {
		try {
			ReportResult result = client.fetchReport(filename, time);

			// The name comes from the result's own request with index 0, and an existing file of
			// that name is deleted rather than a free name being searched for.
			File f = new File(targetDir, result.getReportRequest().getReportFileName(0));
			if (f.exists()) {
				// The boolean returned by delete is ignored, so if deletion fails, exportTo meets
				// the old file.
				f.delete();
			}
			result.exportTo(f);
		} catch (Throwable t) {
			// The full stack trace becomes the detail text of the second dialog below.
			String reason = StackTracer.getStacktrace(t);
			t.printStackTrace();
			// Two dialogs appear in turn: first a plain message with an error icon, then a
			// detailed one.
			SHGlassOptionPane.showErrorDialog(rpc, Language.get("REPORT_ERROR_MESSAGE"), Language.get("REPORT_ERROR_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(rpc, Language.get("REPORT_ERROR_TITLE"), null, true, true);
			String msg = t.getMessage();
			// With no message only the class name goes in the brackets, e.g.
			// "(NullPointerException)"; otherwise the message is appended, e.g. "(IOException,Disk
			// full)".
			if (msg == null) {
				dialog.setText(Language.get("REPORT_ERROR_MESSAGE"), Language.get("REPORT_ERROR_MESSAGE") + ".<BR>(" + t.getClass().getSimpleName() + ")", reason);
			} else {
				dialog.setText(Language.get("REPORT_ERROR_MESSAGE"), Language.get("REPORT_ERROR_MESSAGE") + ".<BR>(" + t.getClass().getSimpleName() + "," + msg + ")", reason);
			}
			dialog.setVisible(true);
		}
		
	}
	
	/**
	 * The target flags are checked in order all, online, offline, and ids is used only when all
	 * three are false.
	 */
	public static void showAccessPanelReportDialog(RootPaneContainer rpc, TechClient techClient, boolean all, boolean online, boolean offline, String[] ids) {
		AccessPanelReportDialog requestDialog = new AccessPanelReportDialog();
		requestDialog.showDialog(rpc);
		// On cancel nothing is requested and no file is touched.
		if (requestDialog.isOK()) {
			ReportRequest config = new ReportRequest();
			// If both all and online are true, the report still covers all machines because all is
			// tested first.
			if (all) {
				config.reportOnAllMachines();
			} else if (online) {
				config.reportOnOnlinelMachines();
			} else if (offline) {
				config.reportOnOfflinelMachines();
			} else {
				config.machineIDs = ids;
			}
			config.notify = requestDialog.notifyWhenDone.isSelected();
			// The two radio buttons share a ButtonGroup, so exactly one is selected: type 0 for
			// inventory, 1 for usage.
			if (requestDialog.inventoryReport.isSelected()) {
				config.reportType = 0;
			} else {
				config.reportType = 1;
			}
			
			// The field text is used verbatim; the result of mkdirs is ignored, so a failed
			// creation only surfaces when the export fails.
			File targetDir = new File(requestDialog.reportSaveDirectory.getText());
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}
			// Index 0 is tried first, then the loop pre-increments c from 1, so the next
			// candidates are indexes 2, 3, 4 and so on; index 1 is never tried.
			File f = new File(targetDir, config.getReportFileName(0));
			try {
				// find a file name that is not taken yet
				int c = 1;
				while (f.exists()) {
					f = new File(targetDir, config.getReportFileName(++c));
				}
				
				// The report is requested only after a free name is fixed; a failure in the
				// request or the export reaches the catch below.
				ReportResult result = techClient.requestReport(config);
				result.exportTo(f);
			} catch (Throwable t) {
				String reason = StackTracer.getStacktrace(t);
				t.printStackTrace();
				SHGlassOptionPane.showErrorDialog(rpc, Language.get("REPORT_ERROR_MESSAGE"), Language.get("REPORT_ERROR_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
				ErrorDialogs.ErrorGlassDialog dialog = new ErrorDialogs.ErrorGlassDialog(rpc, Language.get("REPORT_ERROR_TITLE"), null, true, true);
				String msg = t.getMessage();
				if (msg == null) {
					dialog.setText(Language.get("REPORT_ERROR_MESSAGE"), Language.get("REPORT_ERROR_MESSAGE") + ".<BR>(" + t.getClass().getSimpleName() + ")", reason);
				} else {
					dialog.setText(Language.get("REPORT_ERROR_MESSAGE"), Language.get("REPORT_ERROR_MESSAGE") + ".<BR>(" + t.getClass().getSimpleName() + "," + msg + ")", reason);
				}
				dialog.setVisible(true);
				
			}
		}
	}
	
	
	/**
	 * Static, so every dialog instance starts its directory field from this value, which starts as
	 * the desktop directory's absolute path.
	 */
	static String lastSaveLocation = OSDirs.getDesktopDir().getAbsolutePath();
	
	/**
	 * OK/Cancel panel whose content is built by getContentPanel; as a KeyListener on the directory
	 * field it keeps OK enabled only while the field has text.
	 */
	static class AccessPanelReportDialog extends OKCancelDialogPanel implements KeyListener {
		private JTextField reportSaveDirectory;
		private JButton directoryPicker;
		private JRadioButton inventoryReport;
		private JRadioButton usageReport;
		private JCheckBox notifyWhenDone;
		
		private RootPaneContainer rpc;

		/**
		 * getContentPanel runs here and assigns the component fields, so the key listener can only
		 * be attached after it; earlier, reportSaveDirectory would still be null.
		 */
		public AccessPanelReportDialog() {
			super(Language.get("REQUEST_REPORT"), Language.get("CANCEL"));
			JPanel contentPanel = getContentPanel();
			
			// Base size 500x300, scaled by the look and feel.
			contentPanel.setPreferredSize(QuaneVikLookAndFeel.scale(new Dimension(500, 300)));
			FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
			setContent(panel);
			reportSaveDirectory.addKeyListener(this);
		}

		/**
		 * The container is kept so the directory picker can parent its file chooser to it; it is
		 * cast to Component there, so it must be one.
		 */
		public void showDialog(RootPaneContainer rpc) {
			this.rpc = rpc;
			AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 500, this);
			abstractGlassDialog.setTitle(Language.get("ACCESS_REPORT"));
			abstractGlassDialog.showDialog();
		}

		protected JPanel getContentPanel() {
			inventoryReport = new JRadioButton();
			usageReport = new JRadioButton();

			notifyWhenDone = new JCheckBox(Language.get("REPORT_NOTIFY_DONE"));
			
			// The group makes the two report types mutually exclusive; inventory is the default.
			ButtonGroup bg = new ButtonGroup();
			bg.add(inventoryReport);
			bg.add(usageReport);

			inventoryReport.setSelected(true);

			JLabel inventoryReportTitle = new JLabel(Language.get("REPORT_INVENTORY_TITLE"));
			JLabel usageReportTitle = new JLabel(Language.get("REPORT_USAGE_TITLE"));
			JLabel inventoryReportDesc = new JWrapLabel("<html>" + Language.get("REPORT_INVENTORY_DESC"));
			JLabel usageReportDesc = new JWrapLabel("<html>" + Language.get("REPORT_USAGE_DESC"));

			// Releasing the mouse on a title or description selects the matching radio button, so
			// the whole text acts as part of the choice.
			MouseAdapter choice1 = new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					inventoryReport.setSelected(true);
				}
			};
			MouseAdapter choice2 = new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					usageReport.setSelected(true);
				}
			};

			inventoryReportTitle.addMouseListener(choice1);
			inventoryReportDesc.addMouseListener(choice1);
			usageReportTitle.addMouseListener(choice2);
			usageReportDesc.addMouseListener(choice2);

			inventoryReportDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			usageReportDesc.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

			GbPanel main = new ColorPropagatingGBPanel();

			StrippedContentPanel singleWrapper = new StrippedContentPanel(main, false);
			singleWrapper.setTopBottomPadding(2);

			GbPanel options = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
			options.setBorder(SHBorderFactory.createEmptyBorder(0, 20, 0, 0));

			// Y counts grid rows: each radio shares a row with its title in column 1, and its
			// description goes on the next row, giving rows 0 to 3 for the two options.
			int Y = 0;
			options.add(inventoryReport, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			// Only the inventory title gets horizontal weight 1, which lets column 1 take the
			// spare width.
			options.add(inventoryReportTitle, 1, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			options.add(inventoryReportDesc, 1, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 3, 10, 3));

			options.add(usageReport, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			options.add(usageReportTitle, 1, Y++, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			options.add(usageReportDesc, 1, Y++, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 3, 10, 3));

			singleWrapper.addContent(options, Language.get("REPORT_TYPE_TITLE"), false);
			
			GbPanel settings = new ColorPropagatingGBPanel(new ScaledInsets(5, 5, 5, 5));

			reportSaveDirectory = new JTextField(lastSaveLocation);
			directoryPicker = new JButton(ImageLoader.getImageIcon("images/svg/general/magnifying-glass.svg,16"));
			SHButtonUI.makeButtonSegmentedRight(directoryPicker);
			directoryPicker.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The chooser opens at the current field text; a null result means no choice,
					// so the field stays unchanged.
					File directory = SafeJFileChooser.saveDirectory((Component) rpc, new File(reportSaveDirectory.getText()));
					if (directory != null) {
						reportSaveDirectory.setText(directory.getAbsolutePath());
					}
				}
			});
			
			// Gives the text field and the button the same height so they line up as one segmented
			// control.
			SwingUtil.setSizesToTallest(new JComponent[] {reportSaveDirectory, directoryPicker});

			settings.add(new JLabel(Language.get("SAVE_REPORT_TO")), 0, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
			settings.add(reportSaveDirectory, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0));
			settings.add(directoryPicker, 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5));

			// CSV is shown as a fixed label, not as an option.
			JLabel csv = new JLabel("CSV");
			csv.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			settings.add(new JLabel(Language.get("REPORT_FORMAT")), 0, 1, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);
			settings.add(csv, 1, 1, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
			
			settings.add(notifyWhenDone, 1, 2, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5));
			
			StrippedContentPanel.TitledSection section = singleWrapper.addContent(settings, Language.get("REPORT_OPTIONS_TITLE"), false);
			section.setBorder(SHBorderFactory.createEmptyBorder(10, 0, 0, 0));
			
			// The filler takes the leftover height so both sections stay at the top.
			singleWrapper.addVerticalFiller();

			// Called after all sections are added so that the colours reach every section.
			singleWrapper.setBackgroundColours();
			
			// The one-cell GridLayout makes the main panel fill the returned panel.
			JPanel userPanel = new JPanel();
			userPanel.setLayout(new GridLayout(1, 1));
			userPanel.add(main);
			
			return userPanel;
		}

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Any non-empty text enables OK, whitespace included; it is rechecked on each key
			// release.
			setOkEnabled(reportSaveDirectory.getText().length() > 0);
		}
				
	}


	/**
	 * Opens the dialog on a test frame; translations are loaded first because the dialog's
	 * constructor reads labels through Language.get.
	 */
	public static void main(String[] args) throws IOException {
		Language.loadTranslations();
		JFrame frame = QuaneVikFrame.getTestFrame();
		frame.setVisible(true);
		
		AccessPanelReportDialog dialog = new AccessPanelReportDialog();
		dialog.showDialog(frame);
	}
}
