package utils.swing.components;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import utils.swing.components.messagefields.MessageFieldHandler;
import utils.swing.customlaf.SHStyle;

/**
 * A text field with icons that shows a grey hint while it is empty and unfocused, and tells its
 * filter listener about every change of its text (at once on Enter, or when the "CLEAR" icon
 * empties it).
 */
public class JSearchTextField extends JIconTextField {

    private final String hint;
    private MessageFieldHandler.FilterListener filterListener;

    private final DocumentListener documentListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) { notifyFilter(false); }
        public void removeUpdate(DocumentEvent e) { notifyFilter(false); }
        public void changedUpdate(DocumentEvent e) { }
    };

    public JSearchTextField(String hint) {
        this.hint = hint;
        getDocument().addDocumentListener(documentListener);
        addPropertyChangeListener("document", e -> {
            if (e.getOldValue() != null) ((Document) e.getOldValue()).removeDocumentListener(documentListener);
            getDocument().addDocumentListener(documentListener);
        });
        addIconClickListener(id -> {
            if ("CLEAR".equals(id) && getText().length() > 0) {
                setText("");
                notifyFilter(true);
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) notifyFilter(true);
            }
        });
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) { repaint(); }
            public void focusLost(FocusEvent e) { repaint(); }
        });
    }

    public void setFilterListener(MessageFieldHandler.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    private void notifyFilter(boolean immediately) {
        if (filterListener != null) {
            final MessageFieldHandler.FilterListener listener = filterListener;
            SwingUtilities.invokeLater(() -> listener.setFilter(getText(), immediately));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (hint == null || hasFocus() || getDocument().getLength() > 0) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
        g2.setFont(getFont());
        Insets i = getInsets();
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(hint, i.left, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
        g2.dispose();
    }
}
