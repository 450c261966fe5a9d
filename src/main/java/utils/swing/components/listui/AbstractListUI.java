package utils.swing.components.listui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * An editable list: the elements with, below them, buttons to add (asking getNewObject), delete
 * the selected element and, when reordering is allowed, move it up or down. Every change calls
 * listChanged and the list change listeners.
 */
public abstract class AbstractListUI<T> extends JPanel {

    public interface ListChangeListner {
        void listChanged(AbstractListUI source);
    }

    protected final ResourceBundle lang;
    protected final DefaultListModel<T> model = new DefaultListModel<>();
    protected final JList<T> elementList = new JList<>(model);
    private final List<ListChangeListner> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param addRemove show the add and delete buttons
     * @param reorder show the up and down buttons
     */
    @SuppressWarnings("unchecked")
    public AbstractListUI(ResourceBundle lang, boolean addRemove, boolean reorder) {
        super(new BorderLayout());
        this.lang = lang;
        elementList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        elementList.setCellRenderer((ListCellRenderer<? super T>) getCellRenderer());
        add(new JScrollPane(elementList), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        if (addRemove) {
            buttons.add(button(getAddIcon(), () -> {
                T object = getNewObject();
                if (object == null) return;
                model.addElement(object);
                elementList.setSelectedIndex(model.size() - 1);
                changed();
            }));
            buttons.add(button(getDeleteIcon(), () -> {
                int i = elementList.getSelectedIndex();
                if (i < 0) return;
                model.remove(i);
                changed();
            }));
        }
        if (reorder) {
            buttons.add(button(getUpIcon(), () -> move(-1)));
            buttons.add(button(getDownIcon(), () -> move(1)));
        }
        if (addRemove || reorder) add(buttons, BorderLayout.SOUTH);
    }

    private JButton button(Icon icon, Runnable action) {
        JButton b = new JButton(icon);
        b.addActionListener(e -> action.run());
        return b;
    }

    private void move(int by) {
        int i = elementList.getSelectedIndex();
        int j = i + by;
        if (i < 0 || j < 0 || j >= model.size()) return;
        T object = model.remove(i);
        model.add(j, object);
        elementList.setSelectedIndex(j);
        changed();
    }

    private void changed() {
        listChanged();
        for (ListChangeListner l : listeners) l.listChanged(this);
    }

    public void addListChangeListener(ListChangeListner listener) {
        listeners.add(listener);
    }

    public void setObjects(T[] objects) {
        model.clear();
        for (T o : objects) model.addElement(o);
    }

    public T[] getObjects(T[] a) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) list.add(model.get(i));
        return list.toArray(a);
    }

    protected abstract ListCellRenderer getCellRenderer();

    protected abstract Icon getAddIcon();

    protected abstract Icon getDeleteIcon();

    protected abstract Icon getUpIcon();

    protected abstract Icon getDownIcon();

    /**
     * Asks for a new element; null adds nothing.
     */
    protected abstract T getNewObject();

    protected abstract Icon getIconForObject(T element);

    protected abstract void listChanged();
}
