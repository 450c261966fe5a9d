package org.jdatepicker;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Stand-in for the customised JDatePicker component (no registry serves this build): a date
 * field with a clear button and a button opening a month calendar, from which only days the
 * constraints accept can be picked. The bundle gives the "text.today" label when it has one.
 */
public class JDatePicker extends JPanel {

    private final ArrayList<DateSelectionConstraint> constraints = new ArrayList<DateSelectionConstraint>();
    private final JTextField field = new JTextField(10);
    private final JButton clearButton, popupButton;
    private final DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final ResourceBundle bundle;
    private boolean showYearButtons = false;
    private Date value;
    private final Calendar shown = Calendar.getInstance();

    public JDatePicker(ResourceBundle bundle, Icon clearIcon, Icon popupIcon, Date date) {
        super(new BorderLayout());
        this.bundle = bundle;
        clearButton = new JButton(clearIcon);
        popupButton = new JButton(popupIcon);
        field.setEditable(false);
        JPanel buttons = new JPanel(new GridLayout(1, 2));
        buttons.add(clearButton);
        buttons.add(popupButton);
        add(field, BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
        clearButton.addActionListener(e -> setValue(null));
        popupButton.addActionListener(e -> showCalendar());
        field.addActionListener(e -> parseField());
        setValue(date);
    }

    public void setTextEditable(boolean editable) {
        field.setEditable(editable);
    }

    public void setShowYearButtons(boolean show) {
        showYearButtons = show;
    }

    public void addDateSelectionConstraint(DateSelectionConstraint constraint) {
        constraints.add(constraint);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        clearButton.setEnabled(enabled);
        popupButton.setEnabled(enabled);
    }

    /**
     * A typed date is taken up first, so the model shows what the field shows.
     */
    public DateModel<Date> getModel() {
        if (field.isEditable())
            parseField();
        return modelFor(value);
    }

    private static DateModel<Date> modelFor(final Date date) {
        final Calendar c = Calendar.getInstance();
        if (date != null)
            c.setTime(date);
        return new DateModel<Date>() {
            public int getYear() { return c.get(Calendar.YEAR); }
            public int getMonth() { return c.get(Calendar.MONTH); }
            public int getDay() { return c.get(Calendar.DATE); }
            public Date getValue() { return date; }
        };
    }

    private boolean isAllowed(Date date) {
        for (DateSelectionConstraint constraint : constraints) {
            if (!constraint.isValidSelection(modelFor(date)))
                return false;
        }
        return true;
    }

    private void setValue(Date date) {
        value = date;
        field.setText(date == null ? "" : format.format(date));
    }

    /**
     * Text that is no date, or a date the constraints refuse, leaves the value unchanged.
     */
    private void parseField() {
        String text = field.getText().trim();
        try {
            Date date = text.length() == 0 ? null : format.parse(text);
            if (date == null || isAllowed(date))
                value = date;
        } catch (ParseException e) {
            // keep the previous value
        }
        setValue(value);
    }

    private void showCalendar() {
        shown.setTime(value != null ? value : new Date());
        JPopupMenu popup = new JPopupMenu();
        popup.add(buildMonth(popup));
        popup.show(this, 0, getHeight());
    }

    private JPanel buildMonth(final JPopupMenu popup) {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel header = new JPanel(new GridLayout(1, 0));
        if (showYearButtons)
            header.add(navigate("<<", Calendar.YEAR, -1, popup));
        header.add(navigate("<", Calendar.MONTH, -1, popup));
        header.add(new JLabel(new DateFormatSymbols().getMonths()[shown.get(Calendar.MONTH)] + " " + shown.get(Calendar.YEAR), SwingConstants.CENTER));
        header.add(navigate(">", Calendar.MONTH, 1, popup));
        if (showYearButtons)
            header.add(navigate(">>", Calendar.YEAR, 1, popup));
        panel.add(header, BorderLayout.NORTH);

        JPanel days = new JPanel(new GridLayout(0, 7));
        String[] names = new DateFormatSymbols().getShortWeekdays();
        Calendar day = (Calendar) shown.clone();
        day.set(Calendar.DATE, 1);
        for (int i = 0; i < 7; i++)
            days.add(new JLabel(names[(day.getFirstDayOfWeek() - 1 + i) % 7 + 1], SwingConstants.CENTER));
        int blanks = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        for (int i = 0; i < blanks; i++)
            days.add(new JLabel());
        int length = day.getActualMaximum(Calendar.DATE);
        for (int d = 1; d <= length; d++) {
            day.set(Calendar.DATE, d);
            final Date date = day.getTime();
            JButton button = new JButton(String.valueOf(d));
            button.setEnabled(isAllowed(date));
            button.addActionListener(e -> {
                setValue(date);
                popup.setVisible(false);
            });
            days.add(button);
        }
        panel.add(days, BorderLayout.CENTER);
        if (bundle != null && bundle.containsKey("text.today")) {
            JButton today = new JButton(bundle.getString("text.today"));
            today.setEnabled(isAllowed(new Date()));
            today.addActionListener(e -> {
                setValue(new Date());
                popup.setVisible(false);
            });
            panel.add(today, BorderLayout.SOUTH);
        }
        return panel;
    }

    private JButton navigate(String text, final int field, final int amount, final JPopupMenu popup) {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            shown.add(field, amount);
            popup.removeAll();
            popup.add(buildMonth(popup));
            popup.pack();
        });
        return button;
    }
}
