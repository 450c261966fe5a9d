/*
 * Lets the user build a list of log targets, each edited by its own SelectTargetComponent row
 * stacked in a scrolling panel above a New action button. Every row gets a StateTargetUIListener
 * that records whether that row's UI is complete and forwards its events to one shared
 * CompoundTargetUIListener. The compound listener reports completion to the outer listener only
 * once every row is complete. setTargets rebuilds the rows from saved targets and getTargets reads
 * them back, while setLogEventsToTarget and setCanManageTargets push shared state to all rows.
 */
package utils.loggingframework.ui;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import utils.loggingframework.events.LogEvent;
import utils.loggingframework.targets.AbstractTarget;
import utils.loggingframework.targets.TargetUIListener;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

public class MultipleSelectTargetComponent implements ActionListener {
    /**
     * Created in initUI, so it is null until the constructor has run; its listeners list is kept
     * in step with targetComponents by the create, remove and setTargets paths.
     */
    private CompoundTargetUIListener compoundTargetUIListener;
    private final ResourceBundle lang;
    private final TargetUIListener canProceedListener;
    private final boolean showPerMachineOption;
    private GbPanel rootComponent = new GbPanel();
    private JScrollPane pane;
    private GbPanel listComponent = new GbPanel();
    private StrippedContentPanel contentPanel = new StrippedContentPanel(listComponent, null, null);
    private ArrayList<SelectTargetComponent> targetComponents = new ArrayList<>();
    private JButton addNewTargetButton;
    private LogEvent[] logEventsToTarget;
    private Class[] targetsToIgnore;
    /**
     * Together with the root panel's own enabled state, this gates the New button and the enabled
     * state of every row.
     */
    private boolean setCanManageTargets = true;

    public MultipleSelectTargetComponent(ResourceBundle lang, TargetUIListener canProceedListener, boolean showPerMachineOption, Class[] targetsToIgnore) {
        this.lang = lang;
        this.targetsToIgnore = targetsToIgnore;
        this.canProceedListener = canProceedListener;
        this.showPerMachineOption = showPerMachineOption;
        // initUI runs last because it reads lang and builds the compound listener from
        // canProceedListener, both of which are set above.
        initUI();
    }

    /**
     * Replaces all rows with rows loaded from the given targets; the listener list is cleared as
     * well, so old rows no longer count toward completion.
     */
    public void setTargets(ArrayList<AbstractTarget> targets){
        listComponent.removeAll();
        targetComponents.clear();
        compoundTargetUIListener.listeners.clear();
        for (AbstractTarget target : targets) {
            createNewTarget(target);
        }
        // Called once after the loop, because the loading create path does not update enabled
        // state for each row.
        updateEnabled();
    }

    /**
     * Returns one entry per row, in display order, taken from each row's current selection.
     */
    public ArrayList<AbstractTarget> getTargets() {
        ArrayList<AbstractTarget> result = new ArrayList<>();
        for (SelectTargetComponent targetComponent : targetComponents) {
            result.add(targetComponent.getSelectedAbstractTarget());
        }
        return result;
    }

    private void initUI() {
        addNewTargetButton = new JButton(lang.getString("NEW_ACTION"));
        pane = new JScrollPane(listComponent);
        pane.setBorder(SHBorderFactory.createEmptyBorder());
        GbPanel newActionPanel = new GbPanel();
        newActionPanel.setBorder(
                SHBorderFactory.createCompoundBorder(
                        SHBorderFactory.createMatteBorder(1, 0, 0, 0, SHStyle.BORDER_COLOR),
                        SHBorderFactory.createEmptyBorder(3, 3, 3, 3)));
        newActionPanel.add(addNewTargetButton, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
        // The scroll pane gets weighty 1 and the button strip below gets weighty 0, so extra
        // height goes to the list and the button keeps its natural height at the bottom.
        rootComponent.add(pane, 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        rootComponent.add(newActionPanel, 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
        addNewTargetButton.addActionListener(this);
        compoundTargetUIListener = new CompoundTargetUIListener(canProceedListener);
    }

    public GbPanel getRootComponent() {
        return rootComponent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the New button is registered with this listener, and the source check ignores any
        // other source.
        if (e.getSource() == addNewTargetButton) {
            createNewTarget();
            // The new row's isUIComplete starts false, so the compound listener holds back any
            // completion until this row reports complete.
            compoundTargetUIListener.targetChanged();
        }
    }

    private void createNewTarget() {
        // The listener joins the compound list before the row is built, so any event the row fires
        // while it is being constructed already counts it.
        StateTargetUIListener stateListener = new StateTargetUIListener(compoundTargetUIListener);
        compoundTargetUIListener.listeners.add(stateListener);
        SelectTargetComponent newTarget = new SelectTargetComponent(lang, stateListener, showPerMachineOption, targetsToIgnore);
        newTarget.setLogEventsToTarget(logEventsToTarget);
        addNewTarget(newTarget);
        updateEnabled();
    }

    /**
     * Unlike the blank path, this one calls neither targetChanged nor updateEnabled; setTargets
     * calls updateEnabled once after all rows are loaded.
     */
    private void createNewTarget(AbstractTarget target) {
        StateTargetUIListener stateListener = new StateTargetUIListener(compoundTargetUIListener);
        compoundTargetUIListener.listeners.add(stateListener);
        // A loaded target was saved complete, and load reports nothing
        stateListener.isUIComplete = true;
        SelectTargetComponent newTarget = new SelectTargetComponent(lang, stateListener, showPerMachineOption, targetsToIgnore);
        newTarget.setLogEventsToTarget(logEventsToTarget);
        newTarget.load(target);
        addNewTarget(newTarget);
    }

    private void addNewTarget(SelectTargetComponent newTarget) {
        // The filler is removed and then re-added so it always sits below the last row; background
        // colours are reapplied afterwards for the new row order.
        contentPanel.removeVerticalFiller();
        targetComponents.add(newTarget);
        contentPanel.addContent(newTarget.getComponent(), null);
        contentPanel.addVerticalFiller();
        contentPanel.setBackgroundColours();
        rootComponent.revalidate();
        rootComponent.repaint();
    }

    /**
     * Reached from a row's own listener after that listener has left the compound list, so later
     * completion checks judge only the remaining rows.
     */
    private void removeTarget(SelectTargetComponent target) {
        targetComponents.remove(target);
        contentPanel.removeContent(target.getComponent());
        compoundTargetUIListener.targetChanged();
    }

    public void setLogEventsToTarget(LogEvent[] logEventsToTarget) {
        // The events are stored so that rows created later receive them too, and they are also
        // pushed to every existing row.
        this.logEventsToTarget = logEventsToTarget;
        if (targetComponents != null) {
            for (SelectTargetComponent component : targetComponents) {
                component.setLogEventsToTarget(logEventsToTarget);
            }
        }
    }

    public void setCanManageTargets(boolean setCanManageTargets) {
        this.setCanManageTargets = setCanManageTargets;
        updateEnabled();
    }

    private void updateEnabled(){
        // Example: if the root panel is enabled but setCanManageTargets is false, the button is
        // disabled and every row follows it, because each row simply mirrors the button's state.
        addNewTargetButton.setEnabled(rootComponent.isEnabled() && setCanManageTargets);
        if(targetComponents!=null){
            for (SelectTargetComponent component : targetComponents) {
                component.setEnabled(addNewTargetButton.isEnabled());
            }
        }
    }

    /**
     * A listener for one row: it keeps that row's completion flag and passes each event on to
     * parentListener, which here is always the compound listener.
     */
    public class StateTargetUIListener implements MultiTargetUIListener {
        /**
         * Package-visible so that the loading path can preset it; it is false until the row
         * reports complete.
         */
        boolean isUIComplete;
        TargetUIListener parentListener;

        public StateTargetUIListener(TargetUIListener rootListener) {
            this.parentListener = rootListener;
        }

        @Override
        public void targetUIComplete() {
            isUIComplete = true;
            parentListener.targetUIComplete();
        }

        @Override
        public void targetUIIncomplete() {
            isUIComplete = false;
            parentListener.targetUIIncomplete();
        }

        @Override
        public void targetChanged() {
            parentListener.targetChanged();
        }

        @Override
        public void remove(SelectTargetComponent selectTargetComponent) {
            // Dropping this listener first means a completion check made after the removal ignores
            // the removed row.
            compoundTargetUIListener.listeners.remove(this);
            removeTarget(selectTargetComponent);
        }
    }

    /**
     * Fans every row's events into the outer listener: incomplete and changed events pass straight
     * through, and completion passes only when every row's flag is true.
     */
    class CompoundTargetUIListener implements TargetUIListener {
        private final TargetUIListener rootListener;
        private final ArrayList<StateTargetUIListener> listeners = new ArrayList<>();

        public CompoundTargetUIListener(TargetUIListener rootListener) {
            this.rootListener = rootListener;
        }

        @Override
        public void targetUIComplete() {
            // Example: with rows flagged true, false, true, a completion returns here without
            // notifying anyone; once the middle row reports complete, the loop passes and the
            // outer listener is told. An empty list passes at once.
            for (StateTargetUIListener listener : listeners) {
                if (!listener.isUIComplete) {
                    return;
                }
            }
            rootListener.targetUIComplete();
        }

        @Override
        public void targetUIIncomplete() {
            // A single incomplete row makes the whole set incomplete, so no check over the other
            // rows is needed.
            rootListener.targetUIIncomplete();
        }

        @Override
        public void targetChanged() {
            rootListener.targetChanged();
        }
    }

}
