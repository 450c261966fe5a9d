/*
 * Shows a slider with ten steps and a caption below it, and exposes the slider's position as a
 * width percentage in steps of 10. Moving the slider rewrites the caption and, if a listener was
 * given, calls its changed method with null. The constructor builds the whole panel, so
 * getRootComponent can be used right away.
 */
package utils.swing.cui.ui;

import java.awt.GridBagConstraints;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.SwingStyleInterface;
import utils.swing.SwingUtil;
import utils.swing.TranslationUtil;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.GbPanel;

public class WidthSlider 
{
    private GbPanel rootComponent = new GbPanel(new ScaledInsets(0,0,0,0));
    private ResourceBundle bundle;

    private JSlider slider;
    private JLabel descriptionLabel;
    private SwingStyleInterface style;
    private AbstractField.ChangeListener listener;

    public GbPanel getRootComponent()
    {
        return rootComponent;
    }

    public WidthSlider(ResourceBundle b, SwingStyleInterface style, AbstractField.ChangeListener listener)
    {
        this.listener = listener;
        this.bundle = b;
        this.style = style;
        initUI();
    }

    private void initUI()
    {
        // Positions 0 to 10 each stand for 10 percent. The slider starts at 10, which means full
        // width.
        slider = new JSlider(0, 10);
        slider.setSnapToTicks(true);
        slider.setMinorTickSpacing(1);
        slider.setValue(10);

        SwingUtil.setWidth(slider,QuaneVikLookAndFeel.scale(100));
        
        descriptionLabel = new JLabel();
        descriptionLabel.setForeground(style.getExampleTextColor());

        descriptionLabel.setFont(
            descriptionLabel.getFont().deriveFont(QuaneVikLookAndFeel.scale(10f)));

        rootComponent.add(slider,0,0,1,1,0,1,GridBagConstraints.CENTER,0);
        rootComponent.add(descriptionLabel,0,1,1,1,0,1,GridBagConstraints.CENTER,0);
        
        // The caption is set before the change listener is added, so building the panel does not
        // notify the listener.
        updateLabel();

        slider.addChangeListener(new ChangeListener() 
        {
            public void stateChanged(ChangeEvent e) 
            {
                updateLabel();

                if (listener != null)
                    listener.changed(null);
            }
        });
    }

    public int getValuePercentage()
    {
        // For example, slider position 7 gives 70.
        return slider.getValue() * 10;
    }

    public void setValuePercentage(int value)
    {
        // Integer division truncates, so 75 selects position 7 and reads back as 70. If the
        // position changes, the change listener fires and notifies the listener.
        slider.setValue(value / 10);
    }

    private void updateLabel()
    {
        int value = slider.getValue();
        String label;

        // The two ends get their own messages. Any middle position is formatted as a percentage,
        // for example position 4 gives "40%".
        if (value == 0)
            label = bundle.getString("CUI_WIDTH_REQUIRED");
        else if (value == 10)
            label = bundle.getString("CUI_WIDTH_FULL");
        else 
            label = TranslationUtil.getString(bundle,"CUI_WIDTH_MESSAGE",
                                              new Object[] { (value * 10) + "%" } );

        descriptionLabel.setText(label);

        descriptionLabel.repaint();
    }    
}
