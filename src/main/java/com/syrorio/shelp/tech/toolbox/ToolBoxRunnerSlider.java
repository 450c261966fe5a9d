package com.syrorio.shelp.tech.toolbox;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikFrame;

/**
 * Slider for how many sessions a toolbox run should use, from one up to one session per FACTOR
 * machines, at most FACTOR sessions. Slider values are multiples of FACTOR and getSessionsToUse
 * divides by it; the top mark is labelled as all. With one choice or fewer the panel is hidden and
 * the minimum stays selected.
 */
public class ToolBoxRunnerSlider implements ChangeListener
    {
    /**
     * Slider units per session, machines per tick and the largest tick count.
     */
    public static final int FACTOR = 10;

    private JPanel rootComponent = new JPanel();

    public JPanel getRootComponent()
        {
        return this.rootComponent;
        }

    private JSlider slider = new JSlider();

    private JLabel summaryLabel = new JLabel();

    private JLabel titleLabel = new JLabel();

    private int machineCount;

    public ToolBoxRunnerSlider(int machineCount)
        {
        this.machineCount = machineCount;
        initUI();
        }

    /**
     * Ceiling of machineCount over FACTOR, capped at FACTOR. Example: 23 machines give 2 plus 1
     * for the remainder, so 3; 500 machines give 50, capped to 10.
     */
    private int getTickCount()
        {
        int count = this.machineCount / ToolBoxRunnerSlider.FACTOR;

        if (this.machineCount % ToolBoxRunnerSlider.FACTOR > 0)
            {
            count++;
            }

        return Math.min(ToolBoxRunnerSlider.FACTOR, count);
        }

    private void initUI()
        {
        this.rootComponent.setLayout(new GridLayout(3, 1));
        this.rootComponent.add(this.titleLabel, BorderLayout.NORTH);
        this.rootComponent.add(this.slider, BorderLayout.NORTH);
        this.rootComponent.add(this.summaryLabel, BorderLayout.SOUTH);

        this.titleLabel.setFont(SHStyle.mediumFont);

        int tickCount = getTickCount();

        // The range runs from FACTOR to tickCount times FACTOR, so with 3 ticks values are 10, 20
        // and 30, and snapping to the major ticks keeps every value a multiple of FACTOR.
        this.slider.setMinimum(ToolBoxRunnerSlider.FACTOR);
        this.slider.setMaximum(tickCount * ToolBoxRunnerSlider.FACTOR);

        this.slider.setSnapToTicks(true);
        this.slider.setValue(this.slider.getMinimum());
        this.slider.addChangeListener(this);

        this.slider.setPaintLabels(true);
        this.slider.setMajorTickSpacing(ToolBoxRunnerSlider.FACTOR);

        // With a single tick there is nothing to choose, so the panel is hidden and
        // getSessionsToUse returns 1 from the minimum value.
        if (tickCount <= 1)
            {
            this.rootComponent.setVisible(false);
            }
        else
            {
            // Standard number labels at every FACTOR from FACTOR upward; the label at the maximum
            // is then given the translated text for all.
            Hashtable<Integer, JComponent> table = this.slider.createStandardLabels(
                    ToolBoxRunnerSlider.FACTOR, ToolBoxRunnerSlider.FACTOR);

            ((JLabel) table.get(new Integer(this.slider.getMaximum()))).setText(Language.get("ALL"));

            this.slider.setLabelTable(table);
            this.slider.setFont(SHStyle.smallFont);

            this.summaryLabel.setHorizontalAlignment(SwingConstants.CENTER);
            this.titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

            this.titleLabel.setText(Language.get("TOOLBOX_RUNNER_SLIDER_TITLE"));
            updateLabel();
            }
        }

    /**
     * Returns 1 to tickCount, since the value is a multiple of FACTOR between FACTOR and the
     * maximum.
     */
    public int getSessionsToUse()
        {
        return this.slider.getValue() / ToolBoxRunnerSlider.FACTOR;
        }

    /**
     * Shows the same count as getSessionsToUse, with the singular word only for exactly one
     * session.
     */
    private void updateLabel()
        {
        String s = Language.get("TOOLBOX_WILL_USE");
        int value = this.slider.getValue() / ToolBoxRunnerSlider.FACTOR;
        s = s + " " + value + " ";

        if (value == 1)
            {
            s = s + Language.get("SESSION");
            }
        else
            {
            s = s + Language.get("SESSIONS");
            }

        this.summaryLabel.setText(s);
        }

    public void stateChanged(ChangeEvent e)
        {
        updateLabel();
        }

    /**
     * Test harness with 500 machines, which gives 10 ticks and a choice of 1 to 10 sessions.
     */
    public static void main(String[] args) throws IOException
        {
        Language.loadTranslations();
        QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
        ToolBoxRunnerSlider slider = new ToolBoxRunnerSlider(500);
        frame.getContentPane().add(slider.getRootComponent());
        frame.setVisible(true);
        }
    }
