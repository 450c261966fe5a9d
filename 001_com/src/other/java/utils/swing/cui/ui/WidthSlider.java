/*
 * Shows a 0–10 slider with a caption beneath it for choosing a width in tenths of the full width,
 * inside a panel obtained from getRootComponent. Every slider move refreshes the caption and, when
 * a listener was given, calls it with null. Callers use percentages: getValuePercentage multiplies
 * the step by 10, and setValuePercentage divides by 10.
 */
package utils.swing.cui.ui;

import java.awt.GridBagConstraints;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JSlider;

import utils.swing.SwingUtil;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

public class WidthSlider  {

	/**
	 * Zero insets, so the slider and caption sit flush inside whatever container hosts this panel.
	 */
	private final GbPanel rootComponent =   new GbPanel(new ScaledInsets(0,0,0,0));

	private final AbstractField.ChangeListener listener;
	private final ResourceBundle bundle;

	private JSlider slider;
	private JLabel descriptionLabel;

	public GbPanel getRootComponent() {
		return rootComponent;
	}

	public WidthSlider(ResourceBundle bundle, AbstractField.ChangeListener listener) {
		this.listener = listener;
		this.bundle = bundle;
		initUI();
	}

	private void initUI() {
		slider = new JSlider(0, 10);
		slider.setSnapToTicks(true);
		slider.setMinorTickSpacing(1);
		// The slider starts at step 10, which is 100 percent.
		slider.setValue(10);
		SwingUtil.setWidth(slider,QuaneVikLookAndFeel.scale(100));

		descriptionLabel = new JLabel();
		descriptionLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		descriptionLabel.setFont(descriptionLabel.getFont().deriveFont(QuaneVikLookAndFeel.scale(10.0F)));
		
		rootComponent.add(slider, 0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, 0);
		rootComponent.add(descriptionLabel, 0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, 0);
		updateLabel();

		slider.addChangeListener(e -> {
			updateLabel();
			// The listener may be null; the caption still updates without it.
			if (listener != null) listener.changed(null);
		});
	}

	// Slider steps are tenths of the full width
	public int getValuePercentage()
	{
		return slider.getValue()*10;
	}

	public void setValuePercentage(int value)
	{
		// Integer division truncates, so 55 sets step 5 and reads back as 50.
		slider.setValue(value/10);
	}
	private void updateLabel()
	{
		int value = slider.getValue();
		String label;
		// Steps 0 and 10 have their own captions. Other steps are formatted into CUI_WIDTH_MESSAGE
		// as a percentage; for example, step 3 gives "30%".
		if (value == 0)
			label=bundle.getString("CUI_WIDTH_REQUIRED");
		else if (value==10)
			label = bundle.getString("CUI_WIDTH_FULL");
		else
		{
			String val = bundle.getString("CUI_WIDTH_MESSAGE");
			label = MessageFormat.format(val, (value*10)+"%");
		}
		descriptionLabel.setText(label);
		descriptionLabel.repaint();

	}


}
