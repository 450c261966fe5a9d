/*
 * Builds the Swing editors for simulation steps and the small icon preview of a step's screen
 * image. getTypeConfigurationPanel chooses an anonymous SimulationStepConfigPanel by the step's
 * runtime type; its getComponent builds the form and fills it from the step, and its finishAndSave
 * parses the form and writes the values back. finishAndSave reads the fields that getComponent
 * creates, so getComponent must run first; otherwise each read throws, the exception is caught and
 * printed, and the step is left as it was. loadScreen turns the stored image bytes into the icon
 * shown on the screen button, both when the form is built and after a new file is picked.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.admin.subsections.simulation.SimulationStep;
import com.syrorio.shelp.tech.admin.subsections.simulation.steps.SessionsStep;
import com.syrorio.shelp.tech.admin.subsections.simulation.steps.WaitStep;

import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.files.FileUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;
import utils.swing.layout.VariableLinePanel;

/**
 * Holds only static helpers and keeps no state of its own.
 */
public class SimulationUI {
    /**
     * Accepts any format ImageIO can read and scales it to fit 192x48. Any failure, including
     * missing or unreadable data, falls back to the blank screen icon.
     */
    static public Icon loadScreen(byte[] imageData) {
        try {
            // A null array makes the ByteArrayInputStream constructor throw NullPointerException,
            // which is why the catch below takes any Exception rather than only IOException.
            Image image = ImageIO.read(new ByteArrayInputStream(imageData));
            // 192x48 is the bounding box for the icon placed on the screen button of the sessions
            // form.
            BufferedImage bimg = ImageHelper.scaleDownToFitInside(ImageHelper.toBufferedImageARGB(image), 192, 48);
            return new ImageIcon(bimg);
        } catch (Exception x) {
            // Errors such as OutOfMemoryError are not Exceptions, so they are not caught here and
            // still propagate.
            return ImageLoader.getImageIcon(TechnicianIcons.ADMIN_SIM_BLANK_SCREEN);
        }
    }
    /**
     * Returns null for any step type other than SessionsStep and WaitStep.
     */
    static public SimulationStepConfigPanel getTypeConfigurationPanel(SimulationStep step) {
        // A null step fails both instanceof checks and reaches the final return null.
        if (step instanceof SessionsStep) {
            // The fields below hold the form components between getComponent and finishAndSave and
            // stay null until getComponent runs.
            return new SimulationStepConfigPanel<SessionsStep>((SessionsStep) step) {
                JTextField countf;
                JTextField minsf;
                JTextField quitf;
                MessageTextField matchf;
                // The combos hold localized strings, so only the selected index is mapped to and
                // from step values; the item order must match the index tables in both methods.
                JComboBox colors;
                JComboBox updates;
                JComboBox types;
                JComboBox activity;
                JButton screen;
                @Override
                public JComponent getComponent() {
                    // Two columns: labels in column 0 anchored east, inputs in column 1 anchored
                    // west, one row per setting.
                    GbPanel panel = new GbPanel(SubSection.DEFAULT_INSETS);
                    // Row counter, increased after each label and input pair so the next pair goes
                    // on a new row.
                    int Y = 0;
                    JLabel countl = new JLabel(Language.get("STEP_SESSIONS_COUNT"));
                    panel.add(countl, 0, Y, 1, 1, 100, 100,  GridBagConstraints.EAST, GridBagConstraints.NONE);
                    countf = new JTextField(8);
                    panel.add(countf, 1, Y, 1, 1, 100, 100,  GridBagConstraints.WEST, GridBagConstraints.NONE);
                    Y++;
                    JLabel minsl = new JLabel(Language.get("STEP_SESSIONS_MINS"));
                    panel.add(minsl, 0, Y, 1, 1, 100, 100,  GridBagConstraints.EAST, GridBagConstraints.NONE);
                    minsf = new JTextField(8);
                    panel.add(minsf, 1, Y, 1, 1, 100, 100,  GridBagConstraints.WEST, GridBagConstraints.NONE);
                    Y++;
                    JLabel quitl = new JLabel(Language.get("SESSION_STEP_QUIT"));
                    panel.add(quitl, 0, Y, 1, 1, 100, 100,  GridBagConstraints.EAST, GridBagConstraints.NONE);
                    quitf = new JTextField(8);
                    panel.add(quitf, 1, Y, 1, 1, 100, 100,  GridBagConstraints.WEST, GridBagConstraints.NONE);
                    Y++;
                    JLabel matchl = new JLabel(Language.get("STEP_SESSIONS_MATCH"));
                    panel.add(matchl, 0, Y, 1, 1, 100, 100,  GridBagConstraints.EAST, GridBagConstraints.NONE);
                    matchf = new MessageTextField(20, Language.get("STEP_SESSIONS_EXAMPLE"), null);
                    // The match field alone fills horizontally; the other inputs keep their
                    // preferred width.
                    panel.add(matchf, 1, Y, 1, 1, 100, 100,  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
                    Y++;
                    JLabel activityl = new JLabel(Language.get("STEP_ACTIVITY"));
                    panel.add(activityl, 0, Y, 1, 1, 100, 100,  GridBagConstraints.EAST, GridBagConstraints.NONE);
                    // Items are added in order 1 to 5, so index 0 is the first activity level,
                    // matching the range table used when loading and the values used when saving.
                    activity = new JComboBox();
                    activity.addItem(Language.get("STEP_ACTIVITY_1"));
                    activity.addItem(Language.get("STEP_ACTIVITY_2"));
                    activity.addItem(Language.get("STEP_ACTIVITY_3"));
                    activity.addItem(Language.get("STEP_ACTIVITY_4"));
                    activity.addItem(Language.get("STEP_ACTIVITY_5"));
                    panel.add(activity, 1, Y, 1, 1, 100, 100,  GridBagConstraints.WEST, GridBagConstraints.NONE);
                    Y++;
                    JLabel screenl = new JLabel(Language.get("STEP_SESSIONS_SCREEN"));
                    panel.add(screenl, 0, Y, 1, 1, 100, 100,  GridBagConstraints.EAST, GridBagConstraints.NONE);
                    screen = new JButton();
                    panel.add(screen, 1, Y, 1, 1, 100, 100,  GridBagConstraints.WEST, GridBagConstraints.NONE);
                    Y++;
                    // The three combos are filled before their defaults are set, because
                    // setSelectedIndex needs the items to exist.
                    colors = new JComboBox();
                    updates = new JComboBox();
                    types = new JComboBox();
                    colors.addItem(Language.get("COL_LOW"));
                    colors.addItem(Language.get("COL_MEDIUM"));
                    colors.addItem(Language.get("COL_HIGH"));
                    colors.addItem(Language.get("COL_FULL"));
                    updates.addItem(Language.get("UPDATES_MINIMAL"));
                    updates.addItem(Language.get("UPDATES_LOW"));
                    updates.addItem(Language.get("UPDATES_HIGH"));
                    updates.addItem(Language.get("UPDATES_MAX"));
                    types.addItem(Language.get("CONNTYPE_ANY"));
                    types.addItem(Language.get("CONNTYPE_HTTP"));
                    types.addItem(Language.get("CONNTYPE_TCP"));
                    types.addItem(Language.get("CONNTYPE_SUDP"));
                    types.addItem(Language.get("CONNTYPE_DTCP"));
                    types.addItem(Language.get("CONNTYPE_DUDP"));
                    // Temporary defaults; they are replaced further down by values taken from the
                    // step.
                    colors.setSelectedIndex(3);
                    updates.setSelectedIndex(3);
                    types.setSelectedIndex(1);
                    JLabel l_colors = new JLabel(Language.get("COLOR_FIDELITY"));
                    JLabel l_updates = new JLabel(Language.get("UPDATE_RATE"));
                    JLabel l_types = new JLabel(Language.get("CONNECTION_TYPE"));
                    panel.add(l_colors, 0, Y, 1, 1, 100, 100,  GridBagConstraints.EAST, GridBagConstraints.NONE);
                    panel.add(colors, 1, Y, 1, 1, 100, 100,  GridBagConstraints.WEST, GridBagConstraints.NONE);
                    Y++;
                    panel.add(l_updates, 0, Y, 1, 1, 100, 100,  GridBagConstraints.EAST, GridBagConstraints.NONE);
                    panel.add(updates, 1, Y, 1, 1, 100, 100,  GridBagConstraints.WEST, GridBagConstraints.NONE);
                    Y++;
                    panel.add(l_types, 0, Y, 1, 1, 100, 100,  GridBagConstraints.EAST, GridBagConstraints.NONE);
                    panel.add(types, 1, Y, 1, 1, 100, 100,  GridBagConstraints.WEST, GridBagConstraints.NONE);
                    Y++;
                    // Filler with very large weights that takes up the spare space, keeping the
                    // form rows packed at the top.
                    panel.add(new JPanel(), 1, Y, 1, 1, 10000, 10000,  GridBagConstraints.CENTER, GridBagConstraints.BOTH);
                    SwingUtil.setSizesToWidest(activity, colors, updates, types);
                    // Numbers are shown as plain text so the parses in finishAndSave can read them
                    // back.
                    countf.setText(this.step.getCount() + "");
                    minsf.setText(this.step.getMins() + "");
                    quitf.setText(this.step.getQuitMins() + "");
                    // A stored match that already starts and ends with * is shown as is, and
                    // saving it again adds no extra *.
                    matchf.setText(this.step.getMatch());
                    // Range to index: 0 selects index 2, the same as 20; values up to 2, 5, 20, 40
                    // and 80 select 0 to 4. Above 80 the first item, index 0, stays selected.
                    // Saving maps the index back to 2, 5, 20, 40 or 80, so a loaded 3 is saved as
                    // 5.
                    int screenActivity = this.step.getPercentScreenChangePerSecond();
                    // Negative values fall into the first "<= 2" branch, so a loaded -5 selects
                    // index 0 and is saved as 2.
                    if (screenActivity == 0) activity.setSelectedIndex(2);
                    else if (screenActivity <= 2) activity.setSelectedIndex(0);
                    else if (screenActivity <= 5) activity.setSelectedIndex(1);
                    else if (screenActivity <= 20) activity.setSelectedIndex(2);
                    else if (screenActivity <= 40) activity.setSelectedIndex(3);
                    else if (screenActivity <= 80) activity.setSelectedIndex(4);
                    // Shows the stored bytes, or the blank screen icon if they cannot be read as
                    // an image.
                    screen.setIcon(SimulationUI.loadScreen(this.step.getImageData()));
                    // Kept as the parent for the file chooser.
                    JComponent parent = panel;
                    // The picked file is written to the step at once, not in finishAndSave; a null
                    // result from the chooser leaves the step and icon untouched.
                    screen.addActionListener(e->{
                        File chosen = SafeJFileChooser.pickFile(parent);
                        if (chosen != null) {
                            try {
                                // If reading the file throws, the step keeps its old bytes and the
                                // icon is not changed; bytes that are not an image are still
                                // stored, and the button then shows the blank screen icon.
                                this.step.setImageData(FileUtil.readFile(chosen));
                                screen.setIcon(SimulationUI.loadScreen(this.step.getImageData()));
                            } catch (Exception x) {x.printStackTrace();}
                        }
                    });
                    // Thresholds match the saved values: 255 maps to index 3, 16 to 2, 9 to 1, 5
                    // to 0.
                    int coldepth = this.step.getColdepth();
                    // Worked case: a loaded 12 is above 9 but not above 254, so index 2 is chosen
                    // and saving writes 16; a loaded 7 gives index 1 and is saved as 9.
                    if (coldepth > 254) colors.setSelectedIndex(3);
                    else if (coldepth > 9) colors.setSelectedIndex(2);
                    else if (coldepth > 5) colors.setSelectedIndex(1);
                    else colors.setSelectedIndex(0);
                    // The check for values below 5 must come before the check for 142 and above.
                    // Each saved value (1000, 142, 45, 0) maps back to its own index.
                    int fpsdelay = this.step.getFpsDelay();
                    // Worked cases: 3 and any negative value give index 3 and save as 0; 200 gives
                    // index 1 and saves as 142; 100 gives index 2 and saves as 45.
                    if (fpsdelay >= 1000) updates.setSelectedIndex(0);
                    else if (fpsdelay < 5) updates.setSelectedIndex(3);
                    else if (fpsdelay >= 142) updates.setSelectedIndex(1);
                    else updates.setSelectedIndex(2);
                    // Codes follow the combo order below; any unknown code shows index 0 and is
                    // saved as -1.
                    int ttype = this.step.getTransportType();
                    // Worked case: a loaded code 3 matches no branch, shows index 0 and is saved
                    // as -1.
                    if (ttype == -1) types.setSelectedIndex(0);
                    else if (ttype==4) types.setSelectedIndex(1);
                    else if (ttype==2) types.setSelectedIndex(2);
                    else if (ttype==1) types.setSelectedIndex(3);
                    else if (ttype==6) types.setSelectedIndex(4);
                    else if (ttype==5) types.setSelectedIndex(5);
                    else types.setSelectedIndex(0);
                    // The returned panel is the only component the caller receives; the fields
                    // above keep references into it for finishAndSave.
                    return panel;
                }
                // Each numeric field has its own try, so one bad entry does not stop the others
                // from being saved.
                @Override
                public void finishAndSave() {
                    // Unparsable number text keeps that field's previous value; the other
                    // fields are still saved.
                    try {
                        // trim lets " 12 " parse as 12; text such as "12.5" or an empty field
                        // throws and the count is kept.
                        this.step.setCount(Integer.parseInt(countf.getText().trim()));
                    } catch (Exception x) {x.printStackTrace();}
                    try {
                        // Parsed as a double, so fractional minutes such as 1.5 are accepted.
                        this.step.setMins(Double.parseDouble(minsf.getText().trim()));
                    } catch (Exception x) {x.printStackTrace();}
                    try {
                        // Same parse as the minutes field; a failure keeps the previous quit
                        // value.
                        this.step.setQuitMins(Double.parseDouble(quitf.getText().trim()));
                    } catch (Exception x) {x.printStackTrace();}
                    try {
                        // The match and all four combo values share this one try, so an exception
                        // at any point skips every setter after it.
                        String match = matchf.getText().trim();
                        // Wraps the match in wildcards, e.g. "srv" becomes "*srv*". Empty text
                        // becomes "*", which already ends with "*".
                        if (!match.startsWith("*")) match = "*" + match;
                        if (!match.endsWith("*")) match = match + "*";
                        this.step.setMatch(match);
                        // Fallback used when no index matches below, e.g. -1 when nothing is
                        // selected.
                        int screenActivity = 2;
                        // JComboBox returns -1 when nothing is selected.
                        int index = activity.getSelectedIndex();
                        if (index == 0) screenActivity = 2;
                        else if (index == 1) screenActivity = 5;
                        else if (index == 2) screenActivity = 20;
                        else if (index == 3) screenActivity = 40;
                        else if (index == 4) screenActivity = 80;
                        // Index 0 and the fallback both give 2.
                        this.step.setScreenActivity(screenActivity);
                        // Index order follows the colors combo: low, medium, high, full.
                        int index1 = colors.getSelectedIndex();
                        // Default for an unmatched index; index 2 gives the same value.
                        int coldepth = 16;
                        if(index1 == 0) coldepth = 5;
                        else if(index1 == 1) coldepth = 9;
                        else if(index1 == 2) coldepth = 16;
                        else if(index1 == 3) coldepth = 255;
                        this.step.setColdepth(coldepth);
                        int index2 = updates.getSelectedIndex();
                        // Fallback for an unmatched index; index 2 writes the same 45.
                        int fpsdelay = 45;
                        if (index2 == 0) fpsdelay = 1000;
                        else if (index2 == 1) fpsdelay=142;
                        else if (index2 == 2) fpsdelay=45;
                        else if (index2 == 3) fpsdelay=0;
                        this.step.setFpsdelay(fpsdelay);
                        // Default for an unmatched index; every shown combo index is handled
                        // below.
                        int ttype = 2;
                        // Index order follows the types combo, so index 0 is the "any" entry
                        // written as -1.
                        int index3 = types.getSelectedIndex();
                        if (index3 == 0) ttype=-1;
                        else if (index3 == 1) ttype=4;
                        else if (index3 == 2) ttype=2;
                        else if (index3 == 3) ttype=1;
                        else if (index3 == 4) ttype=6;
                        else if (index3 == 5) ttype=5;
                        // Written last; if an earlier setter throws, the transport type is not
                        // saved.
                        this.step.setTransportType(ttype);
                    } catch (Exception x) {x.printStackTrace();}
                }
            };
        }
        if (step instanceof WaitStep) {
            // A single minutes field; no other step setting is edited here.
            return new SimulationStepConfigPanel<WaitStep>((WaitStep) step) {
                // Created in getComponent and read in finishAndSave.
                JTextField field;
                @Override
                public JComponent getComponent() {
                    // The outer panel only positions the row; the label and field live in the
                    // inner line panel.
                    BorderPanel squishy = new BorderPanel();
                    VariableLinePanel vp = new VariableLinePanel(1, false, true);
                    // Right inset of 5, keeping a gap between the label and the field.
                    vp.setGridSpacing(new ScaledInsets(0, 0, 0, 5));
                    JLabel label = new JLabel(Language.get("STEP_WAIT_TIME"));
                    // Width of 8 columns, the same as the numeric fields of the sessions form.
                    field = new JTextField(8);
                    // Edits the step's minutes value.
                    field.setText(getStep().getMins() + "");
                    // The label is added before the field so it sits on its left.
                    vp.add(label);
                    vp.add(field);
                    // North keeps the row at its preferred height instead of stretching it.
                    squishy.addNorth(vp);
                    // Callers get the outer panel, not the line panel, so the row stays pinned to
                    // the top.
                    return squishy;
                }
                @Override
                public void finishAndSave() {
                    try {
                        // Text that does not parse leaves the previous minutes unchanged.
                        getStep().setMins(Double.parseDouble(field.getText().trim()));
                    } catch (Exception x) {x.printStackTrace();}
                }
            };
        }
        // Callers must handle null, which any other step type and a null step both produce.
        return null;
    }
}
