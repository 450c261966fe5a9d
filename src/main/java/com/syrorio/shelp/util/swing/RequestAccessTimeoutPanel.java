/*
 * Swing panel for the auto-allow access timeout and the reconnection setting, built either as
 * editable check boxes with a timeout combo or as read-only labels with tick or cross icons.
 * setTimeout maps a millisecond value onto the combo's four choices and sets the box or icon
 * states. getTimeout and allowReconnections read them back. A null timeout or reconnect flag
 * stands for an indeterminate (mixed) state. The mode is fixed at construction, and each method
 * branches on it.
 */
package com.syrorio.shelp.util.swing;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientServerSharedIcons;
import com.syrorio.shelp.images.Icons;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JLabel;

import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.SHComboBox;
import utils.swing.components.checkbox.TristateCheckBox;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class RequestAccessTimeoutPanel {

    public static final Icon ENABLED_ICON   = ImageLoader.getImageIcon( ClientServerSharedIcons.TICK_SMALL);
    public static final Icon DISABLED_ICON  = ImageLoader.getImageIconDisabled( Icons.CANCEL );

    private final boolean readOnly;
    private GbPanel rootComponent = new ColorPropagatingGBPanel();

    /**
     * Created only in editable mode; in read-only mode these stay null and the labels below are
     * used instead.
     */
    private TristateCheckBox allowAccessBox, allowReconnections;
    private SHComboBox allowAccessCombo;
    private JLabel readOnlyAllowAccess, readOnlyAllowReconnections;

    public GbPanel getRootComponent(){
        return rootComponent;
    }

    /** An editable panel with plain (two-state) check boxes. */
    public RequestAccessTimeoutPanel(){
        this(false, false);
    }

    public RequestAccessTimeoutPanel( boolean readOnly, boolean tristate ){
        this.readOnly = readOnly;
        initUI( readOnly, tristate );
    }

    private void initUI(boolean readOnly, boolean tristate) {
        // Built in both modes. In read-only mode it is never added to the panel, but it still
        // holds the selected text shown in the label.
        allowAccessCombo    = new SHComboBox( new String[]{
            "30 "+ Language.get("UNIT_SECONDS"),
            "1 "+ Language.get("UNIT_MINUTE"),
            "2 "+ Language.get("UNIT_MINUTES"),
            "5 "+ Language.get("UNIT_MINUTES")} );

        if( !readOnly ){  //tick boxes
            allowAccessBox      = new TristateCheckBox(tristate, Language.get("AUTOMATICALLY_ALLOW"));
            allowReconnections  = new TristateCheckBox(tristate, Language.get("ALLOW_RECONNECTIONS"));

            SwingUtil.setHeight(allowAccessCombo, allowAccessBox.getPreferredSize().height); //force height of combo box to match others

            rootComponent.add(allowAccessBox, 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
            rootComponent.add(allowAccessCombo, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
            rootComponent.add(allowReconnections, 0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        }
        else {   //text labels
            readOnlyAllowAccess = new JLabel(Language.get("AUTOMATICALLY_ALLOW"));
            readOnlyAllowAccess.setIcon(DISABLED_ICON);
            readOnlyAllowReconnections = new JLabel(Language.get("ALLOW_RECONNECTIONS"));
            readOnlyAllowReconnections.setIcon(DISABLED_ICON);


            rootComponent.add(readOnlyAllowAccess, 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
            rootComponent.add(readOnlyAllowReconnections, 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new ScaledInsets(10, 0, 0, 0));
        }
    }

    /**
     * 30000, 60000 and 120000 ms select indexes 0 to 2, and any other value, including 0 or
     * negative, selects index 3. A null timeout leaves the combo selection unchanged.
     */
    public void setTimeout( Long timeout, Boolean allowReconnect ){
        if( timeout != null ){
            if( timeout == 30000 )  allowAccessCombo.setSelectedIndex(0);
            else if( timeout == 60000 )  allowAccessCombo.setSelectedIndex(1);
            else if( timeout == 120000 )  allowAccessCombo.setSelectedIndex(2);
            else allowAccessCombo.setSelectedIndex(3);
        }

        if( readOnly ){
            readOnlyAllowAccess.setText( Language.get("AUTOMATICALLY_ALLOW")+" "+allowAccessCombo.getSelectedItem() );
            // The tick shows only for a positive timeout. A zero timeout still shows the index-3
            // text with a cross.
            if( timeout != null && timeout > 0 ) readOnlyAllowAccess.setIcon( ENABLED_ICON );
            else readOnlyAllowAccess.setIcon( DISABLED_ICON );

            if( allowReconnect != null && allowReconnect ) readOnlyAllowReconnections.setIcon(ENABLED_ICON);
            else readOnlyAllowReconnections.setIcon(DISABLED_ICON);

            return;  //we're done
        }

        //write setting
        if( timeout == null ) allowAccessBox.setIndeterminate();
        else if( timeout > 0 ) allowAccessBox.setSelected(true);
        else allowAccessBox.setSelected(false);

        if( allowReconnect == null ) allowReconnections.setIndeterminate();
        else allowReconnections.setSelected(allowReconnect);

    }

    /**
     * Passes null for reconnection, so in editable mode the reconnection box becomes
     * indeterminate.
     */
    public void setTimeout( long timeout ){
        setTimeout( timeout, null );
    }

    /** Whether the event came from one of this panel's inputs. */
    public boolean eventIsFromPanel( ActionEvent e ){
        Object src = e.getSource();
        return !readOnly && ( src == allowAccessBox || src == allowAccessCombo || src == allowReconnections );
    }

    /**
     * Read-only panels always report true, whatever their icons show.
     */
    public Boolean allowReconnections(){
        if( !readOnly ) return allowReconnections.getBooleanState();
        return true;
    }

    /**
     * Returns null for read-only panels, an indeterminate box or an unticked box. For a ticked
     * box, index 0 gives 30000 ms, 1 gives 60000, 2 gives 120000, and any other index gives
     * 280000.
     */
    public Long getTimeout(){
        if( !readOnly ){
            if( allowAccessBox.isIndeterminate() ) return null;
            if( allowAccessBox.isSelected() ){
                switch(allowAccessCombo.getSelectedIndex()){
                    case 0: return (Long)30000l;
                    case 1: return (Long)60000l;
                    case 2: return (Long)(60000l*2);
                    default: return (Long)280000l;
                }
            }
        } 
        return null;
    }

    public void setEnabled( boolean en ){
            if( !readOnly ){
                allowAccessBox.setEnabled(en);
                // The combo's enabled state follows the box's selection at the time of this call.
                // Nothing here updates it when the box is later toggled, so callers call this
                // again from their listener.
                allowAccessCombo.setEnabled(en && allowAccessBox.isSelected());
                allowReconnections.setEnabled(en);
            }else{
                readOnlyAllowAccess.setVisible(en);
                readOnlyAllowReconnections.setVisible(en);
            }
    }

    /**
     * Read-only panels register nothing, so the listener is never called for them.
     */
    public void addActionListener( ActionListener listener ){
            if( !readOnly ) {
                allowAccessBox.addActionListener( listener );
                allowAccessCombo.addActionListener( listener );
                allowReconnections.addActionListener( listener );
            }
    }

}
