/*
 * Shows a VT100 terminal for one remote shell and turns local keyboard and mouse input into bytes
 * sent to the remote terminal controller. Output arrives from the remote side through
 * addTerminalOutput, which prints into the JTerminal, and the JTerminal passes text back through
 * newOutput. keyTyped forwards printable and control characters, keyPressed builds cursor-key
 * escape sequences, and both take over copy and paste on the host's usual shortcuts. Resizing the
 * component recomputes the grid and pushes the new size to both the local model and the remote
 * controller, skipping repeats.
 */
package com.syrorio.sdesktop.client.gui.terminal;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.ReconnectableClientController;
import com.syrorio.sdesktop.server.controller.terminal.process.Shell;
import com.syrorio.utils.clipboard.SHClipboardUtil;
import com.zalnovex.jterminal.JTerminal;
import com.zalnovex.jterminal.TerminalModel;
import com.zalnovex.jterminal.vt100.TextOutputListener;
import com.zalnovex.jterminal.vt100.Vt100TerminalModel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;

import javax.swing.JComponent;

import utils.string.HexData;

import utils.ostools.OS;
import utils.ostools.win32.OSWin;
import utils.swing.customlaf.SHStyle;

public class TerminalUI extends MouseAdapter implements TextOutputListener, KeyListener {

	private final TerminalModel model = new Vt100TerminalModel(80, 25, 2000);
	
	/**
	 * The terminal is given this object as its TextOutputListener, so text it produces comes back
	 * through newOutput.
	 */
	private final JTerminal jt = new JTerminal(model,this);
	
	private final ReconnectableClientController terminalController;
	
	private final int terminalNumber;
	private final Shell shell;
	
	private OS remoteOS;
	
	/**
	 * Stays false until the first key event of any kind; until then newOutput does not forward
	 * output to the controller.
	 */
	private boolean generateEvents = false;
	
	public TerminalUI(int terminalNumber,Shell shell,ReconnectableClientController terminalController) {
		this.terminalController = terminalController;
		this.terminalNumber = terminalNumber;
		this.shell = shell;
		
		initUI();
	}
	
	public void setColorType(SHStyle.ColorType colorType) {
		jt.setColorType(colorType);
	}
	
	public int getTerminalNumber() {
		return this.terminalNumber;
	}
	
	public void setEnabled(boolean enabled) {
		jt.getRootComponent().setEnabled(enabled);
	}
	
	public JComponent getRootComponent() {
		return jt.getRootComponent();
	}
	
	public void setRemoteOS(OS remoteOS) {
		if (CentralDebugging.TERMINAL_VERBOSE) {
			System.out.println("[TerminalUI] Set remote OS: " + remoteOS);
		}
		this.remoteOS = remoteOS;
	}
	
	public void initUI() {
		jt.getRootComponent().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateWindowSize();
			}
		});
		
		jt.getTerminal().addMouseListener(this);
		
		
		jt.getTerminal().addKeyListener(this);
		getRootComponent().setFocusable(true);
	}

	/**
	 * Last grid size sent, or -1 before the first resize, so a repeated resize event with the same
	 * cell count does not reach the remote side again.
	 */
	private int lastSizeRows = -1;
	private int lastSizeCols = -1;
	public void updateWindowSize() {
		// Integer division keeps only whole cells, so a partial row or column at the edge is
		// dropped.
		int rows = (jt.getRootComponent().getHeight()-6) / JTerminal.CELL_HEIGHT;
		int columns = (jt.getRootComponent().getWidth()-6) / JTerminal.CELL_WIDTH;
		
		// A zero count means the component is smaller than one cell, for example before layout,
		// and sizing the shell to that is skipped.
		if (rows == 0 || columns == 0) {
			System.out.println("[TerminalUI] Avoiding resizing to r:" + rows +",c:" + columns);
			return;
		}
		
		// Skip when the size has not changed since the last resize
		if (lastSizeRows == rows && lastSizeCols == columns) {
			return;
		}
		lastSizeRows = rows;
		lastSizeCols = columns;

		System.out.println("[TerminalUI] Set window size to r:" + rows + " x c:" + columns);
		jt.getModel().setWindowSize(rows, columns);
		try {
			if (terminalController.hasController()) {
				// The remote call takes columns before rows, the reverse of the model's
				// setWindowSize order, and runs only after the local model has been resized.
				terminalController.getTerminalController().setWinSize(terminalNumber, columns, rows);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		jt.getRootComponent().repaint();
	}
	
	public void addTerminalOutput(String string) {
		if (CentralDebugging.TERMINAL_VERBOSE) {
			System.out.println("[TerminalUI] Adding terminal output: " + HexData.byteArrayToHexString(string.getBytes(StandardCharsets.UTF_8)));
		}
		jt.print(string);
		jt.getRootComponent().repaint();
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		jt.getTerminal().requestFocusInWindow();
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
		generateEvents = true;
		if (CentralDebugging.TECH_UI_TERMINAL_VERBOSE) {
			System.out.println("[TerminalUI] keyTyped: " + e + " enabled:" + jt.getRootComponent().isEnabled());
		}
		if (!jt.getRootComponent().isEnabled()) {
			return;
		}
		
		// Enter, Tab and Backspace are mapped to CR, TAB and BS before sending, whatever the
		// remote OS.
		char toWrite = e.getKeyChar();
		
		if (remoteOS instanceof OSWin) {
			if (e.getKeyChar() == '\n') {
				toWrite = '\r';
			} else if (e.getKeyCode() == KeyEvent.VK_TAB) {
				toWrite = '\t';
			} else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				toWrite = '\b';
			}
		} else {
			if (e.getKeyChar() == '\n') {
				toWrite = '\r';
			} else if (e.getKeyCode() == KeyEvent.VK_TAB) {
				toWrite = '\t';
			} else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
				toWrite = '\b';
			}
		}
		
		// Character 3 is what Ctrl+C types. On Windows or Linux with a selection it copies locally
		// and returns; with no selection, or on macOS, it falls through and is sent to the shell.
		if (toWrite == 3) {
			// Copy on windows or linux
			String text = jt.getSelectionText();
			if ((OS.isWindows() || OS.isLinux()) && text != null) {
				System.out.println("[TerminalUI] Copying text to clipboard (length:"+text.length()+")");
				SHClipboardUtil.INSTANCE.setClipboardAsText(text);
				return;
			}
		} else if (toWrite == 22) {
			if (OS.isWindows() || OS.isLinux()) {
				handlePaste();
				return;
			}
		}
		
		if (terminalController != null) {
			terminalController.getTerminalController().sendTerminalControl(terminalNumber, toWrite);
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		generateEvents = true;
		if (CentralDebugging.TECH_UI_TERMINAL_VERBOSE) {
			System.out.println("[TerminalUI] keyPressed: " + e + " enabled:" + jt.getRootComponent().isEnabled());
		}
		if (!jt.getRootComponent().isEnabled()) {
			return;
		}
		
		// Five bytes is room enough for the three-byte cursor sequences built below; len stays 0
		// for keys that send nothing here.
		int len = 0;
		byte[] buf = new byte[5];
		
		switch(e.getKeyCode()) {
			// Arrow keys become the VT100 sequences ESC [ A, B, C and D (bytes 27, 91, then 65 to
			// 68).
			case KeyEvent.VK_UP:
				buf[0] = 27;
				buf[1] = 91;
				buf[2] = 65;
				len = 3;
				break;
			case KeyEvent.VK_DOWN:
				buf[0] = 27;
				buf[1] = 91;
				buf[2] = 66;
				len = 3;
				break;
			case KeyEvent.VK_RIGHT:
				buf[0] = 27;
				buf[1] = 91;
				buf[2] = 67;
				len = 3;
				break;
			case KeyEvent.VK_LEFT:
				buf[0] = 27;
				buf[1] = 91;
				buf[2] = 68;
				len = 3;
				break;
			// On macOS the Command key handles copy and paste here, because the control-character
			// checks in keyTyped apply only to Windows and Linux.
			case KeyEvent.VK_C:
				if (OS.isMacOS() && e.isMetaDown()) {
					String text = jt.getSelectionText();
					if (text != null) {
						System.out.println("[TerminalUI] Copying text to clipboard (macOS) (length: " + text.length() +")");
						SHClipboardUtil.INSTANCE.setClipboardAsText(text);
					}
				}
				break;
			case KeyEvent.VK_V:
				if (OS.isMacOS() && e.isMetaDown()) {
					System.out.println("[TerminalUI] Pasting from clipboard (macOS)");
					handlePaste();
					return;
				}
				break;
		}
		
		if (len > 0 && terminalController.hasController()) {
			terminalController.getTerminalController().sendTerminalControl(terminalNumber, buf, 0, len);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		generateEvents = true;
		if (CentralDebugging.TECH_UI_TERMINAL_VERBOSE) {
			System.out.println("[TerminalUI] keyReleased: " + e + " enabled:" + jt.getRootComponent().isEnabled() + " isMacOS: " + OS.isMacOS() + " isMetaDown: " + e.isMetaDown());
		}
		if (!jt.getRootComponent().isEnabled()) {
			return;
		}
	}


	/**
	 * Sends the clipboard as UTF-8 bytes in a single call; a disabled terminal ignores the paste,
	 * and failures are only printed.
	 */
	private void handlePaste() {
		if (!jt.getRootComponent().isEnabled()) {
			return;
		}
		
		try {
			String text = SHClipboardUtil.INSTANCE.getClipboardAsText();
			if (text != null) {
				byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
				terminalController.getTerminalController().sendTerminalControl(terminalNumber, bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resizes first so the remote shell has the current grid before input starts, then asks for
	 * focus and logs if the request is refused.
	 */
	public void grabFocus() {
		updateWindowSize();
		
		
		if (!jt.getRootComponent().requestFocusInWindow()) {
			System.out.println("[TerminalUI] [Warning] request focus in window failed probably");
		}
	}


	@Override
	public void newOutput(String output) {
		// Output is passed to the controller only once the user has pressed or typed a key in this
		// terminal.
		if (generateEvents) {
			terminalController.getTerminalController().registerNewTerminalOutput(terminalNumber, output);
		}
	}

	public Shell getShell() {
		return this.shell;
	}

}
