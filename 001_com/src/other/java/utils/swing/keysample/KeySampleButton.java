package utils.swing.keysample;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.JButton;

/** <pre>
 *  A button which samples keys and holds the last one so you can configure
 *  keyboard macros without actually having to use any kind of text box.
 *  
 *  
 *  Usage:
 *  KeySampleButton ksb = new KeySampleButton(
 *  			// Text while NOT sampling
 *  			"Click to enter a key",
 *  			// Text while YES sampling
 *  			"Press any key...",
 *  			// Text after sampling
 *  			"Key code: ");
 *  </pre>
 */
public class KeySampleButton extends JButton implements ActionListener, KeyListener {
	final String instructionText;
	final String pressToSampleText;
	final String sampledText;

	/**
	 * Stays 0 until the first key is sampled.
	 */
	int keycode = 0;

	/** Derives a readable name from the matching KeyEvent field name.
	 * 
	 * 
	 *  Example: Keycode int of 76, Returns "L" */
	public static String getUsKeyNameForKeycode(int keycode) {
		// Scans every KeyEvent field and takes the first numeric one whose value equals the key
		// code.
		Field[] fields = KeyEvent.class.getDeclaredFields();
		for (Field f : fields) {
			
			try {
				// Reading a non-static or non-numeric field with a null target throws, so those
				// fields drop to the catch and are skipped.
				int curval = ((Number)f.get(null)).intValue();
				if (curval != keycode) {
					continue;
				}
				
				String k = f.getName();
				if (k.startsWith("VK_")) {
					k = k.substring(3);
				}
	
				// Example: a field named VK_PAGE_UP becomes "PAGE UP", then "page up", and the
				// loop below makes it "Page Up".
				k = k.replace('_', ' ');
				k = k.trim();
				k = k.toLowerCase();
				
				char[] cc = k.toCharArray();
				boolean doUpper = false;
				for (int i = 0; i < cc.length; i++) {
					if (i == 0) {
						cc[i] = Character.toUpperCase(cc[i]);
					}
					if (doUpper) {
						cc[i] = Character.toUpperCase(cc[i]);
						doUpper = false;
					}
					if (cc[i] == ' ') {
						doUpper = true;
					}
				}
				
				k = new String(cc);
				
				return k;
			} catch (Exception e) {
			}
		}
		
		// Returned when no field holds this key code.
		return "?";
	}
	
	public KeySampleButton() {
		this("Click to enter a key",
			"Press any key...",
			"Key Code: ");
	}
	
	
	public KeySampleButton(String instructionText, String pressToSampleText, String sampledText) {
		this.instructionText = instructionText;
		this.pressToSampleText = pressToSampleText;
		this.sampledText = sampledText;
		
		setText(instructionText);
		addActionListener(this);
	}
	
	
	private final ArrayList<ActionListener> keyPressedListeners = new ArrayList<>();
	
	public void addKeyPressedActionListener(ActionListener a) {
		keyPressedListeners.add(a);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Key sampling only starts after a click; keyPressed removes the listener again, so each
		// click samples one key.
		addKeyListener(this);
		setText(pressToSampleText);
	}
	
	public int getSampledKeycode() {
		return keycode;
	}

	@Override public void keyTyped(KeyEvent e) {}
	@Override public void keyPressed(KeyEvent e) {
		removeKeyListener(this);
		keycode = e.getKeyCode();
		setText(sampledText + "" + keycode + " (US " + getUsKeyNameForKeycode(keycode) + ")");

		for (ActionListener listener : keyPressedListeners) {
			// Listeners get a null event and should read getSampledKeycode() instead.
			listener.actionPerformed(null);
		}
	}
	@Override public void keyReleased(KeyEvent e) {}
}
