/*
 * Shows a slider with a caption for choosing a width in 10 % steps. The slider runs 0 to 10, and
 * the public getter and setter convert to and from percentages by a factor of ten. The caption
 * reads CUI_WIDTH_REQUIRED at 0, CUI_WIDTH_FULL at 10, and otherwise a formatted message with the
 * percentage. Each slider change updates the caption and, when a listener was given, calls
 * changed(null). The widgets are built in the constructor, so the panel is ready as soon as the
 * object exists.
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
    /**
     * Panel holding the slider above its caption, handed out by getRootComponent for embedding.
     */
    private GbPanel                                    rootComponent = new GbPanel(new ScaledInsets(0, 0, 0, 0));
    private ResourceBundle             bundle;
    private JSlider                  slider;
    private JLabel                   descriptionLabel;
    private SwingStyleInterface        style;
    private AbstractField.ChangeListener listener;

    public GbPanel getRootComponent()
    {
        return this.rootComponent;
    }

    public WidthSlider(ResourceBundle bundle, SwingStyleInterface style, AbstractField.ChangeListener listener)
    {
        this.listener = listener;
        this.bundle = bundle;
        this.style = style;
        initUI();
    }

    private void initUI()
    {
        // The range is 0 to 10, where each step is 10 %. The starting value of 10 means 100 %.
        this.slider = new JSlider(0, 10);
        this.slider.setSnapToTicks(true);
        this.slider.setMinorTickSpacing(1);
        this.slider.setValue(10);
        SwingUtil.setWidth(this.slider, 100);

        this.descriptionLabel = new JLabel();
        this.descriptionLabel.setForeground(this.style.getExampleTextColor());
        this.descriptionLabel.setFont(this.descriptionLabel.getFont().deriveFont(QuaneVikLookAndFeel.scale(10.0f)));

        this.rootComponent.add(this.slider, 0, 0, 1, 1, 0, 1, GridBagConstraints.CENTER,
                GridBagConstraints.NONE);
        this.rootComponent.add(this.descriptionLabel, 0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER,
                GridBagConstraints.NONE);

        // The caption is set before the change listener is attached, so the initial text is shown
        // without notifying anyone.
        updateLabel();

        this.slider.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                updateLabel();

                if (WidthSlider.this.listener != null)
                {
                    WidthSlider.this.listener.changed(null);
                }
            }
        });
    }

    public int getValuePercentage()
    {
        // The slider step is scaled back to a percentage; for example, 7 gives 70.
        return this.slider.getValue() * 10;
    }

    public void setValuePercentage(int value)
    {
        // Integer division truncates, so 55 gives step 5 (50 %). Because JSlider reports value
        // changes to its change listeners, setting a different value here also notifies the
        // listener.
        this.slider.setValue(value / 10);
    }

    private void updateLabel()
    {
        int value = this.slider.getValue();
        String label;
        if (value == 0)
        {
            label = this.bundle.getString("CUI_WIDTH_REQUIRED");
        }
        else if (value == 10)
        {
            label = this.bundle.getString("CUI_WIDTH_FULL");
        }
        else
        {
            // The percentage argument is built as text; for example, step 7 gives "70%".
            label = TranslationUtil.getString(this.bundle, "CUI_WIDTH_MESSAGE", new Object[] { value * 10 + "%" });
        }

        this.descriptionLabel.setText(label);
        this.descriptionLabel.repaint();
    }
}
