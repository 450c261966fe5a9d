/*
 * Builds the panel for one tool run: icon, name, start time, a status row with a spinner or result
 * icon, an optional error line, and stdout and stderr text areas. The constructor lays out the
 * grid once through initUI(), then fills in the name and icon from the tool item. Each load() call
 * replaces the shown result, first moving itself onto the Swing event thread when called from
 * another thread. The last result applied is kept, so callers can read its status, compare it with
 * isShowing() or apply it again with reload().
 */
package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.util.EasyDateTimeFormatter;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.components.debug.SHDebugTextArea;
import utils.swing.components.scrollpane.ScrollControl;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.CircularProgressLabel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ToolBoxResultUI {

	private EasyDateTimeFormatter dateFormatter = new EasyDateTimeFormatter();
	
	public GbPanel rootComponent = new ColorPropagatingGBPanel(new ScaledInsets(3, 3, 3, 3));
	private JLabel iconLabel = new JLabel();
	private JWrapLabel titleLabel = new JWrapLabel();
	private JLabel startLabel = new JLabel();
	private JWrapLabel statusLabel = new JWrapLabel();
	private JWrapLabel errorLabel = new JWrapLabel();
	private CircularProgressLabel progressIcon;
	private JLabel stdoutLabel = new JLabel(Language.get("TOOLBOX_STDOUT"));
	private JTextArea stdout = new SHDebugTextArea();
	/**
	 * Every reported size is clamped to a height between 100 and 300 scaled pixels, and its width
	 * is forced to 1, so long lines do not widen the panel while the grid's BOTH fill still
	 * stretches it. For example, output wanting 600 pixels of height is shown at 300 and scrolls.
	 */
	private JScrollPane stdoutScroller = new JScrollPane(stdout) {
		private Dimension limitHeight(Dimension dim) {
			if (dim.height < QuaneVikLookAndFeel.scale(100)) dim.height = QuaneVikLookAndFeel.scale(100);
			if (dim.height > QuaneVikLookAndFeel.scale(300)) dim.height = QuaneVikLookAndFeel.scale(300);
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
	private JLabel stderrLabel = new JLabel(Language.get("TOOLBOX_STDERR"));
	private JTextArea stderr = new SHDebugTextArea();
	/**
	 * Uses the same clamping as the stdout scroller, for the error stream.
	 */
	private JScrollPane stderrScroller = new JScrollPane(stderr) {
		private Dimension limitHeight(Dimension dim) {
			if (dim.height < QuaneVikLookAndFeel.scale(100)) dim.height = QuaneVikLookAndFeel.scale(100);
			if (dim.height > QuaneVikLookAndFeel.scale(300)) dim.height = QuaneVikLookAndFeel.scale(300);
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
	/**
	 * Set only inside load() on the Swing thread, so it stays null until the first load has
	 * actually run there.
	 */
	private ToolBoxResultWrapper loadedWrapperResult;
	
	/**
	 * If the item is null, the title stays blank and the default toolbox icon set in initUI()
	 * remains.
	 */
	public ToolBoxResultUI(ToolBoxItem item) {
		initUI();
		loadForItem(item);
	}
	
	public void loadForItem(ToolBoxItem item) {
		if (item != null) {
			titleLabel.setText(item.getName());
			// This 16-pixel icon is later replaced by a 20-pixel one from the result's tool when
			// load() gets a result with a tool.
			iconLabel.setIcon(item.getIcon(16));
		}
	}
	
	public void initUI() {
		// Y is the grid row, and each Y++ moves the next add to a new row.
		int Y=0;
		
		Font currFont = stdout.getFont();
		// A monospaced font with the current style and size keeps column-aligned tool output lined
		// up.
		Font newFont = new Font("Monospaced", currFont.getStyle(), currFont.getSize());
		stdout.setFont(newFont);
		stderr.setFont(newFont);
		new ScrollControl(stdoutScroller) ;
		new ScrollControl(stderrScroller);
		
		stdout.setEditable(false);
		stderr.setEditable(false);
		
		progressIcon = SHProgressIcons.getCircularInfiniteLabel(SHProgressIcons.SIZE_16);
		
		titleLabel.setFont(SHStyle.largeFont);
		titleLabel.setBorder(SHBorderFactory.createEmptyBorder(8, 0, 3, 3));
		
		Border border = SHBorderFactory.createEmptyBorder(3, 3, 3, 3);
		
		iconLabel.setBorder(border);
		iconLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.TOOLBOX_MEDIUM));
				
		startLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

		// Row 0 holds the icon, the title (which takes the spare width through weightx 1) and the
		// start time on the right.
		rootComponent.add(iconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		rootComponent.add(titleLabel, 1, Y, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		rootComponent.add(startLabel, 2, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
		
		// The progress icon sits under the tool icon in column 0, and the status text spans
		// columns 1 and 2.
		rootComponent.add(progressIcon, 0, Y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		rootComponent.add(statusLabel, 1, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		rootComponent.add(errorLabel, 1, Y++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
	
		rootComponent.add(stdoutLabel, 0, Y++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(stdoutScroller, 0, Y++, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
				
		rootComponent.add(stderrLabel, 0, Y++, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		rootComponent.add(stderrScroller, 0, Y++, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
		// An empty panel with weighty 10000 takes up spare vertical space so the real rows stay at
		// the top.
		rootComponent.add(new JPanel(), 0, Y++, 3, 1, 1, 10000, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
	}

	public ToolBoxResultWrapper getLoadedWrapperResult() {
		return loadedWrapperResult;
	}

	public void load(ToolBoxResultWrapper result) {
		// A call from another thread reposts itself and returns at once, so the fields below
		// change only on the event thread. Until then, getLoadedWrapperResult() still returns the
		// earlier result.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(()->{
				this.load(result);
			});
			return;
		}
		loadedWrapperResult = result;
		boolean showStdout = false;
		boolean showStderr = false;
		if (result != null) {
			startLabel.setText(this.dateFormatter.formatDateTime(result.getStartTime()));
			if (result.tool != null) {
				iconLabel.setIcon(result.tool.getIcon(20));
			}
			
			// These are reset before the switch so that an error line from an earlier result does
			// not linger; only ERROR can show it again.
			statusLabel.setVisible(true);
			errorLabel.setVisible(false);
			switch (result.statusCode) {
			case RUNNING:
				progressIcon.switchOn();
				statusLabel.setText(Language.get("TOOLBOX_RUNNING"));
				break;
			case COPY_RESOURCES:
				progressIcon.switchOn();
				statusLabel.setText(Language.get("TOOLBOX_COPY_RESOURCES"));
				break;
			case LAUNCHING_PROCESS:
				progressIcon.switchOn();
				statusLabel.setText(Language.get("TOOLBOX_LAUNCHING"));
				break;
			case SUCCESS:
				// -1 means no return code has been received yet
				if (result.returnCode != -1) {
					progressIcon.switchOff();
					// The tick appears only when the tool accepts the return code. A missing tool
					// or a rejected code gives the warning icon, yet the text still reads as
					// success followed by the code, for example the success text and then 3.
					if (result.tool != null && result.tool.isReturnCodeSuccess(result.returnCode)) {
						progressIcon.setIcon(ImageLoader.getImageIcon(ClientBaseIcons.TICK_SMALL));
					} else {
						progressIcon.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.WARNING_SMALL));
					}
					statusLabel.setText(Language.get("TOOLBOX_SUCCESS") + " " + result.returnCode);
				}
				break;
			case ERROR:
				progressIcon.switchOff();
				progressIcon.setIcon(ImageLoader.getImageIcon(ClientBaseIcons.ERROR_DIALOG_SMALL));
				statusLabel.setText(Language.get("TOOLBOX_ERROR"));
				
				// The HTML prefix lets a long launch error wrap, and it is introduced by the
				// localized "REASON" text.
				if (result.launchError != null) {
					errorLabel.setText("<html>" + Language.get("REASON") + ": " + result.launchError);
					errorLabel.setVisible(true);
				} else {
					errorLabel.setVisible(false);
				}
				break;
			default:
				// Any status not handled above shows the init text with the spinner running.
				progressIcon.switchOn();
				statusLabel.setText(Language.get("TOOLBOX_INIT"));
				break;
			}
			
			// Each output section is shown only when its text is non-empty, but the text areas are
			// always set, so an empty stream clears earlier content.
			showStdout = (result.stdout != null && result.stdout.length() != 0);
			showStderr = (result.stderr != null && result.stderr.length() != 0);
			
			stdout.setText(result.stdout != null ? result.stdout.toString() : "");
			stderr.setText(result.stderr != null ? result.stderr.toString() : "");
		} else {
			// A null result stops the spinner and hides the status, while the start time, title
			// and error label keep their earlier values; both output sections are hidden because
			// the flags stay false.
			progressIcon.switchOff();
			statusLabel.setVisible(false);
		}
		
		stdoutLabel.setVisible(showStdout);
		stdoutScroller.setVisible(showStdout);
		stderrLabel.setVisible(showStderr);
		stderrScroller.setVisible(showStderr);

		rootComponent.revalidate();
		rootComponent.repaint();
	}

	/**
	 * Compares references, so an equal but different wrapper object counts as not showing.
	 */
	public boolean isShowing(ToolBoxResultWrapper result) {
		return loadedWrapperResult == result;
	}
	
	/**
	 * Applies the last result again; when there is none, this behaves like load(null).
	 */
	public void reload() {
		load(loadedWrapperResult);
	}

}
