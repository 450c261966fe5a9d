package com.syrorio.utils.keyhandling;

import java.awt.event.KeyEvent;

import valriza.message.Message;

/**
 * A class to contain details of a key event for conveying key events over Client/Server connections
 */
public class KeyRequest {
    /**
     * Modifier bits in this class are 1 shift, 2 control, 4 alt, 8 meta and 0x10 alt-graph. Shift
     * and control match InputEvent's masks. Alt, meta and alt-graph do not, so raw InputEvent
     * modifiers must not be copied into this field.
     */
    public boolean keyPressed = true;                               // for down or up keypresses
    public boolean preferMappedMode =false;                         // A hint as to whether to prefer Character Mappng or not
    public int characterTyped = -1;                                 // the character typed
    public int modifiers = 0;                                       // the modifiers
    public int keyCode = 0;
    /**
     * Determine if the meta key is down
     *
     * @return True if the Meta key is down
     */
    public boolean metaDown() {
        // Bit 8 is meta in this class's own encoding. InputEvent uses 8 for alt.
        return (modifiers & 8) == 8;
    }

    /**
     * Deterimine if the Alt Key is down
     *
     * @return True if the Alt Key is down
     */
    public boolean altDown() {
        return (modifiers & 4) == 4;
    }

    /**
     * Determine if the Shift key is down
     *
     * @return True if the Shift key is down
     */
    public boolean shiftDown() {
        return (modifiers & KeyEvent.SHIFT_MASK) == KeyEvent.SHIFT_MASK;
    }

    /**
     * Determine if the Control key is down
     *
     * @return True if the Control key is down
     */
    public boolean controlDown() {
        return (modifiers & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK;
    }

    /**
     * Determine whether the altgraph key is down
     *
     * @return True if the altgraph key is down
     */
    public boolean altGrDown() {
        // Bit 0x10 is alt-graph in this class's own encoding.
        return (modifiers & 0x10) == 0x10;
    }

    /**
     * Generate a string representation of this request
     */
    public String toString() {
        String mod = "";
        if (metaDown()) mod += "m";
        if (altDown()) mod += "a";
        if (altGrDown()) mod += "g";
        if (shiftDown()) mod += "s";
        if (controlDown()) mod += "c";
        return "KeyRequest down:" + keyPressed + " code:" + keyCode + " preferMap:" + preferMappedMode + " (char:" + (char) characterTyped + " / charInt:" + characterTyped + ") / charValid:" + charIsValid() + " / keyValid:" + keyIsValid() + " / modifiers:" + mod + ")";
    }

    /**
     * Determine whether the character field on this key request is valid or not
     *
     * @return True if the character is sensible
     */
    public boolean charIsValid() {
        return characterTyped != KeyEvent.CHAR_UNDEFINED;
    }

    /**
     * Determine whether the key field on this key request is valid or not
     *
     * @return True if the keycode is sensible
     */
    public boolean keyIsValid() {
        // A key code of 0 marks a request that is driven by its character, as built by
        // getKeyRequestForChar.
        return keyCode != 0;
    }

    /**
     * Determine whether the action generated was a keydown action
     *
     * @return True if the operation was a keydown, false for key up
     */
    public boolean isKeyDown() {
        return keyPressed;
    }

    /**
     * Turn this key request into a Message for transport over the wire
     *
     * @return The equivalent message object
     */
    public Message toMessage() {
        // Field order is the wire format: boolean, boolean, int, int, int. fromMessage must read
        // the fields in the same order.
        Message m = new Message();
        m.append(keyPressed);
        m.append(preferMappedMode);
        m.append(characterTyped);
        m.append(modifiers);
        m.append(keyCode);
        return m;
    }

    /**
     * Turn the supplied message into a keyRequest
     *
     * @param m The message representing the key request
     * @return The corresponding key request
     */
    public static KeyRequest fromMessage(Message m) {
        // reset the index
        m.resetIndex();
        KeyRequest req = new KeyRequest();
        req.keyPressed = m.getNextBoolean();
        req.preferMappedMode = m.getNextBoolean();
        req.characterTyped = m.getNextInt();
        req.modifiers = m.getNextInt();
        req.keyCode = m.getNextInt();
        return req;
    }

    /**
     * Turn the supplied key event into a request
     *
     * @param event The event
     * @return The corresponding request
     */
    public static KeyRequest getKeyRequest(KeyEvent event, boolean useMappedMode, boolean keyPressed) {
        KeyRequest request = new KeyRequest();
        request.keyPressed = keyPressed;
        request.preferMappedMode = useMappedMode;
        request.characterTyped = event.getKeyChar();
        request.keyCode = event.getKeyCode();
        // Only alt, shift, control and alt-graph are copied from the event. The meta bit stays
        // clear.
        request.modifiers = 0;
        if (event.isAltDown())
            request.modifiers = setAltDown(request.modifiers);
        if (event.isShiftDown())
            request.modifiers = setShiftDown(request.modifiers);
        if (event.isControlDown())
            request.modifiers = setControlDown(request.modifiers);
        if (event.isAltGraphDown())
            request.modifiers = setAltGraphDown(request.modifiers);
        return request;
    }

    /**
     * Get a keyrequest (keydown/up) for hitting keys by virtual key code
     *
     * @param vkCode The virtual key code
     * @param down   Whether the key is pressed down
     * @return The keyrequest
     */
    public static KeyRequest getKeyRequestForCode(int vkCode, boolean down) {
        KeyRequest req = new KeyRequest();
        // Requests by key code carry no character, so charIsValid reports false.
        req.characterTyped = KeyEvent.CHAR_UNDEFINED;
        req.keyCode = vkCode;
        req.keyPressed = down;
        req.preferMappedMode = false;
        return req;
    }

    /**
     * Generate a keyrequest (full keypress) for typing the specified character
     *
     * @param c The character typed
     * @return The KeyRequest
     */
    public static KeyRequest getKeyRequestForChar(char c) {
        KeyRequest req = new KeyRequest();
        req.characterTyped = c;
        // Requests by character carry no key code, so keyIsValid reports false and the mapped-mode
        // hint is set.
        req.keyCode = 0;
        req.keyPressed = true;
        req.preferMappedMode = true;
        return req;
    }

    /**
     * Generate a modifier that has the shift bit down
     *
     * @param modifiers The modifiers
     * @return The modifiers, with the shift modifier down
     */
    public static int setShiftDown(int modifiers) {
        return modifiers | KeyEvent.SHIFT_MASK;
    }

    /**
     * Generate a modifiers mask with control down
     *
     * @param modifiers The modifiers
     * @return The modifiers
     */
    public static int setControlDown(int modifiers) {
        return modifiers | KeyEvent.CTRL_MASK;
    }

    /**
     * Generate a modifiers mask with alt down
     *
     * @param modifiers The modifiers
     * @return The modifiers
     */
    public static int setAltDown(int modifiers) {
        // Sets bit 4, which is alt in this class's encoding.
        return modifiers | 4;
    }

    /**
     * Generate a modifiers mask with meta down
     *
     * @param modifiers The modifiers
     * @return The modifiers
     */
    public static int setMetaDown(int modifiers) {
        return modifiers | 8;
    }

    /**
     * Generate a modifiers mask with altgraph down
     *
     * @param modifiers The modifiers
     * @return The modifiers
     */
    public static int setAltGraphDown(int modifiers) {
        return modifiers | 0x10;
    }
}
