package utils.swing.color.colorpicker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorChooserComponentFactory;

/**
 * A colour picker panel (the bundle is taken for its texts; the panels use the look and feel's): swatches, plus the hue/saturation/brightness controls and the expert
 * (RGB) controls where shown. Each change of the colour fires the "selected color" property.
 */
public class ColorPicker extends JPanel {

	public static final String SELECTED_COLOR_PROPERTY = "selected color";

	private final JColorChooser chooser = new JColorChooser();
	private boolean expertControlsVisible = true;
	private boolean hsbControlsVisible = true;
	private Color lastColor;

	public ColorPicker(ResourceBundle bundle) {
		super(new BorderLayout());
		chooser.setPreviewPanel(new JPanel());
		chooser.getSelectionModel().addChangeListener(e -> {
			Color old = lastColor;
			lastColor = chooser.getColor();
			firePropertyChange(SELECTED_COLOR_PROPERTY, old, lastColor);
		});
		lastColor = chooser.getColor();
		add(chooser, BorderLayout.CENTER);
		updatePanels();
	}

	public Color getColor() {
		return chooser.getColor();
	}

	public void setColor(Color color) {
		chooser.setColor(color);
	}

	public void setExpertControlsVisible(boolean visible) {
		expertControlsVisible = visible;
		updatePanels();
	}

	public void setHSBControlsVisible(boolean visible) {
		hsbControlsVisible = visible;
		updatePanels();
	}

	private void updatePanels() {
		String hsv = UIManager.getString("ColorChooser.hsvNameText", getLocale());
		String hsl = UIManager.getString("ColorChooser.hslNameText", getLocale());
		String rgb = UIManager.getString("ColorChooser.rgbNameText", getLocale());
		String cmyk = UIManager.getString("ColorChooser.cmykNameText", getLocale());
		List<AbstractColorChooserPanel> panels = new ArrayList<>();
		for (AbstractColorChooserPanel panel : ColorChooserComponentFactory.getDefaultChooserPanels()) {
			String name = panel.getDisplayName();
			boolean hsb = name.equals(hsv) || name.equals(hsl), expert = name.equals(rgb) || name.equals(cmyk);
			if ((!hsb || hsbControlsVisible) && (!expert || expertControlsVisible)) {
				panels.add(panel);
			}
		}
		chooser.setChooserPanels(panels.toArray(new AbstractColorChooserPanel[0]));
	}
}
