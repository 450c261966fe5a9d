/*
 * Builds a small form for naming a screen share, giving it a password and marking it private, and
 * keeps those choices in TechProperties. initUI creates the fields, lays them out in three grid
 * rows and then calls loadFromProperties, so stored values show up as field defaults as soon as
 * the object is built. Clicking a lock icon flips a flag that decides whether that field's text is
 * persisted. saveToProperties writes the name or password only when its flag is set, and getName,
 * getPassword and isPrivate read the live field state for whoever starts a share.
 */
package com.syrorio.sdemo.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ScreenSharingConfigure implements AbstractField.ChangeListener{

	public GbPanel rootPanel;
	
	private JLabel nameLabel;
	private TextField nameField;
	private JLabel nameLock;
	private JLabel passwordLabel;
	private TextField passwordField;
	private JLabel passwordLock;
	private CheckBoxField privateBox;
	
	/**
	 * Both flags are changed only through setSaveName and setSavePassword, so each lock icon
	 * always matches its flag.
	 */
	private boolean savePassword;
	private boolean saveName;
	private String technicianName;
	
	ScreenSharingConfigure() {
		initUI();
	}
	
	public GbPanel getRootComponent() {
		return rootPanel;
	}
	
	/**
	 * The display name fills the SS_DEF_NAME template and becomes the name field's example value,
	 * which getName returns when the field is blank.
	 */
	public void setTechnicianName(String displayName) {
		technicianName = displayName;
		nameField.setExampleValue(Language.get("SS_DEF_NAME", new Object[] { displayName }));
	}
		
	/**
	 * The full-colour lock means the name will be persisted and the disabled lock means it will
	 * not; the repaint makes the swap show at once.
	 */
	private void setSaveName(boolean save) {
		saveName = save;
		if (save) {
			nameLock.setIcon(ImageLoader.getImageIcon(TechnicianIcons.SS_CONFIG_LOCK));
		} else {
			nameLock.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.SS_CONFIG_LOCK));
		}
		nameLock.repaint();
	}
	
	private void setSavePassword(boolean save) {
		savePassword = save;
		if (save) {
			passwordLock.setIcon(ImageLoader.getImageIcon(TechnicianIcons.SS_CONFIG_LOCK));
		} else {
			passwordLock.setIcon(ImageLoader.getImageIconDisabled(TechnicianIcons.SS_CONFIG_LOCK));
		}
		passwordLock.repaint();
	}
	
	public void initUI() {
		
		nameLabel = new JLabel(Language.get("NAME"));
		nameField = new TextField("", this);
		nameLock =  new JLabel(ImageLoader.getImageIconDisabled(TechnicianIcons.SS_CONFIG_LOCK));
		passwordLabel = new JLabel(Language.get("PASSWORD"));
		passwordField = new TextField("", this);
		passwordLock =  new JLabel(ImageLoader.getImageIconDisabled(TechnicianIcons.SS_CONFIG_LOCK));
		
		// Sets the flags through the same path the click handlers use; loadFromProperties later
		// switches them on if stored values exist.
		setSaveName(false);
		setSavePassword(false);
		// Each released click flips the flag and its icon, so the user decides per field whether
		// it is remembered.
		nameLock.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				setSaveName(!saveName);
			}
		});
		passwordLock.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				setSavePassword(!savePassword);
			}
		});
		
		
		privateBox = new CheckBoxField(Language.get("PRIVATE_PRESENTATION"), this);
		
		nameLabel.setHorizontalAlignment(JLabel.RIGHT);
		passwordLabel.setHorizontalAlignment(JLabel.RIGHT);
		
		// Y++ on each lock cell moves to the next row after the row's last cell: name on row 0,
		// password on row 1, and the checkbox on row 2 spanning columns 1 and 2.
		rootPanel = new ColorPropagatingGBPanel(new ScaledInsets(8, 8, 8, 8));
		int Y = 0;
		rootPanel.add(nameLabel, 0, Y, 1, 1, 0, GridBagConstraints.BOTH, GridBagConstraints.EAST, 3);
		rootPanel.add(nameField.getComponent(), 1, Y, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1);
		rootPanel.add(nameLock, 2, Y++, 1, 1, 0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 3);
		
		rootPanel.add(passwordLabel, 0, Y, 1, 1, 0, GridBagConstraints.BOTH, GridBagConstraints.EAST, 3);
		rootPanel.add(passwordField.getComponent(), 1, Y, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1);
		rootPanel.add(passwordLock, 2, Y++, 1, 1, 0, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 3);
		
		rootPanel.add(privateBox.getComponent(), 1, Y, 2, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1);
		
		
		// Must run last, because it writes defaults into fields that are created above.
		loadFromProperties();
	}
	
	/**
	 * An unflagged name or password is passed as null rather than its text, privacy is stored as
	 * "true" or "false", and the three setPropNoSave calls are followed by a single save().
	 */
	public void saveToProperties() {
		TechProperties.INSTANCE.setPropNoSave("ss_t", saveName?nameField.getTextFieldValue():null);
		TechProperties.INSTANCE.setPropNoSave("ss_pass", savePassword?passwordField.getTextFieldValue():null);
		TechProperties.INSTANCE.setPropNoSave("ss_priv", String.valueOf(privateBox.isChecked()));
		TechProperties.INSTANCE.save();
	}
	
	/**
	 * A stored non-empty value switches its lock on, so a field once saved stays saved until the
	 * user clicks its lock off; for example, a missing ss_t gives null, which sets the name lock
	 * off.
	 */
	public void loadFromProperties() {
		
		String title = TechProperties.INSTANCE.getProp("ss_t");
		nameField.setDefaultValue(title);
		setSaveName(title != null && title.length() > 0);
		
		String password = TechProperties.INSTANCE.getProp("ss_pass");
		passwordField.setDefaultValue(password);
		setSavePassword(password != null && password.length() > 0);
		
		privateBox.setDefaultCheckedState(TechProperties.INSTANCE.getBooleanProp("ss_priv"));
		
	}
	
	
	@Override
	public void changed(AbstractField source) {
		// nop		
	}

	/**
	 * Blank or whitespace-only text, e.g. "  ", trims to length 0 and yields the example value
	 * built from the technician name; any other text is returned untrimmed.
	 */
	public String getName() {
		String name = nameField.getTextFieldValue();
		if (name == null || name.trim().length() == 0) {
			return nameField.getExampleValue();
		}
		return nameField.getTextFieldValue();
	}
	
	/**
	 * Unlike getName there is no fallback, so an empty field gives whatever the field reports for
	 * empty.
	 */
	public String getPassword() {
		return passwordField.getTextFieldValue();
	}
	
	public boolean isPrivate() {
		return privateBox.isChecked();
	}
	
}
