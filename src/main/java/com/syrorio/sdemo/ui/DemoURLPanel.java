/*
 * Shows a read-only field holding the browser link to a demo, with a button that copies that link
 * to the clipboard. The class is not a component itself, so callers add getRootComponent() to
 * their layout. setTechClient must be called before updateDemoURL or setSSL, because the link is
 * built from the client's virtual server hostname. The name is first normalized by
 * DemoConfigPanel.fixDemoName and then URL-encoded.
 */
package com.syrorio.sdemo.ui;

import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.swing.JFixedWidthTextField;
import utils.swing.components.RoundBorderPanel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

/** 
 * Panel for generating and displaying URL/hyperlink to the Demo
 */
public class DemoURLPanel implements ActionListener{
    
    private JPanel urlPanel;
    private JTextField urlLabel;
    private JButton copyToClipboard;
    
    private boolean ssl;
    private String demoName;
    
    private TechClient client;
    
    /**
     * The widgets are built before ssl is stored; the field stays empty until updateDemoURL is
     * called.
     */
    public DemoURLPanel(boolean ssl){
        initUI();
        
        this.ssl = ssl;
    }
    
    public void setTechClient(TechClient client){
        this.client = client;
    }
    
    /**
     * Rebuilds the link from the stored name, so only the scheme changes.
     */
    public void setSSL(boolean ssl){
        this.ssl = ssl;
        updateDemoURL(demoName);
    }
    
    public void updateDemoURL(String demoName){
        this.demoName = demoName;
        
        String name = DemoConfigPanel.fixDemoName(demoName);
        
        try {
            // UTF-8 encoding turns a space into '+' and '&' into "%26", so the name cannot break
            // the query string.
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        String newHostname;
        if(ssl){
            newHostname = "https://" + client.getVirtualServerHostname();
        }else{
            newHostname = "http://" + client.getVirtualServerHostname();
        }
        
        // An empty name clears the field and disables the panel, so nothing can be copied.
        if(name.length() > 0){
            setURL(newHostname + "/demo?name=" + name);
            setEnabled(true);
        }else{
            setURL("");
            setEnabled(false);
        }
    }
    
    private void initUI(){
        JLabel desc = new JLabel(Language.get("DEMO_URL_LABEL") + ": ");
        urlLabel = new JFixedWidthTextField();
        urlLabel.setEditable(false);
        copyToClipboard = new JButton(Language.get("COPY"));
        copyToClipboard.addActionListener(this);
        
        urlPanel = new RoundBorderPanel();
        urlPanel.setLayout(new GridLayout(1,1));
        
        GbPanel contentPanel = new GbPanel(new ScaledInsets(2,2,2,2));
        contentPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
        
        contentPanel.add(desc,          0, 0, 1, 1, 1,      1,      GridBagConstraints.EAST, GridBagConstraints.NONE);
        contentPanel.add(urlLabel,      1, 0, 1, 1,   100,  1,      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        contentPanel.add(copyToClipboard,2, 0, 1, 1, 1,      1,      GridBagConstraints.CENTER, GridBagConstraints.NONE);
        
        urlPanel.add(contentPanel);
    }
    
    public JPanel getRootComponent(){
        return urlPanel;
    }
    
    public void setURL(String url){
        urlLabel.setText(url);
        urlLabel.setToolTipText(url);
    }
    
    /**
     * Enables or disables the panel, the field and the Copy button together.
     */
    public void setEnabled(boolean enabled){
        urlPanel.setEnabled(enabled);
        urlLabel.setEnabled(enabled);
        copyToClipboard.setEnabled(enabled);
    }
    
    public void actionPerformed(ActionEvent e) {
        // Copies whatever the field currently shows, which is the last link set by updateDemoURL.
        if(e.getSource().equals(copyToClipboard)){
            String url = urlLabel.getText();
            ClipboardUtil.setClipboardAsText(url);
        }
    }
}
