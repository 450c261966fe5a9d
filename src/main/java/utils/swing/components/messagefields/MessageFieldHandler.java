package utils.swing.components.messagefields;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import utils.swing.customlaf.SHStyle;

/**
 * Shows a grey message in a text component while nothing has been entered, and removes it when
 * the component gets focus. Tells the filter listener about each change of the entered text, at
 * once on Enter or clear.
 */
public class MessageFieldHandler implements FocusListener, DocumentListener {

    public interface FilterListener {
        /**
         * @param immediately false while typing, so the listener may wait for typing to pause
         */
        void setFilter(String filter, boolean immediately);
    }

    protected final JTextComponent delegate;
    private String searchText;
    private final FilterListener filterListener;
    private boolean showingMessage = true;
    private boolean internalChange = false;
    private Color defaultColor;

    public MessageFieldHandler(JTextComponent delegate, String searchText, FilterListener filterListener) {
        this.delegate = delegate;
        this.searchText = searchText == null ? "" : searchText;
        this.filterListener = filterListener;
    }

    public void init() {
        defaultColor = delegate.getForeground();
        if (defaultColor == null) defaultColor = UIManager.getColor("TextField.foreground");
        delegate.addFocusListener(this);
        delegate.getDocument().addDocumentListener(this);
        delegate.addPropertyChangeListener("document", e -> {
            if (e.getOldValue() != null) ((Document) e.getOldValue()).removeDocumentListener(this);
            delegate.getDocument().addDocumentListener(this);
        });
        delegate.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) notifyFilter(true);
            }
        });
        if (delegate.getDocument().getLength() > 0) showingMessage = false;
        else if (!delegate.hasFocus()) showMessage();
    }

    public String getSearchText() {
        return searchText;
    }

    public void setMessageText(String message) {
        searchText = message == null ? "" : message;
        if (showingMessage && !delegate.hasFocus()) showMessage();
    }

    public boolean isShowingMessage() {
        return showingMessage && !delegate.hasFocus();
    }

    public boolean hasEnteredText() {
        return !showingMessage && delegate.getDocument().getLength() > 0;
    }

    /**
     * Forgets the entered text: an unfocused component shows the message again, a focused one is
     * emptied.
     */
    public void clear() {
        if (delegate.hasFocus()) {
            setDocumentText("");
            showingMessage = true;
            delegate.setForeground(defaultColor);
        } else {
            showMessage();
        }
        notifyFilter(true);
    }

    /**
     * The text is entered text, in the normal colour.
     */
    public void setDefaultColor() {
        showingMessage = false;
        delegate.setForeground(defaultColor);
    }

    /**
     * The text is the message, in grey.
     */
    public void setGrayColor() {
        showingMessage = true;
        delegate.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
    }

    private void showMessage() {
        setDocumentText(searchText);
        setGrayColor();
    }

    private void setDocumentText(String text) {
        Document doc = delegate.getDocument();
        internalChange = true;
        try {
            doc.remove(0, doc.getLength());
            if (text.length() > 0) doc.insertString(0, text, null);
        } catch (BadLocationException e) {
        } finally {
            internalChange = false;
        }
    }

    private void notifyFilter(boolean immediately) {
        if (filterListener == null) return;
        // Read after the current change completes, so text being replaced by the message is not
        // taken as a filter.
        SwingUtilities.invokeLater(() -> filterListener.setFilter(hasEnteredText() ? delegate.getText() : "", immediately));
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (showingMessage) {
            setDocumentText("");
            delegate.setForeground(defaultColor);
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (delegate.getDocument().getLength() == 0) showMessage();
    }

    private void changed() {
        if (internalChange) return;
        showingMessage = false;
        // Only when the colour changes, and after this edit: MessageTextPane applies the colour to
        // the document, which can't be changed while it tells of an edit.
        if (!Objects.equals(defaultColor, delegate.getForeground())) {
            SwingUtilities.invokeLater(() -> {
                if (!showingMessage) delegate.setForeground(defaultColor);
            });
        }
        notifyFilter(false);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        changed();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changed();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
    }
}
