/*
 * Keeps a vertical list of FieldCreator rows and a trailing panel holding the new-field button.
 * Each creator's grid row matches its index in listOfAllCreatorUIs, and the button panel always
 * stays the last component, below them. The new-field button and initUIForList add creators, and
 * each creator calls back through ReorderingListener to be deleted or moved; after each change the
 * arrow states are recomputed so the first row cannot go up and the last cannot go down. getFields
 * returns the configured fields in display order.
 */
package utils.swing.cui.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.UIManager;

import utils.swing.SwingStyleInterface;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.layout.GbPanel;

public class FieldListUI implements FieldCreator.ReorderingListener {
	
    private GbPanel panel = new GbPanel();

    private JButton newTypeButton;

    private ResourceBundle bundle;

    private SwingStyleInterface style;
    
    /**
     * Holds only FieldCreator instances; their order is the display order and the order used by
     * getFields.
     */
    private ArrayList listOfAllCreatorUIs = new ArrayList();


	private AbstractField.ChangeListener listener;

	private GbPanel paddingPanel;

	private GbPanel buttonPanel;
    
    public GbPanel getRootComponent() {
        return panel;
    }

    public FieldListUI(ResourceBundle bundle, SwingStyleInterface style, AbstractField.ChangeListener listener ) {
        this.bundle = bundle;
        this.style = style;
        this.listener = listener;
        initUI();
    }
    
    /**
     * Appends the creator and places it in the row the button panel held. Example: with two
     * creators, the component count is 3, so the button panel (the last component, not
     * paddingPanel) is removed, the new creator goes to row 2 and the button panel moves to row 3.
     */
    private void addTypeCreateToList(FieldCreator newCreator) {
        listOfAllCreatorUIs.add(newCreator);
        setReorderingButtonsState();
        
        // Remove the last component (the padding panel), add the new creator in its row
        // and add the padding panel back in the row below
        
        int componentCount = panel.getComponentCount();
		// Works because the button panel is always the most recently added component: delete and
		// clearAll only remove creators.
		Component paddy = panel.getComponent(componentCount-1);
		panel.remove(paddy);
        panel.add(newCreator.getRootComponent(), 0,componentCount-1,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        panel.add(paddy, 0,componentCount,1,1,1,10000,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        
        // A one-pixel bottom line separates this row from the next.
        newCreator.getRootComponent().setBorder(
                SHBorderFactory.createMatteBorder(0,0,1,0,SHStyle.BORDER_COLOR));
        
    }
    
    /**
     * Removes creators back to front so the indexes left to remove stay valid. The button panel
     * stays, so the next add starts again at row 0.
     */
    protected void clearAll() {
    	for (int i=listOfAllCreatorUIs.size()-1; i>=0; i--) {
    		FieldCreator creator = (FieldCreator) listOfAllCreatorUIs.remove(i);
    		panel.remove(creator.getRootComponent());
    	}
	}

    
	/**
	 * Renumbers the remaining creators to rows 0..n-1 so rows match list indexes again; the button
	 * panel keeps its old row, which still lies below all of them.
	 */
	@Override
    public void delete(FieldCreator creatorToRemove) {
        listOfAllCreatorUIs.remove(creatorToRemove);
        panel.remove(creatorToRemove.getRootComponent());
        // The rows below move up one, so the next new row takes a free row
        for (int i=0; i<listOfAllCreatorUIs.size(); i++) {
        	panel.getGridBagLayout().setConstraints(((FieldCreator) listOfAllCreatorUIs.get(i)).getRootComponent(),
        		new GridBagConstraints(0,i,1,1,1.0,0.0,
        				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
        				new Insets(0,0,0,0), 0,0));
        }
        setReorderingButtonsState();
        panel.revalidate();
        panel.repaint();
	}

	/**
	 * Swaps the list entries and the grid rows of the creator at currentIndex and the one below
	 * it. Example: index 1 moves to row 2 and the old row-2 creator moves to row 1. The caller
	 * guarantees that currentIndex+1 exists.
	 */
	private void moveDown(int currentIndex) {
        FieldCreator current = (FieldCreator) listOfAllCreatorUIs.get(currentIndex);
        FieldCreator belowOne = (FieldCreator) listOfAllCreatorUIs.get(currentIndex+1);
        listOfAllCreatorUIs.set(currentIndex+1, current);
        listOfAllCreatorUIs.set(currentIndex, belowOne);
        panel.getGridBagLayout().setConstraints(current.getRootComponent(), 
        		new GridBagConstraints(0,currentIndex+1,1,1,1.0,0.0,
        				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
        				new Insets(0,0,0,0), 0,0));
        panel.getGridBagLayout().setConstraints(belowOne.getRootComponent(), 
        		new GridBagConstraints(0,currentIndex,1,1,1.0,0.0,
        				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
        				new Insets(0,0,0,0), 0,0));
        setReorderingButtonsState();	
        panel.revalidate();
        panel.repaint();
    }
    /**
     * Mirror of moveDown; the caller guarantees currentIndex is at least 1.
     */
    private void moveUp(int currentIndex) {
        FieldCreator current = (FieldCreator) listOfAllCreatorUIs.get(currentIndex);
        FieldCreator aboveOne = (FieldCreator) listOfAllCreatorUIs.get(currentIndex-1);
        listOfAllCreatorUIs.set(currentIndex-1, current);
        listOfAllCreatorUIs.set(currentIndex, aboveOne);
        panel.getGridBagLayout().setConstraints(current.getRootComponent(), 
        		new GridBagConstraints(0,currentIndex-1,1,1,1.0,0.0,
        				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
        				new Insets(0,0,0,0), 0,0));
        panel.getGridBagLayout().setConstraints(aboveOne.getRootComponent(), 
        		new GridBagConstraints(0,currentIndex,1,1,1.0,0.0,
        				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
        				new Insets(0,0,0,0), 0,0));
        setReorderingButtonsState();
        panel.revalidate();
        panel.repaint();
    }
    
    /**
     * An empty list needs no update. A single creator gets both arrows disabled, and for two or
     * more only the ends get one arrow disabled.
     */
    private void setReorderingButtonsState() {
        if (listOfAllCreatorUIs.size() == 0) {
        		
        } else if (listOfAllCreatorUIs.size() == 1) {
        	((FieldCreator) listOfAllCreatorUIs.get(0)).setReorderingButtonsEnabled(false, false);
        } else {
        	for (int i=0; i<listOfAllCreatorUIs.size(); i++) {
        		if (i == 0) {   // first
            	((FieldCreator) listOfAllCreatorUIs.get(i)).setReorderingButtonsEnabled(false, true);
            } else if (i == listOfAllCreatorUIs.size()-1) {   // last
            	((FieldCreator) listOfAllCreatorUIs.get(i)).setReorderingButtonsEnabled(true, false);
            } else {
            	((FieldCreator) listOfAllCreatorUIs.get(i)).setReorderingButtonsEnabled(true, true);
            } 
        	}
        }
    }  
    
    /**
     * Replaces all rows with one creator per given field, in array order, each loaded from its
     * field before it is added.
     */
    public void initUIForList(CUIField[] allFields) {
    	clearAll();
    	for (int i = 0; i < allFields.length; i++) {
    		FieldCreator newCreator = new FieldCreator(bundle, style, true, listener);
    		newCreator.loadFrom(allFields[i]);
    		newCreator.setReorderingListener(this);
    		// Each call queues a focus request on the event thread, and the queued requests run in
    		// order, so the last created row's label field ends up focused.
    		newCreator.requestFocus();
            addTypeCreateToList(newCreator);			
		}
    }
    
    /**
     * The button panel starts in row 0 with a very large vertical weight, so it takes up the spare
     * height; creators are added with zero vertical weight and therefore stack at the top.
     */
    private void initUI() {
		newTypeButton = new JButton(bundle.getString("CUI_NEW_FIELD"));
        newTypeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                FieldCreator newCreator = new FieldCreator(bundle, style, true, listener);
                newCreator.setReorderingListener(FieldListUI.this);
                newCreator.requestFocus();
                addTypeCreateToList(newCreator);
                panel.revalidate();
                panel.repaint();
            }
        });
        paddingPanel = new GbPanel();
        paddingPanel.setBackground(UIManager.getColor("TextField.background"));
        buttonPanel = new GbPanel();
        buttonPanel.setBackground(UIManager.getColor("TextField.background"));
        buttonPanel.add(newTypeButton, 0,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.NONE, new Insets(5,5,5,5));
        buttonPanel.add(paddingPanel, 0,1,1,1,1,1000,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
        panel.add(buttonPanel, 0,0,1,1,1,1000,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
    }

	public void moveUp(FieldCreator typeCreator) {
		int index = listOfAllCreatorUIs.indexOf(typeCreator);
		// the first creator cannot move further up
		if (index > 0) {
			moveUp(index);
		}
	}

	public void moveDown(FieldCreator typeCreator) {
		int index = listOfAllCreatorUIs.indexOf(typeCreator);
		// the last creator cannot move further down
		if (index >= 0 && index < listOfAllCreatorUIs.size()-1) {
			moveDown(index);
		}
	}

	/**
	 * Makes one new CUIField per creator, in display order, by calling generateUIType on each.
	 */
	public CUIField[] getFields() {
		CUIField[] fields = new CUIField[listOfAllCreatorUIs.size()];
		for (int i = 0; i < listOfAllCreatorUIs.size(); i++) {
			FieldCreator type = (FieldCreator) listOfAllCreatorUIs.get(i);
			fields[i] = type.generateUIType();
		}
		return fields;
	}

	/**
	 * Colours only the area around and below the new-field button; the creator rows are not
	 * changed.
	 */
	public void setBackground(Color backgroundColor) {
		paddingPanel.setBackground(backgroundColor);
		buttonPanel.setBackground(backgroundColor);
		
	}
}
