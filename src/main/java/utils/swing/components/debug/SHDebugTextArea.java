package utils.swing.components.debug;

import java.awt.KeyboardFocusManager;

import javax.swing.JTextArea;

/**
 * A text area for dialogs: Tab and Shift+Tab move the focus on instead of typing a tab.
 */
public class SHDebugTextArea extends JTextArea {

    public SHDebugTextArea() {
        this("");
    }

    public SHDebugTextArea(String text) {
        super(text);
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
    }
}
