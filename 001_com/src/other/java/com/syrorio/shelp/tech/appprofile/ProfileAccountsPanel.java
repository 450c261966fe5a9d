/*
 * Shows the tech user accounts assigned to one app profile and lets the user create a new tech,
 * add existing techs or remove selected ones. All account data goes through the
 * ProfileAccountsConfig: updateListModel builds a fresh list model from listTechUsersForProfile
 * for the current profile, and each button action changes the config, rebuilds the list and calls
 * saveAsync. The panel registers itself as the config's ready listener, so it can fill the list
 * again and turn its buttons back on once the accounts are available. The remove button is enabled
 * only while a row is selected.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.ClientSharedIcons;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.techclient.TechClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.components.JFixedWidthPasswordField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.contents.FixedWidthPanel;
import utils.swing.dialog.glassdialog.AbstractGlassDialog;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.dialog.panels.OKCancelDialogPanel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.BorderPanel;
import utils.swing.layout.GbPanel;

public class ProfileAccountsPanel extends BorderPanel implements ProfileAccountsConfig.ProfileAccountsReadyListener,ActionListener,ListSelectionListener
{
	private TechClient 	client;
	private AppProfile  	profile;
	
	/**
	 * The list's model is replaced as a whole by updateListModel and never edited in place, so
	 * model always refers to the most recent one.
	 */
	private JList list = new JList();
	DefaultListModel model;

	private GbPanel controls = new GbPanel (new ScaledInsets(5,0,0,5));
	private JButton create = new JButton (Language.get("NEW"),ImageLoader.getImageIcon(ClientSharedIcons.TECHNICIAN));
	private JButton add = new JButton (Language.get("ADD"),ImageLoader.getImageIcon(TechnicianIcons.PROFILE_ACCOUNT_ADD));
	private JButton remove = new JButton (Language.get("REMOVE"),ImageLoader.getImageIcon(TechnicianIcons.PROFILE_ACCOUNT_DELETE));
	
	private ProfileAccountsConfig	pconfig;
	private RootPaneContainer rpc;

	private JPanel inner;
	/**
	 * The null checks matter if this runs before initGraphics has created inner, or while a
	 * superclass constructor is still running and field initializers have not yet assigned
	 * controls.
	 */
	public void setBackground(Color c)
	{
	    super.setBackground(c);
	    if(inner != null)
		inner.setBackground(c);
	    if(controls != null)
		controls.setBackground(c);
	}
	/**
	 * The profile argument is not stored here; loadFromProfile sets it. pconfig must be assigned
	 * before the listener is registered, and initGraphics runs first so the renderer and listeners
	 * are in place when loadFromProfile fills the list.
	 */
	public ProfileAccountsPanel (RootPaneContainer rpc,TechClient client,AppProfile profile,ProfileAccountsConfig config)
	{
		this.pconfig = config;
	    	this.client = client;
	    
	    	this.rpc = rpc;
	    
	    	pconfig.addProfileAccountsReadyListener(this);

	    	if(client == null)
	    	    System.out.println("[ProfileAccountsPanel] Created with NULL techClient!");

	    	initGraphics ();
	    	loadFromProfile (profile);
	}

	/**
	 * Returns a new list on each call, holding the panel's own button instances in the order
	 * create, add, remove, so enabling or disabling them elsewhere affects this panel.
	 */
	public ArrayList<JComponent> getButtons()
	{
	    ArrayList<JComponent> buts = new ArrayList<JComponent>();
	    buts.add(create);
	    buts.add(add);
	    buts.add(remove);
	    return buts;
	}
	
	private void initGraphics ()
	{
		create.setHorizontalAlignment(SwingConstants.LEFT);
		add.setHorizontalAlignment(SwingConstants.LEFT);
		remove.setHorizontalAlignment(SwingConstants.LEFT);
		
		
		inner = new JPanel();
		inner.setLayout (new GridLayout (1,1));
		inner.setBorder (SHBorderFactory.createEmptyBorder (5,5,5,5));
		JScrollPane scroll = new JScrollPane (list);
		inner.add (scroll);
		// A fixed height of 22 scaled pixels per row spares the list from measuring each cell
		// through the renderer.
		list.setFixedCellHeight (QuaneVikLookAndFeel.scale(22));
		list.setCellRenderer (new TechListRenderer());

		addCenter (inner);	
		addEast (controls);
		JPanel tmp = new JPanel ();
		tmp.setOpaque (false);
		// The three buttons take rows 0 to 2 with weighty 1, and the filler in row 3 has weighty
		// 10000. It therefore takes almost all spare height: with 1003 spare pixels the filler
		// gets about 1000 and each button about 0.1, so the buttons stay packed at the top.
		controls.add (create,0,0,1,1,100,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		controls.add (add,0,1,1,1,100,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		controls.add (remove,0,2,1,1,100,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		controls.add (tmp,0,3,1,1,100,10000,GridBagConstraints.NORTH,GridBagConstraints.BOTH);
		
		setOpaque (false);
		inner.setOpaque (false);
		controls.setOpaque (false);
		
		create.addActionListener (this);
		add.addActionListener (this);
		remove.addActionListener (this);
		
		list.addListSelectionListener (this);
		
		// Nothing is selected yet, so this starts the remove button disabled.
		updateEnabled ();
	}
	
	/**
	 * Enables remove only while the list has a selection (index not -1). setEnabled relies on this
	 * to switch remove off again after enabling every button.
	 */
	private void updateEnabled ()
	{
		if (list.getSelectedIndex() == -1)
			remove.setEnabled (false);
		else
			remove.setEnabled (true);
	}
	
	public void loadFromProfile (AppProfile appProfile)
	{
		profile = appProfile;
		System.out.println ("[ProfileAccountsPanel] loading " + profile.getName());
		updateListModel ();
	}

	/**
	 * Building a new model instead of clearing the old one also makes JList clear its selection,
	 * so valueChanged runs and remove is disabled again whenever a selection was lost.
	 */
	private void updateListModel ()
	{	    
	    	model = new DefaultListModel ();
		
    		ArrayList<TechUser> users = pconfig.listTechUsersForProfile (profile);
    		    		
    		for(TechUser user : users)
    		    model.addElement (user);

    		list.setModel (model);	    
	}
	
	/**
	 * Form dialog for a new tech account with name, username, email and password fields. OK is
	 * enabled only while isValid holds, and the getters return trimmed text.
	 */
	public static class TechCreateDialog extends OKCancelDialogPanel
	{
		GbPanel main;
		JTextField name;
		JTextField username;
		JFixedWidthPasswordField passw;
		JTextField email;

		public String getName()
		{
			return name.getText().trim();
		}
		
		public String getUsername()
		{
			return username.getText().trim();
		}
		
		public String getPassword()
		{
			return passw.getText().trim();
		}

		public String getEmail()
		{
			return email.getText().trim();
		}

		/**
		 * getContentPanel is called here, during construction. It creates the fields that the
		 * getters and isValid read, so those are usable only once the constructor has finished.
		 */
		public TechCreateDialog ()
		{
			super (Language.get("CREATE_ACCOUNT"),Language.get("CANCEL"));
			JPanel contentPanel = getContentPanel();
			FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
			setContent(panel);
			
			setIcon(ImageLoader.getImageIcon(TechnicianIcons.PROFILE_ADD_TECH));
		}
		
		/**
		 * The dialog is 450 wide. actionPerformed reads isOK() as soon as this returns.
		 */
		public void showDialog (RootPaneContainer rpc)
		{
			AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 450, this);
			abstractGlassDialog.setTitle(Language.get("CREATE_TECH"));
			abstractGlassDialog.showDialog();
		}
		
		
		protected JPanel getContentPanel ()
		{
			// After every key release, the OK button state is computed again. Enter submits the
			// form only if the current values are valid.
			KeyListener changedListener = new KeyAdapter()
			{
				public void keyReleased (KeyEvent e)
				{
					setOkEnabled(isValid());
					
					if (e.getKeyCode() == KeyEvent.VK_ENTER && isValid ())
						okPressed ();
				}
			};
			
			main = new GbPanel (new ScaledInsets(0,0,5,0));
			
			name = new JTextField (16);
			username = new JTextField (16);
			passw = new JFixedWidthPasswordField ();		
			email = new JTextField ();
			
			name.addKeyListener (changedListener);
			username.addKeyListener(changedListener);
			passw.addKeyListener (changedListener);
			email.addKeyListener(changedListener);
			
			JPanel userPanel = new JPanel ();
			userPanel.setLayout (new BorderLayout());
			userPanel.add (main,BorderLayout.CENTER);
			
			// N is the row index. Each label goes in column 0 of row N and its field in column 1,
			// then N increments, giving rows 0 to 3 for name, username, email and password.
			int N=0;
			main.add (new JLabel (Language.get("NAME"),SwingConstants.RIGHT),0,N,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,0,10));
			main.add (name,1,N++,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(0,0,0,0));
		
			main.add (new JLabel (Language.get("USERNAME"),SwingConstants.RIGHT),0,N,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,0,0,10));
			main.add (username,1,N++,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(5,0,0,0));

			main.add (new JLabel (Language.get("INFO_EMAIL"),SwingConstants.RIGHT),0,N,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,0,0,10));
			main.add (email,1,N++,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(5,0,0,0));
			
			main.add (new JLabel (Language.get("PASSWORD"),SwingConstants.RIGHT),0,N,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,0,0,10));
			main.add (passw,1,N++,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, new ScaledInsets(5,0,0,0));
			
			
			return userPanel;
		}
		
		
		/**
		 * Checks the raw, untrimmed lengths. Name, username and password must be non-empty; email
		 * is optional.
		 */
		protected boolean isValid ()
		{
			return name.getText().length() > 0 && username.getText().length() > 0 && passw.getPassword().length > 0;
		}
	}
	
	/**
	 * Chooses the branch by event source. Each branch ends by rebuilding the list and calling
	 * saveAsync, including when a dialog was cancelled.
	 */
	public void actionPerformed (ActionEvent e)
	{
	    Object src = e.getSource();

	    if(src == create)
	    {
		TechCreateDialog dialog = new TechCreateDialog ();
		System.out.println("[ProfileAccountsPanel] Showing tech create dialog");
		dialog.showDialog(rpc);
		
		System.out.println("[ProfileAccountsPanel] Dialog done " + dialog.isOK());
		if (dialog.isOK())
		{
		    System.out.println("[ProfileAccountsPanel] Creating new tech... " + dialog.getUsername() + " / " + dialog.getName());

		    try
		    {
			// A TranslatedException here is shown to the user as a message dialog rather than
			// passed on. Its message is used as the dialog text.
			pconfig.createNewTechForAppProfile (profile, dialog.getName(), dialog.getUsername(), dialog.getPassword(), dialog.getEmail());
			System.out.println("[ProfileAccountsPanel] Created tech " + dialog.getUsername() + " / " + dialog.getName() + " OK");
		    }
		    catch(TranslatedException x)
		    {
			SHGlassOptionPane.showMessageDialog(rpc, x.getMessage(), Language.get("UNABLE_TO_CREATE_USER_TITLE"),
							 null, Language.get("OK"));
		    }
		}
		System.out.println("[ProfileAccountsPanel] Updating list");
		updateListModel();
		markSaveRequired();
	    }
	    else if(src == add)
	    {
		// Lists every known tech user in a chooser. JList's default selection mode allows several
		// rows, and every selected user is added to the profile in turn.
		TechUser[] users = pconfig.listAllTechUsers();
	
		JList choice = new JList (users);
		JScrollPane pane = new JScrollPane (choice);
		choice.setCellRenderer (new TechListRenderer ());
		
		BorderPanel bp = new BorderPanel ();
		bp.addCenter(pane);
		  
		if(SHGlassOptionPane.showOkCancelPanelDialog(rpc, bp, Language.get("CHOOSE_USER_ACCOUNT"), 400,
							     Language.get("OK"), Language.get("CANCEL")))
		{
		    Object[] array = choice.getSelectedValues();
		    
		    if(array != null)
			for(Object obj : array)
			{
			    TechUser chosen = (TechUser) obj;
			    System.out.println("[ProfileAccountsPanel] Chosen tech: " + chosen.getLogin());
							
			    pconfig.addTechToProfile	 (chosen,profile);
			}
		}

		System.out.println("[ProfileAccountsPanel] Updating list");
		updateListModel();
		markSaveRequired();
	    }
	    else if(src == remove)
	    {
		// Removes every row selected in this panel's list from the profile, not just the first
		// one.
		Object[] array = list.getSelectedValues();
		
		if(array != null)
		    for(Object obj : array)
		    {
			TechUser chosen = (TechUser) obj;
			pconfig.removeTechFromProfile (chosen,profile);
		    }

		System.out.println("[ProfileAccountsPanel] Updating list");
		updateListModel();
		markSaveRequired();
	    }
	}

    	/**
    	 * Saves right away in the background rather than marking the panel dirty, so each create,
    	 * add or remove is persisted as soon as it happens.
    	 */
    	private void markSaveRequired()
    	{
	    pconfig.saveAsync();
    	}

	/**
	 * Called on a pool thread; the list is rebuilt on the event thread, after the constructor there
	 * has set the profile.
	 */
	public void profileAccountsReady()
	{
	    SwingUtilities.invokeLater (() -> {
		updateListModel ();
		// setEnabled(true) turns remove on along with the others, then its updateEnabled call
		// turns remove off again unless a row is selected.
		setEnabled (true);
	    });
	}
	
	/**
	 * Only toggles the three buttons and does not call super.setEnabled, so the panel and its list
	 * keep their own enabled state. Remove can end up disabled even when b is true.
	 */
	public void setEnabled (boolean b)
	{
		create.setEnabled(b);
		add.setEnabled(b);
		remove.setEnabled(b);
		updateEnabled ();
	}
	
	public void valueChanged (ListSelectionEvent e)
	{
		updateEnabled ();
	}
	
	/**
	 * Shows each entry as "display name (login)" with the technician icon. The cast requires every
	 * list value to be a TechUser, which holds for both the profile list and the add chooser.
	 */
	class TechListRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent (JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
		{
			TechUser user = (TechUser)value;
			value = user.getDisplayName() + " (" + user.getLogin() + ")";

			JLabel label = (JLabel)super.getListCellRendererComponent (list,value,index,isSelected,cellHasFocus);
			label.setIcon (ImageLoader.getImageIcon(ClientSharedIcons.TECHNICIAN));
			return label;
		}
	}
	
	
}
