/*
 * Shows a read-only list of items under a wrapped message, with one OK button that hides the
 * dialog. The dialog is non-modal and is made visible from inside the constructor, so constructing
 * it is enough to display it and the constructor returns without waiting for the user.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;

import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.dialog.glassdialog.ScaledGlassDialog;

public class ListDialog extends ScaledGlassDialog implements ActionListener
{
	private Object[] listData;
    
    private String message;
    
    /**
     * listData is copied into an array once; later changes to the ArrayList are not reflected in
     * the list shown.
     */
    public ListDialog(RootPaneContainer rootPane, ArrayList listData, String title, String message)
    {
        super(rootPane, 450, 400, false, true, false);
        setTitle(title);
        this.listData = listData.toArray();
         
        this.message = message;
        
        initGraphics();
    }
            
    private void initGraphics()
    {
        setModal(false);
        JPanel main = new JPanel();
        main.setBorder(SHBorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        main.setLayout(new BorderLayout(5, 5));
       
        JList list = new JList(listData);
        
        main.add(new JScrollPane(list), BorderLayout.CENTER);

        // Wrapping the message in html tags makes the label render it as HTML, so markup in the
        // message is interpreted rather than shown literally.
        JWrapLabel label = new JWrapLabel("<html>" + message + "</html>");
        main.add(label, BorderLayout.NORTH);
                
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        
        JButton closeButton = new JButton();
        closeButton.setText(Language.get("OK"));
        closeButton.addActionListener(this);
        buttonPanel.add(closeButton);
        
        main.add(buttonPanel, BorderLayout.SOUTH);                
        
        this.getContentPane().add(main);
        
        if (CentralDebugging.GLASS_DIALOGS_VERBOSE){
			System.out.println("Setting list dialog visible");
		}
        
        this.setVisible( true );
        
        if (CentralDebugging.GLASS_DIALOGS_VERBOSE){
			System.out.println("Set list dialog visible");
		}
    }

    /**
     * Only hides the dialog; it is not disposed here.
     */
    public void actionPerformed(ActionEvent e)
    {
        this.setVisible( false );
    }
}
