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

/**
 * Create a list of colours, which when selected brings up a colour chooser to modify the colours at runtime
 *
 */
public class ConfigurableColor {
    
    /**
     * All of this UI state is static, so every ConfigurableColor registers into one shared list
     * and one shared picker window.
     */
    private static JFrame configUI = new QuaneVikFrame( );
    private static JPanel mainPanel = new JPanel(new GridLayout(2, 1));
    private static GbPanel configPanel = new GbPanel();
    private static ColorPicker cp = new ColorPicker();
    private static JList list = new JList<>();
    /**
     * Each constructed ConfigurableColor adds one entry here, and duplicates are kept as separate
     * entries.
     */
    private static SimpleList<ColorWrapper> listModel = new SimpleList<>();
    private static SortWrapper wrapper = new SortWrapper<>(listModel, SortWrapper.LEXICAL_COMPARATOR);
    
    /**
     * Forwards list selection events to the colour picker, and colour picker changes back to the selected colour.
     * 
     */
    private static class SelectionListener extends KeyAdapter implements ListSelectionListener, ChangeListener, PropertyChangeListener {
        /**
         * Selecting a list entry makes the picker show that entry's colour and directs later
         * picker changes to it.
         */
        public void valueChanged(ListSelectionEvent e) {
            ColorWrapper selected = (ColorWrapper)list.getSelectedValue();
            if( selected != null ){
                initForColour(selected);
            }
        }
        
        public void keyReleased(KeyEvent e){ }
        
        /**
         * Reflection magic. This updates the required colour and calls any components repaint method.
         * Undocumented and slightly dangerous (java.awt.Color has no setRGB method!)
         * 
         * @param c
         */
        private void setRGB(Color c){
            // This changes the registered Color object in place, so every holder of that same
            // reference draws the new colour after the repaint. The runtime refuses reflective
            // writes into java.awt, so the field is written through Unsafe. Any failure is printed
            // and otherwise ignored.
            try {
                cp.setColor(c);
                Field field = Color.class.getDeclaredField("value");
                
                Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
                unsafeField.setAccessible(true);
                Unsafe unsafe = (Unsafe) unsafeField.get(null);
                unsafe.putInt(selectedValue.colour, unsafe.objectFieldOffset(field), c.getRGB());
                
                selectedValue.repaintComponent.repaint();
            } catch(Throwable t){ t.printStackTrace(); }
        }
        
        public void stateChanged(ChangeEvent e) { }
        /**
         * This is registered only for the picker's "selected color" property, so other picker
         * properties never reach it.
         */
        public void propertyChange(PropertyChangeEvent evt) { 
            Color c = cp.getColor();
            setRGB(c);
        }
    }
    
    private static SelectionListener selectionListener = new SelectionListener();
    private static ColorWrapper selectedValue;
    
    /**
     * Initialise the colour pickers components with a provided wrapper objects' data
     * @param c
     */
    private static void initForColour( ColorWrapper c ){
        // This is assigned before cp.setColor so that any change event raised by the picker
        // applies to this entry rather than the previously selected one.
        selectedValue = c;
        cp.setColor(selectedValue.colour);
        cp.repaint();
        
        configPanel.repaint();
    }
    
    /**
     * Class used for wrapping up colours etc.
     */
    private class ColorWrapper {
        private JComponent repaintComponent;
        private String description;
        private Color colour;
        
        private ColorWrapper( Color colour, String description, JComponent repaintComponent ) {
            this.colour = colour;
            this.description = description;
            this.repaintComponent = repaintComponent;
        }
        
        /**
         * The list shows the description text for each entry.
         */
        public String toString(){
            return description;
        }
    }
    
    /**
     * Register the reference colour with a description in the list of configurable colours
     *  
     * @param colour
     * @param description
     * @param repaintComponent    The component to call repaint() on on complete 
     */
    public ConfigurableColor( Color colour, String description, JComponent repaintComponent){
        // The instance itself holds nothing; construction only registers the colour in the shared
        // list.
        ColorWrapper wrapper = new ColorWrapper(colour, description, repaintComponent);
        listModel.add(wrapper);        
    }
    
    /**
     * Display the colour picker model
     */
    public static void showConfigurationUI(){
        // This does nothing while the frame is already showing.
        if( !configUI.isVisible()){
            initUI();
        }
    }
    
    /**
     * Init user interface
     */
    private static void initUI(){
        list.setModel(new SimpleListModel<ColorWrapper>(listModel));
        list.addListSelectionListener(selectionListener);
        mainPanel.add(list);
        mainPanel.add(configPanel);
        
        configPanel.add(cp, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        cp.addPropertyChangeListener("selected color", selectionListener);
        
        configUI.getContentPane().add(mainPanel);
        
        configUI.setSize(300, 500);
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        // This pins the frame to the top-right corner; on a 1920 px wide screen, x = 1920 - 300 =
        // 1620.
        configUI.setLocation(size.width-configUI.getWidth(), 0);
        configUI.setVisible(true);
    }
}
