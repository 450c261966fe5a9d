/*
 * Keeps a shared, static registry of editable colours, where each constructor call adds a Color,
 * its description and the component to repaint. All state lives in static fields, so every
 * instance shares one picker, one list model and one current selection. A selection event calls
 * initForColour, which records the chosen entry and loads its colour into the picker. A later
 * property change from the picker writes the picked RGB value into that registered Color object
 * itself and repaints the registered component.
 */
package utils.swing.color;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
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

public class ConfigurableColor{
	
	static final private JFrame configUI = new QuaneVikFrame();
	static final private JPanel mainPanel = new JPanel(new GridLayout(2, 1));
	static final private GbPanel configPanel = new GbPanel();
	/**
	 * The picker's bundle returns each key unchanged, so any text the picker looks up is shown as
	 * its own key.
	 */
	static final private ColorPicker cp = new ColorPicker(new ResourceBundle() {

		@Override
		protected Object handleGetObject(String key) {
			return key;
		}

		@Override
		public Enumeration<String> getKeys() {
			return null;
		}
	});
	static final private JList<ColorWrapper> list = new JList<>();
	/**
	 * Holds one wrapper per constructor call, in call order.
	 */
	static final private SimpleList<ColorWrapper> listModel = new SimpleList<ConfigurableColor.ColorWrapper>();
	
	/**
	 * A single listener object serves list selection and picker property changes; stateChanged
	 * does nothing.
	 */
	static private class SelectionListener extends KeyAdapter implements PropertyChangeListener, ChangeListener, ListSelectionListener{

		@Override
		public void valueChanged(ListSelectionEvent e) {
			initForColour(list.getSelectedValue());
		}

		// Overwrites the shared Color instance in place so every user of it picks up the new value
		private void setRGB(Color c){
			try {
				cp.setColor(c);
				final Field field = (Color.class).getDeclaredField("value");
				// The runtime refuses reflective writes into java.awt, so the field is written
				// through Unsafe.
				final Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
				unsafeField.setAccessible(true);
				final Unsafe unsafe = (Unsafe) unsafeField.get(null);
				// initForColour must have run first, because the write targets selectedValue's
				// Color; the int written is the packed ARGB from getRGB, for example 0xFFFF0000
				// for opaque red.
				unsafe.putInt(selectedValue.colour, unsafe.objectFieldOffset(field), c.getRGB());
				selectedValue.repaintComponent.repaint();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		public void stateChanged(ChangeEvent e) {}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Every property change re-applies the picker's current colour, whichever property
			// fired.
			final Color c = cp.getColor();
			setRGB(c);
		}
	}

	static final private SelectionListener selectionListener = new SelectionListener();
	/**
	 * The entry currently edited; it is null until initForColour first runs.
	 */
	static private ColorWrapper selectedValue;
	
	/**
	 * The parameter shadows the static field, hence the qualified assignment.
	 */
	static private void initForColour(ColorWrapper selectedValue){
		ConfigurableColor.selectedValue = selectedValue;
		cp.setColor(selectedValue.colour);
		cp.repaint();
		configPanel.repaint();
	}
	

	/**
	 * toString returns the description, so a JList renders each entry by its description text.
	 */
	static private class ColorWrapper{
		final private JComponent repaintComponent;
		final private String description;
		final private Color colour;
		private ColorWrapper(final Color colour, final String description, final JComponent repaintComponent){
			this.colour = colour;
			this.description = description;
			this.repaintComponent = repaintComponent;
		}
		@Override
		public String toString() {
			return description;
		}
	}
	
	/**
	 * The object built here keeps no state; its only effect is appending a wrapper to the shared
	 * list model.
	 */
	public ConfigurableColor(final Color colour, final String description, final JComponent repaintComponent){
		final ColorWrapper wrapper = new ColorWrapper(colour, description, repaintComponent);
		listModel.add(wrapper);
	}
}
