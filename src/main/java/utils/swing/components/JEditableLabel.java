package utils.swing.components;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A label that, while editable, turns into a text field when clicked. Enter or leaving the field
 * sets the new value and tells the listeners; Escape cancels. With html, the label text carries
 * an "&lt;html&gt;" prefix that is not edited.
 */
public class JEditableLabel extends JLabel {

    public interface EditListener {
        void editableLabelStartEdit();

        void editableLabelValueSet(String newValue);
    }

    private final boolean html;
    private final JTextField field = new JTextField();
    private final List<EditListener> listeners = new CopyOnWriteArrayList<>();
    private boolean editable = true;
    private boolean editing = false;
    private Icon rightIcon;

    public JEditableLabel(boolean html) {
        this.html = html;
        setLayout(new BorderLayout());
        setHorizontalTextPosition(SwingConstants.LEADING);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (editable && !editing) startEdit();
            }
        });
        field.addActionListener(e -> stopEdit(true));
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                stopEdit(true);
            }
        });
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) stopEdit(false);
            }
        });
    }

    public void addListener(EditListener listener) {
        listeners.add(listener);
    }

    public void setIsEditable(boolean editable) {
        this.editable = editable;
        if (!editable) stopEdit(false);
        setIcon(editable ? rightIcon : null);
    }

    /**
     * Icon shown after the text while the label is editable.
     */
    public void setRightIcon(Icon icon) {
        rightIcon = icon;
        if (editable) setIcon(icon);
    }

    public void startEdit() {
        if (editing) return;
        editing = true;
        field.setFont(getFont());
        field.setText(removeHTML(getText()));
        add(field, BorderLayout.CENTER);
        revalidate();
        repaint();
        field.requestFocusInWindow();
        field.selectAll();
        for (EditListener l : listeners) l.editableLabelStartEdit();
    }

    private void stopEdit(boolean commit) {
        if (!editing) return;
        editing = false;
        remove(field);
        revalidate();
        repaint();
        String value = field.getText().trim();
        if (commit && value.length() > 0 && !value.equals(removeHTML(getText()))) {
            setText(addBackHTML(value));
            for (EditListener l : listeners) l.editableLabelValueSet(value);
        }
    }

    /**
     * The text to edit, from the label's text.
     */
    protected String removeHTML(String labelText) {
        if (labelText == null) return "";
        if (html && labelText.regionMatches(true, 0, "<html>", 0, 6)) return labelText.substring(6);
        return labelText;
    }

    /**
     * The label's text, from the edited text.
     */
    protected String addBackHTML(String labelText) {
        return html ? "<html>" + labelText : labelText;
    }
}
