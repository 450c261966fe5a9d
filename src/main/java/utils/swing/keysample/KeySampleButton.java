package utils.swing.keysample;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.JButton;

/**
 * A button that samples a single key press.
 * Click to sample. While sampling the button shows the "press to sample" text. After a key
 * has been pressed it shows the sampled keycode and its US key name.
 */
public class KeySampleButton extends JButton implements ActionListener, KeyListener {

    String instructionText;
    String pressToSampleText;
    String sampledText;
    
    /**
     * A value of 0 means no key has been sampled yet.
     */
    int keycode = 0;

    /**
     * Return US-specific keycode names for any of the known VK keycodes
     * @param keycode any of the static VK ints fetched by KeyEvent.getKeyCode()
     * @return the US-specific keycode name, "?" if keycode could not be found
     */
    public static String getUsKeyNameForKeycode(int keycode) {
        // Every declared field is tried. A field that is not static, is not accessible or is not a
        // Number throws, is skipped in the catch, and the loop goes on.
        Field[] fields = KeyEvent.class.getDeclaredFields();
        String text;
        for (int i = 0; i < fields.length; i++) {
            try {
                // The first field with an equal value wins. getDeclaredFields returns fields in no
                // set order, so if two constants share a value, either name may be returned. A
                // non-VK_ constant with that value keeps its own name.
                if (((Number) fields[i].get(null)).intValue() == keycode) {
                    text = fields[i].getName();
                    if (text.startsWith("VK_")) {
                        text = text.substring(3);
                    }
                    text = text.replace('_', ' ').trim();

                    // Lower-case the name and capitalize the first letter of each word.
                    text = text.toLowerCase();
                    char[] cs = text.toCharArray();
                    boolean upper = false;
                    // The first character is upper-cased, and so is each character that follows a
                    // space. For example, VK_PAGE_UP becomes "Page Up".
                    for (int k = 0; k < cs.length; k++) {
                        if (k == 0) {
                            cs[k] = Character.toUpperCase(cs[k]);
                        }
                        if (upper) {
                            cs[k] = Character.toUpperCase(cs[k]);
                            upper = false;
                        }
                        if (cs[k] == ' ') {
                            upper = true;
                        }
                    }
                    return new String(cs);
                }
            } catch (Exception e) {
            }
        }
        return "?";
    }
    
    /**
     * Create a KeySampleButton with default texts.
     */
    public KeySampleButton() {
        this(
                "Click to enter a key", 
                "Press any key...", 
                "Key Code: "
                );
    }
    
    /**
     * @param instructionText - e.g. [Click to sample a key].
     * @param pressToSampleText - e.g. [Press a key now!].
     * @param sampledText - e.g. [You pressed: ].
     */
    public KeySampleButton(
            String instructionText, 
            String pressToSampleText, 
            String sampledText
            ) {
        
        this.instructionText = instructionText;
        this.pressToSampleText = pressToSampleText;
        this.sampledText = sampledText;
        
        setText(instructionText);
        addActionListener(this);
    }
    
    private ArrayList<ActionListener> keyPressedListeners = new ArrayList<>();
    
    public void addKeyPressedActionListener(ActionListener listener) {
        keyPressedListeners.add(listener);
    }
    
    /**
     * When the user clicks on the button this fires and starts listening for a key press.
     * To be notified of sampled keys use addKeyPressedActionListener.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The key listener is only attached after a click. Key events only reach it while the
        // button has focus.
        addKeyListener(this);
        setText(pressToSampleText);
    }

    /**
     * @return the sampled keycode, 0 if no key has been sampled yet
     */
    public int getSampledKeycode() {
        return keycode;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // The listener detaches on the first press, so each click samples a single key.
        removeKeyListener(this);
        
        keycode = e.getKeyCode();
        // For example, the default texts and key code 65 give "Key Code: 65 (US A)".
        setText(sampledText + "" + keycode + " (US " + getUsKeyNameForKeycode(keycode) + ")");
        for (ActionListener listener: keyPressedListeners) {
            // Listeners get a null event. They should read the key with getSampledKeycode.
            listener.actionPerformed(null);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // not used
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // not used
    }
}
