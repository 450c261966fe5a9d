/*
 * Builds a Swing editor for a schedule. It holds a start date and time, a choice between the
 * machine's timezone and GMT, and a repeat interval made of a count and a unit of seconds,
 * minutes, hours or days. Switches.SH_tool_schedule_ui is read in init and again in the accessors.
 * It picks either a one-row layout or a two-row layout in which a Repeat check box turns the count
 * and unit on and off. Callers read and write the schedule through the typed getters and setters,
 * and each input forwards its edits to the inherited proxyChangeListener.
 */
package com.syrorio.shelp.tech.alerts.alerts.details.triggers;

import com.syrorio.shelp.common.Language;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.plaf.basic.BasicSpinnerUI;

import utils.swing.SwingUtil;
import utils.swing.components.SHComboBox;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.layout.VariableLinePanel;
import utils.switches.Switches;

public class ScheduleField extends AbstractField {
    // Block count that stands for "no repetition"
    private static final double MAX_COUNT=Math.pow(10,100);    public static final String SCHEDULE_TYPE="schedule";    private JComponent rootComponent;    private VariableLinePanel vp;
    private VariableLinePanel vp2;
    /**
     * When the check box is cleared, the count text is ignored and the sentinel is returned.
     * Otherwise the trimmed text is parsed, so an empty or non-numeric entry throws
     * NumberFormatException. repeatBox is created only under the two-row switch, which is why it
     * is read only in that branch.
     */
    private JTextField num;    private JLabel from;    private JSpinner timeSpinner;    private SHComboBox blocks;    private SHComboBox timezone;    private JCheckBox repeatBox=null;    public double getBlockCount(){        if (Switches.SH_tool_schedule_ui){
            if (repeatBox.isSelected()){
                return Double.parseDouble(num.getText().trim());
            }else{
                return MAX_COUNT;
            }
        }else{
            // The one-row layout has no way to turn repetition off, so here the text is always
            // parsed.
            return Double.parseDouble(num.getText().trim());
        }
    }
    /**
     * The list position maps to a unit: 0 seconds, 1 minutes, 2 hours, 3 days.
     */
    public int getBlockUnit(){        return blocks.getSelectedIndex();    }
    /**
     * Milliseconds since the epoch for the date shown in the spinner.
     */
    public long getStartTime(){        return ((Date)timeSpinner.getValue()).getTime();    }
    /**
     * Index 1 is the GMT entry and index 0 is the machine timezone; setUseGMT writes the same two
     * indexes.
     */
    public boolean useGMT(){        return timezone.getSelectedIndex()==1;    }    public void setBlockCount(double count){        if (Switches.SH_tool_schedule_ui){
            // Any count at or above the sentinel means no repetition, which mirrors getBlockCount.
            if (count>=MAX_COUNT){
                repeatBox.setSelected(false);
                num.setText("");
            }else{
                repeatBox.setSelected(true);
                // Concatenation prints a double, so 5 shows as "5.0", and getBlockCount parses
                // that back to 5.0.
                num.setText(count+"");
            }
            // setSelected fires no action event, so the enabled state of the count and unit is
            // synced by hand here.
            updateEnabled();
        }else{
            num.setText(count+"");
        }    }
    public void setBlockUnit(int unit){        blocks.setSelectedIndex(unit);    }    public void setStartTime(long time){        
        // Setting the value fires the spinner's change listener. The constructor runs init before
        // it returns, so every widget the getters and setters use exists once the field is built.
        timeSpinner.setValue(new Date(time));    }    public void setUseGMT(boolean useGmt){        if (useGmt){            timezone.setSelectedIndex(1);        }else{            timezone.setSelectedIndex(0);        }    }    public ScheduleField(String label, ChangeListener changeListener) {        super(SCHEDULE_TYPE, label, changeListener);        init();    }    private void init(){        vp=new VariableLinePanel(1, false, true);         if (Switches.SH_tool_schedule_ui){
            // The two rows are stacked in a 2 by 1 grid with 5-pixel gaps.
            vp2=new VariableLinePanel(1, false, true);            rootComponent=new JPanel(new GridLayout(2,1,5,5));
            rootComponent.add(vp);
            rootComponent.add(vp2);
            
        }else{            rootComponent=vp;        }        num=TextField.getTextFieldForType(2);        num.addKeyListener(proxyChangeListener);        SwingUtil.setWidth(num,QuaneVikLookAndFeel.scale(100));        timeSpinner=new JSpinner(new SpinnerDateModel());        JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(timeSpinner, "EEE dd/MMM/yyyy HH:mm");        timeSpinner.setEditor(timeEditor);        timeSpinner.setValue(new Date());           
        
        // Replacing the UI leaves out the arrow buttons, so the date can only be changed by typing
        // into the editor.
        timeSpinner.setUI(new BasicSpinnerUI(){
            protected Component createNextButton() {
                return null;
            }
            protected Component createPreviousButton() {
                return null;
            }
        });        timeSpinner.addChangeListener(proxyChangeListener);         blocks=new SHComboBox(new Object[]{Language.get("UNIT_SECONDS"),Language.get("UNIT_MINUTES"),            Language.get("UNIT_HOURS"),Language.get("UNIT_DAYS")});        blocks.addActionListener(proxyChangeListener);            timezone=new SHComboBox(new Object[]{Language.get("TIMEZONE_MACHINE"),Language.get("TIMEZONE_GMT")});        timezone.addActionListener(proxyChangeListener);                SwingUtil.setSizesToShortest(new JComponent[]{                       num, timeSpinner, timezone,blocks});                timeSpinner.setBackground(num.getBackground());                blocks.setBorder(null);        timezone.setBorder(null);                        vp.setGridSpacing(new ScaledInsets(0,0,0,4));        if (Switches.SH_tool_schedule_ui){
            // The first row holds the label, spinner and timezone, and the second holds the check
            // box, count and unit. The final updateEnabled disables the count and unit, because
            // the check box starts cleared.
            from=new JLabel(Language.get("PERFORM_FROM_SPECIFIED_TIME2"));            repeatBox=new JCheckBox(Language.get("REPEAT_EVERY"));            repeatBox.addActionListener(new ActionListener() {                public void actionPerformed(ActionEvent e) {                    updateEnabled();                }            });            repeatBox.addActionListener(proxyChangeListener);            vp2.setGridSpacing(new ScaledInsets(0,0,0,4));            vp.add(from);            vp.add(timeSpinner);            vp.add(timezone);            vp2.add(repeatBox);            vp2.add(num);            vp2.add(blocks);                                    updateEnabled();
        }else{            from=new JLabel(Language.get("PERFORM_FROM_SPECIFIED_TIME"));
            
            
            // The one-row order puts the count and unit before the start label, spinner and
            // timezone. updateEnabled does nothing in that layout, since repeatBox stays null.
            vp.add(num);            vp.add(blocks);            vp.add(from);            vp.add(timeSpinner);            vp.add(timezone);        }            }    private void updateEnabled(){        if (repeatBox!=null){            if (repeatBox.isSelected()){                num.setEnabled(true);                blocks.setEnabled(true);            }else{                num.setEnabled(false);                blocks.setEnabled(false);            }        }    }
    /**
     * The spinner and timezone box are given the new colour as well, so they match the row; the
     * count and unit keep their own.
     */
    @Override
    public void setBackground(Color backgroundColor) {        super.setBackground(backgroundColor);        timeSpinner.setBackground(backgroundColor);        timezone.setBackground(backgroundColor);            }
    /**
     * Returns the grid panel or the single row, whichever init built.
     */
    @Override
    public JComponent getComponent() {        return rootComponent;    }    protected void toXML(StringBuffer sb, int tabCount) {}    public ResultPair getReadableFilledOutData(ResourceBundle translations) {return null;}    public ResultPair getStorableFilledOutData() {        return null;    }    public void setStorableFilledOutData(ResultPair pair) {}    public void clearContents() {}}
