/*
 * Collects colours for live editing. Each constructed instance adds a wrapper holding a Color, a
 * description and a component to repaint to one shared static list. showConfigurationUI opens a
 * frame with that list above a ColorPicker. Choosing a list entry loads its colour into the
 * picker. Each "selected color" property change from the picker writes the picked RGB into the
 * very Color object the wrapper holds and repaints that wrapper's component. All state is static,
 * so every instance feeds the same list and frame.
 */
package utils.swing.color;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import sun.misc.Unsafe;

import utils.swing.color.colorpicker.ColorPicker;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.layout.GbPanel;
import utils.swing.simplelist.SimpleList;
import utils.swing.simplelist.jlist.SimpleListModel;
import utils.swing.simplelist.wrapper.SortWrapper;

public class ConfigurableColor 
{
    private static JFrame configUI = new QuaneVikFrame();
    private static JPanel mainPanel = new JPanel(new GridLayout(2, 1));
    private static GbPanel configPanel = new GbPanel();
    /**
     * The bundle returns each key as its own text, so the picker shows its resource keys as
     * labels.
     */
    private static ColorPicker cp = new ColorPicker(new ResourceBundle()
    {
        @Override
        protected Object handleGetObject(String key)
        {
            return key;
        }

        @Override
        public Enumeration getKeys()
        {
            return null;
        }
    });
    
    private static JList list = new JList ();
    /**
     * Shared by all instances: the constructor appends to it, and initUI shows it through a
     * SimpleListModel.
     */
    private static SimpleList<ColorWrapper> listModel = new SimpleList ();
    private static SortWrapper wrapper = new SortWrapper (listModel, SortWrapper.LEXICAL_COMPARATOR);
    private static class SelectionListener extends KeyAdapter implements ListSelectionListener, ChangeListener, PropertyChangeListener
    {

        @Override
        public void valueChanged(ListSelectionEvent e) 
        {
            // The value is null when the selection is cleared, and the previous selectedValue then
            // stays in effect.
            ColorWrapper selected = (ColorWrapper) list.getSelectedValue();
            if (selected != null) initForColour(selected);
        }
        
        @Override
        public void keyReleased (KeyEvent k)
        {

        }

        /**
         * Relies on selectedValue having been set by a list selection first.
         */
        private void setRGB (Color c)
        {
            try
            {
                cp.setColor(c);
                // Color is immutable, so its private RGB value is overwritten in place for every holder to see;
                // the runtime refuses reflective writes into java.awt, so the field is written through Unsafe
                Field field = Color.class.getDeclaredField("value");
                Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
                unsafeField.setAccessible(true);
                Unsafe unsafe = (Unsafe) unsafeField.get(null);
                unsafe.putInt(selectedValue.colour, unsafe.objectFieldOffset(field), c.getRGB());
                selectedValue.repaintComponent.repaint();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        @Override
        public void stateChanged(ChangeEvent e)
        {
            
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Called only for "selected color", as registered in initUI; the picked colour goes
            // straight into the selected entry.
            Color c = cp.getColor();
            setRGB(c);
        }
    }
    
    private static SelectionListener selectionListener = new SelectionListener ();
    /**
     * The entry the picker edits; initForColour sets it before the picker is given its colour.
     */
    private static ColorWrapper selectedValue;
    private static void initForColour(ColorWrapper selectedValue) 
    {
        ConfigurableColor.selectedValue = selectedValue;
        cp.setColor(selectedValue.colour);
        cp.repaint();
        configPanel.repaint();
    }
    
    private class ColorWrapper
    {
        private JComponent repaintComponent;
        private String description;
        private Color colour;
        private ColorWrapper (Color colour, String description, JComponent repaintComponent)
        {
            this.colour = colour;
            this.description = description;
            this.repaintComponent = repaintComponent;
        }
        
        @Override
        public String toString ()
        {
            return description;
        } 
    }
    
    /**
     * The instance itself keeps nothing; the wrapper it builds is appended to the shared list.
     */
    public ConfigurableColor(Color colour, String description, JComponent repaintComponent)
    {
        ColorWrapper wrapper = new ColorWrapper (colour, description, repaintComponent);
        listModel.add(wrapper);
    }

    public static void showConfigurationUI ()
    {
        // Builds and shows the frame only while it is not visible.
        if (!configUI.isVisible())
        {
            initUI();
        }
    }
    
    private static void initUI ()
    {
        // The JList views listModel directly, in insertion order.
        list.setModel(new SimpleListModel(listModel));
        list.addListSelectionListener(selectionListener);
        
        mainPanel.add(list);
        mainPanel.add(configPanel);
        configPanel.add(cp, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        cp.addPropertyChangeListener("selected color", selectionListener);
        configUI.getContentPane().add(mainPanel);
        configUI.setSize(300, 500);
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        // Places the 300 by 500 window at the top right of the screen; on a 1920-wide screen its
        // left edge is at 1620.
        configUI.setLocation(size.width - configUI.getWidth(), 0);
        configUI.setVisible(true);
    }
}
