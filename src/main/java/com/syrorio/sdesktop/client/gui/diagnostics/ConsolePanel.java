/*
 * Hosts a set of remote terminal tabs: a tab strip sits on top, and a card panel below shows one
 * TerminalUI per tab. Each new tab takes the next terminal number under a lock on terminalUIMap,
 * registers its TerminalUI there, and asks the controller for a matching remote terminal.
 * receivedTerminalOutput routes output back to the view by that number. Nothing appears until
 * setRemoteOS is called. Its first call picks a shell, either the one saved for that OS type or
 * CMD on Windows and BASH otherwise, and opens the first tab. Every call pushes the OS and a
 * window-size update to each registered terminal.
 */
package com.syrorio.sdesktop.client.gui.diagnostics;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.client.gui.HintOverlayManager;
import com.syrorio.sdesktop.client.gui.screenpanel.RemoteScreenPanel;
import com.syrorio.sdesktop.client.gui.terminal.TerminalUI;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.sdesktop.server.controller.terminal.process.Shell;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.util.progress.SHProgressIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import utils.ostools.OS;
import utils.ostools.osx.OSMac;
import utils.swing.components.JSmartPopupMenu;
import utils.swing.components.tabs.ScreenShotView;
import utils.swing.customlaf.SHMenuItemUI;
import utils.swing.customlaf.SHPopupMenuUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.icons.InfiniteCircularProgressIcon;
import utils.swing.images.transofmspecs.TransformedImage;
import utils.swing.layout.CardPanel;

public class ConsolePanel {

	/**
	 * Cleared in setRemoteOS on its first call, so that only the first OS report opens a tab.
	 */
	private boolean firstConnect = true;//The 1st time we connect, we need to create a terminal
	/**
	 * Next terminal number to hand out. It is only read and incremented while holding the map
	 * lock, and it only grows, so numbers stay distinct within a panel.
	 */
	private int terminalUICount = 0;
	/**
	 * Looked up by the terminal number that arrives with output. Every read and write here is done
	 * inside a synchronized block on the map itself.
	 */
	private final HashMap<Integer,TerminalUI> terminalUIMap = new HashMap<>(4);
	private final ReconnectableClientController con;
	private HintOverlayManager.Hint centreHint;

	/**
	 * Passed to the centre-hint painter in root's paint.
	 */
	InfiniteCircularProgressIcon icon = SHProgressIcons.getCircularInfiniteGrayscale(SHProgressIcons.SIZE_16);

	/**
	 * The TerminalUI whose card is showing; grabFocus forwards to it.
	 */
	private TerminalUI foregroundUI;

	private CardPanel cardPanel;
	private OS remoteOS;
	private ScreenShotView<TerminalUI> tabs;

	/**
	 * Shell opened by the new-tab button. It is set once in setRemoteOS and is not changed when a
	 * tab is opened from the menu.
	 */
	private Shell lastShell;

	/**
	 * Standalone demo. It passes a null controller, so no remote terminal is requested.
	 * setRemoteOS with a Mac OS opens the first tab, and the thread re-lays out the panel after
	 * two seconds.
	 */
	public static void main(String[] args) throws InterruptedException {
		final JFrame frame = QuaneVikFrame.createFrame();

		JPanel test = new JPanel(new BorderLayout());
		final ConsolePanel consolePanel = new ConsolePanel(null);

		consolePanel.setRemoteOS(OSMac.generateMacOS());
		test.add(consolePanel.root, BorderLayout.CENTER);
		test.add(new JButton("OH YEAH"), BorderLayout.SOUTH);

		frame.getContentPane().add(test);
		frame.setVisible(true);

		new Thread() {
			@Override
			public void run() {
			try {
				Thread.sleep(2000l);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			test.revalidate();test.repaint();
		}}.start();
	}

	/**
	 * Paints its children first, then the centre hint on top. The hint uses the full height and
	 * the width less 16 scaled pixels, anchored at 0,0.
	 */
	private JPanel root = new JPanel() {

		@Override
		public void paint(Graphics g) {

			super.paint(g);

			final Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			final int viewportWidth = getWidth() - QuaneVikLookAndFeel.scale(16);
			final int viewportHeight = getHeight();
			final int paneX = 0;
			final int paneY = 0;

			RemoteScreenPanel.paintCentreHit(this, centreHint, g2d, viewportWidth, viewportHeight, paneX, paneY, icon);
		}
	};


	public JPanel getRootComponent() {
		return root;
	}

	/**
	 * The number is taken and incremented inside the lock, so two calls get 0 and then 1. The map
	 * entry exists before the remote terminal is requested, so output for that number can be
	 * routed as soon as it arrives. The request itself is made outside the lock.
	 */
	private TerminalUI initNewTerminalUI(Shell shell) {

		TerminalUI terminalUI;
		synchronized (terminalUIMap) {
			final int number = terminalUICount;
			terminalUICount++;

			terminalUI = new TerminalUI(number, shell, con);
			terminalUI.setColorType(SHStyle.ColorType.DARK);
			if (remoteOS != null)terminalUI.setRemoteOS(remoteOS);

			terminalUIMap.put(number, terminalUI);
		}

		if (con != null)
			con.getTerminalController().requestNewTerminal(terminalUI.getTerminalNumber(), shell);

		return terminalUI;
	}

	public ConsolePanel(ReconnectableClientController con) {
		this.con = con;
		initUI();
	}

	/**
	 * The tab strip never lets the last tab close. The "+" button opens lastShell, and its menu
	 * comes from getPopupMenu. viewListener links tab selection and closing to the card panel.
	 */
	private void initUI() {

		cardPanel = new CardPanel();
		tabs = new ScreenShotView<>(0, null, null,
				true, SHStyle.ColorType.DARK);
		tabs.setKeepOneTabOpenAlways(true);
		tabs.addScreenshotSelectionListener(viewListener);
		tabs.addNewTabButton(x -> createNewTab(lastShell), () -> getPopupMenu());

		root.setLayout(new BorderLayout());
		root.add(tabs.getRootComponent(), BorderLayout.NORTH);
		root.add(cardPanel, BorderLayout.CENTER);
	}

	/**
	 * Returns null while the OS is unknown. An OS that is not Windows, macOS or Linux gets an
	 * empty menu.
	 */
	private JPopupMenu getPopupMenu() {
		if (remoteOS == null)return null;

		final JSmartPopupMenu menu = new JSmartPopupMenu();
		menu.setUI(new SHPopupMenuUI(SHStyle.ColorType.DARK));

		if (remoteOS.isWindowsInstance()) {
			menu.add(createScriptOption("Command Prompt", TechnicianIcons.CMD, Shell.CMD));
			menu.add(createScriptOption("Powershell", TechnicianIcons.POWERSHELL, Shell.POWERSHELL));
		} else if (remoteOS.isMacOSInstance()) {
			menu.add(createScriptOption("bash", TechnicianIcons.CMD, Shell.BASH));
			menu.add(createScriptOption("ksh", TechnicianIcons.CMD, Shell.KSH));
			menu.add(createScriptOption("tcsh", TechnicianIcons.CMD, Shell.TCSH));
			menu.add(createScriptOption("zsh", TechnicianIcons.CMD, Shell.ZSH));
		} else if (remoteOS.isLinuxInstance()) {
			menu.add(createScriptOption("bash", TechnicianIcons.CMD, Shell.BASH));
			menu.add(createScriptOption("ksh", TechnicianIcons.CMD, Shell.KSH));
			menu.add(createScriptOption("csh", TechnicianIcons.CMD, Shell.CSH));
			menu.add(createScriptOption("zsh", TechnicianIcons.CMD, Shell.ZSH));
		}
		return menu;
	}

	/**
	 * The label is passed through Language.get. Choosing the item opens a new tab running that
	 * shell.
	 */
	private JMenuItem createScriptOption(String text, TransformedImage image, Shell shell) {

		final JMenuItem cmd = new JMenuItem(Language.get(text), image.get());
		cmd.setUI(new SHMenuItemUI(SHStyle.ColorType.DARK));
		cmd.setForeground(Color.WHITE);
		cmd.addActionListener(x->createNewTab(shell));
		return cmd;
	}

	/**
	 * The OS type index makes each OS type keep its own saved shell; a type index of 2 gives
	 * PROP_SHELL followed by "-2".
	 */
	private String getKey() {
		if (remoteOS != null)
			return SessionProperties.PROP_SHELL + "-" + remoteOS.getType().getIndex();
		return SessionProperties.PROP_SHELL;
	}

	/**
	 * The shell index is saved only when it differs from lastShell. The order then matters: the
	 * card is added, the tab is added and selected, and select shows the card and moves focus to
	 * it.
	 */
	private void createNewTab(Shell shell) {

		if (shell != lastShell) {
			SessionProperties.INSTANCE.setPropAndSave(getKey(), String.valueOf(shell.index));
		}

		final TerminalUI terminalUI = initNewTerminalUI(shell);

		cardPanel.add(terminalUI.getRootComponent());

		tabs.addScreen(null, shell.getName(), terminalUI);
		tabs.selectScreen(terminalUI);
		select(terminalUI);
	}

	/**
	 * Removes both the tab and its card.
	 */
	private void close(TerminalUI metadata) {
		tabs.removeScreen(metadata);
		cardPanel.remove(metadata.getRootComponent());
	}


	/**
	 * Records the foreground view and switches the card. The focus request goes through
	 * invokeLater so it runs after the card switch has been processed.
	 */
	private void select(TerminalUI foregroundUI) {
		if (foregroundUI != null)
			System.out.println("[ConsolePanel] Selecting " + foregroundUI.getClass().getSimpleName() + "@"
					+ foregroundUI.hashCode());
		else System.out.println("[ConsolePanel] Selecting NONE");

		this.foregroundUI = foregroundUI;
		cardPanel.showCard(foregroundUI.getRootComponent());
		SwingUtilities.invokeLater(()->foregroundUI.grabFocus());
	}









	/**
	 * Closing is allowed only while more than one tab exists. Pop-out is always refused.
	 */
	private ScreenShotView.ScreenShotViewListener<TerminalUI> viewListener = new ScreenShotView.ScreenShotViewListener<TerminalUI>() {

		@Override
		public void screenshotSelected(String title, TerminalUI metadata) {
			select(metadata);
		}


		@Override
		public void screenShotClosed(String title, TerminalUI metadata) {
			close(metadata);
		}

		@Override
		public boolean popOutScreenShot(String title, TerminalUI metadata, Point atPoint) {
			return false;
		}

		@Override
		public boolean canCloseTab(TerminalUI metadata) {
			return tabs.getNumberOfTabs() > 1;
		}
	};



















	/**
	 * Applies the enabled state to the root panel and to every registered terminal view, holding
	 * the map lock.
	 */
	public void setEnabled(boolean b) {
		root.setEnabled(b);
		synchronized (terminalUIMap) {
			for (final TerminalUI ui : terminalUIMap.values()) {
				ui.setEnabled(b);
			}
		}
	}

	/**
	 * Data is decoded as UTF-8. Output for an unknown terminal number is dropped. A non-null cwd
	 * retitles the tab as the shell's string form, " - ", then the cwd.
	 */
	public void receivedTerminalOutput(int terminalNumber, byte[] data, String cwd) {
		final String stringData = new String(data, StandardCharsets.UTF_8);
		if (CentralDebugging.TERMINAL_VERBOSE)
			System.out.println("[ConsolePanel] Received terminal string '" + stringData + "'");

		final TerminalUI terminalUI;
		synchronized (terminalUIMap) {
			terminalUI = terminalUIMap.get(terminalNumber);
		}
		if (terminalUI != null) {
			terminalUI.addTerminalOutput(stringData);

			if (cwd != null) {//Update the display
				tabs.updateScreenTitle(terminalUI, terminalUI.getShell() + " - " + cwd);
			}
		}
	}

	public void grabFocus() {
		if (foregroundUI != null) {
			foregroundUI.grabFocus();
		}
	}

	/**
	 * A saved value of -1 means no shell was stored. If Shell.fromIndex gives null, the OS default
	 * is used instead. The first call opens the first tab, and then every registered terminal,
	 * including that new one, gets the OS and a size update.
	 */
	public void setRemoteOS(OS remoteOS) {
		this.remoteOS = remoteOS;
		if (firstConnect) {
			final int lastShell = SessionProperties.INSTANCE.getIntProp(getKey(), -1);
			if (lastShell != -1) {
				this.lastShell = Shell.fromIndex(lastShell);
			}
			if (this.lastShell == null) {
				if (remoteOS.isWindowsInstance())this.lastShell = Shell.CMD;
				else this.lastShell = Shell.BASH;
			}
			firstConnect = false;
			createNewTab(this.lastShell);
		}  
		synchronized (terminalUIMap) {
			for (final TerminalUI ui : terminalUIMap.values()) {
				ui.setRemoteOS(remoteOS);
				ui.updateWindowSize();
			}
		}
	}

	public void setConnected(boolean connected) {
	}

	/**
	 * Stores the hint that root's paint draws, then repaints.
	 */
	public void updateHints(HintOverlayManager.Hint centreHint) {
		this.centreHint = centreHint;
		root.repaint();
	}
}
