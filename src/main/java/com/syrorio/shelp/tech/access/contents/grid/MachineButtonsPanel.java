/*
 * Builds the row of action controls shown along the bottom of a machine tile and routes clicks to
 * AccessPanelListener. initFor rebuilds the row for one machine from its availability,
 * group-access mode and the tech user's permissions. Listeners act on the `machine` field, so
 * initFor must run before any click is handled. Fading labels detach their own mouse listeners
 * while the fade animation runs and reattach them when it ends, which ignores clicks during the
 * animation.
 */
package com.syrorio.shelp.tech.access.contents.grid;

import com.syrorio.profiles.keysets.GroupAccessKeyset;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.AccessStyle;
import com.syrorio.shelp.tech.utils.MonitoringSwitch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.icons.FadeIcon;
import utils.swing.images.ImageLoader;

/**
			
			
Panel that holds the machine specific buttons.			
			
 */
public class MachineButtonsPanel {

	/**
	 * The panel is made non-opaque so content behind it shows through the translucent background;
	 * Swing then skips the background fill, so it is painted here first.
	 */
	private JPanel rootComponent = new JPanel() {
		@Override
		public void paintComponent(Graphics g) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			super.paintComponent(g);
		}

	};
	private JLabel connectLabel;
	private JLabel clearLabel;
	private JLabel updateLabel;
	private JLabel restartLabel;
	private MonitoringSwitch monitorButton;
	private AccessPanelListener accessPanelListener;
	private Machine machine;
	private JLabel connectAdvancedLabel;
	private JPanel connectButtonPanel;

	public MachineButtonsPanel(AccessPanelListener accessPanelListener) {
		this.accessPanelListener = accessPanelListener;
		// Matches the inner width of GridMachineRenderer's tile, so the bar lines up with the
		// painted area.
		int width = GridMachineRenderer.WIDTH - 2 * GridMachineRenderer.PADDING
				- 1;
		int height = 30;
		Dimension size = new Dimension(width, height);

		rootComponent.setSize(size);
		rootComponent.setPreferredSize(size);

		monitorButton = new MonitoringSwitch();
		monitorButton.setBackground(SHStyle.PANEL_BACKGROUND_DARK);
		// monitorListener is a field initializer, and those run before the constructor body, so it
		// is already set here.
		monitorButton.addActionListener(monitorListener);

		// Each action label wraps its glyph in a FadeIcon; the FadeLabel registers as that icon's
		// fade listener.
		connectLabel = new FadeLabel(new FadeIcon(
				ImageLoader.getImageIcon("images/glyph/glyph_connect.png"),
				30, 60, 1, false));
		connectLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		// A plain JLabel rather than a FadeLabel, so it has no fade animation, and clicks on it
		// are never blocked.
		connectAdvancedLabel = new JLabel(
				ImageLoader.getImageIcon("images/glyph/glyph_downarrow.png"));
		clearLabel = new FadeLabel(new FadeIcon(
				ImageLoader
						.getImageIconDisabled("images/svg/general/remove.svg,16"),
				30, 60, 1, false));
		clearLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		updateLabel = new FadeLabel(new FadeIcon(
				ImageLoader.getImageIcon("images/glyph/glyph_upgrade.png"), 30,
				60, 1, false));
		updateLabel.setHorizontalAlignment(SwingConstants.CENTER);
		restartLabel = new FadeLabel(new FadeIcon(
				ImageLoader.getImageIcon("images/glyph/glyph_restart.png"), 30,
				60, 1, false));
		restartLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// Non-opaque with a white background at alpha 240 gives a near-white translucent bar.
		rootComponent.setOpaque(false);
		rootComponent.setBackground(new Color(255, 255, 255, 240));
		// One row with as many columns as components added, all of equal width.
		rootComponent.setLayout(new GridLayout(1, 0));

		rootComponent.setBorder(SHBorderFactory.createCompoundBorder(
				SHBorderFactory.createMatteBorder(1, 0, 0, 0,
						AccessStyle.GROUP_TITLE_BORDER_TOP),
				SHBorderFactory.createEmptyBorder(0, 5, 3, 5)));

		connectButtonPanel = new JPanel(new BorderLayout(5, 0));
		connectButtonPanel.add(connectLabel, BorderLayout.CENTER);
		connectButtonPanel.add(connectAdvancedLabel, BorderLayout.EAST);

		// One shared listener serves all five labels and tells them apart by event source.
		FadeIconInvokeListener al = new FadeIconInvokeListener();
		connectLabel.addMouseListener(al);
		clearLabel.addMouseListener(al);
		restartLabel.addMouseListener(al);
		updateLabel.addMouseListener(al);
		connectAdvancedLabel.addMouseListener(al);

		connectLabel.setOpaque(false);
		monitorButton.setOpaque(false);
	}

	// LISTENERS //

	private ActionListener monitorListener = new ActionListener() {
		// Passes the switch's new selected state for the machine set by the last initFor.
		public void actionPerformed(ActionEvent e) {
			accessPanelListener.setMonitoring(machine,
					monitorButton.isSelected());

		}
	};

	// PUBLIC //

	public JPanel getRootComponent() {
		return rootComponent;
	}

	/**
	 * Clears and refills the row each time, keeping the column count consistent across machines.
	 */
	public void initFor(Machine machine) {
		this.machine = machine;
		boolean canManageServices = accessPanelListener.getTechClient()
				.getTechUser().getPermissions().canManagePersistentConnections();

		if (machine.isAvailable()) {
			rootComponent.removeAll();
			boolean allowedToManageMonitoring = accessPanelListener
					.getTechClient().getTechUser().getPermissions().canManageMonitoring();
			// In group access keyset mode, only the connect panel is added, so it spans the whole
			// row.
			if (!GroupAccessKeyset.isEnabled()) {
				if (allowedToManageMonitoring && machine.supportsMonitoring()
						&& machine.allowMonitoring()) {
					rootComponent.add(monitorButton);
				} else {
					// Empty labels hold the column slot so the connect panel stays in the last
					// column.
					rootComponent.add(new JLabel());
				}

				if (canManageServices && machine.needsUpgrading()) {
					rootComponent.add(updateLabel);
				} else if (canManageServices && machine.needsRestarting()) {
					rootComponent.add(restartLabel);
				} else {
					rootComponent.add(new JLabel());
				}
			}
			// The switch state is synced to the machine after the row is built.
			rootComponent.add(connectButtonPanel);
			monitorButton.setSelected(machine.isMonitored());

		} else {
			// For unavailable machines, the only possible control is clear, and only with service
			// permission; otherwise the row is empty.
			rootComponent.removeAll();
			if (canManageServices) {
				rootComponent.add(clearLabel);
			}
		}
		rootComponent.revalidate();
		rootComponent.repaint();
	}

	// PRIVATE //

	private JPopupMenu getCustomerConnectOptionsMenu() {
		// The menu is fetched per click, so it reflects the current machine.
		return accessPanelListener.getMachineConnectionMenu(machine);
	}

	// CLASSES //

	class FadeIconInvokeListener extends MouseAdapter {

		/**
		 * Restarts the fade on the clicked label, then dispatches on the source to the matching
		 * listener call for the current machine. The restart label triggers setAutoUpdating with
		 * true.
		 */
		@Override
		public void mousePressed(MouseEvent e) {

			toggle(e.getSource());

			if (e.getSource() == connectLabel) {
				accessPanelListener.connectToMachine(machine);

			} else if (e.getSource() == clearLabel) {
				accessPanelListener.stopOrForgetMachines(new Machine[] { machine });

			} else if (e.getSource() == updateLabel) {
				accessPanelListener.upgradeMachines(new Machine[] { machine });
			} else if (e.getSource() == restartLabel) {
				accessPanelListener.setAutoUpdating(new Machine[] { machine }, true);
			} else if (e.getSource() == connectAdvancedLabel) {
				JComponent source = (JComponent) e.getSource();
				JPopupMenu menu = getCustomerConnectOptionsMenu();
				// Opens the menu just below the arrow label, at its left edge.
				menu.show((Component) e.getSource(), 0, source.getHeight());
			}

			// Press, click and release are all consumed so this listener marks the whole gesture
			// as handled.
			e.consume();

		}

		@Override
		public void mouseClicked(MouseEvent e) {
			e.consume();

		}

		@Override
		public void mouseReleased(MouseEvent e) {
			e.consume();
		}

		/**
		 * Only FadeLabels animate; the arrow label passes through unchanged.
		 */
		private void toggle(Object source) {
			if (source instanceof FadeLabel) {
				FadeLabel label = (FadeLabel) source;
				label.restart();
			}

		}

	}

	/**
	 * A label that ignores mouse input while its FadeIcon animates: restart detaches the
	 * listeners, and animationEnded reattaches them.
	 */
	class FadeLabel extends JLabel implements FadeIcon.FadeListener {

		/**
		 * Listeners saved by restart and reattached by animationEnded.
		 */
		private MouseListener[] listeners;

		public FadeLabel(FadeIcon icon) {
			super(icon);
			icon.setFadeListener(this);
		}

		@Override
		public void animationEnded() {

			// Reattaches the listeners saved by restart, so the label responds to clicks again.
			for (MouseListener listener : listeners) {
				addMouseListener(listener);
			}
		}

		/**
		 * Saves and removes every current mouse listener before starting the animation, so the
		 * label ignores clicks until animationEnded runs.
		 */
		public void restart() {

			if (getIcon() instanceof FadeIcon) {
				listeners = getMouseListeners();
				for (MouseListener listener : listeners) {
					removeMouseListener(listener);
				}

				((FadeIcon) getIcon()).restart();
			}

		}
	}

}
