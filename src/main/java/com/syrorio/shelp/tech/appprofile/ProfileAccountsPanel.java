/*
 * Lists the tech user accounts assigned to an app profile and lets the user create a new tech, add
 * existing techs or remove selected ones. All data goes through a ProfileAccountsConfig: each
 * action calls it, rebuilds the list model from it and asks it to save asynchronously. The panel
 * registers as that config's ready listener, and loadFromProfile disables the buttons until
 * profileAccountsReady reloads the list and enables them again. TechCreateDialog is a nested
 * OK/Cancel form collecting name, username, email and password, with OK enabled only while name,
 * username and password are non-empty.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.AppProfile;
import com.syrorio.shelp.common.Language;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.JFixedWidthPasswordField;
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

public class ProfileAccountsPanel extends BorderPanel implements ActionListener, ProfileAccountsConfig.ProfileAccountsReadyListener,ListSelectionListener  {


	private TechClient client;

	private AppProfile profile;

	private JList list = new JList();
	/**
	 * Replaced with a new model on every updateListModel rather than edited in place.
	 */
	DefaultListModel model;

	//
	// Add controls.

	private GbPanel controls = new GbPanel(new ScaledInsets(5,0,0,5));
	private JButton create = new JButton(Language.get("NEW"),ImageLoader.getImageIcon("images/svg/users/technician.svg,16"));
	private JButton add = new JButton(Language.get("ADD"),ImageLoader.getImageIcon("images/svg/general/add.svg,16"));
	private JButton remove = new JButton(Language.get("REMOVE"),ImageLoader.getImageIcon("images/svg/general/remove.svg,16"));

	private ProfileAccountsConfig pconfig;

	private RootPaneContainer rpc;


	public ProfileAccountsPanel(RootPaneContainer rpc,TechClient client, AppProfile profile, ProfileAccountsConfig config) {
		this.pconfig = config;
		this.client = client;
		this.rpc = rpc;
		// Registered before the first load so a later ready notification reloads the list and
		// enables the buttons.
		pconfig.addProfileAccountsReadyListener(this);
		if (client == null) {
			System.out.println("[ProfileAccountsPanel] Created with NULL techClient!");
		}
		initGraphics();
		loadFromProfile(profile);
	}

	/**
	 * Passes the colour on to the inner and control panels; the null checks cover any call made
	 * before those panels exist, since inner is only built in initGraphics.
	 */
	@Override
	public void setBackground(Color c) {
		super.setBackground(c);
		if (inner != null)
			inner.setBackground(c);
		if (controls != null)
			controls.setBackground(c);
	}

	/**
	 * Returns a new list of the three buttons on each call.
	 */
	public ArrayList<JComponent> getButtons() {
		ArrayList<JComponent> buts = new ArrayList<JComponent>();
		buts.add(create);
		buts.add(add);
		buts.add(remove);
		return buts;

	}

	private JPanel inner;

	private void initGraphics() {


		create.setHorizontalAlignment(SwingConstants.LEFT);
		add.setHorizontalAlignment(SwingConstants.LEFT);
		remove.setHorizontalAlignment(SwingConstants.LEFT);

		inner = new JPanel();
		inner.setLayout(new GridLayout(1,1));
		inner.setBorder(SHBorderFactory.createEmptyBorder(5,5,5,5));;
		JScrollPane scroll = new JScrollPane(list);
		inner.add(scroll);

		list.setFixedCellHeight(QuaneVikLookAndFeel.scale(22));
		list.setCellRenderer(new TechListRenderer());

		addCenter(inner);
		addEast(controls);

		JPanel tmp = new JPanel();
		tmp.setOpaque(false);

		// Each button has y weight 1 while the filler below has 10000, so the filler takes the
		// spare height and the buttons stay stacked at the top.
		controls.add(create,0,0,1,1,100,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		controls.add(add,0,1,1,1,100,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		controls.add(remove,0,2,1,1,100,1,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL);
		controls.add(tmp,0,3,1,1,100,10000,GridBagConstraints.NORTH,GridBagConstraints.BOTH);

		this.setOpaque(false);
		inner.setOpaque(false);
		controls.setOpaque(false);


		create.addActionListener(this);
		add.addActionListener(this);
		remove.addActionListener(this);
		list.addListSelectionListener(this);
		updateEnabled();
	}

	/**
	 * Only the remove button is driven by selection here; nothing selected means remove is
	 * disabled.
	 */
	private void updateEnabled() {
		if (list.getSelectedIndex()==-1) {
			remove.setEnabled(false);
		} else {
			remove.setEnabled(true);
		}
	}

	/**
	 * The panel is disabled before the list is reloaded, and profileAccountsReady later enables it
	 * again.
	 */
	public void loadFromProfile(AppProfile profile2) {
		this.profile = profile2;
		System.out.println("[ProfileAccountsPanel] loading "+profile.getName());
		// Stays disabled until the profile accounts config reports it is ready.
		this.setEnabled(false);
		updateListModel();
	}

	/**
	 * Reloads the list from the tech users assigned to the current profile.
	 */
	private void updateListModel() {
		// JList.setModel clears the selection, which fires valueChanged and so disables remove
		// after every reload.
		model =  new DefaultListModel();
		ArrayList<TechUser> users = pconfig.listTechUsersForProfile(profile);
		for (TechUser user:users) {
			model.addElement(user);
		}
		list.setModel(model);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// isOK is read as soon as showDialog returns; the list is reloaded and a save queued even
		// when the dialog was cancelled or creation failed, and a TranslatedException's message is
		// shown to the user.
		if (src == create) {
			TechCreateDialog dialog = new TechCreateDialog();
			System.out.println("[ProfileAccountsPanel] Showing tech create dialog");
			dialog.showDialog(rpc);
			System.out.println("[ProfileAccountsPanel] Dialog done "+dialog.isOK());
			if (dialog.isOK()) {
				System.out.println("[ProfileAccountsPanel] Creating new tech... "+dialog.getUsername()+" / "+dialog.getName());
				try {
					pconfig.createNewTechForAppProfile(profile, dialog.getName(), dialog.getUsername(), dialog.getPassword(),dialog.getEmail());
					System.out.println("[ProfileAccountsPanel] Created tech "+dialog.getUsername()+" / "+dialog.getName()+" OK");
				} catch (TranslatedException x) {
					SHGlassOptionPane.showMessageDialog(rpc, x.getMessage(), Language.get("UNABLE_TO_CREATE_USER_TITLE"), null, Language.get("OK"));
				}
			}
			System.out.println("[ProfileAccountsPanel] Updating list");
			updateListModel();
			markSaveRequired();

		} else if (src == add) {
			// A new JList defaults to multiple interval selection, so several techs can be chosen
			// from all techs in a 400 wide OK/Cancel dialog and each one is added; already
			// assigned techs are not filtered out here.
			TechUser[] users = pconfig.listAllTechUsers();
			JList choice = new JList(users);
			JScrollPane pane = new JScrollPane(choice);
			choice.setCellRenderer(new TechListRenderer());
			BorderPanel bp = new BorderPanel();
			bp.addCenter(pane);
			if (SHGlassOptionPane.showOkCancelPanelDialog(rpc, bp, Language.get("CHOOSE_USER_ACCOUNT"), 400, Language.get("OK"), Language.get("CANCEL"))) {
				Object array[] = choice.getSelectedValues();
				if (array != null)
					for (Object obj:array) {
						TechUser chosen = (TechUser) obj;
						System.out.println("[ProfileAccountsPanel] Chosen tech: "+chosen.getLogin());
						pconfig.addTechToProfile(chosen, profile);
					}
			}
			System.out.println("[ProfileAccountsPanel] Updating list");
			updateListModel();
			markSaveRequired();

		} else if (src == remove) {
			// Every selected tech is removed from the profile before the list is rebuilt.
			Object array[] = list.getSelectedValues();
			if (array != null)
				for (Object obj:array) {
					TechUser chosen = (TechUser) obj;
					pconfig.removeTechFromProfile(chosen, profile);
				}
			System.out.println("[ProfileAccountsPanel] Updating list");
			updateListModel();
			markSaveRequired();
		}
	}

	/**
	 * Does no saving itself; it only asks the config to save asynchronously.
	 */
	private void markSaveRequired() {
		pconfig.saveAsync();
	}

	/**
	 * @see com.syrorio.shelp.tech.appprofile.ProfileAccountsConfig.ProfileAccountsReadyListener#profileAccountsReady()
	 */
	public void profileAccountsReady() {
		updateListModel();
		setEnabled(true);
	}

	/**
	 * Completely ignoring any state.
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	public void setEnabled(boolean b) {
		// Only the three buttons are touched; updateEnabled then sets remove from the current
		// selection.
		create.setEnabled(b);
		add.setEnabled(b);
		remove.setEnabled(b);
		updateEnabled();
	}

	public void valueChanged(ListSelectionEvent e) {
		updateEnabled();

	}

	/**
	 * Shows each entry as default name followed by login in brackets, with a technician icon;
	 * values are cast to TechUser, so the list must hold only TechUser objects.
	 */
	class TechListRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list,
				Object value,int index, boolean isSelected, boolean cellHasFocus) {
			TechUser user = (TechUser) value;
			value = user.getDefaultName()+" ("+user.getLogin()+")";
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setIcon(ImageLoader.getImageIcon("images/svg/users/technician.svg,16"));
			return label;
		}
	};
	/**
	 * OK/Cancel form for a new tech account; its fields are built when the constructor calls
	 * getContentPanel, and every getter returns trimmed text.
	 */
	public static class TechCreateDialog extends OKCancelDialogPanel {

		GbPanel main;
		JTextField name;
		JTextField username;
		JFixedWidthPasswordField passw;
		JTextField email;

		public String getName() {
			return name.getText().trim();
		}

		public String getUsername() {
			return username.getText().trim();
		}

		public String getPassword() {
			return passw.getText().trim();
		}

		public String getEmail() {
			return email.getText().trim();
		}

		public TechCreateDialog() {
			super(Language.get("CREATE_ACCOUNT"),Language.get("CANCEL"));
			JPanel contentPanel = getContentPanel();
			FixedWidthPanel panel = new FixedWidthPanel(contentPanel);
			setContent(panel);
			setIcon(ImageLoader.getImageIcon("O[images/svg/users/technician.svg,48 | images/svg/general/add.svg,16]"));
		}


		public void showDialog(RootPaneContainer rpc) {
			AbstractGlassDialog abstractGlassDialog = new AbstractGlassDialog(rpc, 450, this);
			abstractGlassDialog.setTitle(Language.get("CREATE_TECH"));
			abstractGlassDialog.showDialog();
		}



		protected JPanel getContentPanel() {


			// Shared by all four fields: each key release recomputes whether OK is enabled, and
			// Enter submits when the form is valid.
			KeyListener changedListener = new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					setOkEnabled(isValid());
					if ( e.getKeyCode() == KeyEvent.VK_ENTER && isValid() ) {
						okPressed();
					}
				}
			};

			main =  new GbPanel(new ScaledInsets(0,0,5,0)) ;

			name = new JTextField(16);
			username = new JTextField(16);
			passw = new JFixedWidthPasswordField();
			email = new JTextField();
			name.addKeyListener(changedListener);
			username.addKeyListener(changedListener);
			passw.addKeyListener(changedListener);
			email.addKeyListener(changedListener);

			JPanel userPanel = new JPanel();
			userPanel.setLayout(new BorderLayout());
			userPanel.add(main,BorderLayout.CENTER);

			// N is the row counter; each label goes at row N and its field at the same row before
			// N is incremented, giving rows 0 to 3 for name, username, email and password.
			int N=0;

			main.add(new JLabel(Language.get("NAME"),SwingConstants.RIGHT),0,N,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,0,10));
			main.add(name,1,N++,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(0,0,0,0));

			main.add(new JLabel(Language.get("USERNAME"),SwingConstants.RIGHT),0,N,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,0,0,10));
			main.add(username,1,N++,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,0,0,0));


			main.add(new JLabel(Language.get("INFO_EMAIL"),SwingConstants.RIGHT),0,N,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,0,0,10));
			main.add(email,1,N++,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,0,0,0));


			main.add(new JLabel(Language.get("PASSWORD"),SwingConstants.RIGHT),0,N,1,1,0,1,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,0,0,10));
			main.add(passw,1,N++,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new ScaledInsets(5,0,0,0));

			return userPanel;
		}


		/**
		 * Checks untrimmed lengths, so a name of one space counts as filled even though getName
		 * returns an empty string; email is not required.
		 */
		protected boolean isValid() {
			return name.getText().length()>0 && username.getText().length()>0 && passw.getPassword().length>0;
		}

	}

}
