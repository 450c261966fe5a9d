/*
 * Admin subsection that edits this server's peer ID and its list of peer servers. initUI places
 * the ID field and a PeerServerList in one card of a CardPanel. licenseChanged swaps in an upgrade
 * notice card when the loaded license is neither version 2 enterprise nor an enterprise trial.
 * loadFrom and saveTo ignore the passed ServerConfig and instead read from or write to the tech
 * client on background threads; loaded values reach the Swing widgets through invokeLater. A
 * cached session limit lets peer list reloads be skipped while the limit is unchanged.
 */
package com.syrorio.shelp.tech.admin.subsections.dataexport;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.AdminPanel;
import com.syrorio.shelp.tech.admin.enterprise.PeerServerList;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.gstarted.TrialUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import utils.swing.SwingUtil;
import utils.swing.customlaf.SHStyle;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.CardPanel;
import utils.swing.layout.VariableLinePanel;

public class AdminEnterprise extends SubSection implements ValidationKeyListener.ValidationInterface{
	
	/**
	 * Holds the editing view as its first card and, when enterprise is unavailable, a temporary
	 * upgrade notice card.
	 */
	CardPanel cardPanel;
	PeerServerList list;
	JTextField idfield;
    /**
     * Last session limit read from the tech client. It starts at 0 and is compared with fresh
     * values so the peer list is reloaded only on a real change.
     */
    int currentLimit;
	
	public boolean grabAllVerticalSpace() {
		return true;
	}

	protected void initUI() {
        
	    BorderPanel main = new BorderPanel();
	    
        rootComponent.setLayout(new BorderLayout());
        
	    BorderPanel idpanel = new BorderPanel();
	    idpanel.setBorder(new EmptyBorder(5,5,5,5));

	    // Title
	    JLabel title = new JLabel(Language.get("PEER_ID_TITLE"));
	    title.setFont(SHStyle.largeFont);
	    idpanel.addNorth(title);

	    // ID
	    idfield = new JTextField(30);

	    // Line
	    JPanel panel = new JPanel();
	    panel.setLayout(new FlowLayout(FlowLayout.LEFT));
	    panel.add(new JLabel(Language.get("PEER_ID_DESC")));
	    panel.add(idfield);
	    idpanel.addCenter(panel);
	    
	    main.addNorth(idpanel);
	    
	    cardPanel = new CardPanel();
		list = new PeerServerList(cardPanel);
	    // The tech client may be set before or after initUI runs: this line covers the before
	    // case, and setTechClient covers the after case once list exists.
	    if (techClient!=null) list.setTechClient(techClient);
	    main.addCenter(list.getRootComponent());	    
	    
	    // main is the first card added, which is the index 0 that licenseChanged shows when
	    // enterprise is available.
	    cardPanel.add(main);
        rootComponent.add("Center",cardPanel);	    
	}

	public String getTitle() {
		return Language.get("ADMIN_NOTIFY_ENTERPRISE_TAB");
	}

	public void licenseChanged() {
	    // The notice appears only when both checks fail; either a version 2 enterprise license or
	    // an enterprise trial keeps the editing card.
	    if (!AdminPanel.LOADED_LICENSE.isVersion2Enterprise() && !TrialUtils.amTriallingEnt()) {
	        
	        JPanel flow = new JPanel();
	        flow.setLayout(new FlowLayout(FlowLayout.CENTER));
	        
	        VariableLinePanel lines = new VariableLinePanel(0,true,true);	        
	        flow.add(lines);
	        
	        JLabel noent = new JLabel(Language.get("ENTERPRISE_NO"),JLabel.CENTER);
	        JButton more = new JButton(Language.get("MORE_DETAILS"));
	        more.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    TrialUtils.entUpgradeRequestPopup( SwingUtil.getRootPaneContainer(rootComponent),rootComponent,techClient);
                }
	        });
	        
	        lines.add(noent);
	        
	        JPanel panel = new JPanel();
	        panel.setLayout(new FlowLayout());
	        panel.add(more);
	        lines.add(panel);	        
	        
	        cardPanel.showTemporaryCard(flow);
	        updateSessionLimit();
	        
	    } else {
	        cardPanel.showCard(0);
	    }
	}
	
	/**
	 * Reloads peers only when the client's limit differs from the cache. For example, with cache 0
	 * and server 5 the cache becomes 5 and the list reloads, and a second call that still sees 5
	 * does nothing. techClient must be set.
	 */
	public void updateSessionLimit() {
	    if (techClient.getSessionLimit()!=currentLimit) {
	         currentLimit = techClient.getSessionLimit();
	         list.reloadPeers();
	    }
	}
		
	public void peersChanged() {
	    try {
	        list.reloadPeers();
	    } catch (Exception x) { x.printStackTrace(); }
	}

	public void loadFrom(ServerConfig config) {
	    // The config argument is not used; the tech client calls run on their own thread, off the
	    // Swing event thread.
	    new EnterpriseLoader().start();
	}
	
	class EnterpriseLoader extends Thread {
	    public EnterpriseLoader() {
    		super("EnterpriseLoader");
    	}
    	public void run() {
	        try {
	            final String peerName = techClient.getServerPeerName();	            
	            currentLimit = techClient.getSessionLimit();
	            // Widget updates are queued to the event thread; peerName is final so the runnable
	            // can capture it.
	            SwingUtilities.invokeLater(new Runnable() {
	                public void run() {
	                    idfield.setText(peerName);
	                    list.reloadPeers();
	                }
	            });
	        } catch (Exception x) {
	            x.printStackTrace();
	        }
        }
	}
	
	class EnterpriseSaver extends Thread {
	    public EnterpriseSaver() {
    		super("EnterpriseSaver");
    	}
    	public void run() {
	        try {
        	    // Peers are saved before the peer name, so if saving peers throws, the name is
        	    // never sent and the error dialog appears instead.
        	    techClient.saveAllPeerConfigs(list.getCurrentPeerConfigs(),true);
        	    techClient.setServerPeerName(idfield.getText().trim());
	        } catch (Exception x) {
	            x.printStackTrace();
	            SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("FAILED_SAVE_MSG"), Language.get("FAILED_SAVE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
	        }
	    }
	}
	
	public void saveTo(ServerConfig config) {
	    // As with loading, config is not used; saving goes straight to the tech client on a new
	    // thread.
	    new EnterpriseSaver().start();
	}

	public void checkEnabled() {}

	public void setTechClient(TechClient techClient) {
		super.setTechClient(techClient);
		// list is null until initUI runs, so the client is only forwarded when the list already
		// exists.
		if (list!=null) list.setTechClient(techClient);
	}

}
