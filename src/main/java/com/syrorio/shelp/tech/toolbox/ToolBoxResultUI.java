/*
 * Builds a panel that reports the progress and outcome of one tool run and shows its captured
 * output. The constructor creates every component and then calls initUI, which lays them out in a
 * fixed grid. After that, callers pass progress snapshots to load, possibly many times. Each call
 * to load shows or hides the status, error and output sections and swaps the progress spinner for
 * a final icon once the run ends.
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.tech.access.model.machine.filters.RunToolMachineFilter;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ToolBoxResultUI {

	/**
	 * The panel callers embed; every component below lives inside it.
	 */
	public GbPanel rootComponent;
	
	private JLabel iconLabel;
	private JWrapLabel titleLabel;
	
	private JWrapLabel statusLabel;
	private JWrapLabel errorLabel;
	/**
	 * Created in initUI rather than the constructor; it shows a spinning animation while the run
	 * is active and a fixed ok or error icon once it has finished.
	 */
	private CircularProgressLabel progressIcon;
	
	private JLabel stdoutLabel;
	private JTextArea stdout;
	private JScrollPane stdoutScroller;
	
	private JLabel stderrLabel;
	private JTextArea stderr;
	private JScrollPane stderrScroller;
	
	public ToolBoxResultUI(ToolBoxItem item) {
		
		rootComponent = new GbPanel(new ScaledInsets(3, 3, 3, 3));
		
		iconLabel = new JLabel();
		titleLabel = new JWrapLabel();
		
		statusLabel = new JWrapLabel();
		errorLabel = new JWrapLabel();
		
		stdoutLabel = new JLabel(Language.get("TOOLBOX_STDOUT"));
		stdout = new JTextArea();
		
		stdoutScroller = new JScrollPane(stdout) {
			
			// Clamps the height to between 100 and 300, so preferred height 40 becomes 100 and 800
			// becomes 300, and long output scrolls inside the area. Reporting width 1 keeps the
			// text from widening the grid column; the BOTH fill then stretches the scroller to the
			// column width.
			private Dimension limitHeight(Dimension dim) {
				if(dim.height<100) {
					dim.height = 100;
				}
				if(dim.height>300) {
					dim.height = 300;
				}
				dim.width = 1;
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
		
		stderrLabel = new JLabel(Language.get("TOOLBOX_STDERR"));
		stderr = new JTextArea();
		
		// Same height clamp and width as the stdout scroller.
		stderrScroller = new JScrollPane(stderr) {
			
			private Dimension limitHeight(Dimension dim) {
				if(dim.height<100) {
					dim.height = 100;
				}
				if(dim.height>300) {
					dim.height = 300;
				}
				dim.width = 1;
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
		
		// With a null item the title stays empty.
		if(item!=null) {
			titleLabel.setText(item.getName());
		}
		
		// Must run after the fields above exist, because initUI reads all of them.
		initUI();
		
	}
	
	public void initUI() {
		
		// Grid row counter. Y++ on the last cell of a row keeps that row's cells together: the
		// icon and title share row 0, and Y then moves to 1.
		int Y = 0;
		
		progressIcon = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_16);
		
		titleLabel.setFont(SHStyle.largeFont);
		titleLabel.setBorder(SHBorderFactory.createEmptyBorder(8, 0, 3, 3));
		Border border = SHBorderFactory.createEmptyBorder(3, 3, 3, 3);
		iconLabel.setBorder(border);
		
		iconLabel.setIcon(ImageLoader.getImageIcon("images/svg/general/box.svg,24"));
		
		rootComponent.add(iconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		rootComponent.add(titleLabel, 1, Y++, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		
		// Status section
		rootComponent.add(progressIcon, 0, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		rootComponent.add(statusLabel, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(errorLabel, 1, Y++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(stdoutLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(stdoutScroller, 0, Y++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		rootComponent.add(stderrLabel, 0, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(stderrScroller, 0, Y++, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
		// Filler with a very large vertical weight takes up all spare height, so the rows above
		// stay packed at the top.
		rootComponent.add(new JPanel(), 0, Y++, 2, 1, 1, 10000, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
	}
	
	/**
	 * Called repeatedly as the run advances. Each call recomputes which sections are visible, so
	 * no state from an earlier snapshot decides what is shown.
	 */
	public void load(RunToolMachineFilter.ToolBoxResultWrapper result) {
		
		System.out.println("[ToolBoxResultUI] "+result);
		
		boolean showStdout = false;
		boolean showStderr = false;
		
		if(result!=null) {
			statusLabel.setVisible(true);
			// Hidden by default; only status 6 with a launchError shows it again.
			errorLabel.setVisible(false);
			// 1 init, 2 copying resources, 3 launching, 4 running, 5 success, 6 error
			switch(result.statusCode) {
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
				// The spinner is stopped and replaced by a fixed icon. The success text is
				// followed by the return code, so a code of 0 appends " 0".
				progressIcon.setIcon(ImageLoader.getImageIcon("images/svg/general/ok.svg,16"));
				statusLabel.setText(Language.get("TOOLBOX_SUCCESS")+" "+result.returnCode);
				break;
			case 6:
				progressIcon.switchOff();
				progressIcon.setIcon(ImageLoader.getImageIcon("images/svg/dialogs/error.svg,16"));
				statusLabel.setText(Language.get("TOOLBOX_ERROR"));
				if(result.launchError!=null) {
					// The "<html>" prefix makes Swing render the text as HTML, so a long reason
					// wraps.
					errorLabel.setText("<html>"+Language.get("REASON")+": "+result.launchError);
					errorLabel.setVisible(true);
				} else {
					errorLabel.setVisible(false);
				}
				break;
			default:
				break;
			}
			
			// A section is shown only when its output is non-empty. The text is still set, so an
			// empty result clears text left by an earlier call.
			showStdout = result.stdout!=null && result.stdout.length()!=0;
			showStderr = result.stderr!=null && result.stderr.length()!=0;
			
			stdout.setText(result.stdout!=null ? result.stdout.toString() : "");
			stderr.setText(result.stderr!=null ? result.stderr.toString() : "");
			
		} else {
			// A null result stops the spinner and hides the status, and both output sections are
			// hidden because the flags stay false. The error label and the text areas keep their
			// earlier state.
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
