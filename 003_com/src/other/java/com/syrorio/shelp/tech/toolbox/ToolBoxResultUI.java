/*
 * Shows the state of one toolbox run as a small grid: tool icon and title, a spinner or result
 * icon beside a status line, an optional error line, and read-only stdout and stderr areas. The
 * constructor builds the grid once through initUI. Each later load call fills it from a
 * ToolBoxResultWrapper, setting the spinner, status text and output sections from the run's
 * statusCode. Both output areas sit in scroll panes that clamp their own height, so long output
 * scrolls instead of stretching the panel.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ToolBoxResultUI {
	/**
	 * Public so the owning panel can place it; initUI adds every child component to this grid.
	 */
	public GbPanel rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
	private JLabel iconLabel = new JLabel();
	private JWrapLabel titleLabel = new JWrapLabel();
	private JWrapLabel statusLabel = new JWrapLabel();
	private JWrapLabel errorLabel = new JWrapLabel();
	/**
	 * Created in initUI rather than here, so load must not run before initUI; the constructor
	 * keeps that order.
	 */
	private CircularProgressLabel progressIcon;
	private JLabel stdoutLabel = new JLabel(Language.get("TOOLBOX_STDOUT"));
	private JTextArea stdout = new JTextArea();
	private JScrollPane stdoutScroller = new JScrollPane(stdout) {
		// Clamps any height into the range scale(100) to scale(300). For example, a nearly empty
		// area whose natural height is below scale(100) still gets scale(100). Width is forced to
		// 1 so the text never asks for a wide panel and the grid's fill decides the real width.
		private Dimension limitHeight(Dimension dim) {
			// Can be between 100 and 300px height
			if (dim.height < QuaneVikLookAndFeel.scale(100))
				dim.height = QuaneVikLookAndFeel.scale(100);
			if (dim.height > QuaneVikLookAndFeel.scale(300))
				dim.height = QuaneVikLookAndFeel.scale(300);
			dim.width = 1; // Override
			return dim;
		}

		@Override
		public Dimension getMaximumSize() {
			return limitHeight(super.getMaximumSize());
		}

		@Override
		public Dimension getMinimumSize() {
			return limitHeight(super.getMinimumSize());
		}

		// All three size queries go through the same clamp, so minimum, preferred and maximum
		// height agree.
		@Override
		public Dimension getPreferredSize() {
			return limitHeight(super.getPreferredSize());
		}
	};
	private JLabel stderrLabel = new JLabel(Language.get("TOOLBOX_STDERR"));
	private JTextArea stderr = new JTextArea();
	/**
	 * Same clamp as the stdout scroller, applied to the stderr area.
	 */
	private JScrollPane stderrScroller = new JScrollPane(stderr) {
		private Dimension limitHeight(Dimension dim) {
			// Can be between 100 and 300px height
			if (dim.height < QuaneVikLookAndFeel.scale(100))
				dim.height = QuaneVikLookAndFeel.scale(100);
			if (dim.height > QuaneVikLookAndFeel.scale(300))
				dim.height = QuaneVikLookAndFeel.scale(300);
			dim.width = 1; // Override
			return dim;
		}

		@Override
		public Dimension getMaximumSize() {
			return limitHeight(super.getMaximumSize());
		}

		@Override
		public Dimension getMinimumSize() {
			return limitHeight(super.getMinimumSize());
		}

		@Override
		public Dimension getPreferredSize() {
			return limitHeight(super.getPreferredSize());
		}
	};
	private ToolBoxResultWrapper loadedWrapperResult;

	/**
	 * A null item leaves the title empty; load never changes the title afterwards.
	 */
	public ToolBoxResultUI(ToolBoxItem item) {
		if (item != null)
			titleLabel.setText(item.getName());
		initUI();
	}

	public void initUI() {
		// Each Y++ is written on the last component of a row, so icon and title share row 0,
		// spinner and status share row 1, and every later component gets a row of its own.
		int Y = 0;
		stdout.setEditable(false);
		stderr.setEditable(false);
		progressIcon = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_16);
		titleLabel.setFont(SHStyle.largeFont);
		titleLabel.setBorder(SHBorderFactory.createEmptyBorder(8, 0, 3, 3));
		Border border = SHBorderFactory.createEmptyBorder(3, 3, 3, 3);
		iconLabel.setBorder(border);
		iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/box.svg,16"));
		// Row 0
		rootComponent.add(iconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL); // Image
		rootComponent.add(titleLabel, 1, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL); // Title
		rootComponent.add(progressIcon, 0, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL); // Progress
																														// bar
																														// result
		rootComponent.add(statusLabel, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL); // Status
																														// result
		rootComponent.add(errorLabel, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL); // Error
																														// message
		rootComponent.add(stdoutLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL); // Std
																														// out
		rootComponent.add(stdoutScroller, 0, Y++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH); // Std
																														// out
		rootComponent.add(stderrLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL); // Std
																														// err
		rootComponent.add(stderrScroller, 0, Y++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH); // Std
																														// err
		rootComponent.add(new JPanel(), 0, Y++, 2, 1, 1, 10000, GridBagConstraints.WEST, GridBagConstraints.BOTH); // Filler
																														// to
																														// stop
																														// future
																														// elements
																														// filling
	}

	public ToolBoxResultWrapper getLoadedWrapperResult() {
		return loadedWrapperResult;
	}

	/**
	 * Rebuilds the whole view from the wrapper on each call, and keeps the wrapper so the owner
	 * can read the run's current status back through getLoadedWrapperResult.
	 */
	public void load(ToolBoxResultWrapper result) {
		this.loadedWrapperResult = result;
		System.out.println("[ToolBoxResultUI] " + result);
		boolean showStdout = false;
		boolean showStderr = false;
		// A null result turns the spinner off, hides the status line and, through the flags left
		// false, hides both output sections.
		if (result != null) {
			if (result.tool != null)
				iconLabel.setIcon(result.tool.getIcon(20));
			statusLabel.setVisible(true);
			// The error line is hidden first and shown again only by the statusCode 6 branch when
			// a launch error is present.
			errorLabel.setVisible(false);
			// Codes 1 to 4 keep the spinner running with a different status text; 5 and 6 stop it
			// and swap in a result icon. Any other code matches no case and leaves the previous
			// spinner and status text in place.
			switch (result.statusCode) {
			case 1:
				progressIcon.switchOn();
				statusLabel.setText(Language.get("TOOLBOX_INIT"));
				break;
			case 2:
				progressIcon.switchOn();
				statusLabel.setText(Language.get("TOOLBOX_COPY_RESOURCES"));
				break;
			case 3:
				progressIcon.switchOn();
				statusLabel.setText(Language.get("TOOLBOX_LAUNCHING"));
				break;
			case 4:
				progressIcon.switchOn();
				statusLabel.setText(Language.get("TOOLBOX_RUNNING"));
				break;
			case 5:
				progressIcon.switchOff();
				progressIcon.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
				// For example, a return code of 0 gives the success text, a space and 0.
				statusLabel.setText(Language.get("TOOLBOX_SUCCESS") + " " + result.returnCode);
				break;
			case 6:
				progressIcon.switchOff();
				progressIcon.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"));
				statusLabel.setText(Language.get("TOOLBOX_ERROR"));
				if (result.launchError != null) {
					errorLabel.setText("<html>" + Language.get("REASON") + ": " + result.launchError);
					errorLabel.setVisible(true);
				} else {
					errorLabel.setVisible(false);
				}
				break;
			}
			// A section appears only when its buffer holds text, so a run that wrote nothing to
			// stderr shows no stderr heading.
			showStdout = result.stdout != null && result.stdout.length() != 0;
			showStderr = result.stderr != null && result.stderr.length() != 0;
			// The areas receive the whole accumulated buffer each time, not just new output, so
			// repeated loads never duplicate text.
			stdout.setText(result.stdout.toString());
			stderr.setText(result.stderr.toString());
		} else {
			progressIcon.switchOff();
			statusLabel.setVisible(false);
		}
		stdoutLabel.setVisible(showStdout);
		stdoutScroller.setVisible(showStdout);
		stderrLabel.setVisible(showStderr);
		stderrScroller.setVisible(showStderr);
		rootComponent.repaint();
	}

}
