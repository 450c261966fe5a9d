/*
 * Provides an editor row for one form field: the user types a label, picks one of six field types
 * in a combo box, optionally expands a type-specific configuration panel, sets a width, and can
 * delete the row or move it up or down. The selected combo index drives everything.
 * updateUIForNewType rebuilds the config UI and header visibility from it, generateUIType turns
 * the index plus label, config and width into a CUIField, and loadFrom maps a CUIField back to
 * that index. Delete and reorder clicks go to a ReorderingListener supplied by the owner. Every
 * edit, type change, move or delete notifies the optional change listener with null.
 */
package utils.swing.cui.ui;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import utils.swing.SwingStyleInterface;
import utils.swing.SwingUtil;
import utils.swing.components.SHComboBox;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.RadioButtonField;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Registers itself as the mouse listener of the delete, expand, up and down labels and of the root
 * panel, and as the key listener of the label text field; the handlers tell sources apart by
 * identity.
 */
public class FieldCreator extends MouseAdapter implements KeyListener {

    /**
     * Root component handed to the owner; it holds the header row and, below it, the collapsible
     * configuration panel.
     */
    private GbPanel panel = new GbPanel();

    private MessageTextField labelField;
    private SHComboBox fieldTypeList;

    private JLabel deleteLabel;
    private JLabel expandLabel;
    private JLabel blockFiller;
    private JLabel up;
    private JLabel down;

    private GbPanel configurablePanel = new GbPanel(new ScaledInsets(3,3,3,3));
    
    private ResourceBundle bundle;
    
    private String[] typeOptions;
    
    private SwingStyleInterface style;
    
    /**
     * Tracks whether the configuration panel is shown; mouseClicked flips it on each expand-label
     * click and picks the arrow icon from it.
     */
    boolean isExpanded = false;
    
    /**
     * Config editor for the current type, rebuilt by each updateUIForNewType call; null while the
     * label type is selected.
     */
    private ConfigUI configUI;
    
    /**
     * Optional, so every notification first checks it for null; it is also passed to the width
     * slider, the config UIs and the generated fields.
     */
    private AbstractField.ChangeListener listener;

    public GbPanel getRootComponent() {
        return panel;
    }
    
    public FieldCreator(ResourceBundle bundle, SwingStyleInterface style, boolean allowReordering) {
    	this( bundle,  style,  allowReordering, null);
    }

    /**
     * Builds the whole UI right away, so the bundle and style must be set before initAbstractUI
     * runs; the label type starts selected, with no config UI, until a type change or loadFrom.
     */
    public FieldCreator(ResourceBundle bundle, SwingStyleInterface style, boolean allowReordering, AbstractField.ChangeListener listener) {
    	this.listener = listener;
        this.bundle = bundle;
        this.style = style;
        initAbstractUI(allowReordering);
    }
    
    /**
     * Builds a new CUIField from the current editor state each time it is called; an index outside
     * 0..5 (for example -1 with no selection) leaves the result null and skips the config and
     * width steps.
     */
    public CUIField generateUIType() {
    	int selectedType = fieldTypeList.getSelectedIndex();
    	CUIField type = null;
        // These indexes must keep the same order as typeOptions and icons in initAbstractUI and as
        // the instanceof chain in loadFrom.
        switch (selectedType) {
        case 0: type = new LabelField(labelField.getText()); break;
        case 1: type = new TextField(labelField.getText(), listener); break;
        case 2: type = new TextAreaField(labelField.getText(), listener); break;
        case 3: type = new CheckBoxField(labelField.getText(), listener); break;
        case 4: type = new ComboBoxField(labelField.getText(), listener); break;
        case 5: type = new RadioButtonField(labelField.getText(), listener); break;
        }
        // configUI matches the selected type, because updateUIForNewType rebuilds it whenever the
        // selection changes.
        if (type != null && configUI != null) {
        	configUI.saveConfigurationTo(type);
        }
        if (type instanceof AbstractField) {
        	((AbstractField)type).setWidthPercentage(widthSlider.getValuePercentage());
        }
        return type;
    }

    /**
     * Selects the combo index that matches the field's class, then rebuilds the config UI for it
     * before loading its settings; a field of none of the six classes leaves the current selection
     * unchanged.
     */
    public void loadFrom(CUIField field) {
    	labelField.setText(field.getLabel());
    	if (field instanceof LabelField) {
    		fieldTypeList.setSelectedIndex(0);
    	} else if (field instanceof TextField) {
    		fieldTypeList.setSelectedIndex(1);
    	} else if (field instanceof TextAreaField) {
    		fieldTypeList.setSelectedIndex(2);    		
    	} else if (field instanceof CheckBoxField) {
    		fieldTypeList.setSelectedIndex(3);    		
    	} else if (field instanceof ComboBoxField) {
    		fieldTypeList.setSelectedIndex(4);    		
    	} else if (field instanceof RadioButtonField) {
    		fieldTypeList.setSelectedIndex(5);    		
    	} 
    	// Must run before loadConfigurationFrom, so the settings go into a config UI of the new
    	// type and not the one left from the old selection.
    	updateUIForNewType();
    	if (configUI != null) {
    		configUI.loadConfigurationFrom(field);
    	}
    	if (field instanceof AbstractField) {
    		widthSlider.setValuePercentage(((AbstractField)field).getWidthPercentage());
    	}
    }
    
    /**
     * Reacts only to combo box events; a type change rebuilds the config panel and reports a
     * change.
     */
    ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == fieldTypeList) {
    			updateUIForNewType();
    			if (listener != null) {
    				listener.changed(null);
    			}
    		}
		}
	};

	private ReorderingListener reorderingListener;

	private WidthSlider widthSlider;
    
    /**
     * Throws away the old config UI and whatever it held, then creates a fresh one for the
     * selected type. The label type (index 0) gets no config and no width slider, and the expand
     * arrow is swapped for a blank filler of the same size, so the header columns stay aligned
     * across rows.
     */
    protected void updateUIForNewType() {
    	configurablePanel.removeAll();
    	
    	int selectedType = fieldTypeList.getSelectedIndex();
    	widthSlider.getRootComponent().setVisible(selectedType != 0);
        switch (selectedType) {
        case 0:  
        	configUI = null;
        	expandLabel.setVisible(false);
        	blockFiller.setVisible(true);
        	break;
        case 1:  
        	configUI = new TextFieldConfigUI(bundle, style, listener); 
        	configurablePanel.add(configUI.getRootComponent(), 0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        	expandLabel.setVisible(true);
        	blockFiller.setVisible(false);
        	break;
        case 2:  
        	configUI = new TextAreaConfigUI(bundle, style, listener);
        	configurablePanel.add(configUI.getRootComponent(), 0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        	expandLabel.setVisible(true);
        	blockFiller.setVisible(false);
        	break;
        case 3:  
        	configUI = new CheckBoxConfigUI(bundle, style, listener);
        	configurablePanel.add(configUI.getRootComponent(), 0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        	expandLabel.setVisible(true);
        	blockFiller.setVisible(false);
        	break;        	
        case 4:  
        	configUI = new ComboBoxConfigUI(bundle, style, listener);
        	configurablePanel.add(configUI.getRootComponent(), 0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        	expandLabel.setVisible(true);
        	blockFiller.setVisible(false);
        	break;        	
        case 5:  
        	configUI = new RadioButtonsConfigUI(bundle, style, listener);
        	configurablePanel.add(configUI.getRootComponent(), 0,1,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        	expandLabel.setVisible(true);
        	blockFiller.setVisible(false);
        	break;
        }
        // The panel's children were swapped, so its layout has to be recomputed.
        configurablePanel.revalidate();
    }

    /**
     * Only swaps each arrow icon between its normal and disabled look; clicks still reach the
     * reordering listener, which checks the bounds itself. The arrows are null when reordering was
     * not allowed.
     */
    public void setReorderingButtonsEnabled(boolean canGoUp, boolean canGoDown) {
    	if (up != null) {
	    	if (canGoUp) {
	    		up.setIcon(ImageLoader.getImageIcon("images/svg/arrows/up.svg,10"));
	    	} else {
	    		up.setIcon(ImageLoader.getImageIconDisabled("images/svg/arrows/up.svg,10"));
	    	}
	    }
    	
    	if (down != null) {
	    	if (canGoDown) {
	    		down.setIcon(ImageLoader.getImageIcon("images/svg/arrows/down.svg,10"));
	    	} else {
	    		down.setIcon(ImageLoader.getImageIconDisabled("images/svg/arrows/down.svg,10"));
	    	}
    	}
    }
        
    /**
     * Called once from the constructor. It builds the header row (label, type combo, optional
     * arrows, expand arrow or filler, width slider, delete icon) and, under it, the hidden
     * configuration panel.
     */
    public void initAbstractUI(boolean allowReordering) {
        JLabel labelLabel = new JLabel(bundle.getString("CUI_LABEL"));
        labelField = new MessageTextField(bundle.getString("CUI_LABEL_MESSAGE"), null);
        labelField.addKeyListener(this);
        
        widthSlider = new WidthSlider(bundle, style, listener);
        widthSlider.getRootComponent().setVisible(false); // By default label types take whole width
        
        typeOptions = new String[] {
            bundle.getString("CUI_TYPE_LABEL"),
            bundle.getString("CUI_TYPE_TEXT"),
            bundle.getString("CUI_TYPE_TEXTAREA"),
            bundle.getString("CUI_TYPE_CHECKBOX"),
            bundle.getString("CUI_TYPE_COMBOBOX"),
            bundle.getString("CUI_TYPE_RADIOBUTTONS")
        };
        // One icon per type option, in the same order, because the combo asks for an icon by row
        // index.
        final Icon[] icons = {
        		ImageLoader.getImageIcon("images/png/components/label.png"),
        		ImageLoader.getImageIcon("images/png/components/textfield.png"),
        		ImageLoader.getImageIcon("images/png/components/textarea.png"),
        		ImageLoader.getImageIcon("images/png/components/checkbox.png"),
        		ImageLoader.getImageIcon("images/png/components/combobox.png"),
        		ImageLoader.getImageIcon("images/png/components/radiobuttons.png")
        };
        JLabel typeLabel = new JLabel(bundle.getString("CUI_TYPE"));
        fieldTypeList = new SHComboBox(typeOptions);
        fieldTypeList.setIconInterface(new SHComboBox.IconInterface() {
			@Override
			public Icon getIconFor(int row) {
				return icons[row];
			}
        });
        fieldTypeList.addActionListener(actionListener);
        SwingUtil.setWidth(labelField, 200);
        SwingUtil.setWidth(fieldTypeList, 200);
        
        GbPanel upDownButtons = null;
        // The up and down labels exist only in this case, which is why setReorderingButtonsEnabled
        // and the mouse handlers allow them to be null.
        if (allowReordering) {
		upDownButtons = new GbPanel(); 
		up = new JLabel(ImageLoader.getImageIcon("images/svg/arrows/up.svg,10"));
		down = new JLabel(ImageLoader.getImageIcon("images/svg/arrows/down.svg,10"));
		up.setBorder(SHBorderFactory.createEmptyBorder(2,2,2,2));
		down.setBorder(SHBorderFactory.createEmptyBorder(2,2,2,2));
		up.addMouseListener(this);
		down.addMouseListener(this);
	        upDownButtons.add(up, 0,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE);
	        upDownButtons.add(down, 0,1,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE);
        }
        
        expandLabel = new JLabel(style.getImageIcon("images/svg/arrows/expand-down.svg,16"));
        expandLabel.addMouseListener(this);
        expandLabel.setVisible(false);
        
        blockFiller = new JLabel();
        // Gives the filler the expand arrow's size, so rows showing the filler and rows showing
        // the arrow line up.
        blockFiller.setMinimumSize(expandLabel.getPreferredSize());
        blockFiller.setPreferredSize(expandLabel.getPreferredSize());
        
        deleteLabel = new JLabel(style.getDisabledImageIcon("images/svg/general/remove.svg,16"));
        deleteLabel.addMouseListener(this);
        
        // Matches the delete icon's height to the width slider's, so the header height does not
        // jump when the slider is hidden for label types.
        SwingUtil.setHeight(deleteLabel, widthSlider.getRootComponent().getPreferredSize().height);
        
        // ---------------------------------------------------------------------------------------------------
        //
        // 	Layout the top of the FieldCreator
        //
        // ---------------------------------------------------------------------------------------------------
        
        GbPanel headerPanel = new GbPanel(new ScaledInsets(3,3,3,3));
        // X advances one grid column for each header component added below; the up/down column is
        // added only when reordering is allowed.
        int X = 0, Y = 0;
        headerPanel.add(labelLabel, X++,Y,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
        headerPanel.add(labelField, X++,Y,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);
        headerPanel.add(typeLabel, X++,Y,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.NONE);
        headerPanel.add(fieldTypeList, X++,Y,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE);                
        if (allowReordering)
        	headerPanel.add(upDownButtons, X++,Y,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE,
                        new Insets(3,10,3,10));
        headerPanel.add(expandLabel, X++,Y,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE,
        		new Insets(0,0,0,0));
        headerPanel.add(blockFiller, X++,Y,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE,
        		new Insets(0,0,0,0));
        headerPanel.add(widthSlider.getRootComponent(), X++,Y,1,1,0,1,GridBagConstraints.WEST,GridBagConstraints.NONE,
        		new Insets(3,10,3,3));
        // The very large horizontal weight gives nearly all spare width to this cell, so the
        // delete icon, anchored east, sits at the right edge.
        headerPanel.add(deleteLabel, X++,Y++,1,1,1000,1,GridBagConstraints.EAST,GridBagConstraints.NONE);

        Y=0;
        // ---------------------------------------------------------------------------------------------------
        //
        // 		Add all the components to the FieldCreator
        //
        // ---------------------------------------------------------------------------------------------------
        
        panel.add(headerPanel, 0,Y++,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
        panel.add(configurablePanel, 0,Y++,1,1,100,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
        // Stays hidden until the expand arrow is clicked, which the label type cannot do because
        // the arrow is hidden for it.
        configurablePanel.setVisible(false);
        panel.addMouseListener(this);
    }
    
    /**
     * A reordering listener must have been set before delete, up or down is clicked, because it is
     * called without a null check. Clicks on the root panel match no branch and do nothing.
     */
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == deleteLabel) {
        	// A disabled JLabel still gets mouse events, so the enabled state is checked here to
        	// block deletion.
        	if (!deleteLabel.isEnabled()) {
        		return;
        	}
        	reorderingListener.delete(this);
        	if (listener != null) {
        		listener.changed(null);
        	}
        } else if (e.getSource() == expandLabel) {
        	// isExpanded is flipped only after the icon and visibility are set, so here it still
        	// holds the state from before the click.
        	if (isExpanded) {
        		expandLabel.setIcon(ImageLoader.getImageIcon("images/svg/arrows/expand-down.svg,16"));
        		configurablePanel.setVisible(false);
        	} else {
        		expandLabel.setIcon(ImageLoader.getImageIcon("images/svg/arrows/expand-up.svg,16"));
        		configurablePanel.setVisible(true);
        	}
        	expandLabel.repaint();
        	isExpanded = !isExpanded;
        } else if (e.getSource() == up) {
        	reorderingListener.moveUp(this);
        	if (listener != null) {
        		listener.changed(null);
        	}
        } else if (e.getSource() == down) {
        	reorderingListener.moveDown(this);
        	if (listener != null) {
        		listener.changed(null);
        	}
        }
    }

    /**
     * The delete icon uses the normal icon on hover and the disabled-looking icon otherwise, which
     * gives a hover highlight whether or not deletion is enabled. The other labels only switch to
     * a hand cursor.
     */
    public void mouseEntered(MouseEvent e) {
        if (e.getSource() == deleteLabel) {
        	deleteLabel.setIcon(style.getImageIcon("images/svg/general/remove.svg,16"));
            deleteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (e.getSource() == expandLabel) {
        	expandLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (e.getSource() == up) {
        	up.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (e.getSource() == down) {
        	down.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } 
    }

    public void mouseExited(MouseEvent e) {
        if (e.getSource() == deleteLabel) {
        	deleteLabel.setIcon(style.getDisabledImageIcon("images/svg/general/remove.svg,16"));
            deleteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else if (e.getSource() == expandLabel) {
        	expandLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else if (e.getSource() == up) {
        	up.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else if (e.getSource() == down) {
        	down.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } 
    }
    
    /**
     * 
     * Requests focus for the label field later on the event thread, so the user
     * can start typing the title of this field immediately.
     * 
     */
    public void requestFocus() {
    	SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
		    	labelField.requestFocusInWindow();
			}
    	});
    }
    
    public void setReorderingListener(ReorderingListener listener) {
    	reorderingListener = listener;
    }

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	/**
	 * Each key released in the label field counts as a change, including keys that do not alter
	 * the text.
	 */
	public void keyReleased(KeyEvent e) {
		if (listener != null) {
			listener.changed(null);
		}
	}

	public void setDeleteEnabled(boolean isEnabled) {
		deleteLabel.setEnabled(isEnabled);
		// repaint later on the event thread so the new state is shown
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				deleteLabel.repaint();
			}
		});
	}

	/**
	 * Implemented by the owning list, which removes or moves the given creator and updates its own
	 * order and layout.
	 */
	interface ReorderingListener  {
		void delete(FieldCreator creator);
		void moveUp(FieldCreator creator);
		void moveDown(FieldCreator creator);
	}
}
